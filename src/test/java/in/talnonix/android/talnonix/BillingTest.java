package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import in.talnonix.android.talnonix.activities.BillingDashboardActivity;
import in.talnonix.android.talnonix.activities.DashboardActivity;

public class BillingTest extends AppTest {

    @Test
    public void billingDashboardShowsTheAccountFigures() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        BillingDashboardActivity billing = fromDrawer(dashboard, R.id.nav_billing_dashboard, BillingDashboardActivity.class);
        await("billing details", () -> "Asha Rao".equals(text(billing, R.id.nameTextView)));
        assertEquals("1,520.50", text(billing, R.id.availableBalanceTextView));
        assertEquals("236.00", text(billing, R.id.dueChargeTextView));
        assertEquals("5,000", text(billing, R.id.creditLimitTextView));
        assertEquals("1,200", text(billing, R.id.smsBalanceTextView));
        assertEquals("30", text(billing, R.id.billingCycleTextView));
        assertEquals("Next Billing: 05 January, 2027", text(billing, R.id.nextBillingDateTextView));
        View product = row(billing, R.id.activeProductsRecyclerView, 0);
        assertEquals("Business 1000", ((TextView) product.findViewById(R.id.productNameTextView)).getText().toString());
    }

    @Test
    public void rechargeFromTheBillingScreenOpensCheckoutWithTheOrder() throws Exception {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        BillingDashboardActivity billing = fromDrawer(dashboard, R.id.nav_billing_dashboard, BillingDashboardActivity.class);
        await("billing details", () -> "Asha Rao".equals(text(billing, R.id.nameTextView)));
        tap(billing, R.id.addAmountButton);
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.amountEditText)).setText("100");
        System.out.println("TAX " + ((TextView) dialog.findViewById(R.id.taxTextView)).getText() + " " + ((TextView) dialog.findViewById(R.id.totalAmountTextView)).getText());
        dialog.findViewById(R.id.makePaymentButton).performClick();
        Intent[] started = new Intent[1];
        await("checkout", () -> (started[0] = shadowOf(billing).getNextStartedActivity()) != null);
        System.out.println("STARTED " + started[0] + " " + started[0].getExtras());
        for (String k : started[0].getExtras().keySet()) System.out.println("EXTRA " + k + " = " + started[0].getExtras().get(k));
    }

    /** Opens a drawer item as a user would, and the screen it starts. */
    private static <T extends Activity> T fromDrawer(DashboardActivity dashboard, int item, Class<T> screen) {
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        await("drawer item", () -> drawer.getMenu().findItem(item).isVisible());
        drawer.getMenu().performIdentifierAction(item, 0);
        return next(dashboard, screen);
    }

    /** The row at this position of a list, once the list has laid it out. */
    private static View row(Activity activity, int list, int position) {
        RecyclerView recyclerView = activity.findViewById(list);
        await("row " + position, () -> recyclerView.getAdapter() != null && recyclerView.getAdapter().getItemCount() > position);
        recyclerView.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        recyclerView.layout(0, 0, 1080, 1920);
        return recyclerView.getLayoutManager().findViewByPosition(position);
    }
}
