/*
 * Shows contact groups as rows with a capitalized name, a badge holding two letters on a color
 * picked by position, and a highlight when the group's id is in the comma-separated
 * ContactsFragment.checkedGroups string. Tapping a row adds its id to that string or removes it,
 * and recolors the row at once. The string lives on ContactsFragment, so the selection outlives
 * this adapter and other code can read it. Each bind and each tap splits the string again into
 * `checked`, so the click test uses the latest selection.
 */
package `in`.talnonix.android.talnonix.adapters

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.ContactsFragment
import `in`.talnonix.android.talnonix.models.ContactGroups

class ContactGroupsAllRecyclerViewAdapter(
    private val allcontactgroupsList: List<ContactGroups>
): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Split of checkedGroups, shared by all rows. It stays null until the first bind, which sets
     * it before any click listener exists.
     */
    var checked: List<String>? = null

    companion object {
        /**
         * Read by position modulo the array size. Several entries repeat, so nearby groups can
         * share a color.
         */
        private val colorsArray = arrayOf("#3f71ff", "#9CCC65", "#FF8A65", "#3f71ff", "#9FA8DA", "#90A4AE",
            "#AED581", "#F6BF26", "#FFA726", "#3f71ff", "#BA68C8", "#A1887F")
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Create a new view, which defines the UI of the list item
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_contact_groups_all, parent, false)
        return ListItemViewHolder(view)
    }

    override fun getItemCount(): Int {
        return allcontactgroupsList.size
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val itemHolder: ListItemViewHolder = holder as ListItemViewHolder
        val contactgroup: ContactGroups = allcontactgroupsList.get(position)
        // Only the first character is uppercased: "family friends" becomes "Family friends".
        itemHolder.nameTextView.text = contactgroup.name.substring(0, 1).toUpperCase() + contactgroup.name.substring(1)
        val builder: StringBuilder = StringBuilder()
        val nameArray: List<String> = contactgroup.name.trim().split(" ")

        // One word gives its first two letters ("team" becomes "TE"). Several words give the
        // initials of the first and last word ("close work family" becomes "CF").
        if (nameArray.count() == 1) {
            if (contactgroup.name.length >= 2)
                itemHolder.nameChar.text = contactgroup.name.substring(0, 2).toUpperCase()
            else
                itemHolder.nameChar.text = contactgroup.name.toUpperCase()
        } else {
            // The name is trimmed, so the first and last words are never empty; consecutive spaces
            // make empty middle words, which are not used.
            itemHolder.nameChar.text = builder.append(nameArray[0].substring(0, 1).toUpperCase())
                .append(nameArray[nameArray.size-1].substring(0, 1).toUpperCase())
                .toString()
        }

        // Reset to white before checking the selection, because RecyclerView reuses rows and a
        // reused row could otherwise keep an old highlight.
        itemHolder.layout.setBackgroundColor(Color.parseColor("#ffffff"))
        // An empty string splits to a single empty entry, which matches no id, so nothing is
        // highlighted.
        checked = ContactsFragment.checkedGroups.split(",")

        checked!!.forEachIndexed { idx, _ ->
            if (contactgroup.id.toString() == checked!![idx]) {
                itemHolder.layout.setBackgroundColor(Color.parseColor("#e7f3ff"))
            }
        }

        // For example, position 13 gives 13 % 12 = 1, so the badge uses "#9CCC65".
        val index: Int = position % colorsArray.size
        itemHolder.charCardView.setCardBackgroundColor(Color.parseColor(colorsArray[index]))

        itemHolder.layout.setOnClickListener {
            // Deselect rebuilds the string from every other id in order: with "3,7,9", tapping 7
            // leaves "3,9".
            if (checked!!.contains(contactgroup.id.toString())) {
                itemHolder.layout.setBackgroundColor(Color.parseColor("#ffffff"))
                ContactsFragment.checkedGroups = ""
                checked!!.forEachIndexed { idx, _ ->
                    if (contactgroup.id.toString() != checked!![idx]) {
                        if (ContactsFragment.checkedGroups == "") {
                            ContactsFragment.checkedGroups = checked!![idx]
                        }
                        else {
                            ContactsFragment.checkedGroups += "," + checked!![idx]
                        }
                    }
                }
            }
            else {
                // Select appends the id, so "" becomes "5" and then "5,8" with no leading comma.
                itemHolder.layout.setBackgroundColor(Color.parseColor("#e7f3ff"))
                if (ContactsFragment.checkedGroups == "") {
                    ContactsFragment.checkedGroups = contactgroup.id.toString()
                }
                else {
                    ContactsFragment.checkedGroups += "," + contactgroup.id.toString()
                }
            }
            // Refreshes the shared split so the next tap on any row sees this change.
            checked = ContactsFragment.checkedGroups.split(",")
        }
    }

    inner class ListItemViewHolder(itemView: View) :
        RecyclerView.ViewHolder(itemView) {
        var nameTextView: TextView = itemView.findViewById(R.id.nameTextViewContactGroupsAll)
        var nameChar: TextView = itemView.findViewById(R.id.nameCharContactGroupsTextView)
        var charCardView: CardView = itemView.findViewById(R.id.contactGroupsAllRoundCardView)
        var layout: ConstraintLayout = itemView.findViewById(R.id.contactGroupsAllConstraintLayout)
    }

}
