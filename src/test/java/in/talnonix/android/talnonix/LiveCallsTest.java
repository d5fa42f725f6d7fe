/*
 * Drives the app's live-call, click-to-call and call-broadcast screens end to end under
 * Robolectric, reaching each screen from the dashboard's navigation drawer after a login helper
 * from AppTest. Test setup goes through stub backends: LiveCallRoutes changes role permissions and
 * records the actions sent for a call, and Backend makes chosen paths unavailable. The helpers at
 * the bottom lay out RecyclerViews so rows can be read, pick entries in dialogs, and fill date and
 * time pickers. Because screen loads are asynchronous, each step waits with await before the next
 * step relies on its result.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import in.talnonix.android.talnonix.activities.ActiveCallsActivity;
import in.talnonix.android.talnonix.activities.AddAgentActivity;
import in.talnonix.android.talnonix.activities.AddCampaignActivity;
import in.talnonix.android.talnonix.activities.AgentsActivity;
import in.talnonix.android.talnonix.activities.CallBroadcastActivity;
import in.talnonix.android.talnonix.activities.ClickToCallActivity;
import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.stubs.Backend;
import in.talnonix.stubs.LiveCallRoutes;

/** Live calls, click-to-call and call-broadcast campaigns, worked from the app's screens. */
public class LiveCallsTest extends AppTest {

    /**
     * Application context used to read StorageUtility values, reach the clipboard, grant
     * permissions on its shadow and build explicit intents.
     */
    private final Application app = ApplicationProvider.getApplicationContext();

    // ---------------------------------------------------------------- watch live calls

    @Test
    public void activeCallsListTheCallsTheSocketSends() {
        // The first row's fields are read only after awaitRow sees the list visible with at least
        // one item.
        ActiveCallsActivity calls = drawer(logIn("acme.admin", "acme@2024", DashboardActivity.class),
                R.id.nav_active_calls, ActiveCallsActivity.class).get();
        View row = awaitRow(calls, R.id.activeCallsRecyclerView, 0);
        assertEquals("9900112233", text(row, R.id.activeCallsFromNumberTextView));
        assertEquals("9811122233", text(row, R.id.activeCallsDestinationNumberTextView));
        assertEquals("00:01:05", text(row, R.id.activeCallsDurationTextView));
        assertEquals("Incoming", text(row, R.id.activeCallsDirectionTextView));
        assertEquals("(Answered)", text(row, R.id.activeCallsStateTextView));
        assertEquals("8045671001", text(row, R.id.activeCallsAgentNameTextView));
    }

    @Test
    public void aRefusedTokenShowsTheErrorAndClosesTheScreen() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // The owner role loses view permission on active_calls after login but before the screen
        // opens, so the screen's own fetch is refused.
        LiveCallRoutes.setRolePermission("owner", "active_calls", "view", false);
        ActiveCallsActivity calls = drawer(dashboard, R.id.nav_active_calls, ActiveCallsActivity.class).get();
        await("error dialog", () -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Unable to fetch active calls. Please try after some time.",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // Pressing OK only queues the work; idling the main looper runs it, so isFinishing can be
        // checked right after.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(calls.isFinishing());
    }

    // ---------------------------------------------------------------- act on a live call

    @Test
    public void monitorWhisperTransferAndHangUpActOnTheCall() {
        // Adding agent Sam through the real form gives the account two agents, and only one of
        // them has an intercom. Transfer lists one entry below while monitor and whisper list two,
        // and that difference depends on this setup.
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // A second agent, added on the Agents screen, has no intercom.
        AgentsActivity agents = drawer(dashboard, R.id.nav_agents, AgentsActivity.class).get();
        tap(agents, R.id.addAgentFloatingActionButton);
        AddAgentActivity add = next(agents, AddAgentActivity.class);
        type(add, R.id.agentNameEditText, "Sam");
        type(add, R.id.agentNumberEditText, "9811100000");
        tap(add, R.id.addAgentSubmitButton);
        // The add request must succeed before the agents list is fetched, otherwise Sam would be
        // missing from it.
        awaitToast("Success");
        // Live calls fetches the agents (GET /v1/agents) as it opens; it picks from them the next time.
        drawer(dashboard, R.id.nav_active_calls, ActiveCallsActivity.class);
        // String.valueOf turns a not-yet-stored null into the text "null", so the condition stays
        // false instead of throwing.
        await("agents fetched", () -> String.valueOf(StorageUtility.getString(StorageUtility.AGENTS, app)).contains("Sam"));
        // This second screen reads the agents stored by the first one, so its dialogs include Sam.
        ActiveCallsActivity calls = drawer(dashboard, R.id.nav_active_calls, ActiveCallsActivity.class).get();

        // Each action is awaited before the next, so that the requests arrive in this order.
        pickAgent(awaitRow(calls, R.id.activeCallsRecyclerView, 0), R.id.monitorBtn, 2, "+919811122233 - Ravi Kumar");
        // The stub records actions per user and call id "lc-1"; waiting for each count keeps
        // monitor, whisper and transfer in that order.
        await("one action", () -> LiveCallRoutes.callActions("acme.admin", "lc-1").size() == 1);
        pickAgent(awaitRow(calls, R.id.activeCallsRecyclerView, 0), R.id.whisperBtn, 2, "+919811122233 - Ravi Kumar");
        await("two actions", () -> LiveCallRoutes.callActions("acme.admin", "lc-1").size() == 2);
        // Transfer offers only the agents with an intercom.
        pickAgent(awaitRow(calls, R.id.activeCallsRecyclerView, 0), R.id.transferBtn, 1, "+919811122233 - Ravi Kumar");
        await("three actions", () -> LiveCallRoutes.callActions("acme.admin", "lc-1").size() == 3);
        // Each recorded action prints as a map of its form fields; only the transfer also carries
        // the intercom field.
        List<Map<String, String>> actions = LiveCallRoutes.callActions("acme.admin", "lc-1");
        assertEquals("{type=1, agent_id=101}", actions.get(0).toString());
        assertEquals("{type=2, agent_id=101}", actions.get(1).toString());
        assertEquals("{type=4, agent_id=101, intercom=5001}", actions.get(2).toString());

        // Hang up asks for confirmation first, and the positive button of that dialog sends the
        // request.
        awaitRow(calls, R.id.activeCallsRecyclerView, 0).findViewById(R.id.hangupBtn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Call successfully hung up");
        // After the only call ends, the no-data text shows and the list is hidden.
        await("no calls", () -> calls.findViewById(R.id.activeCallsNoDataTextView).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, calls.findViewById(R.id.activeCallsRecyclerView).getVisibility());
    }

    // ---------------------------------------------------------------- click-to-call

    @Test
    public void clickToCallDialsThroughTheAgentAndTheCallGoesLive() {
        // With a single agent, the screen selects it on its own, and the check waits until that
        // agent's name appears.
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        ClickToCallActivity c2c = drawer(dashboard, R.id.nav_clicktocall, ClickToCallActivity.class).get();
        // The only agent is picked by itself; of two numbers none is.
        await("agents", () -> "Ravi Kumar".equals(text(c2c, R.id.ctcSelectedAgentTextView)));

        // A long press on backspace clears the number, and a number pasted then stands alone.
        for (int i = 0; i < 8; i++) {
            tap(c2c, R.id.dialer_button_1);
        }
        // A long press clears all eight 1s, so the pasted "987654" below replaces the field
        // instead of being appended. The single click that follows is made on an empty field.
        View backspace = c2c.findViewById(R.id.dialer_backspace_button);
        backspace.performLongClick();
        backspace.performClick();
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("number", "987654"));
        ((EditText) c2c.findViewById(R.id.ctcPhoneNumberEditText)).onTextContextMenuItem(android.R.id.paste);
        assertEquals("987654", text(c2c, R.id.ctcPhoneNumberEditText));
        // The pasted number is cleared the same way before dialing by keypad.
        backspace.performLongClick();
        backspace.performClick();

        // Five digits, 98765, are too short, and the call button answers with "Invalid Number".
        for (int key : new int[] {R.id.dialer_button_9, R.id.dialer_button_8, R.id.dialer_button_7,
                R.id.dialer_button_6, R.id.dialer_button_5}) {
            tap(c2c, key);
        }
        tap(c2c, R.id.dialer_button_call);
        awaitToast("Invalid Number");
        // Adding 432100 makes eleven digits, 98765432100; one backspace removes the last 0 and
        // leaves the ten-digit 9876543210.
        for (int key : new int[] {R.id.dialer_button_4, R.id.dialer_button_3, R.id.dialer_button_2,
                R.id.dialer_button_1, R.id.dialer_button_0, R.id.dialer_button_0}) {
            tap(c2c, key);
        }
        tap(c2c, R.id.dialer_backspace_button);
        assertEquals("9876543210", text(c2c, R.id.ctcPhoneNumberEditText));
        // A valid number still cannot be dialed until a source number is chosen.
        tap(c2c, R.id.dialer_button_call);
        awaitToast("No source number selected!");

        // The source picker is a dialog holding a RecyclerView; choosing position 1 selects the
        // second number, 8045671002.
        tap(c2c, R.id.ctcSelectedSourceTextView);
        Dialog sources = ShadowDialog.getLatestDialog();
        row(sources.findViewById(R.id.sourceRecyclerView), 1).performClick();
        assertEquals("8045671002", text(c2c, R.id.ctcSelectedSourceTextView));
        tap(c2c, R.id.dialer_button_call);
        // The call counts as placed once the progress text reads "Call connected".
        await("connected", () -> "Call connected".equals(text(c2c, R.id.ctcProgressTextView)));

        // The new call is row 1, after the call listed at row 0, and is shown as outgoing from the
        // agent's number through the chosen source.
        ActiveCallsActivity calls = drawer(dashboard, R.id.nav_active_calls, ActiveCallsActivity.class).get();
        View row = awaitRow(calls, R.id.activeCallsRecyclerView, 1);
        assertEquals("9876543210", text(row, R.id.activeCallsDestinationNumberTextView));
        assertEquals("9811122233", text(row, R.id.activeCallsFromNumberTextView));
        assertEquals("Outgoing", text(row, R.id.activeCallsDirectionTextView));
        assertEquals("8045671002", text(row, R.id.activeCallsAgentNameTextView));
    }

    @Test
    public void clickToCallStopsLoadingWhenItsAgentsAndNumbersCannotBeHad() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // Only the destinations path fails, so the test checks that the loaders still stop.
        Backend.unavailable("/v1/destinations");
        ClickToCallActivity c2c = drawer(dashboard, R.id.nav_clicktocall, ClickToCallActivity.class).get();
        await("loaders stopped", () -> c2c.findViewById(R.id.ctcAgentLoader).getVisibility() == View.GONE);
        // Once loading stops, the agent picker stays clickable, so the user can still choose.
        assertTrue(c2c.findViewById(R.id.ctcSelectedAgentTextView).isClickable());
    }

    /** The device's contacts, as the contacts provider answers a phone-number query. */
    public static class Contacts extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        /**
         * The result has exactly two columns, NUMBER and TYPE, and one mobile row when the first
         * selection argument is "7"; any other id gets an empty cursor. args must hold at least
         * one element, or args[0] throws.
         */
        @Override public Cursor query(Uri uri, String[] p, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER,
                    ContactsContract.CommonDataKinds.Phone.TYPE});
            if ("7".equals(args[0])) {
                c.addRow(new Object[] {"+91 98450-12345", ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
            }
            return c;
        }
        /**
         * The remaining provider methods do nothing and return null or 0, since the tests only
         * query.
         */
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void aContactsNumberOrTheContactDetailsNumberFillsTheDialer() {
        logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // Registers the provider under the contacts authority, so the screen's phone query reaches
        // it.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // Without READ_CONTACTS the contact lookup would not run under Robolectric's permission
        // checks.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        // Built directly rather than through the drawer, since only the dialer is being tested
        // here.
        ClickToCallActivity c2c = Robolectric.buildActivity(ClickToCallActivity.class).setup().get();
        tap(c2c, R.id.dialer_contacts_button);
        Intent pick = shadowOf(c2c).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A picked contact URI ending in "7" gets the stub's number "+91 98450-12345", which
        // reaches the field as 9845012345, without the +91, the space and the dash.
        shadowOf(c2c).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        assertEquals("9845012345", text(c2c, R.id.ctcPhoneNumberEditText));

        // A phone_number extra in the starting intent fills the dialer as the screen opens.
        ClickToCallActivity fromContact = Robolectric.buildActivity(ClickToCallActivity.class,
                new Intent(app, ClickToCallActivity.class).putExtra("phone_number", "9123400000")).setup().get();
        assertEquals("9123400000", text(fromContact, R.id.ctcPhoneNumberEditText));
    }

    // ---------------------------------------------------------------- broadcast campaigns

    @Test
    public void broadcastsAreListedAndARevokedPermissionClosesTheScreen() throws Exception {
        CallBroadcastActivity broadcasts = drawer(logIn("acme.admin", "acme@2024", DashboardActivity.class),
                R.id.nav_call_broadcast, CallBroadcastActivity.class).get();
        // Row 1 is awaited so that both campaigns have loaded before either is read.
        View row = awaitRow(broadcasts, R.id.callBroadcastsRecyclerView, 1);
        // The name shows with the name of its list in brackets.
        assertEquals("Renewal reminder (Renewals)", text(row, R.id.callBroadcastNameTextView));
        assertEquals("Concurrent Limit: 2", text(row, R.id.concurrentLimitTextview));
        assertEquals("Ring Timeout: 45", text(row, R.id.ringTimeoutTextView));
        assertEquals("Diwali offer (December leads)",
                text(awaitRow(broadcasts, R.id.callBroadcastsRecyclerView, 0), R.id.callBroadcastNameTextView));

        // Revoked between loads, the permission is checked again by the refresh below.
        LiveCallRoutes.setRolePermission("owner", "services", "call_broadcast", false);
        pullToRefresh(broadcasts);
        await("revoked", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        // This dialog is the framework AlertDialog, not the AppCompat one used elsewhere, hence
        // the different cast.
        android.app.AlertDialog dialog = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Call broadcast permission revoked",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the finish queued by the button.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(broadcasts.isFinishing());
    }

    // ---------------------------------------------------------------- run a campaign

    @Test
    public void aCampaignStartsPausesResumesEndsAndIsDeleted() throws Exception {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        CallBroadcastActivity broadcasts = drawer(dashboard, R.id.nav_call_broadcast, CallBroadcastActivity.class).get();
        // The row is awaited so the first screen has loaded before the second one opens.
        awaitRow(broadcasts, R.id.callBroadcastsRecyclerView, 0);
        // A second screen, as on another phone, keeps showing the campaign as not running.
        CallBroadcastActivity other = drawer(dashboard, R.id.nav_call_broadcast, CallBroadcastActivity.class).get();
        // The second screen is left loaded with the campaign shown as not running, so its later
        // start request is stale.
        await("second screen", () -> other.findViewById(R.id.progressBarLayout).getVisibility() == View.GONE);
        campaignAction(broadcasts, 0, R.id.startDeleteLayout, R.id.startLinearLayout);
        // Each state change is confirmed by the drawable id behind the row's status dot.
        awaitDot(broadcasts, 0, R.drawable.ic_circle_green);
        // Started there, it cannot start here: the card closes, and opens again on a tap.
        View stale = campaignAction(other, 0, R.id.startDeleteLayout, R.id.startLinearLayout);
        awaitToast("The broadcast cannot start now");
        stale.findViewById(R.id.cardView).performClick();
        assertEquals(View.VISIBLE, stale.findViewById(R.id.bottomLayout).getVisibility());

        // Pause and end sit in one layout, and resume and end sit in another; the layout checked
        // shows which state the card believes it is in.
        campaignAction(broadcasts, 0, R.id.pauseEndLayout, R.id.pauseLinearLayout);
        awaitDot(broadcasts, 0, R.drawable.ic_circle_yellow);
        campaignAction(broadcasts, 0, R.id.resumeEndLayout, R.id.resumeLinearLayout);
        awaitDot(broadcasts, 0, R.drawable.ic_circle_green);
        // The returned row lets the test wait until the end request is answered and the card
        // closes.
        View running = campaignAction(broadcasts, 0, R.id.pauseEndLayout, R.id.endLinearLayout);
        await("end answered", () -> running.findViewById(R.id.bottomLayout).getVisibility() == View.GONE);
        // Ended, the campaign is not running (grey): it offers start and delete again.
        awaitDot(broadcasts, 0, R.drawable.ic_circle_grey);
        // Delete asks for confirmation; the positive button sends the request.
        campaignAction(broadcasts, 0, R.id.startDeleteLayout, R.id.deleteLinearLayout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        awaitToast("Broadcast campaign deleted successfully!");
        RecyclerView list = broadcasts.findViewById(R.id.callBroadcastsRecyclerView);
        // One of the two campaigns is left in the list.
        await("the card gone", () -> list.getAdapter().getItemCount() == 1);

        // With the last one deleted too, the screen opened again shows no campaign, not the ones
        // it had kept from before.
        campaignAction(broadcasts, 0, R.id.startDeleteLayout, R.id.deleteLinearLayout);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("no card", () -> list.getAdapter().getItemCount() == 0);
        // A freshly opened screen must show the no-data text, and its list has no adapter at all
        // instead of an empty one.
        ActivityController<CallBroadcastActivity> again = drawer(dashboard, R.id.nav_call_broadcast, CallBroadcastActivity.class);
        View noData = again.get().findViewById(R.id.callBroadcastNoDataTextView);
        await("no campaigns", () -> noData.getVisibility() == View.VISIBLE);
        RecyclerView emptyList = again.get().findViewById(R.id.callBroadcastsRecyclerView);
        assertNull(emptyList.getAdapter());

        // A new campaign is listed without the no-data text.
        await("add button", () -> again.get().findViewById(R.id.addBroadcastFloatingActionButton).getVisibility() == View.VISIBLE);
        // Started from the reopened screen, so the form's result returns there.
        tap(again.get(), R.id.addBroadcastFloatingActionButton);
        AddCampaignActivity add = next(again.get(), AddCampaignActivity.class);
        // The two-item destination spinner shows the form's lists have loaded before any field is
        // typed.
        await("destinations", () -> ((Spinner) add.findViewById(R.id.destinationSpinner)).getCount() == 2);
        type(add, R.id.nameTextInput, "New year");
        type(add, R.id.descriptionTextInput, "Greetings");
        type(add, R.id.concurrentLimitEditText, "1");
        type(add, R.id.ringTimeoutEditText, "40");
        type(add, R.id.retriesEditText, "0");
        type(add, R.id.retryTimeEditText, "0");
        // Start tomorrow at 9:00 and end at 10:00 keeps the start before the end.
        pickDateTime(add, R.id.startDate, 9, 0);
        pickDateTime(add, R.id.endDate, 10, 0);
        tap(add, R.id.saveButton);
        await("saved", add::isFinishing);
        // Pausing and resuming the list screen makes it load again and pick up the saved campaign.
        again.pause().resume();
        await("listed", () -> emptyList.getAdapter() != null && emptyList.getAdapter().getItemCount() == 1);
        // The no-data text is hidden again once the list has a row.
        assertEquals(View.GONE, noData.getVisibility());
    }

    // ---------------------------------------------------------------- create a campaign

    @Test
    public void aNewCampaignIsValidatedSavedAndListed() {
        // The two existing campaigns must be loaded before the add button is judged.
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        ActivityController<CallBroadcastActivity> broadcasts = drawer(dashboard, R.id.nav_call_broadcast, CallBroadcastActivity.class);
        awaitRow(broadcasts.get(), R.id.callBroadcastsRecyclerView, 1);
        // One list (Spare list) is free, so the add button shows.
        await("add button", () -> broadcasts.get().findViewById(R.id.addBroadcastFloatingActionButton).getVisibility() == View.VISIBLE);
        // While the service is down the form cannot load its lists: it stops loading, and loads
        // them when it resumes later.
        Backend.unavailable("/v1/broadcasts");
        tap(broadcasts.get(), R.id.addBroadcastFloatingActionButton);
        // The form is built from the intent the list screen started, which is found with
        // awaitStarted.
        ActivityController<AddCampaignActivity> form = Robolectric.buildActivity(AddCampaignActivity.class,
                awaitStarted(broadcasts.get(), AddCampaignActivity.class.getName())).setup();
        AddCampaignActivity add = form.get();
        View overlay = add.findViewById(R.id.overlay);
        // The overlay hides when the failed request ends, so the form is not left loading.
        await("campaigns failed", () -> overlay.getVisibility() == View.GONE);
        Backend.unavailable("/v1/destinations");
        // Pause and resume makes the form request its lists again.
        form.pause().resume();
        await("destinations failed", () -> overlay.getVisibility() == View.GONE);
        Backend.unavailable();
        form.pause().resume();
        await("destinations", () -> ((Spinner) add.findViewById(R.id.destinationSpinner)).getCount() == 2);
        assertEquals("Spare list", ((Spinner) add.findViewById(R.id.listSpinner)).getSelectedItem());
        // With no choice made, each spinner shows its first real entry.
        assertEquals("+918045671001", ((Spinner) add.findViewById(R.id.mynumberSpinner)).getSelectedItem());
        // The account's time groups follow the "Select Timegroup" entry.
        Spinner timeGroups = add.findViewById(R.id.timeGroupSpinner);
        assertEquals("Festive", timeGroups.getItemAtPosition(2));
        timeGroups.setSelection(2);

        // 11 is above the 0-10 range and 30 is below 40-120, so each field fails validation
        // alongside the empty name and start date.
        type(add, R.id.concurrentLimitEditText, "11");
        type(add, R.id.ringTimeoutEditText, "30");
        tap(add, R.id.saveButton);
        // The name error is set on the TextInputLayout, not on its inner text field.
        assertEquals("Name is required", String.valueOf(
                ((com.google.android.material.textfield.TextInputLayout) add.findViewById(R.id.nameEditText)).getError()));
        assertEquals("Concurrent limit should be between 0-10", String.valueOf(((TextView) add.findViewById(R.id.concurrentLimitEditText)).getError()));
        assertEquals("Ring timeout should be between 40-120", String.valueOf(((TextView) add.findViewById(R.id.ringTimeoutEditText)).getError()));
        assertEquals("Enter date", String.valueOf(((TextView) add.findViewById(R.id.startDate)).getError()));

        type(add, R.id.nameTextInput, "Year end sale");
        type(add, R.id.descriptionTextInput, "Clearance");
        type(add, R.id.concurrentLimitEditText, "3");
        type(add, R.id.ringTimeoutEditText, "60");
        // Six retries exceed the 0-5 limit.
        type(add, R.id.retriesEditText, "6");
        type(add, R.id.retryTimeEditText, "15");
        // Both dates fall on tomorrow, so 18:00 to 10:00 puts the start after the end and the
        // toast follows.
        pickDateTime(add, R.id.startDate, 18, 0);
        pickDateTime(add, R.id.endDate, 10, 0);
        tap(add, R.id.saveButton);
        assertEquals("Number of retries should be between 0 to 5", String.valueOf(((TextView) add.findViewById(R.id.retriesEditText)).getError()));
        awaitToast("Start date should be before end date.");

        type(add, R.id.retriesEditText, "1");
        // End at 20:30 is after the 18:00 start.
        pickDateTime(add, R.id.endDate, 20, 30);
        // A blank description passes the form but not the server: the form comes back for another try.
        type(add, R.id.descriptionTextInput, " ");
        tap(add, R.id.saveButton);
        awaitToast("The name and description fields are required.");
        // After the rejection, the overlay is hidden and the save button is enabled again, so the
        // user can retry.
        assertEquals(View.GONE, overlay.getVisibility());
        assertTrue(add.findViewById(R.id.saveButton).isEnabled());
        type(add, R.id.descriptionTextInput, "Clearance");
        tap(add, R.id.saveButton);
        await("saved", add::isFinishing);

        // Resuming reloads the list, and the new campaign appears as row 2 after the two existing
        // ones.
        broadcasts.pause().resume();
        View row = awaitRow(broadcasts.get(), R.id.callBroadcastsRecyclerView, 2);
        assertEquals("Year end sale (Spare list)", text(row, R.id.callBroadcastNameTextView));
        assertEquals("Concurrent Limit: 3", text(row, R.id.concurrentLimitTextview));
    }

    // ---------------------------------------------------------------- helpers

    /** Picks a drawer item on the dashboard and opens the screen it starts. */
    private static <T extends Activity> ActivityController<T> drawer(DashboardActivity dashboard, int item, Class<T> screen) {
        // performIdentifierAction runs the item's handler just as a tap would, which starts the
        // screen's activity.
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        // Uses the exact intent the dashboard started, and setup runs create, start and resume;
        // the controller is returned so callers can pause and resume later.
        return Robolectric.buildActivity(screen, awaitStarted(dashboard, screen.getName())).setup();
    }

    /**
     * Throws ClassCastException if the view is not a TextView.
     */
    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The laid-out view of a list's row. */
    private static View row(RecyclerView list, int position) {
        // A RecyclerView binds rows only once measured and laid out; here it is 1080 px wide and
        // at most 5000 px tall. Rows below that height get no holder, and the assertion fails for
        // them.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1080, list.getMeasuredHeight());
        // Returns null for a position that is out of range or not laid out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        assertNotNull("no row " + position, holder);
        return holder.itemView;
    }

    /**
     * Waits until the list is visible, has an adapter, and has more than position items; the row
     * is then laid out and returned.
     */
    private static View awaitRow(Activity activity, int listId, int position) {
        RecyclerView list = activity.findViewById(listId);
        await("row " + position, () -> list.getVisibility() == View.VISIBLE && list.getAdapter() != null
                && list.getAdapter().getItemCount() > position);
        return row(list, position);
    }

    /** Taps a live call's button and picks the agent from the dialog it opens. */
    private static void pickAgent(View row, int button, int agents, String agent) {
        // The tap opens an AppCompat list dialog, which is then taken as the latest dialog.
        row.findViewById(button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        // The count of entries offered is checked before picking; monitor and whisper offer 2
        // here, and transfer offers 1.
        assertEquals(agents, list.getAdapter().getCount());
        for (int i = 0; i < agents; i++) {
            // Entries are matched by their label text, number first and then name.
            if (agent.equals(list.getAdapter().getItem(i))) {
                // Passing a view from the adapter, with position and id both set to i, triggers
                // the dialog's item-click handler.
                list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
                return;
            }
        }
        throw new AssertionError("no agent " + agent);
    }

    /** Opens a campaign's card, checks which actions it offers, and taps one. */
    private static View campaignAction(Activity activity, int position, int offered, int action) {
        // Tapping the card expands it and shows its action layouts.
        View row = awaitRow(activity, R.id.callBroadcastsRecyclerView, position);
        row.findViewById(R.id.cardView).performClick();
        // Only the layout matching the card's current state is expected to be visible.
        assertEquals(View.VISIBLE, row.findViewById(offered).getVisibility());
        row.findViewById(action).performClick();
        return row;
    }

    /**
     * The row is fetched again on every poll, so a rebound row's new drawable is seen; the
     * drawable is compared by the resource id it was created from.
     */
    private static void awaitDot(Activity activity, int position, int drawable) {
        await("status dot", () -> shadowOf(((ImageView) awaitRow(activity, R.id.callBroadcastsRecyclerView, position)
                .findViewById(R.id.statusImageView)).getDrawable()).getCreatedFromResId() == drawable);
    }

    /** The user's pull on the list, which the layout hands to its refresh listener. */
    private static void pullToRefresh(Activity activity) throws Exception {
        // Calls the layout's private listener by reflection, which refreshes without the swipe
        // gesture or the spinner animation. A NullPointerException follows if no listener was set.
        SwipeRefreshLayout layout = activity.findViewById(R.id.swipeRefresh);
        // The field name belongs to the SwipeRefreshLayout library in use.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    /** Taps a date field and sets tomorrow at hour:minute in the date and time pickers. */
    private static void pickDateTime(Activity activity, int field, int hour, int minute) {
        // The date field opens a date picker first; accepting it opens a time picker.
        tap(activity, field);
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Tomorrow keeps any chosen hour in the future, and both fields in one test land on the
        // same day.
        java.util.Calendar tomorrow = java.util.Calendar.getInstance();
        tomorrow.add(java.util.Calendar.DAY_OF_MONTH, 1);
        date.updateDate(tomorrow.get(java.util.Calendar.YEAR), tomorrow.get(java.util.Calendar.MONTH),
                tomorrow.get(java.util.Calendar.DAY_OF_MONTH));
        date.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling shows the time picker that the date picker's OK queued.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        time.updateTime(hour, minute);
        time.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        // Idling again lets the chosen date and time reach the field before the caller saves.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }
}
