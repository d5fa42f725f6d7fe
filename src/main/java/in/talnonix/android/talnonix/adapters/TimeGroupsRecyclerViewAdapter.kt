package `in`.talnonix.android.talnonix.adapters

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.TimeGroupDetailActivity
import `in`.talnonix.android.talnonix.models.TimeGroup
import `in`.talnonix.android.talnonix.models.TimeGroupDetails
import `in`.talnonix.android.talnonix.utilities.Dates
import `in`.talnonix.android.talnonix.utilities.Logger

import java.util.Locale

import org.json.JSONArray

/**
 * The time group list. Each row shows a group's name and a summary of its conditions; tapping it
 * opens TimeGroupDetailActivity, and its Delete button removes the group after a confirmation.
 *
 * TimeGroup.conditions is the JSON text of an array of strings, one per condition, each
 * "from-to,days,dates,months" or "*,days,dates,months" (no time range). Inside days, dates and
 * months the items are separated by "|" and "*" means all, for example
 * "09:00-18:00,mon|tue,*,jan|feb".
 */
class TimeGroupsRecyclerViewAdapter(
    private val timeGroupList: ArrayList<TimeGroup>,
    private val context: Context,
    private val listener: DeleteListener
) : RecyclerView.Adapter<TimeGroupsRecyclerViewAdapter.ListItemViewHolder>() {

    companion object {
        const val TAG = "adapters.TimeGroupsRecyclerViewAdapter"

        /**
         * A linked map keeps insertion order, so a "*" month expands to January through December
         * in calendar order; keys are lowercase three-letter names.
         */
        private val monthNames = linkedMapOf(
            "jan" to "January",
            "feb" to "February",
            "mar" to "March",
            "apr" to "April",
            "may" to "May",
            "jun" to "June",
            "jul" to "July",
            "aug" to "August",
            "sep" to "September",
            "oct" to "October",
            "nov" to "November",
            "dec" to "December"
        )
    }

    /**
     * Told when the user confirms a delete, before the request is sent. The result arrives through
     * TimeGroup.LifeCycleListener.deleteSuccess.
     */
    interface DeleteListener {
        fun delete()
    }

    inner class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.timeGroupCardView)
        val nameTextView: TextView = itemView.findViewById(R.id.timeGroupNameTextView)
        val conditionsTextView: TextView = itemView.findViewById(R.id.timeGroupConditionsTextView)
        val deleteButton: Button = itemView.findViewById(R.id.deleteTimeGroupButton)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ListItemViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_time_group, parent, false)
        return ListItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: ListItemViewHolder, position: Int) {
        val timeGroup = timeGroupList[position]
        // Each condition as read (first) and in the detail screen's format (second).
        val conditions = parseConditions(timeGroup.conditions)

        holder.nameTextView.text = timeGroup.name
        // One line per condition; unreadable conditions leave the row's summary empty.
        holder.conditionsTextView.text = conditions.joinToString("\n") { summary(it.first, it.second) }

        holder.cardView.setOnClickListener {
            // Only the detail-screen forms are passed, in an ArrayList so the list goes in as a
            // Serializable extra.
            val details = ArrayList<TimeGroupDetails>()
            for (condition in conditions) details.add(condition.second)
            val intent = Intent(context, TimeGroupDetailActivity::class.java)
            intent.putExtra("name", timeGroup.name)
            intent.putExtra("list", details)
            context.startActivity(intent)
        }

        holder.deleteButton.setOnClickListener {
            AlertDialog.Builder(context)
                .setTitle("Delete")
                .setMessage("Are you sure you want to delete this time group?")
                .setPositiveButton("YES") { _, _ ->
                    // The position is taken now, as the index of the group in the cached list
                    // that TimeGroup.delete removes it from.
                    val current = holder.bindingAdapterPosition
                    // NO_POSITION while the row is being removed or not yet laid out; then nothing
                    // is deleted.
                    if (current != RecyclerView.NO_POSITION) {
                        listener.delete()
                        TimeGroup.delete(context, timeGroupList[current].id, current)
                    }
                }
                .setNegativeButton("No", null)
                .show()
        }
    }

    override fun getItemCount(): Int = timeGroupList.size

    /**
     * Reads the conditions into TimeGroupDetails in the editor's format (fromTime/toTime "HH:mm"
     * or "*", days/date/months comma lists or "*"), each paired with its detail-screen form.
     * Unreadable conditions give an empty list.
     */
    private fun parseConditions(conditions: String): ArrayList<Pair<TimeGroupDetails, TimeGroupDetails>> {
        val list = ArrayList<Pair<TimeGroupDetails, TimeGroupDetails>>()
        try {
            val array = JSONArray(conditions)
            for (i in 0 until array.length()) {
                // A condition with fewer than four comma parts throws and is caught below.
                val parts = array.getString(i).split(",")
                val condition = TimeGroupDetails()
                if (parts[0] == "*") {
                    condition.fromTime = "*"
                    condition.toTime = "*"
                } else {
                    // "09:00-18:00" gives from "09:00" and to "18:00"; a range with no "-" throws.
                    val times = parts[0].split("-")
                    condition.fromTime = times[0]
                    condition.toTime = times[1]
                }
                // "mon|tue" becomes "mon,tue"; "*" is left as it is.
                condition.days = parts[1].replace("|", ",")
                condition.date = parts[2].replace("|", ",")
                condition.months = parts[3].replace("|", ",")
                list.add(Pair(condition, toDetailFormat(condition)))
            }
        } catch (e: Exception) {
            Logger.error(TAG, "TimeGroupsRecyclerViewAdapter.parseConditions: Error parsing conditions", e)
            // One bad condition empties the whole list, including conditions already read, so the
            // row never shows a partial group.
            list.clear()
        }
        return list
    }

    /**
     * One line for the list row, e.g. "09:00 AM - 06:00 PM | Days: Mon, Tue | Dates: All |
     * Months: Jan, Feb".
     */
    private fun summary(condition: TimeGroupDetails, details: TimeGroupDetails): String {
        // Decided on the read form, where "*" is kept; the detail form already holds 12-hour times
        // in its place.
        val time = if (condition.fromTime == "*") "All day"
        else details.fromTime + " - " + details.toTime
        return time +
                " | Days: " + listText(condition.days) +
                " | Dates: " + listText(condition.date) +
                " | Months: " + listText(condition.months)
    }

    private fun listText(value: String): String {
        if (value == "*") return "All"
        // For example "mon,tue" becomes "Mon, Tue" and "1,15" becomes "1, 15".
        return value.split(",").joinToString(", ") {
            it.replaceFirstChar { c -> c.titlecase(Locale.getDefault()) }
        }
    }

    /**
     * The format TimeGroupDetailActivity / ViewTimeGroupRecyclerViewAdapter read: times "hh:mm AM"
     * ("*" is the whole day, 12:00 AM to 11:59 PM), days "sun".."sat" or "*", dates "1".."31"
     * and months full names ("January"), with "*" written out as every date or month.
     */
    private fun toDetailFormat(condition: TimeGroupDetails): TimeGroupDetails {
        val details = TimeGroupDetails()
        if (condition.fromTime == "*") {
            // "*" is written as 00:00 to 23:59, so the detail screen shows the whole day.
            details.fromTime = Dates.convert24hrTo12hrFormat("00:00")
            details.toTime = Dates.convert24hrTo12hrFormat("23:59")
        } else {
            details.fromTime = Dates.convert24hrTo12hrFormat(condition.fromTime)
            details.toTime = Dates.convert24hrTo12hrFormat(condition.toTime)
        }
        // Days pass through unchanged, "*" included.
        details.days = condition.days
        // "*" becomes "1,2,3,…,31".
        details.date = if (condition.date == "*") (1..31).joinToString(",") else condition.date
        details.months = if (condition.months == "*") monthNames.values.joinToString(",")
        else condition.months.split(",").joinToString(",") {
            // Lowercased first so "Jan" and "jan" both map to "January"; a name not in the map is
            // kept as it is.
            monthNames[it.lowercase(Locale.getDefault())] ?: it
        }
        return details
    }
}
