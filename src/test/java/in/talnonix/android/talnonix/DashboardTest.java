/*
 * Tests the screens reached after log-in. It checks drawer items per role and the activity each
 * one starts, home statistics with filters, the agents list and the profile header. It also covers
 * editing a number, including a token refresh and failed loads and saves, as well as feedback,
 * logout, agent status, the update check and the settings log level. Tests set up Backend and
 * DashboardRoutes before logging in, then drive views and wait with await until asynchronous
 * answers change the UI. Helpers lay lists and spinners out before reading them, because
 * Robolectric binds rows and reports spinner selections only after a layout.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsSpinner;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAdapterView;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

import in.talnonix.android.talnonix.activities.*;
import in.talnonix.android.talnonix.fragments.CallDashboardFragment;
import in.talnonix.android.talnonix.fragments.ClickToCallFragment;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.stubs.Backend;
import in.talnonix.stubs.DashboardRoutes;

public class DashboardTest extends AppTest {

    /**
     * Application context used for all StorageUtility reads and writes.
     */
    private final Context context = ApplicationProvider.getApplicationContext();

    // ------------------------------------------------------------------ drawer and permissions

    @Test
    public void drawerShowsTheGrantedItemsAndEachOpensItsScreen() {
        // Logs in as the supervisor account.
        DashboardActivity dashboard = logIn("bright.lead", "lead@2024", DashboardActivity.class);
        Menu menu = menu(dashboard);
        // The supervisor role: call logs, live calls, departments and the agent dashboard only.
        assertTrue(menu.findItem(R.id.nav_call_dashboard).isVisible());
        assertTrue(menu.findItem(R.id.nav_call_log).isVisible());
        assertTrue(menu.findItem(R.id.nav_active_calls).isVisible());
        assertTrue(menu.findItem(R.id.nav_department).isVisible());
        assertFalse(menu.findItem(R.id.nav_call_broadcast).isVisible());
        assertFalse(menu.findItem(R.id.nav_time_group).isVisible());
        assertFalse(menu.findItem(R.id.nav_billing_dashboard).isVisible());

        // Pairs of drawer item id and the activity it must start.
        Object[][] items = {{R.id.nav_contacts, ContactsActivity.class}, {R.id.nav_call_log, CallLogsActivity.class},
                {R.id.nav_active_calls, ActiveCallsActivity.class}, {R.id.nav_clicktocall, ClickToCallActivity.class},
                {R.id.nav_department, DepartmentActivity.class}, {R.id.nav_agents, AgentsActivity.class},
                {R.id.nav_transactions, TransactionsActivity.class}, {R.id.nav_online_payments, OnlinePaymentsActivity.class},
                {R.id.nav_offline_payments, OfflinePaymentsActivity.class}, {R.id.nav_settings, SettingsActivity.class}};
        for (Object[] item : items) {
            // choose idles the looper, so the item's start request has been recorded before it is
            // read.
            choose(dashboard, (Integer) item[0]);
            // Started intents are consumed in order, so each pass reads the intent its own item
            // started.
            Intent started = shadowOf(dashboard).getNextStartedActivity();
            assertEquals(((Class<?>) item[1]).getName(), started.getComponent().getClassName());
        }
    }

    @Test
    public void dashboardRevokedMeanwhileSwitchesToClickToCallOnTheNextStart() {
        // Logging in stores permissions that still grant the dashboard.
        logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // The server revokes the permission after log-in, so only a fresh fetch learns of it.
        DashboardRoutes.setPermission("owner", "dashboard", "view", false);

        // The app comes back: the stored permissions still grant the dashboard; the fetch says no.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        await("revoked alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Dashboard permission revoked", shadowOf(alert).getMessage().toString());
        // The dashboard drawer item is already hidden while the alert shows.
        assertFalse(menu(dashboard).findItem(R.id.nav_call_dashboard).isVisible());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Task by task, not idled: ClickToCallFragment lays its keypad out again after every layout
        // pass, which keeps Robolectric's looper busy for good once it idles.
        for (int i = 0; i < 100 && !(home(dashboard) instanceof ClickToCallFragment); i++) {
            shadowOf(android.os.Looper.getMainLooper()).runOneTask();
            // Runs pending fragment transactions, so findFragmentById sees a replacement that was
            // just committed.
            dashboard.getSupportFragmentManager().executePendingTransactions();
        }
        assertTrue(home(dashboard) instanceof ClickToCallFragment);
        // The title follows the new home fragment.
        assertEquals("Click to Call", text(dashboard, R.id.dashboardTitle));
    }

    // ------------------------------------------------------------------ home content

    @Test
    public void statisticsComeFromTheCallRecordsAndTheFilterAppliesAndResets() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // The owner account's home is the call dashboard.
        assertTrue(home(dashboard) instanceof CallDashboardFragment);
        // One day back, all numbers (stubs/seed/call_logs.json): 2 answered, 1 click-to-call.
        awaitStats(dashboard, "0", "2", "1", "0");
        // Billing values are shown formatted with the currency sign and digit grouping.
        assertEquals("₹ 1,520.50", text(dashboard, R.id.availableBalanceTextView));
        assertEquals("₹ 236.00", text(dashboard, R.id.dueChargeTextView));
        assertEquals("1,200", text(dashboard, R.id.smsRemainingTextView));
        assertEquals("05-Jan-2027", text(dashboard, R.id.nextBillingDateTextView));

        ((Spinner) dashboard.findViewById(R.id.numberSpinner)).setSelection(2); // Support Line
        ((Spinner) dashboard.findViewById(R.id.daySpinner)).setSelection(3);    // 7 Days
        tap(dashboard, R.id.applyFilterButton);
        // With this number and seven days the counts become 1, 2, 0, 2.
        awaitStats(dashboard, "1", "2", "0", "2");
        // Missed calls are also broken down by source.
        assertEquals("IVR/Auto-attendant: 1", text(dashboard, R.id.ivrMissedCallsTextView));

        tap(dashboard, R.id.resetFilterButton);
        awaitStats(dashboard, "0", "2", "1", "0");
        // Reset returns the day filter to its first entry.
        assertEquals(0, ((Spinner) dashboard.findViewById(R.id.daySpinner)).getSelectedItemPosition());
    }

    @Test
    public void aBillingDateSentAsTheTextNullShowsNA() {
        // The billing date arrives as the four-letter text "null", not as a JSON null.
        DashboardRoutes.setNextBillingDate("acme.admin", "null");
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        awaitStats(dashboard, "0", "2", "1", "0");
        // That text is shown as N/A, not shown literally.
        assertEquals("N/A", text(dashboard, R.id.nextBillingDateTextView));
    }

    @Test
    public void anAnswerForAFilterChangedMeanwhileIsKeptForItsOwnFilter() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        awaitStats(dashboard, "0", "2", "1", "0");
        ((Spinner) dashboard.findViewById(R.id.numberSpinner)).setSelection(2); // Support Line
        ((Spinner) dashboard.findViewById(R.id.daySpinner)).setSelection(3);    // 7 Days
        tap(dashboard, R.id.applyFilterButton);
        // Reset is tapped before the seven-day answer returns, so two answers are in flight at
        // once.
        tap(dashboard, R.id.resetFilterButton);                                 // before its answer
        // Each answer is cached under a key built from the day count and the number name. The wait
        // ends when the seven-day answer is stored and the overlay is gone.
        await("both answers", () -> StorageUtility.getString("dashboard_7_Support Line", context) != null
                && dashboard.findViewById(R.id.callDashboardOverlay).getVisibility() == View.GONE);
        // The late answer is kept under its own filter's key and holds its own missed count.
        assertTrue(StorageUtility.getString("dashboard_7_Support Line", context).contains("\"total_missed_calls\":1"));
        // The screen still shows the reset filter's numbers, so the late answer did not overwrite
        // them.
        awaitStats(dashboard, "0", "2", "1", "0");
    }

    @Test
    public void supervisorSeesTheAgentsInsteadOfNumbersAndBilling() {
        DashboardActivity dashboard = logIn("bright.lead", "lead@2024", DashboardActivity.class);
        RecyclerView agents = dashboard.findViewById(R.id.agentsRecyclerView);
        // The supervisor's home lists one agent with answered and missed counts.
        await("agents list", () -> agents.getVisibility() == View.VISIBLE && agents.getAdapter().getItemCount() == 1);
        View row = row(agents, 0);
        assertEquals("Meera Iyer", ((TextView) row.findViewById(R.id.nameTextView)).getText().toString());
        assertEquals("Answered: 1", ((TextView) row.findViewById(R.id.callAnswerdTextView)).getText().toString());
        assertEquals("Missed: 1", ((TextView) row.findViewById(R.id.callMissedTextView)).getText().toString());
        // For this role, billing cards and the numbers list are hidden.
        assertEquals(View.GONE, dashboard.findViewById(R.id.billingCards).getVisibility());
        assertEquals(View.GONE, dashboard.findViewById(R.id.myNumbersDisplayRecyclerView).getVisibility());
        // The agents answer is also cached under the AGENTS key.
        assertNotNull(StorageUtility.getString(StorageUtility.AGENTS, context));
    }

    // ------------------------------------------------------------------ profile header

    @Test
    public void drawerHeaderShowsTheProfile() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // The profile loads asynchronously, so the test waits for the header name.
        await("profile", () -> "Asha Rao".equals(text(dashboard, R.id.drawerNameTextView)));
        assertEquals("owner@acme.example", text(dashboard, R.id.drawerUsernameTextView));
        assertEquals("₹ 1,520.50", text(dashboard, R.id.drawerBalanceTextView));
    }

    // ------------------------------------------------------------------ my numbers

    @Test
    public void editingANumberSavesItAndTheListShowsTheChange() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        RecyclerView numbers = dashboard.findViewById(R.id.myNumbersDisplayRecyclerView);
        await("numbers", () -> numbers.getAdapter() != null && numbers.getAdapter().getItemCount() == 2);
        // Row 0 shows the number's label and the destination it is assigned to.
        assertEquals("Sales Line", ((TextView) row(numbers, 0).findViewById(R.id.myNumberTextView)).getText().toString());
        assertEquals("Ravi Kumar", ((TextView) row(numbers, 0).findViewById(R.id.myNumberNameTextView)).getText().toString());

        // Time passes beyond the token's expiry while the screen is open.
        String oldToken = StorageUtility.getAccessToken(context);
        // Sets expiry 60 seconds in the past, in Unix seconds, so the next request must refresh
        // the token first.
        StorageUtility.setString("expire_at", String.valueOf(System.currentTimeMillis() / 1000 - 60), context);

        row(numbers, 0).performClick();
        EditNumberActivity edit = next(dashboard, EditNumberActivity.class);
        assertEquals("Sales Line", text(edit, R.id.editDidNumber));
        Spinner destination = edit.findViewById(R.id.destinationSpinner);
        RecyclerView callerReceived = edit.findViewById(R.id.callerSmsReceivedRecyclerView);
        // Destinations and templates load together. The overlay hides once both are done.
        await("destinations and templates", () -> destination.getAdapter() != null
                && callerReceived.getAdapter() != null
                && edit.findViewById(R.id.callEditOverlay).getVisibility() == View.GONE);
        // The spinner starts on the destination the number is assigned to.
        assertEquals("Ravi Kumar", destination.getSelectedItem().toString());

        type(edit, R.id.editDidName, "Sales Desk");
        type(edit, R.id.editDidDescription, "Inbound sales");
        // The last destination entry is chosen.
        pick(destination, destination.getCount() - 1);          // Other: Hang up
        // Row 0 of the caller's received-call templates is selected.
        row(callerReceived, 0).performClick();                  // "Call received" for the caller
        tap(edit, R.id.saveButton);
        await("saved", edit::isFinishing);
        // A new stored token shows the save refreshed the expired one.
        assertNotEquals(oldToken, StorageUtility.getAccessToken(context));

        // Applying the filter reloads the numbers list, which then shows the edited name and
        // destination.
        tap(dashboard, R.id.applyFilterButton);
        await("list shows the change", () -> numbers.getAdapter().getItemCount() == 2
                && "Sales Desk".equals(((TextView) row(numbers, 0).findViewById(R.id.myNumberNameTextView)).getText().toString()));
        assertEquals("Assigned to: Hang up",
                ((TextView) row(numbers, 0).findViewById(R.id.myNumberDestinationTextView)).getText().toString());

        // The saved templates come back checked when the number is opened again.
        row(numbers, 0).performClick();
        EditNumberActivity again = next(dashboard, EditNumberActivity.class);
        RecyclerView callerReceivedAgain = again.findViewById(R.id.callerSmsReceivedRecyclerView);
        await("templates", () -> callerReceivedAgain.getAdapter() != null);
        // Row 0 is itself a RadioButton. Reopening the number shows the saved template checked.
        assertTrue(((android.widget.RadioButton) row(callerReceivedAgain, 0)).isChecked());
        assertEquals("Inbound sales", text(again, R.id.editDidDescription));
    }

    @Test
    public void theNumberScreenUnlocksAfterAFailedLoadAndAFailedSaveCanBeRetried() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        RecyclerView numbers = dashboard.findViewById(R.id.myNumbersDisplayRecyclerView);
        await("numbers", () -> numbers.getAdapter() != null && numbers.getAdapter().getItemCount() == 2);
        // Destinations fail, so the screen must still unlock after the failed load.
        Backend.unavailable("/v1/destinations");
        row(numbers, 0).performClick();
        // Builds the number screen from the intent the row started, through a controller, so the
        // test can step its lifecycle.
        ActivityController<EditNumberActivity> screen = Robolectric.buildActivity(EditNumberActivity.class,
                awaitStarted(dashboard, EditNumberActivity.class.getName())).setup();
        EditNumberActivity edit = screen.get();
        awaitUnlocked(edit);

        // The user leaves and comes back, once while the templates fail and once with all up.
        Backend.unavailable("/v1/sms_templates");
        // Restarting reloads the data. This time the templates fail while destinations load.
        screen.pause().stop().restart().start().resume();
        awaitUnlocked(edit);
        // No path given: the next reload runs with every route up.
        Backend.unavailable();
        screen.pause().stop().restart().start().resume();
        awaitUnlocked(edit);
        Spinner destination = edit.findViewById(R.id.destinationSpinner);
        // After a full reload the current destination is selected.
        assertEquals("Ravi Kumar", destination.getSelectedItem().toString());
        // A single template is shown for the caller.
        assertEquals(1, ((android.widget.RadioGroup) edit.findViewById(R.id.callerReceivedCallSms)).getChildCount());

        // Only the save route fails.
        Backend.unavailable("/v1/my_number/11");
        tap(edit, R.id.saveButton);
        // A failed save enables the button again, so the user can retry.
        await("save failed", () -> edit.findViewById(R.id.saveButton).isEnabled());
        awaitUnlocked(edit);
        Backend.unavailable();
        tap(edit, R.id.saveButton);
        // The retried save succeeds and closes the screen.
        await("saved", edit::isFinishing);
        // Destroys the controller-built screen before the test ends.
        screen.pause().stop().destroy();
    }

    // ------------------------------------------------------------------ feedback

    /**
     * AbsSpinner as on a device, where setSelection reports a changed selection at the next layout.
     * Robolectric's own shadow calls the listener at once, every time, so the feedback dialog's
     * listener, which sets its spinner's selection itself, would recurse without end.
     */
    @Implements(AbsSpinner.class)
    public static class DeviceSpinner extends ShadowAdapterView<SpinnerAdapter> {
    }

    @Test
    @Config(shadows = DeviceSpinner.class)
    public void feedbackRefusesAnEmptyMessageAndPostsAMessage() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        choose(dashboard, R.id.nav_feedback);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // An empty message is refused: the dialog stays open and nothing reaches Backend.
        dialog.findViewById(R.id.submitButton).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(dialog.isShowing());
        assertNull(Backend.lastFeedback());

        ((TextView) dialog.findViewById(R.id.messageEditText)).setText("Numbers list is slow");
        dialog.findViewById(R.id.submitButton).performClick();
        // A valid submit records the feedback and closes the dialog.
        await("feedback recorded", () -> Backend.lastFeedback() != null && !dialog.isShowing());
        Map<String, String> feedback = Backend.lastFeedback();
        assertEquals("Numbers list is slow", feedback.get("message"));
        // The log-in id is sent with the message.
        assertEquals("acme.admin", feedback.get("login_id"));
        // No type is picked in the test, and the sent type is "0".
        assertEquals("0", feedback.get("feedback_type"));
    }

    // ------------------------------------------------------------------ logout

    @Test
    public void logoutClearsTheSessionAndTheOldTokenIsRefused() throws Exception {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        String token = StorageUtility.getAccessToken(context);
        // The token is accepted before logout.
        assertEquals(200, profileStatus(token));

        choose(dashboard, R.id.nav_logout);
        Intent[] started = new Intent[1];
        // A one-element array lets the lambda store the intent it found.
        await("landing screen", () -> (started[0] = shadowOf(dashboard).getNextStartedActivity()) != null);
        assertEquals(BaseActivity.class.getName(), started[0].getComponent().getClassName());
        // Logout removes the token, the profile and the permissions from storage.
        assertNull(StorageUtility.getAccessToken(context));
        assertNull(StorageUtility.getString(StorageUtility.PROFILE, context));
        assertNull(StorageUtility.getString(StorageUtility.PERMISSIONS, context));
        // The server also refuses the old token, so logout ended the session there too.
        assertEquals(401, profileStatus(token));
    }

    // ------------------------------------------------------------------ agent status

    @Test
    public void teamMemberSeesTheStatusSwitchAndFlipsIt() {
        DashboardActivity dashboard = logIn("bright.lead", "lead@2024", DashboardActivity.class);
        Menu menu = menu(dashboard);
        // The status item appears only for a team member, once the agent's status has loaded.
        await("status switch", () -> menu.findItem(R.id.status).isVisible()
                && "Status: Available".contentEquals(menu.findItem(R.id.status).getTitle()));

        // Each tap flips the status, and the title follows the server's answer.
        choose(dashboard, R.id.status);
        await("busy", () -> "Status: Busy".contentEquals(menu.findItem(R.id.status).getTitle()));
        choose(dashboard, R.id.status);
        // The action view is still a Switch after two flips.
        await("available again", () -> "Status: Available".contentEquals(menu.findItem(R.id.status).getTitle())
                && menu.findItem(R.id.status).getActionView() instanceof android.widget.Switch);
    }

    // ------------------------------------------------------------------ update check

    @Test
    public void updateCheckStoresTheLatestVersionAndWhetherItIsNeeded() {
        // The test expects 45 to be stored as the latest version and the high-priority flag to be
        // set.
        DashboardRoutes.publishAppVersion(45, 43);
        logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // The update check runs after log-in and stores its result under these keys.
        await("update check", () -> StorageUtility.getInt(context, "utilities.AppUpdate:latestAppVersion", 0) == 45);
        assertTrue(StorageUtility.getBoolean(context, "utilities.AppUpdate:highPriorityUpdateAvailable", false));
    }

    // ------------------------------------------------------------------ settings

    @Test
    public void settingsShowTheVersionAndSetTheLogLevel() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        choose(dashboard, R.id.nav_settings);
        SettingsActivity settings = next(dashboard, SettingsActivity.class);
        // Shows the version name with the version code in brackets.
        assertEquals("2.5.4 (42)", text(settings, R.id.settingsVersionTextView));
        // The log level is static, so the finally block restores WARN to keep later tests
        // unaffected.
        try {
            tap(settings, R.id.settingsLogLevelDebug);
            Logger.debug("DashboardTest", "debug shows");
            // At debug level, one debug entry is logged.
            assertEquals(1, ShadowLog.getLogsForTag("DashboardTest").size());
            tap(settings, R.id.settingsLogLevelError);
            Logger.info("DashboardTest", "info hidden");
            // At error level, the info call logs nothing, so the count stays at one.
            assertEquals(1, ShadowLog.getLogsForTag("DashboardTest").size());
        } finally {
            Logger.setLogLevel(Logger.LogLevel.WARN);
        }
    }

    // ------------------------------------------------------------------ helpers

    private static Menu menu(Activity dashboard) {
        // The navigation drawer's menu.
        return ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu();
    }

    /** Taps a drawer item. */
    private static void choose(Activity dashboard, int item) {
        // Triggers the item as a tap would, then idles so its work runs.
        menu(dashboard).performIdentifierAction(item, 0);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static Fragment home(FragmentActivity dashboard) {
        // The home fragment lives in the content frame.
        return dashboard.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static void awaitStats(Activity dashboard, String missed, String answered, String clickToCall, String broadcast) {
        // The message names all four expected values, so a timeout shows which counts were
        // awaited.
        await("statistics " + missed + "/" + answered + "/" + clickToCall + "/" + broadcast, () ->
                missed.equals(text(dashboard, R.id.missedCallsTextView))
                        && answered.equals(text(dashboard, R.id.answeredCallTextView))
                        && clickToCall.equals(text(dashboard, R.id.clicktocallTotalConnectedTextView))
                        && broadcast.equals(text(dashboard, R.id.broadcastTotalConnectedTextView)));
    }

    /** Waits until the number screen's overlay is gone and the window takes touches again. */
    private static void awaitUnlocked(Activity edit) {
        // Unlocked means the overlay is hidden and FLAG_NOT_TOUCHABLE is cleared from the window.
        await("number screen unlocked", () -> edit.findViewById(R.id.callEditOverlay).getVisibility() == View.GONE
                && (edit.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) == 0);
    }

    /** Picks a spinner entry; the spinner reports it when laid out, as on screen. */
    private static void pick(Spinner spinner, int position) {
        // A layout follows the selection, so the listener fires as it would on screen.
        spinner.setSelection(position);
        spinner.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.AT_MOST));
        spinner.layout(0, 0, 1080, spinner.getMeasuredHeight());
        // Idles so work posted by the listener runs.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The row at this position, after laying the list out. */
    private static View row(RecyclerView list, int position) {
        // A fixed width and at most 4000 high binds the rows the tests read.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Returns null's itemView, and so throws, if the position was not laid out.
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** What the stand-in answers GET /v1/profile with this token. */
    private static int profileStatus(String token) throws Exception {
        // Calls the profile route with the given token and returns only the status code.
        HttpURLConnection connection = (HttpURLConnection) new URL("https://api.acmevoice.example/v1/profile").openConnection();
        connection.setRequestProperty("Authorization", "Bearer " + token);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }
}
