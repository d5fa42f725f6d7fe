/*
 * Drives the department, agent and time-group screens reached from the dashboard drawer. It checks
 * what each list shows, how the add, edit and delete forms validate input, and which parameters
 * they pass on. It also checks how refused requests surface as alerts or toasts. RoutingRoutes
 * changes the backend answers partway through some tests, for example revoking department access
 * or removing an account's agents. Private helpers wrap Robolectric shadows and the AppTest
 * helpers, so each test reads as a sequence of user steps: opening screens, waiting for rows or
 * dialogs, and picking spinner entries by their text.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.navigation.NavigationView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import in.talnonix.android.talnonix.activities.AddAgentActivity;
import in.talnonix.android.talnonix.activities.AddDepartmentActivity;
import in.talnonix.android.talnonix.activities.AddTimeGroupActivity;
import in.talnonix.android.talnonix.activities.AgentsActivity;
import in.talnonix.android.talnonix.activities.TimeGroupActivity;
import in.talnonix.android.talnonix.activities.TimeGroupDetailActivity;
import in.talnonix.android.talnonix.activities.AddDepartmentAgentsActivity;
import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.activities.DepartmentActivity;
import in.talnonix.stubs.RoutingRoutes;

public class RoutingTest extends AppTest {

    // ---------------------------------------------------------------- helpers

    private static <T extends Activity> T drawer(int item, Class<T> screen) {
        // Each drawer visit starts with a fresh login as acme.admin. performIdentifierAction fires
        // the menu item as if it were tapped, and next is asked for the screen of the given type
        // that the dashboard started.
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(item, 0);
        return next(dashboard, screen);
    }

    private static RecyclerView list(Activity activity, int id) {
        return activity.findViewById(id);
    }

    private static void awaitRows(RecyclerView list, int rows) {
        // The count must match exactly, so a list that grows past the expected number of rows
        // never satisfies the wait, any more than one that is still short.
        await(rows + " rows", () -> list.getAdapter() != null && list.getAdapter().getItemCount() == rows);
    }

    private static View row(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for positions not laid out. Scrolling
        // first brings the row into layout, and the await covers the pass that happens later.
        list.scrollToPosition(position);
        await("row " + position, () -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog awaitDialog(String message) {
        // Only the latest AlertDialog is checked, and it must be showing with exactly this
        // message. An earlier dialog with the same text, or a dismissed one, does not count.
        await("dialog " + message, () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && message.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void select(Activity activity, int spinner, String item) {
        Spinner s = activity.findViewById(spinner);
        // Entries are compared with String.equals against each adapter item, so only items equal
        // to the given text match. For items Default, Soft piano, asking for Soft piano selects
        // position 1. Idling afterwards lets the selection callback and anything it posts run
        // before the test moves on.
        for (int i = 0; i < s.getCount(); i++) {
            if (item.equals(s.getItemAtPosition(i))) {
                s.setSelection(i);
                idle();
                return;
            }
        }
        // When no entry matches, the error names the spinner's resource entry, so a typo in the
        // item text points straight at the right spinner.
        throw new AssertionError("no " + item + " in " + activity.getResources().getResourceEntryName(spinner));
    }

    private static void touch(Activity activity, int id) {
        View view = activity.findViewById(id);
        // A raw down and up pair at the same instant and point reaches any OnTouchListener on the
        // view, which performClick would bypass.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        idle();
    }

    private static void awaitGone(Activity activity, int id) {
        // Forms keep this overlay visible while their data loads; typing or selecting before it is
        // gone could be overwritten by the prefill.
        await("overlay gone", () -> activity.findViewById(id).getVisibility() == View.GONE);
    }

    private static DepartmentActivity departments() {
        DepartmentActivity screen = drawer(R.id.nav_department, DepartmentActivity.class);
        // The acme account lists exactly two departments, Support first and Sales second, and most
        // department tests start from this state.
        awaitRows(list(screen, R.id.departmentRecyclerView), 2);
        return screen;
    }

    // ---------------------------------------------------------------- departments list

    @Test
    public void departmentsListShowsEachDepartmentAndOpensItsEditStrip() throws Exception {
        DepartmentActivity screen = departments();
        RecyclerView list = list(screen, R.id.departmentRecyclerView);
        // The title joins the name with the ring strategy in parentheses. The two-letter badge
        // comes from the name, so Support gives SU.
        assertEquals("Support (Round robin)", rowText(list, 0, R.id.department_name_textview));
        assertEquals("Customer support desk", rowText(list, 0, R.id.department_description_textview));
        assertEquals("Answered: 8", rowText(list, 0, R.id.callAnswerdTextView));
        assertEquals("Missed: 4", rowText(list, 0, R.id.callMissedTextView));
        assertEquals("Agents: 1", rowText(list, 0, R.id.noAgents));
        assertEquals("SU", rowText(list, 0, R.id.nameCharTextView));
        assertEquals("Sales (Simultaneous)", rowText(list, 1, R.id.department_name_textview));

        // The strip is fetched from the current view holder and starts hidden. A tap on the card
        // is what reveals it.
        View strip = row(list, 1).findViewById(R.id.editDeleteLayout);
        assertEquals(View.GONE, strip.getVisibility());
        row(list, 1).findViewById(R.id.departmentCardView).performClick();
        idle();
        assertEquals(View.VISIBLE, strip.getVisibility());

        // A pull to refresh rebinds the rows, which closes the strip; a tap opens it again.
        SwipeRefreshLayout swipe = screen.findViewById(R.id.departmentSwipeRefreshLayout);
        // The refresh listener lives in SwipeRefreshLayout's private mListener field. Reading it
        // by reflection lets the test trigger a refresh without a drag gesture, and it ties the
        // test to that library field name.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        // The old strip reference going GONE together with the layout being enabled again marks
        // the end of the reload.
        await("refreshed", () -> swipe.isEnabled() && strip.getVisibility() == View.GONE);
        row(list, 1).findViewById(R.id.departmentCardView).performClick();
        idle();
        // The row is looked up again because a rebind may attach a different view holder to
        // position 1.
        assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.editDeleteLayout).getVisibility());
    }

    @Test
    public void revokedDepartmentPermissionShowsAlertAndClosesTheList() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        // Access is revoked after login but before the list opens, so the dashboard loads normally
        // and only the department fetch is refused.
        RoutingRoutes.revokeDepartments("owner");
        NavigationView nav = dashboard.findViewById(R.id.nav_view);
        nav.getMenu().performIdentifierAction(R.id.nav_department, 0);
        DepartmentActivity screen = next(dashboard, DepartmentActivity.class);
        AlertDialog alert = awaitDialog("Department permission revoked");
        // Confirming the alert must finish the list screen instead of leaving an empty list open.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    // ---------------------------------------------------------------- delete a department

    @Test
    public void deletedDepartmentLeavesTheListAndTheCache() {
        DepartmentActivity screen = departments();
        RecyclerView list = list(screen, R.id.departmentRecyclerView);
        row(list, 0).findViewById(R.id.departmentCardView).performClick();
        row(list, 0).findViewById(R.id.deleteLinearLayout).performClick();
        awaitDialog("Are you sure you want to delete this department?")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Department Deleted");
        // Only Sales remains, so the deleted row was removed rather than merely hidden.
        awaitRows(list, 1);
        assertEquals("Sales (Simultaneous)", rowText(list, 0, R.id.department_name_textview));

        // The next visit shows the cached list first: with the fetch refused, only the cache shows.
        RoutingRoutes.revokeDepartments("owner");
        // The screen is built directly rather than through the drawer, so no new login happens and
        // the revoke set just above stays in force.
        DepartmentActivity again = Robolectric.buildActivity(DepartmentActivity.class).setup().get();
        awaitDialog("Department permission revoked");
        RecyclerView cached = list(again, R.id.departmentRecyclerView);
        // The alert shows the fetch was refused, so the single row can only come from the cache.
        // This proves the delete also rewrote the cache.
        awaitRows(cached, 1);
        assertEquals("Sales (Simultaneous)", rowText(cached, 0, R.id.department_name_textview));
    }

    @Test
    public void refusedDeleteUncoversTheRowAndSaysSo() {
        DepartmentActivity screen = departments();
        RecyclerView list = list(screen, R.id.departmentRecyclerView);
        row(list, 0).findViewById(R.id.departmentCardView).performClick();
        row(list, 0).findViewById(R.id.deleteLinearLayout).performClick();
        // The revoke comes between opening and confirming the dialog, so only the delete request
        // itself is refused.
        RoutingRoutes.revokeDepartments("owner");
        awaitDialog("Are you sure you want to delete this department?")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await("failure toast", () -> ShadowToast.showedToast("Unable to delete department. Please try again later."));
        // The row's overlay must be hidden again after the failure, and both rows stay in the
        // list.
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.departmentDataOverlay).getVisibility());
        assertEquals(2, list.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- settings step

    @Test
    public void editPrefillOfMusicAndSmsSurvivesReopeningTheirSpinnersAndGoesOnNext() throws Exception {
        DepartmentActivity screen = departments();
        RecyclerView list = list(screen, R.id.departmentRecyclerView);
        row(list, 1).findViewById(R.id.departmentCardView).performClick();
        row(list, 1).findViewById(R.id.editLinearLayout).performClick();
        AddDepartmentActivity form = next(screen, AddDepartmentActivity.class);
        // After the overlay goes, idling runs any posted spinner filling before the spinners are
        // reopened.
        awaitGone(form, R.id.Overlay);
        idle();
        // Opening a spinner again reloads its list.
        for (int spinner : new int[] {R.id.musicOnHoldSpinner, R.id.failoverMusicSpinner, R.id.failoverMissedSmsSpinner}) {
            touch(form, spinner);
        }
        assertEquals("Soft piano", ((Spinner) form.findViewById(R.id.musicOnHoldSpinner)).getSelectedItem());
        assertEquals("Please hold", ((Spinner) form.findViewById(R.id.failoverMusicSpinner)).getSelectedItem());
        assertEquals("Queue full", ((Spinner) form.findViewById(R.id.failoverMissedSmsSpinner)).getSelectedItem());
        tap(form, R.id.next);
        AddDepartmentAgentsActivity agents = next(form, AddDepartmentAgentsActivity.class);
        // The params extra is a JSON string. The spinners showed names, but the params carry the
        // matching ids, for example Soft piano arrives as 701.
        JSONObject params = new JSONObject(agents.getIntent().getStringExtra("params"));
        assertEquals("701", params.getString("music_on_hold"));
        assertEquals("3", params.getString("failover_missed_call_sms"));
        assertEquals("801", params.getString("failover_music"));
        assertFalse(params.has("department_sms"));
        // The sticky agent time joins the number and its unit into one string, for example 5d.
        assertEquals("5d", params.getJSONObject("sticky_agent").getString("time"));
        assertEquals("hindi", params.getString("language"));
        // When editing, the department id travels as its own extra next to the params.
        assertEquals("302", agents.getIntent().getStringExtra("id"));
    }

    @Test
    public void settingsStepRefusesMissingTextLongStickyTimeAndQueueWithoutMusic() {
        DepartmentActivity screen = departments();
        tap(screen, R.id.addDepartmentFloatingActionButton);
        AddDepartmentActivity form = next(screen, AddDepartmentActivity.class);
        awaitGone(form, R.id.Overlay);
        // The first Next is pressed with an empty form; only the later toasts are checked, and no
        // next screen may start.
        tap(form, R.id.next);
        type(form, R.id.nameTextInput, "Billing");
        type(form, R.id.descriptionTextInput, "Invoices");
        ((CompoundButton) form.findViewById(R.id.stickyAgentSwitch)).setChecked(true);
        // The limit is 10 for DAYS but 240 for HOURS. Twelve days is refused here, 241 hours
        // further down, and 240 hours passes, so each limit is inclusive.
        select(form, R.id.format, "DAYS");
        type(form, R.id.time, "12");
        tap(form, R.id.next);
        awaitToast("Sticky agent can not be for more than 10 days");
        select(form, R.id.format, "HOURS");
        type(form, R.id.time, "1");
        type(form, R.id.time, "241");
        tap(form, R.id.next);
        awaitToast("Sticky agent can not be for more than 240 hours");
        type(form, R.id.time, "240");
        ((CompoundButton) form.findViewById(R.id.useAsQueueSwitch)).setChecked(true);
        tap(form, R.id.next);
        awaitToast("The Queue option is selected and music on hold is required for Queue.");
        idle();
        // Idling first makes sure no agents screen was started by any of the taps above.
        assertNull(shadowOf(form).getNextStartedActivity());
    }

    @Test
    public void nextAgainSendsOnlyTheOptionsAndDestinationStillChosen() throws Exception {
        DepartmentActivity screen = departments();
        tap(screen, R.id.addDepartmentFloatingActionButton);
        AddDepartmentActivity form = next(screen, AddDepartmentActivity.class);
        awaitGone(form, R.id.Overlay);
        type(form, R.id.nameTextInput, "Billing");
        type(form, R.id.descriptionTextInput, "Invoices");
        select(form, R.id.timeoutDestinationTypeSpinner, "Voicemail");
        ((CompoundButton) form.findViewById(R.id.stickyAgentSwitch)).setChecked(true);
        type(form, R.id.time, "2");
        ((CompoundButton) form.findViewById(R.id.useAsQueueSwitch)).setChecked(true);
        select(form, R.id.musicOnHoldSpinner, "Default");
        ((CompoundButton) form.findViewById(R.id.transcriptionSwitch)).setChecked(true);
        tap(form, R.id.next);
        // awaitStarted is used instead of next because the same form is pressed again below and
        // each start must be read separately.
        JSONObject first = new JSONObject(awaitStarted(form, AddDepartmentAgentsActivity.class.getName()).getStringExtra("params"));
        assertEquals("501", first.getString("timeout_destination"));
        // With every option switched on, all three option keys are present in the first params.
        assertTrue(first.has("sticky_agent") && first.has("is_myqueue") && first.has("transcription"));

        // Back on the form: the options go off and a type with no destinations is chosen.
        for (int option : new int[] {R.id.stickyAgentSwitch, R.id.useAsQueueSwitch, R.id.transcriptionSwitch}) {
            ((CompoundButton) form.findViewById(option)).setChecked(false);
        }
        select(form, R.id.timeoutDestinationTypeSpinner, "Custom Dial Plan");
        // Custom Dial Plan offers no destinations, so the destination spinner is empty.
        assertEquals(0, ((Spinner) form.findViewById(R.id.timeoutDestinationSpinner)).getCount());
        tap(form, R.id.next);
        JSONObject again = new JSONObject(awaitStarted(form, AddDepartmentAgentsActivity.class.getName()).getStringExtra("params"));
        // The second params keep the destination type, but they drop timeout_destination and all
        // three option keys, rather than carrying over values from the first press.
        assertEquals("custom_dialplan", again.getString("timeout_dest_type"));
        assertFalse(again.has("sticky_agent") || again.has("is_myqueue") || again.has("transcription"));
        assertFalse(again.has("timeout_destination"));
    }

    @Test
    public void accountWithoutMusicOnHoldGetsDefaultForItsQueueAndWithoutAgentsCannotAdd() throws Exception {
        // The bright.owner account has no music-on-hold entries of its own, so Default is the only
        // choice for its queue and is sent as the plain value default.
        DashboardActivity dashboard = logIn("bright.owner", "bright@2024", DashboardActivity.class);
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_department, 0);
        DepartmentActivity screen = next(dashboard, DepartmentActivity.class);
        tap(screen, R.id.addDepartmentFloatingActionButton);
        AddDepartmentActivity form = next(screen, AddDepartmentActivity.class);
        awaitGone(form, R.id.Overlay);
        type(form, R.id.nameTextInput, "Moves");
        type(form, R.id.descriptionTextInput, "Bookings desk");
        ((CompoundButton) form.findViewById(R.id.useAsQueueSwitch)).setChecked(true);
        select(form, R.id.musicOnHoldSpinner, "Default");
        tap(form, R.id.next);
        JSONObject params = new JSONObject(awaitStarted(form, AddDepartmentAgentsActivity.class.getName()).getStringExtra("params"));
        assertEquals("default", params.getString("music_on_hold"));

        // With the agents removed, a second tap on the same department list opens a form that must
        // refuse with a toast and finish itself.
        RoutingRoutes.removeAgents("bright.owner");
        tap(screen, R.id.addDepartmentFloatingActionButton);
        AddDepartmentActivity none = next(screen, AddDepartmentActivity.class);
        awaitToast("At least 1 agent is required to add a department.");
        assertTrue(none.isFinishing());
    }

    // ---------------------------------------------------------------- agents step and save

    @Test
    public void newDepartmentWithItsAgentIsSavedAndListed() throws Exception {
        DepartmentActivity screen = departments();
        tap(screen, R.id.addDepartmentFloatingActionButton);
        AddDepartmentActivity form = next(screen, AddDepartmentActivity.class);
        awaitGone(form, R.id.Overlay);
        type(form, R.id.nameTextInput, "Billing");
        type(form, R.id.descriptionTextInput, "Invoices and refunds");
        // The spinner label Order By is shown later in the list title as Order by.
        select(form, R.id.ringStrategySpinner, "Order By");
        select(form, R.id.timeoutDestinationTypeSpinner, "Voicemail");
        select(form, R.id.musicOnHoldSpinner, "Default");
        select(form, R.id.missedCallSmsSpinner, "Support missed");
        tap(form, R.id.next);
        AddDepartmentAgentsActivity agents = next(form, AddDepartmentAgentsActivity.class);
        // Save with no agents chosen is refused before any request is made.
        shadowOf(agents).clickMenuItem(R.id.save_icon);
        awaitToast("Please add at least one agent");

        // The ring timeout typed before the first add is stored with that agent (20). The second
        // added agent shows 30, and deleting the first leaves only the 30 row.
        type(agents, R.id.ringtimeouteditText, "20");
        tap(agents, R.id.addAgent);
        tap(agents, R.id.addAgent);
        RecyclerView chosen = list(agents, R.id.recycler_view);
        awaitRows(chosen, 2);
        assertEquals("Ravi Kumar", rowText(chosen, 0, R.id.name));
        assertEquals("20", rowText(chosen, 0, R.id.timeout));
        assertEquals("30", rowText(chosen, 1, R.id.timeout));
        row(chosen, 0).findViewById(R.id.deleteView).performClick();
        awaitRows(chosen, 1);
        assertEquals("30", rowText(chosen, 0, R.id.timeout));

        shadowOf(agents).clickMenuItem(R.id.save_icon);
        awaitToast("Department Added");
        // After saving, a new DepartmentActivity is started from the agents screen, not the
        // original list.
        DepartmentActivity after = next(agents, DepartmentActivity.class);
        RecyclerView list = list(after, R.id.departmentRecyclerView);
        awaitRows(list, 3);
        // The new department is appended as the third row, and its agent count reflects only the
        // agent left after the deletion.
        assertEquals("Billing (Order by)", rowText(list, 2, R.id.department_name_textview));
        assertEquals("Agents: 1", rowText(list, 2, R.id.noAgents));
    }

    @Test
    public void editedDepartmentIsPutAndListedWithItsChanges() {
        DepartmentActivity screen = departments();
        RecyclerView list = list(screen, R.id.departmentRecyclerView);
        row(list, 0).findViewById(R.id.departmentCardView).performClick();
        row(list, 0).findViewById(R.id.editLinearLayout).performClick();
        AddDepartmentActivity form = next(screen, AddDepartmentActivity.class);
        awaitGone(form, R.id.Overlay);
        // The edit form is prefilled from the chosen row, so the name field already reads Support.
        assertEquals("Support", text(form, R.id.nameTextInput));
        type(form, R.id.descriptionTextInput, "Returns and repairs");
        tap(form, R.id.next);
        AddDepartmentAgentsActivity agents = next(form, AddDepartmentAgentsActivity.class);
        RecyclerView chosen = list(agents, R.id.recycler_view);
        // The department's existing agent comes prefilled with its timeout of 30.
        awaitRows(chosen, 1);
        assertEquals("30", rowText(chosen, 0, R.id.timeout));
        shadowOf(agents).clickMenuItem(R.id.save_icon);
        awaitToast("Department Updated");
        DepartmentActivity after = next(agents, DepartmentActivity.class);
        RecyclerView updated = list(after, R.id.departmentRecyclerView);
        // row lays out position 0 so the polling below can read it. The answered count must stay
        // at 8 once the fresh list replaces the old rows.
        row(updated, 0);
        await("fresh list", () -> "Returns and repairs".equals(rowText(updated, 0, R.id.department_description_textview))
                && "Answered: 8".equals(rowText(updated, 0, R.id.callAnswerdTextView)));
        // Still two rows, so the update replaced the department instead of adding a copy.
        assertEquals(2, updated.getAdapter().getItemCount());
    }

    // ---------------------------------------------------------------- agents

    @Test
    public void agentAddedAndEditedShowsInTheListOnReturn() {
        DashboardActivity dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_agents, 0);
        // A controller, not just the activity, is kept so the test can pause and restart the list
        // as if another screen covered it.
        ActivityController<AgentsActivity> screen = open(dashboard, AgentsActivity.class);
        RecyclerView list = list(screen.get(), R.id.agentsRecyclerView);
        awaitRows(list, 1);
        assertEquals("Name: Ravi Kumar", rowText(list, 0, R.id.agentNameTextView));
        assertEquals("Number: +919811122233", rowText(list, 0, R.id.agentNumberTextView));
        assertEquals("Id: 101", rowText(list, 0, R.id.agentIdTextView));
        assertEquals("Answered Calls: 37", rowText(list, 0, R.id.agentAnsweredTextView));

        tap(screen.get(), R.id.addAgentFloatingActionButton);
        AddAgentActivity add = next(screen.get(), AddAgentActivity.class);
        // The list is paused and stopped while the add screen is in front, as on a device, so
        // restarting it later is what triggers the reload.
        screen.pause().stop();
        type(add, R.id.agentNameEditText, "Neha Joshi");
        type(add, R.id.agentNumberEditText, "12345");
        tap(add, R.id.addAgentSubmitButton);
        // Five digits are rejected with a field error; the ten-digit number below is accepted and
        // listed with a +91 prefix.
        assertEquals("Invalid number", ((TextView) add.findViewById(R.id.agentNumberEditText)).getError().toString());
        type(add, R.id.agentNumberEditText, "9822233344");
        tap(add, R.id.addAgentSubmitButton);
        awaitToast("Success");
        assertTrue(add.isFinishing());
        screen.restart().resume();
        awaitRows(list, 2);
        assertEquals("Name: Neha Joshi", rowText(list, 1, R.id.agentNameTextView));
        assertEquals("Number: +919822233344", rowText(list, 1, R.id.agentNumberTextView));

        row(list, 1).findViewById(R.id.editAgent).performClick();
        AddAgentActivity edit = next(screen.get(), AddAgentActivity.class);
        screen.pause().stop();
        // The edit form shows the number without the prefix that the list adds.
        assertEquals("9822233344", text(edit, R.id.agentNumberEditText));
        type(edit, R.id.agentNameEditText, "Neha J");
        tap(edit, R.id.addAgentSubmitButton);
        awaitToast("Agent edited successfully");
        screen.restart().resume();
        // Row 1 is laid out first, then the test polls until the reloaded list shows the new name.
        // The number must stay unchanged.
        row(list, 1);
        await("edited name", () -> "Name: Neha J".equals(rowText(list, 1, R.id.agentNameTextView)));
        assertEquals("Number: +919822233344", rowText(list, 1, R.id.agentNumberTextView));
    }

    // ---------------------------------------------------------------- time groups

    @Test
    public void timeGroupsListOpensDetailsAndDeletes() {
        TimeGroupActivity screen = drawer(R.id.nav_time_group, TimeGroupActivity.class);
        RecyclerView list = list(screen, R.id.timeGroupRecyclerView);
        awaitRows(list, 2);
        assertEquals("Office hours", rowText(list, 0, R.id.timeGroupNameTextView));
        // Each condition reads as a 12-hour time range plus day, date and month parts, with All
        // when none are set. Several conditions are joined by a newline.
        assertEquals("09:00 AM - 06:00 PM | Days: Mon, Tue, Wed, Thu, Fri | Dates: All | Months: All",
                rowText(list, 0, R.id.timeGroupConditionsTextView));
        assertEquals("All day | Days: All | Dates: 25, 26 | Months: Dec\n"
                        + "10:00 AM - 02:00 PM | Days: Sat | Dates: All | Months: All",
                rowText(list, 1, R.id.timeGroupConditionsTextView));

        row(list, 1).findViewById(R.id.timeGroupCardView).performClick();
        TimeGroupDetailActivity detail = next(screen, TimeGroupDetailActivity.class);
        assertEquals("Festive", text(detail, R.id.timeGroupNameTextView));
        RecyclerView conditions = list(detail, R.id.timegroupConditionsRecyclerView);
        awaitRows(conditions, 2);
        // The detail list shows times in 24-hour form, so 10:00 AM appears as 10:00.
        assertEquals("10:00", rowText(conditions, 1, R.id.fromTime));

        // The list screen is still alive under the detail screen, and the delete is done from the
        // list row.
        row(list, 0).findViewById(R.id.deleteTimeGroupButton).performClick();
        awaitDialog("Are you sure you want to delete this time group?")
                .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Time group deleted successfully.");
        awaitRows(list, 1);
        assertEquals("Festive", rowText(list, 0, R.id.timeGroupNameTextView));
        screen.finish();
        TimeGroupActivity again = Robolectric.buildActivity(TimeGroupActivity.class).setup().get();
        RecyclerView fresh = list(again, R.id.timeGroupRecyclerView);
        // A new list screen still shows only Festive, so the delete reached the backend and did
        // not only update the old screen's adapter.
        awaitRows(fresh, 1);
        idle();
        assertEquals("Festive", rowText(fresh, 0, R.id.timeGroupNameTextView));
    }

    // ---------------------------------------------------------------- create a time group

    private static void pickTime(Activity activity, int field, int hour, int minute) {
        // Tapping the field opens a TimePickerDialog, and idling lets it show. The cast assumes it
        // is the latest dialog. The new time is set and confirmed with the positive button.
        tap(activity, field);
        idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void newTimeGroupWithSeveralConditionsHeadsTheList() {
        TimeGroupActivity screen = drawer(R.id.nav_time_group, TimeGroupActivity.class);
        RecyclerView list = list(screen, R.id.timeGroupRecyclerView);
        awaitRows(list, 2);
        tap(screen, R.id.addTimeGroupFloatingActionButton);
        AddTimeGroupActivity add = next(screen, AddTimeGroupActivity.class);
        type(add, R.id.nameEditText, "Lunch");
        pickTime(add, R.id.fromTime, 13, 0);
        pickTime(add, R.id.toTime, 14, 30);
        tap(add, R.id.mondayTextView);
        tap(add, R.id.tuesdayTextView);
        // A second tap on Tuesday clears it again, which is why the saved condition lists only
        // Mon.
        tap(add, R.id.tuesdayTextView);
        tap(add, R.id.addButton);
        idle();
        RecyclerView conditions = list(add, R.id.timegroupConditionsRecyclerView);
        awaitRows(conditions, 1);

        // The add icon clears the form for a second condition, here Saturday and the 15th, with no
        // times.
        tap(add, R.id.addImageView);
        idle();
        tap(add, R.id.saturdayTextView);
        tap(add, R.id.fifteenTextView);
        tap(add, R.id.addButton);
        idle();
        RecyclerView two = list(add, R.id.timegroupConditionsRecyclerView);
        awaitRows(two, 2);
        // Editing row 0 loads the 13:00 condition back into the form and turns the add button into
        // Update. Adding December then changes that condition rather than adding a third.
        row(two, 0).findViewById(R.id.editImageView).performClick();
        idle();
        assertEquals("Update", text(add, R.id.addButton));
        assertEquals("13:00", text(add, R.id.fromTime));
        tap(add, R.id.decemberTextView);
        tap(add, R.id.addButton);
        idle();
        RecyclerView edited = list(add, R.id.timegroupConditionsRecyclerView);
        awaitRows(edited, 2);
        // Row 1 is the Saturday condition. It is deleted, and a Sunday-only condition with no
        // times takes its place, shown later as All day.
        row(edited, 1).findViewById(R.id.deleteImageView).performClick();
        idle();
        tap(add, R.id.addImageView);
        idle();
        tap(add, R.id.sundayTextView);
        tap(add, R.id.addButton);
        idle();
        awaitRows(list(add, R.id.timegroupConditionsRecyclerView), 2);

        shadowOf(add).clickMenuItem(R.id.save_icon);
        awaitToast("Time group added successfully.");
        assertTrue(add.isFinishing());
        // The new group must appear first in the list the test opened before adding, not appended
        // at the end.
        awaitRows(list, 3);
        assertEquals("Lunch", rowText(list, 0, R.id.timeGroupNameTextView));
        assertEquals("01:00 PM - 02:30 PM | Days: Mon | Dates: All | Months: Dec\n"
                        + "All day | Days: Sun | Dates: All | Months: All",
                rowText(list, 0, R.id.timeGroupConditionsTextView));
        // The stand-in lists it first too.
        TimeGroupActivity again = Robolectric.buildActivity(TimeGroupActivity.class).setup().get();
        RecyclerView fresh = list(again, R.id.timeGroupRecyclerView);
        awaitRows(fresh, 3);
        assertEquals("Lunch", rowText(fresh, 0, R.id.timeGroupNameTextView));
    }

    @Test
    public void timeGroupConditionNeedsBothTimesWithTheEndAfterTheStart() {
        TimeGroupActivity screen = drawer(R.id.nav_time_group, TimeGroupActivity.class);
        tap(screen, R.id.addTimeGroupFloatingActionButton);
        AddTimeGroupActivity add = next(screen, AddTimeGroupActivity.class);
        // Pressing add with an empty form puts the error on the name field first. Once a name is
        // typed, the missing end time is reported on its own field.
        tap(add, R.id.addButton);
        assertEquals("Name is required", ((TextView) add.findViewById(R.id.nameEditText)).getError().toString());
        type(add, R.id.nameEditText, "Late");
        pickTime(add, R.id.fromTime, 18, 0);
        tap(add, R.id.addButton);
        assertEquals("End time is required", ((TextView) add.findViewById(R.id.toTime)).getError().toString());
        // An end of 17:00 before a start of 18:00 is refused with a toast rather than a field
        // error.
        pickTime(add, R.id.toTime, 17, 0);
        tap(add, R.id.addButton);
        awaitToast("Start time should be before end time.");
        idle();
        assertEquals(View.VISIBLE, add.findViewById(R.id.addButton).getVisibility());
        // findViewById returns null, so no conditions list has been added to the form and no
        // condition was created.
        assertNull(add.findViewById(R.id.timegroupConditionsRecyclerView));
    }

    /** Waits until the activity starts the screen, then opens it and hands back its controller. */
    private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> screen) {
        // The intent from awaitStarted is passed to buildActivity, so the screen keeps its extras.
        // setup runs it through create, start and resume.
        return Robolectric.buildActivity(screen, awaitStarted(from, screen.getName())).setup();
    }
}
