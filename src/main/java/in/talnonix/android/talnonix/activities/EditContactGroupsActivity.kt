/*
 * Lists the contact groups held in ContactsFragment's shared allContactGroup list and keeps the
 * screen in step with it. The activity registers itself as a GroupsListener once its views exist
 * and unregisters on destroy. Each groupListUpdated callback rebuilds the adapter from the current
 * list and switches between the list and the empty-state text.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.adapters.EditContactGroupsRecyclerViewAdapter
import `in`.talnonix.android.talnonix.fragments.ContactsFragment.Companion.allContactGroup
import `in`.talnonix.android.talnonix.fragments.ContactsFragment.Companion.registerListener
import `in`.talnonix.android.talnonix.fragments.ContactsFragment.Companion.unregisterListener
import `in`.talnonix.android.talnonix.fragments.ContactsFragment.GroupsListener
import androidx.appcompat.app.AppCompatActivity

class EditContactGroupsActivity : AppCompatActivity(), GroupsListener {

    private lateinit var recyclerView: RecyclerView
    private lateinit var noGroupsTextView: TextView
    /**
     * Replaced with a fresh instance on every group-list update, so after each callback it wraps
     * the current allContactGroup.
     */
    var editGroupsAdapter: EditContactGroupsRecyclerViewAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_edit_contact_groups)
        supportActionBar?.setTitle("Edit Contact Groups")

        recyclerView = findViewById(R.id.contactGroupsRecyclerView)
        noGroupsTextView = findViewById(R.id.noGroupsTextView)
        recyclerView.layoutManager = LinearLayoutManager(this)
        editGroupsAdapter = EditContactGroupsRecyclerViewAdapter(allContactGroup, this)
        recyclerView.adapter = editGroupsAdapter
        // Registration comes after recyclerView and noGroupsTextView are assigned. A callback
        // arriving before that would touch uninitialized lateinit views and throw.
        registerListener(this)

        // With zero groups the list is hidden and the message is shown. With one or more groups,
        // for example a single remaining group, the list is shown instead.
        if (allContactGroup.size == 0) {
            recyclerView.visibility = View.GONE
            noGroupsTextView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            noGroupsTextView.visibility = View.GONE
        }

    }

    override fun onDestroy() {
        super.onDestroy()
        unregisterListener(this)
    }

    override fun groupListUpdated() {
        editGroupsAdapter = EditContactGroupsRecyclerViewAdapter(allContactGroup, this)
        recyclerView.adapter = editGroupsAdapter
        editGroupsAdapter?.notifyDataSetChanged()
        if (allContactGroup.size == 0) {
            recyclerView.visibility = View.GONE
            noGroupsTextView.visibility = View.VISIBLE
        } else {
            recyclerView.visibility = View.VISIBLE
            noGroupsTextView.visibility = View.GONE
        }
    }
}
