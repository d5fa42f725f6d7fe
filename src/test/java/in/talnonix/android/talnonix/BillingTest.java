/*
 * Logs in through the app's screens and drives its billing area as a user would. The tests check
 * the figures each screen shows, the cached billing details, the add-amount dialog's tax and
 * limits, the options handed to Razorpay Checkout and what its callbacks show. Helpers open
 * screens from the drawer or the options menu, find the add-amount dialog and alerts among the
 * shown dialogs, and lay out a list at a fixed size so a row can be read. Screens built directly
 * with Robolectric, not through openScreen, are destroyed by the test itself.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.view.Menu;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import in.talnonix.android.talnonix.activities.ActivePlansActivity;
import in.talnonix.android.talnonix.activities.BillingDashboardActivity;
import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.activities.OfflinePaymentsActivity;
import in.talnonix.android.talnonix.activities.OnlinePaymentsActivity;
import in.talnonix.android.talnonix.activities.ProductDetailsActivity;
import in.talnonix.android.talnonix.activities.TransactionsActivity;
import in.talnonix.android.talnonix.utilities.StorageUtility;

/** Billing: the dashboard, wallet recharge, products, subscriptions, transactions, payments, plans, history. */
public class BillingTest extends AppTest {

    @Test
    public void billingDashboardShowsTheAccountFiguresAndCachesThem() {
        // billingScreen returns only after the account holder's name shows, so the fetched figures
        // are bound by then.
        BillingDashboardActivity billing = billingScreen();
        // The balance and due charge show grouping and two decimals; the credit limit and SMS
        // balance show grouping without decimals.
        assertEquals("1,520.50", text(billing, R.id.availableBalanceTextView));
        assertEquals("236.00", text(billing, R.id.dueChargeTextView));
        assertEquals("5,000", text(billing, R.id.creditLimitTextView));
        assertEquals("1,200", text(billing, R.id.smsBalanceTextView));
        assertEquals("30", text(billing, R.id.billingCycleTextView));
        assertEquals("Next Billing: 05 January, 2027", text(billing, R.id.nextBillingDateTextView));
        assertEquals("Business 1000", text(row(billing, R.id.activeProductsRecyclerView, 0), R.id.productNameTextView));
        assertEquals("Call Recording", text(row(billing, R.id.activeSubsricptionsRecyclerView, 0), R.id.subscriptionNameTextView));
        // The response is cached as text under "billing_details", so the product name appears
        // there in JSON quotes.
        assertTrue(StorageUtility.getString("billing_details", billing).contains("\"Business 1000\""));
    }

    @Test
    public void failedBillingFetchShowsItsDialogAndCloses() {
        logIn("bright.lead", "lead@2024", DashboardActivity.class);
        // Built straight with Robolectric, not with openScreen, so closeScreens never sees it and
        // the test must destroy it itself.
        ActivityController<BillingDashboardActivity> screen = Robolectric.buildActivity(BillingDashboardActivity.class).setup();
        AlertDialog dialog = awaitDialog("Unable to fetch billing details. Please try after some time.");
        // Dismissing the alert is what makes the screen finish, so the test waits for isFinishing
        // after the tap.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("closing", () -> screen.get().isFinishing());
        // Closed as the system closes a finishing screen, so its spinner stops turning.
        screen.pause().stop().destroy();
    }

    @Test
    public void rechargeFromTheBillingScreenOpensCheckoutWithTheOrder() throws Exception {
        BillingDashboardActivity billing = billingScreen();
        tap(billing, R.id.addAmountButton);
        // 18% is added on top: 100 gives ₹18 tax and ₹118 total.
        Dialog dialog = amount("100");
        assertEquals("₹18", text(dialog, R.id.taxTextView));
        assertEquals("₹118", text(dialog, R.id.totalAmountTextView));
        dialog.findViewById(R.id.makePaymentButton).performClick();
        JSONObject options = checkout(billing);
        // Checkout gets the total in paise, 118 × 100 = 11800, not the amount typed.
        assertEquals("11800", options.getString("amount"));
        assertEquals("Recharge Wallet", options.getString("description"));
        assertTrue(options.getString("order_id").startsWith("order_"));

        // The Razorpay callbacks are called directly, as Checkout would call them on return:
        // success leads to an alert, error code 0 to a toast.
        billing.onPaymentSuccess("pay_29QQoUBi66xm2f");
        awaitDialog("Payment completed successfully. New amount will reflect within 24hrs.");
        billing.onPaymentError(0, "Payment Cancelled");
        awaitToast("Payment cancelled");
    }

    @Test
    public void addAmountRefusesAnEmptySmallOrTooLargeAmount() {
        BillingDashboardActivity billing = billingScreen();
        tap(billing, R.id.addAmountButton);
        // amount() looks up the dialog again each time, so every case below uses this same dialog.
        Dialog dialog = amount("");
        dialog.findViewById(R.id.makePaymentButton).performClick();
        awaitDialog("Amount field can not be empty.");
        // An amount below 10 is let into the field but refused once pay is tapped.
        amount("9").findViewById(R.id.makePaymentButton).performClick();
        awaitDialog("Amount should be above ₹10.");
        // The field refuses 169492 and ends empty, while 169491 stays; with 18% added these come
        // to 200000.56 and 199999.38.
        assertEquals("", text(amount("169492"), R.id.amountEditText));
        assertEquals("169491", text(amount("169491"), R.id.amountEditText));
        // dialog is the object amount() just filled with 169491, so its total of 199999.38 shows
        // as ₹200000.
        assertEquals("₹200000", text(dialog, R.id.totalAmountTextView));
        // None of the refused amounts started Checkout.
        assertNull(shadowOf(billing).getNextStartedActivity());
    }

    @Test
    public void rechargeFromTheDashboardOpensItsOwnCheckout() throws Exception {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        tap(dashboard, R.id.addBalanceTextView);
        Dialog dialog = amount("250");
        // 250 plus 18% is 295, which Checkout receives as 29500 paise.
        assertEquals("₹295", text(dialog, R.id.totalAmountTextView));
        dialog.findViewById(R.id.makePaymentButton).performClick();
        JSONObject options = checkout(dashboard);
        assertEquals("Voicedesk Networks Ltd", options.getString("name"));
        assertEquals("29500", options.getString("amount"));
        assertTrue(options.getString("order_id").startsWith("order_"));

        // Error code 2 leads to a network error toast, not the cancelled toast of code 0.
        dashboard.onPaymentError(2, "Network error");
        awaitToast("Network error occurred");
    }

    @Test
    public void productRowOpensItsDetails() {
        BillingDashboardActivity billing = billingScreen();
        row(billing, R.id.activeProductsRecyclerView, 0).findViewById(R.id.productCardView).performClick();
        // Built from the started intent by hand, not through openScreen, so the test can recreate
        // it and must destroy it itself.
        ActivityController<ProductDetailsActivity> screen = Robolectric.buildActivity(ProductDetailsActivity.class,
                awaitStarted(billing, ProductDetailsActivity.class.getName())).setup();
        ProductDetailsActivity details = screen.get();
        assertEquals("Business 1000", text(details, R.id.productNameTextView));
        assertEquals("₹ 1,499.00", text(details, R.id.productPriceTextView));
        assertEquals("₹ 500.00", text(details, R.id.setupCostTextView));
        assertEquals("Auto Renew: ON", text(details, R.id.autoRenewTextView));
        assertEquals("05 December 2026", text(details, R.id.startDateTextView));
        assertEquals("Renewal Date", text(details, R.id.renewalDateLabelTextView));
        assertEquals("05 January 2027", text(details, R.id.renewalDateTextView));
        // 250 minutes remain of a 1000 minute plan.
        assertEquals("250", text(details, R.id.remainingTimeTextView));
        assertEquals("Remaining of 1000", text(details, R.id.totalMinutesTextView));
        assertEquals("60 sec ( ↑ ), 30 sec ( ↓ )", text(details, R.id.pulseRateTextView));
        assertEquals("4", text(details, R.id.channelsTextView));
        assertEquals("₹ 0.60 ( ↑ ), ₹ 0.90 ( ↓ )", text(details, R.id.additionalChargesTextView));
        // The 1,499.00 price plus 18% is 1,768.82.
        assertEquals("₹ 1,768.82", text(details, R.id.amountPaidTextView));
        // The usage bar fills to the share of minutes used as its animation runs to the end.
        ProgressBar bar = details.findViewById(R.id.progressBar);
        Animation fill = bar.getAnimation();
        // The animation is driven by hand: with a start time of 0, asking for a time past its
        // offset and duration gives interpolated time 1, which sets the final value.
        fill.initialize(bar.getWidth(), bar.getHeight(), bar.getWidth(), bar.getHeight());
        fill.setStartTime(0);
        fill.getTransformation(fill.getStartOffset() + fill.getDuration() + 1000, new Transformation());
        // 750 of 1000 minutes used is 75%.
        assertEquals(75, bar.getProgress());

        // Turned sideways: the restored details alone fill the screen.
        screen.recreate();
        // A second fragment would mean a new one was added beside the one restored.
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
        screen.pause().stop().destroy();
    }

    @Test
    public void productDetailsWithoutAnIdCloses() {
        // Started with no intent extras, so there is no product id and the screen finishes during
        // setup.
        ProductDetailsActivity details = Robolectric.buildActivity(ProductDetailsActivity.class).setup().get();
        assertTrue(details.isFinishing());
    }

    @Test
    public void subscriptionRowOpensItsPopup() {
        BillingDashboardActivity billing = billingScreen();
        row(billing, R.id.activeSubsricptionsRecyclerView, 0).findViewById(R.id.subscriptionCardView).performClick();
        // The subscription opens as a dialog, not a screen, so it is the latest dialog shown.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Call Recording", text(popup, R.id.subscriptionNameTextView));
        assertEquals("Start: 01 October 2026", text(popup, R.id.startDateTextView));
        assertEquals("End: 01 January 2027", text(popup, R.id.renewalDateTextView));
        // 300.00 plus 18% is 354.00.
        assertEquals("Amount Paid: ₹ 354.00", text(popup, R.id.amountPaidTextView));
        assertEquals("Billing Cycle: 3 Months", text(popup, R.id.bilingCycleTextView));
        assertEquals("Auto Renew: Off", text(popup, R.id.autoRenewTextView));
        assertEquals("₹ 300.00", text(popup, R.id.subscriptionAmountTextView));
    }

    @Test
    public void transactionsListTheLedgerWithTypeNamesAndGrowWithAnOrder() throws Exception {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        TransactionsActivity transactions = fromDrawer(dashboard, R.id.nav_transactions, TransactionsActivity.class);
        assertEquals("Type: Online Payment", text(row(transactions, R.id.transactionsRecyclerView, 0), R.id.type));
        assertEquals("Type: Product", text(row(transactions, R.id.transactionsRecyclerView, 1), R.id.type));
        View adjustment = row(transactions, R.id.transactionsRecyclerView, 2);
        assertEquals("Type: Manual Payment", text(adjustment, R.id.type));
        assertEquals("Payment Amount: ₹1.0", text(adjustment, R.id.payment));
        // Ledger amounts are plain decimals without grouping: 1520.5 here is the balance the
        // dashboard shows as 1,520.50.
        assertEquals("Balance: ₹1520.5", text(adjustment, R.id.balance));
        assertEquals("Comment: Round off", text(adjustment, R.id.t_comment));

        tap(dashboard, R.id.addBalanceTextView);
        // The order is made when pay is tapped; Checkout is never completed, yet the reopened list
        // holds it as a fourth row.
        amount("100").findViewById(R.id.makePaymentButton).performClick();
        String orderId = checkout(dashboard).getString("order_id");
        // The list is fetched when its screen opens, so it is opened again from the drawer to see
        // the new order.
        transactions = fromDrawer(dashboard, R.id.nav_transactions, TransactionsActivity.class);
        View order = row(transactions, R.id.transactionsRecyclerView, 3);
        // 118.0 is the 100 typed plus 18%.
        assertEquals("Payment Amount: ₹118.0", text(order, R.id.payment));
        assertEquals("Description: Razorpay order " + orderId, text(order, R.id.description));
    }

    @Test
    public void onlinePaymentsListTheAccountsPayments() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        OnlinePaymentsActivity payments = fromDrawer(dashboard, R.id.nav_online_payments, OnlinePaymentsActivity.class);
        View payment = row(payments, R.id.onlinePaymentsRecyclerView, 0);
        assertEquals("Created At: 2026-11-28 18:02:11", text(payment, R.id.onlinePaymentCreatedAtTextView));
        // The 1000 added plus 180 tax (18%) makes the 1180 paid.
        assertEquals("Amount Paid: ₹1180.0", text(payment, R.id.onlinePaymentAmountPaidTextView));
        assertEquals("Amount Added: ₹1000.0", text(payment, R.id.onlinePaymentAmountAddedTextView));
        assertEquals("Tax: ₹180.0", text(payment, R.id.onlinePaymentTaxTextView));
        assertEquals("Gateway: razorpay", text(payment, R.id.onlinePaymentGatewayTextView));
        assertEquals("Status: captured", text(payment, R.id.onlinePaymentStatusTextView));
    }

    @Test
    public void offlinePaymentsListTheDueCharges() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        OfflinePaymentsActivity payments = fromDrawer(dashboard, R.id.nav_offline_payments, OfflinePaymentsActivity.class);
        View charge = row(payments, R.id.dueChargesRecyclerView, 0);
        assertEquals("Extra channel, December", text(charge, R.id.dueChargeDescription));
        // This is the same due charge the billing dashboard shows as 236.00.
        assertEquals("Amount to Pay: ₹236.0", text(charge, R.id.openAmount));
        assertEquals("Payment: unpaid", text(charge, R.id.paymentStatus));
        assertEquals("Payment: paid", text(row(payments, R.id.dueChargesRecyclerView, 1), R.id.paymentStatus));
    }

    @Test
    public void emptyPaymentListsSaySo() {
        // This account has no payments of either kind, so the test waits for the no-data texts
        // rather than rows.
        DashboardActivity dashboard = logIn("bright.owner", "bright@2024", DashboardActivity.class);
        OnlinePaymentsActivity online = fromDrawer(dashboard, R.id.nav_online_payments, OnlinePaymentsActivity.class);
        await("no online payments", () -> online.findViewById(R.id.onlinePaymentsNoDataTextView).getVisibility() == View.VISIBLE);
        OfflinePaymentsActivity offline = fromDrawer(dashboard, R.id.nav_offline_payments, OfflinePaymentsActivity.class);
        await("no due charges", () -> offline.findViewById(R.id.dueChargesNoDataTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void activePlansAndBillingHistoryOpenFromTheBillingMenu() {
        BillingDashboardActivity billing = billingScreen();
        // Active plans open as a screen of their own, while billing history shows inside the
        // billing screen, so for it the test waits for its list to appear there.
        menu(billing, R.id.activePlansMenuItem);
        ActivePlansActivity plans = next(billing, ActivePlansActivity.class);
        View plan = row(plans, R.id.billingListRecyclerView, 0);
        assertEquals("8045671001", text(plan, R.id.billingListPhoneNumberTextView));
        assertEquals("Business 1000", text(plan, R.id.billingListPlanNameTextView));
        // Remaining minutes show as a decimal here, 250.0, unlike the 250 on the details screen.
        assertEquals("250.0", text(plan, R.id.billingListRemainingMinsTextView));

        menu(billing, R.id.billingHistoryMenuItem);
        await("billing history", () -> billing.findViewById(R.id.billingHistoryRecyclerView) != null);
        View entry = row(billing, R.id.billingHistoryRecyclerView, 0);
        assertEquals("Debit", text(entry, R.id.billingHistoryHeadingTextView));
        assertEquals("Ticket ID: T-9001", text(entry, R.id.billingHistoryDescriptionTextView));
        // A debit shows as a negative amount, the same 1768.82 the product details give as paid.
        assertEquals("-1768.82", text(entry, R.id.billingHistoryAmountTextView));
    }

    // ------------------------------------------------------------------ helpers

    /** Logs in as the account owner and opens Billing from the drawer, once its figures show. */
    private static BillingDashboardActivity billingScreen() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        BillingDashboardActivity billing = fromDrawer(dashboard, R.id.nav_billing_dashboard, BillingDashboardActivity.class);
        // Waiting on a fetched value, not just the screen, keeps later reads from seeing empty
        // fields.
        await("billing details", () -> "Asha Rao".equals(text(billing, R.id.nameTextView)));
        return billing;
    }

    /** Opens a drawer item as a user would, and the screen it starts. */
    private static <T extends Activity> T fromDrawer(DashboardActivity dashboard, int item, Class<T> screen) {
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        // A user can't choose a hidden item, so the test first waits until this one shows.
        await("drawer item", () -> drawer.getMenu().findItem(item).isVisible());
        // Runs the item's selection handler as a tap in the drawer would.
        drawer.getMenu().performIdentifierAction(item, 0);
        return next(dashboard, screen);
    }

    /** Taps an item of the screen's options menu. */
    private static void menu(Activity activity, int item) {
        // The PopupMenu only supplies an empty Menu; the activity fills it in onCreateOptionsMenu,
        // and onOptionsItemSelected must return true, showing the activity handled the item.
        Menu menu = new PopupMenu(activity, new View(activity)).getMenu();
        activity.onCreateOptionsMenu(menu);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(item)));
    }

    /** Types the amount into the add-amount dialog that was opened last. */
    private static Dialog amount(String amount) {
        Dialog dialog = null;
        // The loop keeps the last match, so when several shown dialogs have an amount field, the
        // last one listed wins.
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown.findViewById(R.id.amountEditText) != null) {
                dialog = shown;
            }
        }
        assertNotNull("no add-amount dialog", dialog);
        ((TextView) dialog.findViewById(R.id.amountEditText)).setText(amount);
        return dialog;
    }

    /** Waits for Razorpay Checkout to open from this screen, and returns the options it got. */
    private static JSONObject checkout(Activity from) throws Exception {
        // The options reach Checkout as JSON text in the "OPTIONS" extra.
        return new JSONObject(awaitStarted(from, "com.razorpay.CheckoutActivity").getStringExtra("OPTIONS"));
    }

    private static AlertDialog awaitDialog(String message) {
        // The latest dialog must be an AppCompat AlertDialog that is still showing with exactly
        // this message; an earlier or dismissed alert does not count.
        await("dialog " + message, () -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(String.valueOf(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText())));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The row at this position of a list, once the list has it and has laid it out. */
    private static View row(Activity activity, int list, int position) {
        RecyclerView recyclerView = activity.findViewById(list);
        // This waits only on the item count; the row's view exists after the layout below.
        await("row " + position, () -> recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > position);
        recyclerView.scrollToPosition(position);
        // Measuring and laying out at a fixed 1080 × 1920 makes the layout manager bind the row
        // scrolled to, so findViewByPosition can return it.
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        View row = recyclerView.getLayoutManager().findViewByPosition(position);
        assertNotNull("row " + position, row);
        return row;
    }

    /**
     * Unlike the inherited text, these overloads read a field inside a row view or a dialog rather
     * than an activity.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }
}
