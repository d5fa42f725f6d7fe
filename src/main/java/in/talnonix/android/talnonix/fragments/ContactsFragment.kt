package `in`.talnonix.android.talnonix.fragments

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddContactActivity
import `in`.talnonix.android.talnonix.activities.AddContactGroupActivity
import `in`.talnonix.android.talnonix.adapters.ContactGroupsAllRecyclerViewAdapter
import `in`.talnonix.android.talnonix.adapters.ContactGroupsRecyclerViewAdapter
import `in`.talnonix.android.talnonix.adapters.ContactsRecyclerViewAdapter
import `in`.talnonix.android.talnonix.models.ContactGroups
import `in`.talnonix.android.talnonix.models.Contacts

/**
 * Lists the stored contacts sorted by name, filtered by the groups chosen in the chips above the
 * list, and syncs the groups and contacts with the server each time it is shown.
 */
class ContactsFragment : Fragment(), ContactGroups.FetchedListener, Contacts.FetchedListener {

    private lateinit var contactsRecyclerView: RecyclerView
    private lateinit var noContactsTextView: TextView
    private lateinit var contactsAdapter: ContactsRecyclerViewAdapter
    private lateinit var groupsAdapter: ContactGroupsRecyclerViewAdapter

    /**
     * Shared with the adapters by reference, so they are refilled in place. The chips are "All"
     * (id 0), every group, then "More" (id -1), which opens the picker of all groups.
     */
    private val contactList = ArrayList<Contacts>()

    /**
     * Every stored contact of the chosen groups; contactList shows them a page at a time, the
     * next page being added as the list nears its end.
     */
    private var storedContacts = ArrayList<Contacts>()
    /**
     * The chips as drawn, in order: "All", the groups, then "More". They are rebuilt in
     * groupsFetched.
     */
    private val groupChips = ArrayList<ContactGroups>()

    /**
     * Every onCreateView builds the list from the start and syncs again, so coming back to this
     * screen refetches.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_contacts, container, false)
        contactsRecyclerView = view.findViewById(R.id.contactsRecyclerView)
        noContactsTextView = view.findViewById(R.id.noContactsTextView)
        val groupChipsRecyclerView: RecyclerView = view.findViewById(R.id.groupChipsRecyclerView)

        // ContactsRecyclerViewAdapter takes the layout manager when it is built
        contactsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        contactsAdapter = ContactsRecyclerViewAdapter(contactList, contactsRecyclerView)
        contactsRecyclerView.adapter = contactsAdapter
        // Posted: the adapter marks itself loading after this returns, and the list can't change
        // inside its own scroll callback.
        contactsAdapter.setOnLoadMoreListener {
            // contactList is only filled here and in contactsFetched, so it is always a prefix of
            // storedContacts and start never passes storedContacts.size.
            contactsRecyclerView.post {
                val start = contactList.size
                // Adds at most PAGE_SIZE rows. For example, with 120 stored and 100 shown, rows
                // 100 to 119 are added. When all are shown, nothing is added.
                contactList.addAll(storedContacts.subList(start, minOf(start + PAGE_SIZE, storedContacts.size)))
                contactsAdapter.notifyItemRangeInserted(start, contactList.size - start)
                contactsAdapter.setLoaded()
            }
        }

        groupChipsRecyclerView.layoutManager = LinearLayoutManager(requireContext(), LinearLayoutManager.HORIZONTAL, false)
        groupsAdapter = ContactGroupsRecyclerViewAdapter(groupChips, this)
        groupChipsRecyclerView.adapter = groupsAdapter

        view.findViewById<Button>(R.id.addButton).setOnClickListener {
            AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
                .setTitle("Add")
                .setItems(arrayOf("Contact", "Group")) { _, which ->
                    val screen = if (which == 0) AddContactActivity::class.java else AddContactGroupActivity::class.java
                    // Item 0 is "Contact" and item 1 is "Group", in the order of the array above.
                    startActivity(Intent(requireContext(), screen))
                }
                .show()
        }

        // Registered before the fetches below so their results are not missed; removed again in
        // onDestroyView.
        ContactGroups.registerListener(this)
        Contacts.registerListener(this)
        // Shows what is stored at once; the fetches redraw when they complete.
        groupsFetched()
        ContactGroups.fetch(requireContext())
        Contacts.fetch(requireContext())
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The model callbacks call requireContext and touch this view, which would fail once the
        // fragment is detached.
        ContactGroups.unregisterListener(this)
        Contacts.unregisterListener(this)
    }

    /**
     * Also called after a group is added, edited or deleted locally.
     */
    override fun groupsFetched() {
        allContactGroup.clear()
        allContactGroup.addAll(ContactGroups.getContactGroups(requireContext()))
        // The ids of groups that no longer exist leave the selection.
        selectedGroups = selectedGroups.split(",").filter { id -> allContactGroup.any { it.id.toString() == id } }.joinToString(",")
        groupChips.clear()
        groupChips.add(ContactGroups().apply { id = 0; name = "All" })
        groupChips.addAll(allContactGroup)
        groupChips.add(ContactGroups().apply { id = -1; name = "More" })
        // The listener is told only after allContactGroup holds the new groups, and before the
        // contacts are redrawn.
        groupsListener?.groupListUpdated()
        contactsFetched()
    }

    override fun groupsFetchError() {
        // The stored groups stay on screen.
    }

    /**
     * Redraws the list from the stored contacts and the chips from selectedGroups. Called after a
     * sync, a local change and a change of the selected groups.
     */
    override fun contactsFetched() {
        // Reassigned rather than refilled, because no adapter holds this list.
        storedContacts = Contacts.getContacts(requireContext(), selectedGroups)
        contactList.clear()
        // The first page only. take returns fewer when fewer are stored.
        contactList.addAll(storedContacts.take(PAGE_SIZE))
        contactsAdapter.notifyDataSetChanged()
        contactsAdapter.setLoaded()
        groupsAdapter.notifyDataSetChanged()
        noContactsTextView.visibility = if (contactList.isEmpty()) View.VISIBLE else View.GONE
    }

    /**
     * The picker of all groups: it starts from the current selection and replaces it when applied.
     */
    fun showGroups() {
        // The picker works on a copy, so Cancel leaves selectedGroups as it was.
        checkedGroups = selectedGroups
        val groupsRecyclerView = RecyclerView(requireContext())
        groupsRecyclerView.layoutManager = LinearLayoutManager(requireContext())
        // The picker lists the same allContactGroup the chips are built from.
        groupsRecyclerView.adapter = ContactGroupsAllRecyclerViewAdapter(allContactGroup)
        AlertDialog.Builder(requireContext(), R.style.AlertDialogStyle)
            .setTitle("Select Groups")
            .setView(groupsRecyclerView)
            .setPositiveButton("Apply") { _, _ ->
                selectedGroups = checkedGroups
                contactsFetched()
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    /**
     * Told each time allContactGroup is refilled.
     */
    interface GroupsListener {
        fun groupListUpdated()
    }

    companion object {
        private const val PAGE_SIZE = 50

        /**
         * Every live group sorted by name, refilled in place; EditContactGroupsActivity lists it.
         */
        val allContactGroup = ArrayList<ContactGroups>()

        /**
         * Comma-separated ids of the groups the list is limited to; "" shows every contact.
         */
        var selectedGroups = ""

        /**
         * The group picker's selection, comma-separated ids.
         */
        var checkedGroups = ""

        /**
         * One listener at a time; registering another replaces it.
         */
        private var groupsListener: GroupsListener? = null

        /**
         * Told each time allContactGroup is refilled.
         */
        fun registerListener(listener: GroupsListener) {
            groupsListener = listener
        }

        fun unregisterListener(listener: GroupsListener) {
            // Only the current listener is cleared, so an older one unregistering cannot remove a
            // newer one.
            if (groupsListener == listener) groupsListener = null
        }
    }
}
