/*
 * Runs the contacts and contact-group screens end to end under Robolectric. Most tests log in,
 * open Contacts from the navigation drawer and wait until the synced list matches the seeded
 * names. They then tap rows, chips, dialogs and menu items, check what the list, forms and detail
 * screen show, and reopen Contacts to confirm that a later sync brings the same state back. Before
 * every test, the setup clears the static group choice and the database, so nothing carries over
 * between tests. The helpers all lay a RecyclerView out large enough to bind its rows and then
 * read or search the bound child views by their text.
 */
package in.talnonix.android.talnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.core.app.ApplicationProvider;

import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import in.talnonix.android.talnonix.activities.AddContactActivity;
import in.talnonix.android.talnonix.activities.AddContactGroupActivity;
import in.talnonix.android.talnonix.activities.BaseActivity;
import in.talnonix.android.talnonix.activities.ClickToCallActivity;
import in.talnonix.android.talnonix.activities.ContactDetailsActivity;
import in.talnonix.android.talnonix.activities.ContactsActivity;
import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.activities.EditContactGroupsActivity;
import in.talnonix.android.talnonix.fragments.ContactsFragment;
import in.talnonix.android.talnonix.utilities.DBHandler;
import in.talnonix.stubs.Backend;

/** Contacts and contact groups, from the drawer's Contacts against the stand-in. */
public class ContactsTest extends AppTest {

    /**
     * The four names the first sync lists, in display order. Several tests compare whole lists
     * with equals, so both the order and the count matter.
     */
    private static final List<String> ALL = Arrays.asList("Anil Mehta", "Bina Shah", "Ravi Kumar", "Rita Sen");

    /**
     * Set by each log-in in this class. reopen navigates from this activity's drawer, so it may
     * only run after a test has logged in.
     */
    private DashboardActivity dashboard;

    @Before
    public void freshInstall() {
        // The chosen groups and the database helper are static: they outlive Robolectric's
        // application between tests. A new install starts with none chosen and an empty database.
        ContactsFragment.Companion.setSelectedGroups("");
        DBHandler.clearDb(ApplicationProvider.getApplicationContext());
    }

    @Test
    public void browseListsTheSyncedContactsByNameWithHeadersAvatarsAndTheRowStrip() {
        // openContacts returns only once the list equals ALL, so every assertion below sees the
        // full first sync.
        ContactsActivity contacts = openContacts();
        RecyclerView list = contacts.findViewById(R.id.contactsRecyclerView);
        // The contact of the deleted group is not listed; "rita Sen" shows capitalised.
        assertEquals(ALL, names(contacts));
        // row searches the bound rows for a view whose text equals the whole name, so a partial
        // name finds nothing.
        View anil = row(list, "Anil Mehta");
        // The avatar text holds initials taken from the name, and the number view holds the
        // contact's phone number.
        assertEquals("AM", ((TextView) anil.findViewById(R.id.nameCharTextView)).getText().toString());
        assertEquals("9123456780", ((TextView) anil.findViewById(R.id.numberTextView)).getText().toString());
        // A contact without a number hides the number view entirely instead of showing it empty.
        assertEquals(View.GONE, row(list, "Bina Shah").findViewById(R.id.numberTextView).getVisibility());
        // The header shows on the first row of a letter. The row after it with the same letter has
        // its header hidden.
        assertEquals(View.VISIBLE, row(list, "Ravi Kumar").findViewById(R.id.contactsHeaderTextView).getVisibility());
        assertEquals(View.GONE, row(list, "Rita Sen").findViewById(R.id.contactsHeaderTextView).getVisibility());

        // The edit and delete strip starts hidden, opens when its row is tapped, and hides again
        // when another row is tapped.
        View strip = anil.findViewById(R.id.editDeleteLayout);
        assertEquals(View.GONE, strip.getVisibility());
        anil.findViewById(R.id.contactsLayout).performClick();
        assertEquals(View.VISIBLE, strip.getVisibility());
        row(list, "Ravi Kumar").findViewById(R.id.contactsLayout).performClick();
        assertEquals(View.GONE, strip.getVisibility());
    }

    @Test
    public void loadMoreAddsTheNextPageAsTheListNearsItsEnd() {
        // With the four seeded contacts this makes 64. The names are zero-padded, so text order
        // matches number order and all 60 sort after the seeded names.
        for (int i = 1; i <= 60; i++) {
            Backend.addContact("acme.admin", 1, String.format("98000000%02d", i), String.format("Zoya %02d", i));
        }
        // Logs in directly instead of calling openContacts, because that helper waits for exactly
        // the four seeded names.
        dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        ((NavigationView) dashboard.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_contacts, 0);
        ContactsActivity contacts = next(dashboard, ContactsActivity.class);
        RecyclerView list = contacts.findViewById(R.id.contactsRecyclerView);
        // The first page holds 50 contacts. The total of 64 shows that the rest arrives only on
        // request.
        await("first page", () -> list.getAdapter().getItemCount() == 50);
        // An exact 1080×1920 viewport gives the layout manager a visible range, so scrolling can
        // bring the list near its end.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        assertEquals(50, list.getAdapter().getItemCount());

        // Scrolling to the last loaded position and laying out again is what lets the list ask for
        // the next page: 50 + 14 = 64 rows.
        list.scrollToPosition(49);
        list.layout(0, 0, 1080, 1920);
        await("next page", () -> list.getAdapter().getItemCount() == 64);
        list.scrollToPosition(63);
        list.layout(0, 0, 1080, 1920);
        // Position 63 is the last row, which is the sixtieth added contact because the added names
        // sort after the seeded ones.
        assertEquals("Zoya 60", ((TextView) list.getLayoutManager().findViewByPosition(63).findViewById(R.id.nameTextView)).getText().toString());
    }

    @Test
    public void groupChipsAndThePickerShowOnlyTheChosenGroups() {
        ContactsActivity contacts = openContacts();
        RecyclerView chips = contacts.findViewById(R.id.groupChipsRecyclerView);
        // chip returns the card inside the chip row, since the click is attached to the card.
        chip(chips, "Suppliers").performClick();
        // Choosing a single chip narrows the list to the two contacts in that group.
        await("suppliers only", () -> names(contacts).equals(Arrays.asList("Anil Mehta", "Bina Shah")));

        // "More": the picker starts from the chips' choice; Customers in, Suppliers out.
        chip(chips, "More").performClick();
        // The group picker is the latest AlertDialog, and its content view is the RecyclerView of
        // groups.
        AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
        RecyclerView groups = (RecyclerView) shadowOf(picker).getView();
        // Waits for both group rows to bind before tapping them.
        await("picker rows", () -> texts(groups, R.id.nameTextViewContactGroupsAll).size() == 2);
        row(groups, "Customers").performClick();
        row(groups, "Suppliers").performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // After confirming, the list shows only the group that was switched on.
        await("customers only", () -> names(contacts).equals(Arrays.asList("Ravi Kumar", "Rita Sen")));

        // The All chip drops the group filter, so the full seeded list returns.
        chip(chips, "All").performClick();
        await("everyone", () -> names(contacts).equals(ALL));
    }

    @Test
    public void detailsShowTheContactWithItsCustomFieldsAndCallTheNumber() {
        ContactsActivity contacts = openContacts();
        View ravi = row(contacts.findViewById(R.id.contactsRecyclerView), "Ravi Kumar");
        // The info icon, not the row itself, opens the detail screen.
        ravi.findViewById(R.id.infoImage).performClick();
        ContactDetailsActivity details = next(contacts, ContactDetailsActivity.class);

        assertEquals("Ravi Kumar", text(details, R.id.nameTextView));
        // The initials here are taken differently from the list avatar: two letters of the first
        // name, not one letter of each word.
        assertEquals("RA", text(details, R.id.nameInitialsTextView));
        assertEquals("9876543210", text(details, R.id.numberTextView));
        assertEquals("9876543210", text(details, R.id.contactNumberTextView));
        assertEquals("ravi@kumartraders.example", text(details, R.id.emailTextView));
        assertEquals("12 MG Road, Pune", text(details, R.id.addressTextView));
        assertEquals("Kumar Traders", text(details, R.id.companyNameTextView));
        assertEquals("Customers", text(details, R.id.contactGroupNameTextView));
        assertEquals("Dept", text(details, R.id.field5LabelTextView));
        assertEquals("Sales", text(details, R.id.field5TextView));
        assertEquals("Region", text(details, R.id.field6LabelTextView));
        assertEquals("West", text(details, R.id.field6TextView));
        // This contact has two custom values. The sixth field's block is visible and the seventh's
        // stays hidden.
        assertEquals(View.VISIBLE, details.findViewById(R.id.field6ConstraintLayout).getVisibility());
        assertEquals(View.GONE, details.findViewById(R.id.field7ConstraintLayout).getVisibility());

        tap(details, R.id.callNumberView);
        // Tapping call starts the click-to-call screen with the number in the phone_number extra,
        // so no dial happens inside this screen.
        Intent call = shadowOf(details).getNextStartedActivity();
        assertEquals(ClickToCallActivity.class.getName(), call.getComponent().getClassName());
        assertEquals("9876543210", call.getStringExtra("phone_number"));
    }

    @Test
    public void addContactRefusesABadFormThenPostsAndListsIt() {
        ContactsActivity contacts = openContacts();
        // Index 0 of the add button's chooser opens the contact form, and index 1 opens the group
        // form.
        AddContactActivity add = openFromAddButton(contacts, 0, AddContactActivity.class);
        // Choosing a group builds an input for each of its custom fields. They carry view ids 5
        // and 6, and the test looks them up by those ids.
        chooseGroup(add, "Customers");
        EditText dept = add.findViewById(5);
        assertNotNull("the group's first custom field", dept);
        assertNotNull(add.findViewById(6));

        // Without a first name nothing is sent (saving shows the overlay).
        type(add, R.id.phoneNumberEditText, "9988776655");
        // Saving without a first name is refused before any request, which the still-hidden
        // overlay shows.
        shadowOf(add).clickMenuItem(R.id.save_icon);
        assertEquals(View.GONE, add.findViewById(R.id.addContactOverlay).getVisibility());
        type(add, R.id.firstnameEditText, "Meera");
        type(add, R.id.lastnameEditText, "Iyer");
        // The form rejects this number with a toast, and again no request is made.
        type(add, R.id.phoneNumberEditText, "5988776655");
        shadowOf(add).clickMenuItem(R.id.save_icon);
        awaitToast("Invalid mobile number");
        assertEquals(View.GONE, add.findViewById(R.id.addContactOverlay).getVisibility());

        type(add, R.id.phoneNumberEditText, "9988776655");
        dept.setText("Support");
        shadowOf(add).clickMenuItem(R.id.save_icon);
        awaitToast("Contact added successfully");
        // On success the form finishes itself, and the list gains the row without a reopen.
        assertTrue(add.isFinishing());
        await("the new contact listed", () -> names(contacts).contains("Meera Iyer"));

        // A new visit syncs from the stand-in: the contact is there once, with its custom value.
        ContactsActivity again = reopen();
        // Counting matches proves that the local insert and the following sync did not list the
        // contact twice.
        assertEquals(1, names(again).stream().filter("Meera Iyer"::equals).count());
        row(again.findViewById(R.id.contactsRecyclerView), "Meera Iyer").findViewById(R.id.infoImage).performClick();
        ContactDetailsActivity details = next(again, ContactDetailsActivity.class);
        // The custom value typed into field 5 was stored on the server and comes back through the
        // sync.
        assertEquals("Support", text(details, R.id.field5TextView));
    }

    @Test
    public void editFillsTheFormAndPutsTheChange() {
        ContactsActivity contacts = openContacts();
        AddContactActivity edit = openEdit(contacts, "Ravi Kumar");
        // Opening the edit form fills every standard field from the stored contact.
        assertEquals("9876543210", text(edit, R.id.phoneNumberEditText));
        assertEquals("Ravi", text(edit, R.id.firstnameEditText));
        assertEquals("Kumar", text(edit, R.id.lastnameEditText));
        assertEquals("Kumar Traders", text(edit, R.id.companyNameEditText));
        // Custom-field inputs and their values arrive after the standard fields, so the test waits
        // for view 5 to exist and hold its value.
        await("custom value", () -> edit.findViewById(5) != null && "Sales".equals(text(edit, 5)));

        type(edit, R.id.lastnameEditText, "Kumaran");
        // Only field 6 changes. Field 5 is checked after the reopen to show that an untouched
        // value is kept.
        type(edit, 6, "North");
        shadowOf(edit).clickMenuItem(R.id.save_icon);
        awaitToast("Contact updated successfully");
        // The edited name appears in the open list without navigating away.
        await("renamed in the list", () -> names(contacts).contains("Ravi Kumaran"));

        ContactsActivity again = reopen();
        row(again.findViewById(R.id.contactsRecyclerView), "Ravi Kumaran").findViewById(R.id.infoImage).performClick();
        ContactDetailsActivity details = next(again, ContactDetailsActivity.class);
        assertEquals("North", text(details, R.id.field6TextView));
        assertEquals("Sales", text(details, R.id.field5TextView));
    }

    @Test
    public void editOfAContactWithoutANumberKeepsItsName() {
        ContactsActivity contacts = openContacts();
        // A contact without a phone number still opens the form with both name parts filled.
        AddContactActivity edit = openEdit(contacts, "Bina Shah");
        assertEquals("Bina", text(edit, R.id.firstnameEditText));
        assertEquals("Shah", text(edit, R.id.lastnameEditText));
    }

    @Test
    public void deleteAfterConfirmingRemovesTheContactForGood() {
        ContactsActivity contacts = openContacts();
        // The delete icon sits in the row's strip and asks for confirmation first.
        row(contacts.findViewById(R.id.contactsRecyclerView), "Rita Sen").findViewById(R.id.deleteImage).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Contact deleted successfully");
        await("gone from the list", () -> !names(contacts).contains("Rita Sen"));

        ContactsActivity again = reopen();
        // After a fresh sync only three contacts remain, so the delete reached the server and was
        // not just a local removal.
        assertEquals(Arrays.asList("Anil Mehta", "Bina Shah", "Ravi Kumar"), names(again));
    }

    @Test
    public void createGroupWithCustomFieldsAddsItsChipAndItsFields() {
        ContactsActivity contacts = openContacts();
        // Index 1 of the chooser opens the group form.
        AddContactGroupActivity add = openFromAddButton(contacts, 1, AddContactGroupActivity.class);
        type(add, R.id.nameEditText, "Dealers");
        // The next button reveals the custom-fields layout. Its child at index 1 is taken as the
        // first field's input.
        tap(add, R.id.nextButton);
        ViewGroup fields = add.findViewById(R.id.customfieldsLayout);
        ((EditText) fields.getChildAt(1)).setText("Territory");
        // With no description the save is refused, and the overlay stays hidden because nothing is
        // sent.
        shadowOf(add).clickMenuItem(R.id.save_icon);
        assertEquals(View.GONE, add.findViewById(R.id.addContactGroupOverlay).getVisibility());
        type(add, R.id.descriptionEditText, "Resellers");
        shadowOf(add).clickMenuItem(R.id.save_icon);
        awaitToast("Contact Group added successfully");
        await("chip", () -> chipNames(contacts).contains("Dealers"));

        ContactsActivity again = reopen();
        // Chips order: All first, then the groups by name, then More last.
        assertEquals(Arrays.asList("All", "Customers", "Dealers", "Suppliers", "More"), chipNames(again));
        AddContactActivity contact = openFromAddButton(again, 0, AddContactActivity.class);
        chooseGroup(contact, "Dealers");
        // Each custom field shows its label as the input's hint. The hint is trimmed before
        // comparing.
        assertEquals("Territory", ((EditText) contact.findViewById(5)).getHint().toString().trim());
        // The group defines one field, so no input with id 6 is created.
        assertNull(contact.findViewById(6));
    }

    @Test
    public void createGroupFromABroadcastListTakesTheListsFields() {
        ContactsActivity contacts = openContacts();
        AddContactGroupActivity add = openFromAddButton(contacts, 1, AddContactGroupActivity.class);
        type(add, R.id.nameEditText, "Renewal callers");
        type(add, R.id.descriptionEditText, "From the renewals list");
        ((Switch) add.findViewById(R.id.fieldSwitch)).setChecked(true);
        Spinner lists = add.findViewById(R.id.listoptionSpinner);
        await("lists", () -> lists.getAdapter() != null && lists.getAdapter().getCount() == 3);
        // Position 1 is the list checked by name on the next line.
        lists.setSelection(1);
        await("selection", () -> lists.getSelectedView() != null
                && "Renewals".equals(((TextView) lists.getSelectedView()).getText().toString()));
        shadowOf(add).clickMenuItem(R.id.save_icon);
        awaitToast("Contact Group added successfully");

        ContactsActivity again = reopen();
        AddContactActivity contact = openFromAddButton(again, 0, AddContactActivity.class);
        chooseGroup(contact, "Renewal callers");
        // The new group takes its field labels from the chosen list. None were typed in.
        assertEquals("Plan", ((EditText) contact.findViewById(5)).getHint().toString().trim());
        assertEquals("Due", ((EditText) contact.findViewById(6)).getHint().toString().trim());
    }

    @Test
    public void manageGroupsRenamesDeletesWithItsContactsAndAddsAContactToAGroup() {
        ContactsActivity contacts = openContacts();
        // The group to be deleted is the chosen one: once it is gone, every contact shows.
        chip(contacts.findViewById(R.id.groupChipsRecyclerView), "Suppliers").performClick();
        await("suppliers only", () -> names(contacts).equals(Arrays.asList("Anil Mehta", "Bina Shah")));
        shadowOf(contacts).clickMenuItem(R.id.edit_groups);
        EditContactGroupsActivity groups = next(contacts, EditContactGroupsActivity.class);
        RecyclerView list = groups.findViewById(R.id.contactGroupsRecyclerView);
        await("group rows", () -> texts(list, R.id.nameTextView).size() == 2);

        View customers = row(list, "Customers");
        // Tapping the row opens its action strip, and the edit action inside it opens the dialog.
        customers.findViewById(R.id.groupsLayout).performClick();
        customers.findViewById(R.id.editLinearLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The edit dialog opens filled with the group's current description.
        assertEquals("Buyers in the west region", ((TextView) dialog.findViewById(R.id.descriptionEditText)).getText().toString());
        ((TextView) dialog.findViewById(R.id.nameEditText)).setText("Key customers");
        ((TextView) dialog.findViewById(R.id.descriptionEditText)).setText("Top accounts");
        dialog.findViewById(R.id.saveButton).performClick();
        awaitToast("Contact Group updated successfully");
        // Waits until the list rebinds with the new name, then checks that the description changed
        // too.
        await("renamed row", () -> rowOrNull(list, "Key customers") != null);
        assertEquals("Top accounts", ((TextView) row(list, "Key customers").findViewById(R.id.descriptionTextView)).getText().toString());

        // Deleting a group also deletes its contacts, so only the other group's contacts remain.
        row(list, "Suppliers").findViewById(R.id.deleteLinearLayout).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("Contact Group deleted successfully");
        await("one group left", () -> texts(list, R.id.nameTextView).equals(Arrays.asList("Key customers")));
        // The chosen group no longer exists, so the contacts list falls back to showing everyone
        // left.
        await("its contacts gone", () -> names(contacts).equals(Arrays.asList("Ravi Kumar", "Rita Sen")));

        // Adding a contact from a group row opens the contact form with that group already
        // selected in the spinner.
        row(list, "Key customers").findViewById(R.id.addContactLayout).performClick();
        AddContactActivity add = next(groups, AddContactActivity.class);
        Spinner spinner = add.findViewById(R.id.groupsOptionSpinner);
        assertEquals("Key customers", spinner.getSelectedItem());

        ContactsActivity again = reopen();
        // After a reopen the chips and contacts match the edited server state.
        assertEquals(Arrays.asList("All", "Key customers", "More"), chipNames(again));
        assertEquals(Arrays.asList("Ravi Kumar", "Rita Sen"), names(again));
    }

    @Test
    public void groupNamedWithStraySpacesShowsItsInitialsAndABadSyncKeepsIt() {
        ContactsActivity contacts = openContacts();
        shadowOf(contacts).clickMenuItem(R.id.edit_groups);
        // Builds the groups screen from the intent the menu started, through a controller, so the
        // test can later destroy it.
        ActivityController<EditContactGroupsActivity> screen = Robolectric.buildActivity(EditContactGroupsActivity.class,
                awaitStarted(contacts, EditContactGroupsActivity.class.getName())).setup();
        RecyclerView list = screen.get().findViewById(R.id.contactGroupsRecyclerView);
        View customers = row(list, "Customers");
        customers.findViewById(R.id.groupsLayout).performClick();
        customers.findViewById(R.id.editLinearLayout).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((TextView) dialog.findViewById(R.id.nameEditText)).setText(" Key  customers ");
        dialog.findViewById(R.id.saveButton).performClick();
        awaitToast("Contact Group updated successfully");
        await("renamed row", () -> rowOrNull(list, " Key  customers ") != null);
        // The initials skip the stray spaces and take the first letter of each word.
        assertEquals("KC", ((TextView) row(list, " Key  customers ").findViewById(R.id.nameCharTextView)).getText().toString());

        // The closed screen is no longer updated.
        screen.pause().stop().destroy();
        // Keeps the destroyed screen's adapter so the test can check below that the sync does not
        // touch it.
        RecyclerView.Adapter<?> shown = list.getAdapter();
        chip(contacts.findViewById(R.id.groupChipsRecyclerView), "More").performClick();
        RecyclerView groups = (RecyclerView) shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
        // The More picker shows the same initials for the spaced name.
        assertEquals("KC", ((TextView) row(groups, " Key  customers ").findViewById(R.id.nameCharContactGroupsTextView)).getText().toString());

        // The next sync's page holds the renamed group and one made elsewhere without a description.
        Backend.addContactGroup("acme.admin", "Walk-ins", null);
        ContactsActivity again = reopen();
        // The closed screen's list still has the adapter it had when it was destroyed.
        assertSame(shown, list.getAdapter());
        chip(again.findViewById(R.id.groupChipsRecyclerView), "All").performClick();
        // All four contacts remain, including those of the renamed group.
        await("the renamed group's contacts kept", () -> names(again).equals(ALL));
    }

    @Test
    public void syncFailingOnALaterPageStartsOverAtTheFirst() {
        // With the seeded two, a full first page of 100 groups.
        for (int i = 1; i <= 98; i++) {
            Backend.addContactGroup("acme.admin", String.format("Zone %02d", i), "Added on the web");
        }
        // From page 2 on, the group requests fail, so the sync fails after the first page has been
        // read.
        Backend.failContactGroupsFromPage(2);
        dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_contacts, 0);
        next(dashboard, ContactsActivity.class);
        // The failure is reported as a toast.
        awaitToast("Service unavailable");
        // Sets the failing page back to 0 before the next sync.
        Backend.failContactGroupsFromPage(0);

        // Logging out clears the stored groups and the sync time; the next sync lists them all.
        drawer.getMenu().performIdentifierAction(R.id.nav_logout, 0);
        // Logging out returns to BaseActivity.
        awaitStarted(dashboard, BaseActivity.class.getName());
        // openContacts waits for the full seeded list, so the test passes only if the sync after
        // logout succeeds.
        openContacts();
    }

    // ---------------------------------------------------------------- helpers

    /** Logs in, opens the drawer's Contacts and waits for the first sync. */
    private ContactsActivity openContacts() {
        // Stores the activity in the field so reopen can use the same drawer.
        dashboard = logIn("acme.admin", "acme@2024", DashboardActivity.class);
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_contacts, 0);
        ContactsActivity contacts = next(dashboard, ContactsActivity.class);
        // Only the unmodified seed satisfies this wait. A test that adds contacts first must log
        // in by itself.
        await("contacts synced", () -> names(contacts).equals(ALL));
        return contacts;
    }

    /** Opens Contacts again from the drawer and waits until its sync has run. */
    private ContactsActivity reopen() {
        // Assumes dashboard was set by an earlier log-in in the same test.
        NavigationView drawer = dashboard.findViewById(R.id.nav_view);
        drawer.getMenu().performIdentifierAction(R.id.nav_contacts, 0);
        ContactsActivity contacts = next(dashboard, ContactsActivity.class);
        // Stored rows can show before the sync answers, so a non-empty list alone does not prove
        // that the sync has finished.
        await("contacts listed", () -> !names(contacts).isEmpty());
        // Let the sync's answers arrive.
        long end = System.currentTimeMillis() + 1500;
        // A fixed 1.5 s of wall-clock time keeps await polling the looper, so the sync's answers
        // can be handled before the test reads the list.
        await("sync", () -> System.currentTimeMillis() > end);
        return contacts;
    }

    /**
     * item is the index in the add button's chooser, and screen is the activity class that index
     * is expected to start.
     */
    private static <T extends Activity> T openFromAddButton(ContactsActivity contacts, int item, Class<T> screen) {
        tap(contacts, R.id.addButton);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return next(contacts, screen);
    }

    private static AddContactActivity openEdit(ContactsActivity contacts, String name) {
        row(contacts.findViewById(R.id.contactsRecyclerView), name).findViewById(R.id.editImage).performClick();
        return next(contacts, AddContactActivity.class);
    }

    private static void chooseGroup(AddContactActivity add, String group) {
        Spinner spinner = add.findViewById(R.id.groupsOptionSpinner);
        // Compares each spinner item to the group name. There is no break, so the last match wins.
        // If none matches, the selection stays as it was and the wait below fails.
        for (int i = 0; i < spinner.getCount(); i++) {
            if (group.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
            }
        }
        // The wait ends only when the selected view shows the group's name.
        await("group " + group, () -> spinner.getSelectedView() != null
                && group.equals(((TextView) spinner.getSelectedView()).getText().toString()));
        // onItemSelected runs once the spinner lays out the new selection.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> names(ContactsActivity contacts) {
        // Reads every bound name text in the contacts list, in row order.
        return texts(contacts.findViewById(R.id.contactsRecyclerView), R.id.nameTextView);
    }

    private static List<String> chipNames(ContactsActivity contacts) {
        // Chip labels in the order the chips are shown, including All and More.
        return texts(contacts.findViewById(R.id.groupChipsRecyclerView), R.id.contactGroupNameTextView);
    }

    /** Lays the list out tall and wide enough for every row to be bound. */
    private static void layOut(RecyclerView list) {
        // Idles first so posted adapter updates run before the list is measured.
        shadowOf(Looper.getMainLooper()).idle();
        // AT_MOST 2000×4000 lets the list take whatever it needs up to that size. Rows beyond that
        // height would not be bound and would be missed.
        list.measure(View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        // Lays out at the measured size, which binds the visible rows as children.
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
    }

    private static List<String> texts(RecyclerView list, int id) {
        layOut(list);
        List<String> texts = new ArrayList<>();
        // Only attached children are read. A child without the id is skipped.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(id);
            if (text != null) {
                texts.add(text.getText().toString());
            }
        }
        return texts;
    }

    private static View chip(RecyclerView chips, String name) {
        // The card is the clickable part of a chip row.
        return row(chips, name).findViewById(R.id.contactGroupCardView);
    }

    private static View row(RecyclerView list, String name) {
        View row = rowOrNull(list, name);
        // Fails with the missing name, so a failed lookup reads clearly in the test output.
        assertNotNull("no row " + name, row);
        return row;
    }

    /**
     * Returns the first bound row where any descendant's text equals the name, or null when no row
     * matches.
     */
    private static View rowOrNull(RecyclerView list, String name) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (hasText(row, name)) {
                return row;
            }
        }
        return null;
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        // Searches depth first through every nested group, so the text can sit at any depth in the
        // row.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
