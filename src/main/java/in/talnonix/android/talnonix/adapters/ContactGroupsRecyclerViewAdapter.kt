/*
 * Shows contact groups as cards that act as filter chips, with the chosen ids kept as a
 * comma-separated string in ContactsFragment.selectedGroups. A card with id 0 clears the
 * selection, and a card with id -1 calls showGroups on the given fragment and leaves the selection
 * alone. Any other id toggles in or out of the string, and its card is recolored at once. After
 * each tap that changes the selection, contactsFetched is called on the fragment. When nothing is
 * selected, the card at position 0 is drawn as selected.
 */
package `in`.talnonix.android.talnonix.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.ContactsFragment
import `in`.talnonix.android.talnonix.models.ContactGroups

class ContactGroupsRecyclerViewAdapter(
    private val contactgroupsList: List<ContactGroups>,
    fragment: ContactsFragment
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    var checked: List<String>? = null
    /**
     * Kept for the showGroups and contactsFetched callbacks made from the click listener.
     */
    private val contactsFragment: ContactsFragment = fragment

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_contact_groups, parent, false)
        return ListItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return contactgroupsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder: ListItemViewHolder = holder as ListItemViewHolder
        val contactgroup: ContactGroups = contactgroupsList.get(position)
        itemHolder.nameTextView.text = contactgroup.name.substring(0, 1).toUpperCase() + contactgroup.name.substring(1)

        // Unselected colors are set first, because recycled cards may still carry the selected
        // look.
        itemHolder.contactGroupCardView.setCardBackgroundColor(Color.parseColor("#ffffff"))
        itemHolder.nameTextView.setTextColor(Color.parseColor("#4D4A5E"))

        // An empty selection splits to one empty entry, which no group id matches.
        checked = ContactsFragment.selectedGroups.split(",")

        checked!!.forEachIndexed { idx, _ ->
            if (contactgroup.id.toString() == checked!![idx]) {
                itemHolder.contactGroupCardView.setCardBackgroundColor(Color.parseColor("#3f71ff"))
                itemHolder.nameTextView.setTextColor(Color.parseColor("#FFFFFF"))
            }
        }

        // Setting first one
        if (ContactsFragment.selectedGroups == "" && position == 0) {
            itemHolder.contactGroupCardView.setCardBackgroundColor(Color.parseColor("#3f71ff"))
            itemHolder.nameTextView.setTextColor(Color.parseColor("#FFFFFF"))
        }

        itemHolder.contactGroupCardView.setOnClickListener {
            // This branch clears every selected id but recolors no card itself.
            if (contactgroup.id == 0) {
                ContactsFragment.selectedGroups = ""
            } else if (contactgroup.id == -1) {
                // Returns before the split and contactsFetched run, so the selection and `checked`
                // stay as they were.
                contactsFragment.showGroups()
                return@setOnClickListener
            } else {
                // Deselect: if this id is the only entry the string stays empty, otherwise the
                // other ids are joined again, so "2,4,6" tapping 4 gives "2,6".
                if (checked!!.contains(contactgroup.id.toString())) {
                    itemHolder.contactGroupCardView.setCardBackgroundColor(Color.parseColor("#ffffff"))
                    itemHolder.nameTextView.setTextColor(Color.parseColor("#4D4A5E"))
                    ContactsFragment.selectedGroups = ""

                    // If only one group is selected!
                    if (checked!!.size == 1) {
                        ContactsFragment.selectedGroups = ""
                    }
                    else {
                        checked!!.forEachIndexed { idx, _ ->
                            if (contactgroup.id.toString() != checked!![idx]) {
                                if (ContactsFragment.selectedGroups == "") {
                                    ContactsFragment.selectedGroups = checked!![idx]
                                }
                                else {
                                    ContactsFragment.selectedGroups += "," + checked!![idx]
                                }
                            }
                        }
                    }
                }
                else {
                    // Select appends with a comma only when the string already holds ids: ""
                    // becomes "4", then "4,9".
                    if (ContactsFragment.selectedGroups == "") {
                        ContactsFragment.selectedGroups = contactgroup.id.toString()
                    }
                    else {
                        ContactsFragment.selectedGroups += "," + contactgroup.id.toString()
                    }
                    itemHolder.contactGroupCardView.setCardBackgroundColor(Color.parseColor("#3f71ff"))
                    itemHolder.nameTextView.setTextColor(Color.parseColor("#FFFFFF"))
                }
            }
            // Refreshes the shared split so later taps on any card test the current selection.
            checked = ContactsFragment.selectedGroups.split(",")

            // Runs after every selection change, including a clear from id 0, but not for id -1.
            contactsFragment.contactsFetched()
        }
    }

    inner class ListItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        /**
         * Both views are looked up once when the holder is made and reused on each bind.
         */
        var nameTextView: TextView = itemView.findViewById(R.id.contactGroupNameTextView)
        var contactGroupCardView: CardView = itemView.findViewById(R.id.contactGroupCardView)
    }

}
