/*
 * Robolectric tests that drive the call log screens end to end. Each test logs in, opens the call
 * logs from the dashboard drawer and waits for a tab's list to load. It then taps rows, the filter
 * sheet or the notes screen and checks row text, dialogs, the clipboard and media player state.
 * The helpers at the bottom find a tab's page by its pager fragment tag, scroll a row into view
 * before reading it, and call refresh listeners directly. Reflection resets the filter fragment's
 * static choices before each test and empties the permission listener list after each one, because
 * both are statics shared by every test in the JVM.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Locale;

import in.talnonix.android.talnonix.activities.AddNoteActivity;
import in.talnonix.android.talnonix.activities.CallLogsActivity;
import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.adapters.CallLogRecyclerViewAdapter;
import in.talnonix.android.talnonix.fragments.CallLogFilterMainMenuFragment;
import in.talnonix.android.talnonix.models.Permissions;
import in.talnonix.stubs.CallLogRoutes;

/**
 * logIn, next, await, type, text and awaitToast are not declared here, so they come from AppTest.
 * Only their use is relied on below.
 */
public class CallLogsTest extends AppTest {

    /** The filter sheet keeps its choices in statics, which outlive one test in this JVM. */
    @Before
    public void clearSavedFilters() throws Exception {
        // Every declared field is scanned, so a new filter static is reset without changing this
        // method. Final statics are left alone, and TAG is excluded by name.
        for (Field f : CallLogFilterMainMenuFragment.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers()) && !f.getName().equals("TAG")) {
                // setAccessible lets private fields be written, and the null target works because
                // every field reaching this point is static.
                f.setAccessible(true);
                // Strings go back to empty and booleans to false. A static of any other type keeps
                // the value left by the previous test.
                if (f.getType() == String.class) f.set(null, "");
                if (f.getType() == boolean.class) f.set(null, false);
            }
        }
    }

    /**
     * Screens of earlier tests are never destroyed, so their permission listeners would read this
     * test's answer with their own, emptied storage.
     */
    @After
    public void forgetPermissionListeners() throws Exception {
        // The field is named listener but is cast to a List. Reading it with a null target works
        // because it is static, and clearing it drops every registered listener.
        Field listeners = Permissions.class.getDeclaredField("listener");
        listeners.setAccessible(true);
        ((java.util.List<?>) listeners.get(null)).clear();
    }

    // ------------------------------------------------------------------ jobs

    @Test
    public void browseListsEachTabsKindNewestFirstAndLoadsMoreOnScroll() {
        // On the first account the incoming tab loads 50 rows, which the tests treat as one page.
        // Row 0 is the newest record and row 1 the next.
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        RecyclerView incoming = awaitRows(logs, 0, 50);
        assertEquals("+919812300002", rowText(incoming, 0, R.id.callLogHeadingTextView));
        assertEquals("Answered by Ravi Kumar (Agent)", rowText(incoming, 0, R.id.descriptionTextView));
        assertEquals("Duration: 1m 7s", rowText(incoming, 0, R.id.callLogDurationTextView));
        assertEquals("Kiran Mehta (+919812300001)", rowText(incoming, 1, R.id.callLogHeadingTextView));

        // Scrolling to the last loaded row makes the list fetch its next page. The count moves
        // from 50 to 52, so that page holds two records.
        incoming.scrollToPosition(49);
        awaitRows(logs, 0, 52);

        // On tab 1 the answered description lacks the role suffix shown on the incoming tab. Tab 2
        // shows three records.
        select(logs, 1);
        RecyclerView ctc = awaitRows(logs, 1, 3);
        assertEquals("Answered by Ravi Kumar", rowText(ctc, 0, R.id.descriptionTextView));
        select(logs, 2);
        awaitRows(logs, 2, 3);
    }

    @Test
    public void filterSheetShowsOnlyMatchingRecordsOnTheSameTabAndResetClearsThem() {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        awaitRows(logs, 0, 50);
        CallLogFilterMainMenuFragment sheet = openFilter(logs);
        // Opens the my-number list, expects two entries and ticks the one labelled Support Line.
        // The IVR list then expects a single entry.
        tick(sheet, R.id.myNumberLinearLayout, 2, "Support Line");
        tick(sheet, R.id.ivrLinearLayout, 1, "Main Menu");
        tap(sheet, R.id.missedCallRadioButton);
        // Done starts a fresh CallLogsActivity, so the filtered rows are read from the next
        // activity rather than from logs.
        tap(sheet, R.id.doneTextView);

        CallLogsActivity filtered = next(logs, CallLogsActivity.class);
        RecyclerView rows = awaitRows(filtered, 0, 4);
        // All four rows must read Missed, showing the call status choice applies together with the
        // number and IVR choices.
        for (int i = 0; i < 4; i++) {
            assertEquals("Missed", rowText(rows, i, R.id.descriptionTextView));
        }
        // Click to Call keeps its own filters: an untouched Done there leaves all its calls.
        select(filtered, 1);
        tap(openFilter(filtered), R.id.doneTextView);
        CallLogsActivity ctc = next(filtered, CallLogsActivity.class);
        awaitRows(ctc, 1, 3);

        // Reset on tab 0 clears its choices, and the full 50-row first page comes back.
        select(ctc, 0);
        tap(openFilter(ctc), R.id.resetFiltersTextView);
        CallLogsActivity all = next(ctc, CallLogsActivity.class);
        awaitRows(all, 0, 50);
        // A caller ID shows again on reopening, and an untouched Done keeps it.
        CallLogFilterMainMenuFragment callerSheet = openFilter(all);
        ((SearchView) callerSheet.requireView().findViewById(R.id.searchView)).setQuery("300003", false);
        tap(callerSheet, R.id.doneTextView);
        CallLogsActivity byCaller = next(all, CallLogsActivity.class);
        // A caller search for 300003 leaves nine records.
        awaitRows(byCaller, 0, 9);
        CallLogFilterMainMenuFragment reopened = openFilter(byCaller);
        // The query must be restored when the sheet reopens. Pressing Done again without changes
        // must keep the same nine rows.
        assertEquals("300003", ((SearchView) reopened.requireView().findViewById(R.id.searchView)).getQuery().toString());
        tap(reopened, R.id.doneTextView);
        awaitRows(next(byCaller, CallLogsActivity.class), 0, 9);
    }

    @Test
    public void aRecordingPlaysPausesAndSeeks() {
        // Registers this URL with the media player shadow as a 57,000 ms track with no preparation
        // delay. The first row's recording must point at this exact string for the player to
        // prepare it.
        String url = "https://api.voiceapp.example/v1/call/recording/9002.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(57_000, 0));
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        RecyclerView rows = awaitRows(logs, 0, 50);
        View row = row(rows, 0);
        SeekBar seekBar = row.findViewById(R.id.seekBar2);
        CallLogRecyclerViewAdapter adapter = (CallLogRecyclerViewAdapter) rows.getAdapter();

        row.findViewById(R.id.playPauseImageView).performClick();
        // The adapter's mediaPlayer field is read directly. It must be playing and the seek bar
        // visible before the test goes on.
        await("playing", () -> adapter.mediaPlayer.isPlaying() && seekBar.getVisibility() == View.VISIBLE);
        // The seek bar's maximum equals the registered duration of 57,000.
        assertEquals(57_000, seekBar.getMax());
        assertEquals(R.mipmap.ic_pause_dark, icon(row));

        // Calls the listener as though the user dragged to 30,000 ms (fromUser is true). Idling
        // the main looper for 100 ms lets the progress update run.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30_000, true);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        assertTrue(seekBar.getProgress() >= 30_000);

        // A second click on the same control pauses playback and switches the icon back to play.
        row.findViewById(R.id.playPauseImageView).performClick();
        assertEquals(false, adapter.mediaPlayer.isPlaying());
        assertEquals(R.mipmap.ic_play_dark, icon(row));
    }

    @Test
    public void aLongPressCopiesTheCallersNumber() {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        // A long press on row 1's card copies its caller's bare number. The clipboard and the
        // toast must both carry it.
        row(awaitRows(logs, 0, 50), 1).findViewById(R.id.cardView).performLongClick();
        ClipboardManager clipboard = (ClipboardManager) logs.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("+919812300001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        awaitToast("+919812300001 Copied to clipboard");
    }

    @Test
    public void blockThenUnblockACaller() {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        RecyclerView rows = awaitRows(logs, 0, 50);
        // Row 4 starts blocked, so its action reads Unblock while row 0 reads Block.
        assertEquals("Unblock", rowText(rows, 4, R.id.blockText)); // +919812300006, blocked in the seed
        assertEquals("Block", rowText(rows, 0, R.id.blockText));

        // Each block or unblock starts a fresh CallLogsActivity, so rows are awaited again on the
        // next activity before the label is checked.
        chooseRowAction(rows, 0, R.id.blockUnblockLinearLayout);
        logs = next(logs, CallLogsActivity.class);
        rows = awaitRows(logs, 0, 50);
        assertEquals("Unblock", rowText(rows, 0, R.id.blockText));

        chooseRowAction(rows, 0, R.id.blockUnblockLinearLayout);
        rows = awaitRows(next(logs, CallLogsActivity.class), 0, 50);
        assertEquals("Block", rowText(rows, 0, R.id.blockText));
    }

    @Test
    public void notesAreAddedEditedAndDeletedAndTheCallRecordShowsThem() {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        RecyclerView rows = awaitRows(logs, 0, 50);
        // Clicking the card shows the row's actions. The add-note action then opens
        // AddNoteActivity for that call.
        row(rows, 0).findViewById(R.id.cardView).performClick();
        row(rows, 0).findViewById(R.id.addNoteLinearLayout).performClick();
        AddNoteActivity notes = next(logs, AddNoteActivity.class);
        await("no notes", () -> notes.findViewById(R.id.noNotesFoundTextView).getVisibility() == View.VISIBLE);

        type(notes, R.id.addNoteEditText, "Call back at 5");
        shadowOf(notes).clickMenuItem(R.id.save_icon);
        RecyclerView list = notes.findViewById(R.id.allNotesRecyclerView);
        await("note listed", () -> list.getAdapter().getItemCount() == 1);
        assertEquals("Call back at 5", rowText(list, 0, R.id.noteTextView));
        // After a successful save the edit box is emptied.
        assertEquals("", text(notes, R.id.addNoteEditText));

        // The call record now carries the note, which the row hands to the notes screen.
        pullToRefresh(logs, 0);
        // The refresh reloads tab 0 so the call record carries the new note.
        awaitRows(logs, 0, 50);
        row(rows, 0).findViewById(R.id.cardView).performClick();
        row(rows, 0).findViewById(R.id.addNoteLinearLayout).performClick();
        AddNoteActivity edit = next(logs, AddNoteActivity.class);
        // The edit box opens with the existing note, so the next save edits it instead of adding a
        // second note.
        assertEquals("Call back at 5", text(edit, R.id.addNoteEditText));
        type(edit, R.id.addNoteEditText, "Call back at 6");
        shadowOf(edit).clickMenuItem(R.id.save_icon);
        RecyclerView edited = edit.findViewById(R.id.allNotesRecyclerView);
        // The count stays at one and the text changes, showing the note was replaced.
        await("note edited", () -> edited.getAdapter().getItemCount() == 1
                && "Call back at 6".equals(rowText(edited, 0, R.id.noteTextView)));

        row(edited, 0).findViewById(R.id.deleteImageView).performClick();
        // Confirms the delete dialog. The no-notes text returning shows the list is empty again.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await("note deleted", () -> edit.findViewById(R.id.noNotesFoundTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void notesLoadPageAfterPageAlsoAfterARefresh() throws Exception {
        // Adds a note to each call of this caller. Going by the comment there are 11, more than
        // one page, so awaitNotes has to load a second page.
        CallLogRoutes.noteEveryCall("acme.admin", "+919812300001", "Call back"); // 11 notes, 10 a page
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        RecyclerView rows = awaitRows(logs, 0, 50);
        row(rows, 1).findViewById(R.id.cardView).performClick();
        row(rows, 1).findViewById(R.id.addNoteLinearLayout).performClick();
        AddNoteActivity notes = next(logs, AddNoteActivity.class);
        awaitNotes(notes, 11);
        // row scrolls the list back to position 0 before the refresh.
        row(notes.findViewById(R.id.allNotesRecyclerView), 0); // the pull starts at the top
        pullToRefresh(notes.findViewById(R.id.allnotesSwipeRefreshLayout));
        // After the refresh the list must reach 11 again, so paging works a second time without
        // repeating notes.
        awaitNotes(notes, 11);
    }

    // ------------------------------------------------------------------ rules and error paths

    @Test
    public void aRefusedNoteLeavesTheScreenUsable() {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        RecyclerView rows = awaitRows(logs, 0, 50);
        // A blank new note (POST) and an existing note cleared (PUT) are refused by the server.
        for (int position : new int[]{0, 1}) {
            row(rows, position).findViewById(R.id.cardView).performClick();
            row(rows, position).findViewById(R.id.addNoteLinearLayout).performClick();
            AddNoteActivity notes = next(logs, AddNoteActivity.class);
            View overlay = notes.findViewById(R.id.notesOverlay);
            await("notes", () -> overlay.getVisibility() != View.VISIBLE);
            // Per the comment above, position 0 sends a single space as a new note and position 1
            // clears an existing note. The server refuses both.
            type(notes, R.id.addNoteEditText, position == 0 ? " " : "");
            shadowOf(notes).clickMenuItem(R.id.save_icon);
            // The overlay shows right after saving, which means a request went out. It must then
            // hide again once the refusal arrives.
            assertEquals(View.VISIBLE, overlay.getVisibility());
            await("overlay hidden", () -> overlay.getVisibility() != View.VISIBLE);
        }
    }

    @Test
    public void anUnchangedNoteIsNotSavedAgain() {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        RecyclerView rows = awaitRows(logs, 0, 50);
        row(rows, 1).findViewById(R.id.cardView).performClick();
        row(rows, 1).findViewById(R.id.addNoteLinearLayout).performClick();
        AddNoteActivity notes = next(logs, AddNoteActivity.class);
        RecyclerView list = notes.findViewById(R.id.allNotesRecyclerView);
        await("notes", () -> list.getAdapter().getItemCount() == 1);
        // The edit box is prefilled with the call's existing note.
        assertEquals("Wants a callback on Monday", text(notes, R.id.addNoteEditText));
        shadowOf(notes).clickMenuItem(R.id.save_icon);
        // Waits 1.5 seconds of wall-clock time. The condition depends only on the clock, so await
        // works as a sleep here.
        long end = System.currentTimeMillis() + 1500; // a save would answer and clear the box by then
        await("a while", () -> System.currentTimeMillis() > end);
        // The text is unchanged because an unchanged note is not sent, so nothing clears the box.
        assertEquals("Wants a callback on Monday", text(notes, R.id.addNoteEditText));
    }

    @Test
    public void keywordsNarrowTheListToTheirServicesAndStayTickedOnReopening() {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        awaitRows(logs, 0, 50);
        CallLogFilterMainMenuFragment sheet = openFilter(logs);
        // The keywords row opens its list, and the department box in that list is ticked before
        // Done.
        tap(sheet, R.id.keywordsLinearLayout);
        tap(sheet, R.id.departmentKeywordCheckBox);
        tap(sheet, R.id.doneTextView);

        CallLogsActivity filtered = next(logs, CallLogsActivity.class);
        RecyclerView rows = awaitRows(filtered, 0, 8);
        // Each of the eight rows must have a description ending in (Department).
        for (int i = 0; i < 8; i++) {
            assertTrue(rowText(rows, i, R.id.descriptionTextView).endsWith("(Department)"));
        }
        // The checkbox must still be ticked when the sheet opens on the new activity.
        assertTrue(((CheckBox) openFilter(filtered).requireView().findViewById(R.id.departmentKeywordCheckBox)).isChecked());
    }

    @Test
    public void callTypeOutboundListsTheOutboundCallsAndStaysCheckedOnReopening() {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        awaitRows(logs, 0, 50);
        CallLogFilterMainMenuFragment sheet = openFilter(logs);
        // Only the outbound call type is chosen. The five rows are the click-to-call and broadcast
        // records described below.
        tap(sheet, R.id.callTypeOutboundRadioButton);
        tap(sheet, R.id.doneTextView);

        // The click-to-call and broadcast records of the sheet's last 30 days.
        CallLogsActivity filtered = next(logs, CallLogsActivity.class);
        awaitRows(filtered, 0, 5);
        assertTrue(((RadioButton) openFilter(filtered).requireView().findViewById(R.id.callTypeOutboundRadioButton)).isChecked());
    }

    @Test
    public void pullToRefreshKeepsOnlyTheLast30Days() {
        // An Arabic default locale checks that the date range sent on refresh is written with
        // Latin digits.
        Locale.setDefault(new Locale("ar")); // a device that writes other digits; the dates go out in Latin ones
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        select(logs, 2);
        // Tab 2 starts with three records. After the refresh it has two, so one of them is older
        // than the last 30 days.
        awaitRows(logs, 2, 3);
        pullToRefresh(logs, 2);
        awaitRows(logs, 2, 2);
        // The filter sheet's own 30 days, kept by an untouched Done.
        tap(openFilter(logs), R.id.doneTextView);
        // Pressing Done without changes sends the sheet's own 30-day range, so the count stays at
        // two.
        awaitRows(next(logs, CallLogsActivity.class), 2, 2);
    }

    @Test
    public void aTabWithNoRecordsShowsTheNoDataText() {
        // The second account has two incoming records and none on tab 1.
        CallLogsActivity logs = openCallLogs("bright.owner", "bright@2024");
        awaitRows(logs, 0, 2);
        // The page may not exist yet, so the null check lets the wait go on until it is created.
        await("no data", () -> page(logs, 1) != null
                && page(logs, 1).requireView().findViewById(R.id.callLogsNoDataTextView).getVisibility() == View.VISIBLE);
    }

    @Test
    public void aRevokedPermissionShowsTheAlertAndOkClosesTheLogs() throws Exception {
        CallLogsActivity logs = openCallLogs("acme.admin", "acme@2024");
        awaitRows(logs, 0, 50);
        // Revokes this account's call log access, so the fetch triggered by the refresh gets a
        // revoked answer.
        CallLogRoutes.revokeCallLogs("acme.admin");
        pullToRefresh(logs, 0);
        await("alert", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Call logs permission revoked".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the work queued by the click before isFinishing is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(logs.isFinishing());
    }

    // ------------------------------------------------------------------ helpers

    private static CallLogsActivity openCallLogs(String id, String password) {
        // The drawer's call log action is invoked through its menu without opening the drawer, and
        // the activity it starts is returned.
        DashboardActivity dashboard = logIn(id, password, DashboardActivity.class);
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_call_log, 0);
        return next(dashboard, CallLogsActivity.class);
    }

    private static Fragment page(Activity logs, int tab) {
        // FragmentPagerAdapter tags its pages as android:switcher:<pager id>:<position>. A page
        // not created yet gives null.
        return ((CallLogsActivity) logs).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.view_pager + ":" + tab);
    }

    private static void select(Activity logs, int tab) {
        ((ViewPager) logs.findViewById(R.id.view_pager)).setCurrentItem(tab);
    }

    /** Waits until the tab's list holds that many rows and its loading overlay is gone. */
    private static RecyclerView awaitRows(Activity logs, int tab, int count) {
        // A one-element array lets the lambda hand back the list it found, because captured locals
        // must be effectively final.
        RecyclerView[] list = new RecyclerView[1];
        await(count + " rows on tab " + tab, () -> {
            Fragment page = page(logs, tab);
            // Returning false while the page or its view is missing keeps the wait going instead
            // of throwing.
            if (page == null || page.getView() == null) return false;
            list[0] = page.getView().findViewById(R.id.callLogsRecyclerView);
            // Both checks are needed. The count could already match while a load is still running
            // behind the overlay.
            return list[0].getAdapter().getItemCount() == count
                    && page.getView().findViewById(R.id.callLogsOverlay).getVisibility() != View.VISIBLE;
        });
        return list[0];
    }

    private static View row(RecyclerView list, int position) {
        // Scrolling and then idling the main looper lays out the target row. Without this,
        // findViewHolderForAdapterPosition can return null for a row off screen.
        list.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int icon(View row) {
        // The drawable's shadow gives the resource id it was created from, so the play and pause
        // icons can be compared by id.
        return shadowOf(((android.widget.ImageView) row.findViewById(R.id.playPauseImageView)).getDrawable()).getCreatedFromResId();
    }

    /** Taps the row, then its action (Block/Unblock), and confirms. */
    private static void chooseRowAction(RecyclerView rows, int position, int action) {
        row(rows, position).findViewById(R.id.cardView).performClick();
        row(rows, position).findViewById(action).performClick();
        // Accepts the confirmation dialog that the action opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static void pullToRefresh(Activity logs, int tab) {
        // Finds the tab's SwipeRefreshLayout through its page fragment, which must already exist.
        pullToRefresh(page(logs, tab).requireView().findViewById(R.id.callLogsSwipeRefreshLayout));
    }

    /** The pull-to-refresh gesture's effect: the layout calls its refresh listener. */
    private static void pullToRefresh(SwipeRefreshLayout swipe) {
        try {
            // mListener is the layout's private listener field. setRefreshing(true) puts the
            // layout into the refreshing state a real pull would, then the listener is called
            // directly.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            swipe.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an AssertionError instead of a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Scrolls the notes list to its end, as its overlay lets one, until it holds that many notes. */
    private static void awaitNotes(AddNoteActivity notes, int count) {
        RecyclerView list = notes.findViewById(R.id.allNotesRecyclerView);
        await(count + " notes", () -> {
            // Nothing is scrolled while the overlay shows, so no further load starts during a
            // running one.
            if (notes.findViewById(R.id.notesOverlay).getVisibility() == View.VISIBLE) return false;
            // Scrolling to the last item drives the list's next-page load. With 11 notes the
            // second page loads once the first is in.
            list.scrollToPosition(list.getAdapter().getItemCount() - 1);
            return list.getAdapter().getItemCount() == count;
        });
    }

    private static CallLogFilterMainMenuFragment openFilter(CallLogsActivity logs) {
        // Clicking the toolbar filter item shows the sheet. The wait repeats the fragment scan
        // until a sheet with a view exists.
        shadowOf(logs).clickMenuItem(R.id.call_logs_filter_icon);
        CallLogFilterMainMenuFragment[] sheet = new CallLogFilterMainMenuFragment[1];
        await("filter sheet", () -> {
            for (Fragment f : logs.getSupportFragmentManager().getFragments()) {
                // If several sheets match, the last one in the manager's list wins.
                if (f instanceof CallLogFilterMainMenuFragment && f.getView() != null) sheet[0] = (CallLogFilterMainMenuFragment) f;
            }
            return sheet[0] != null;
        });
        return sheet[0];
    }

    private static void tap(Fragment sheet, int id) {
        sheet.requireView().findViewById(id).performClick();
    }

    /** Opens a checkbox list of the sheet once its lookup has loaded, ticks the labelled box, goes back. */
    private static void tick(Fragment sheet, int listRow, int count, String label) {
        // Every list row fills the same myNumbersFilterRecyclerView, so one lookup serves both the
        // number and the IVR lists.
        RecyclerView list = sheet.requireView().findViewById(R.id.myNumbersFilterRecyclerView);
        await(label, () -> {
            // The list row is tapped on every attempt until the adapter holds the expected count,
            // since its lookup may still be loading.
            tap(sheet, listRow);
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return list.getAdapter().getItemCount() == count;
        });
        for (int i = 0; i < count; i++) {
            CheckBox box = row(list, i).findViewById(R.id.checkBox);
            // Only the box whose text equals the label is clicked. The others keep their state.
            if (box.getText().toString().equals(label)) box.performClick();
        }
        // Returns from the checkbox list to the sheet's main menu.
        tap(sheet, R.id.backMyNumberTextView);
    }
}
