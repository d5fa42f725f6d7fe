/*
 * Shows a list of departments as cards and lets the user edit or delete each one. onBindViewHolder
 * fills each card with the name, strategy, description and call and agent counts, using colored
 * spans, and attaches the click handlers. Tapping a card expands its edit/delete row. The adapter
 * fields currentLinearLayout and currentLayout track the open card so that only one card stays
 * expanded at a time. Edit opens AddDepartmentActivity with the department's JSON. Delete asks for
 * confirmation, then deleteDepartment sends an HTTP DELETE and, on success, removes the row from
 * the list and the department from the "departments" cache in StorageUtility.
 */
package `in`.talnonix.android.talnonix.adapters

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import com.android.volley.Request
import com.android.volley.VolleyError

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddDepartmentActivity
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.Department
import `in`.talnonix.android.talnonix.utilities.ExpandCollapse
import `in`.talnonix.android.talnonix.utilities.StorageUtility
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import java.util.Locale

import org.apache.http.client.utils.URIBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DepartmentRecyclerViewAdapter(
    dataSet: ArrayList<Department>,
    recyclerView: RecyclerView
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Context of the host RecyclerView, used for dialogs, intents, toasts and StorageUtility reads
     * and writes.
     */
    val context: Context = recyclerView.context
    /**
     * The same list object the caller passed in, not a copy, so removing an item after a delete
     * also changes the caller's list.
     */
    private val myDepartmentList = dataSet
    /**
     * Edit/delete row of the card that is currently expanded, or null when none is open; the card
     * click handler reads it to decide what to collapse.
     */
    private var currentLinearLayout: LinearLayout? = null
    /**
     * Main layout of the expanded card; it is collapsed together with currentLinearLayout when
     * another card is opened.
     */
    private var currentLayout: LinearLayout? = null


    inner class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val cardView: CardView = itemView.findViewById(R.id.departmentCardView)
        val nameTextView: TextView = itemView.findViewById(R.id.department_name_textview)
        val callAnsweredTextView: TextView = itemView.findViewById(R.id.callAnswerdTextView)
        val callMissedTextView: TextView = itemView.findViewById(R.id.callMissedTextView)
        val descriptionTextView: TextView = itemView.findViewById(R.id.department_description_textview)
        val numAgentsTextView: TextView = itemView.findViewById(R.id.noAgents)
        val nameCharTextView: TextView = itemView.findViewById(R.id.nameCharTextView)
        val departmentDataOverlay: RelativeLayout =
            itemView.findViewById(R.id.departmentDataOverlay)
        val editDeleteLayout: LinearLayout = itemView.findViewById(R.id.editDeleteLayout)
        val mainLayout: LinearLayout = itemView.findViewById(R.id.layout)
        val editLinearLayout: LinearLayout = itemView.findViewById(R.id.editLinearLayout)
        val deleteLinearLayout: LinearLayout = itemView.findViewById(R.id.deleteLinearLayout)

    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.recyclerview_department, parent, false)
        return ListItemViewHolder(itemView)
    }


    override fun onBindViewHolder(
        viewHolder: RecyclerView.ViewHolder,
        position: Int
    ) {
        val holder = viewHolder as ListItemViewHolder
        val department = myDepartmentList[position]
        // Views are recycled, so the edit/delete row is hidden on every bind and a reused view
        // never shows another card's expanded state; it is no longer the tracked open card either.
        holder.editDeleteLayout.visibility = View.GONE
        if (currentLinearLayout == holder.editDeleteLayout) currentLinearLayout = null
        val departmentName = department.name
        var departmentDescription = department.description
        if (departmentDescription == null) {
            departmentDescription = ""
        }
        val departmentStrategy = department.departmentStrategy ?: "N/A"
        // Capitalizes the first letter and appends the strategy in parentheses, for example
        // "sales" with no strategy becomes "Sales (N/A)".
        val nameAndStrategy =
            departmentName.substring(0, 1).uppercase(Locale.getDefault()) +
                    departmentName.substring(1) + " (" + departmentStrategy + ")"

        val nameAndStrategySpannable = SpannableString(nameAndStrategy)
        // The span starts right after the name and covers " (", the strategy and ")", which is
        // strategy length + 3 characters; for "Sales (N/A)" that is 5 to 11, the end of the
        // string.
        nameAndStrategySpannable.setSpan(
            RelativeSizeSpan(.8f),
            departmentName.length,
            departmentName.length + departmentStrategy.length + 3,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        ) // set size
        nameAndStrategySpannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#808080")),
            departmentName.length,
            departmentName.length + departmentStrategy.length + 3,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )

        holder.nameTextView.setText(nameAndStrategySpannable, TextView.BufferType.SPANNABLE)
        holder.descriptionTextView.text = departmentDescription

        // Call Answered
        val callAnswered = "Answered: " + department.callAnswered
        val callAnsweredSpannable = SpannableString(callAnswered)
        // "Answered: " is 10 characters, so the span colors exactly the digits of the count that
        // follows it.
        callAnsweredSpannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#4565DD")),
            10,
            10 + department.callAnswered.toString().length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        holder.callAnsweredTextView.setText(callAnsweredSpannable, TextView.BufferType.SPANNABLE)

        // Call Missed
        val callMissed = "Missed: " + department.callMissed
        val callMissedSpannable = SpannableString(callMissed)
        // "Missed: " is 8 characters long, so the span starts at index 8.
        callMissedSpannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#4565DD")),
            8, 8 + department.callMissed.toString().length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        holder.callMissedTextView.setText(callMissedSpannable, TextView.BufferType.SPANNABLE)

        // No of Agents
        val numAgents = "Agents: " + department.numberOfAgents
        val numAgentsSpannable = SpannableString(numAgents)
        numAgentsSpannable.setSpan(
            ForegroundColorSpan(Color.parseColor("#4565DD")),
            8, 8 + department.numberOfAgents.toString().length,
            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
        )
        holder.numAgentsTextView.setText(numAgentsSpannable, TextView.BufferType.SPANNABLE)

        // Department Name Char
        if (departmentName.length >= 2) holder.nameCharTextView.text =
            departmentName.substring(0, 2).uppercase(Locale.getDefault())
        else holder.nameCharTextView.text = departmentName.uppercase(Locale.getDefault())

        // Reads the list again using the position captured at bind time; notifyItemRangeChanged
        // after a delete rebinds the later rows so that they capture their new positions.
        holder.deleteLinearLayout.setOnClickListener {
            val department = myDepartmentList[position]
            AlertDialog.Builder(context)
                .setTitle("Delete")
                .setMessage("Are you sure you want to delete this department?")
                .setPositiveButton("YES", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                        // The dialog only asks for confirmation; the network call and list update
                        // happen in deleteDepartment.
                        deleteDepartment(department, holder, position)
                    }
                })
                .setNegativeButton("No", object : DialogInterface.OnClickListener {
                    override fun onClick(dialog: DialogInterface, which: Int) {
                    }
                }).show()

        }

        holder.editLinearLayout.setOnClickListener {
            val department = myDepartmentList[position]
            val intent = Intent(context, AddDepartmentActivity::class.java)
            // The department's raw JSON is passed as a string extra under "editData" for
            // AddDepartmentActivity to read.
            intent.putExtra("editData", department.departmentObject.toString())
            context.startActivity(intent)
        }

        holder.cardView.setOnClickListener {
            if (currentLinearLayout != null) {
                // Tapping a card that is already open does nothing, so its row is not animated
                // again.
                if (currentLinearLayout == holder.editDeleteLayout) return@setOnClickListener
                // Collapses the previously open card first (main layout over 400 ms, edit/delete
                // row over 200 ms) so only one card is expanded at a time.
                ExpandCollapse.collapse(currentLayout, 400)
                ExpandCollapse.collapse(currentLinearLayout, 200)
            }
            ExpandCollapse.expand(holder.editDeleteLayout, 400)
            ExpandCollapse.expand(holder.mainLayout, 400)


            // Records this card as the open one for the next tap and for the check in
            // onBindViewHolder.
            currentLinearLayout = holder.editDeleteLayout
            currentLayout = holder.mainLayout
        }

    }

    /**
     * Sends an HTTP DELETE to api.talnonix.in at /v1/department/{id}. The card's overlay stays
     * visible until either callback runs. The row is removed only when the response's "message"
     * equals the exact success text.
     */
    private fun deleteDepartment(
        department: Department,
        holder: ListItemViewHolder,
        position: Int
    ) {
        val uri = URIBuilder()
        uri.scheme = "https"
        uri.host = "api.talnonix.in"
        uri.path = "/v1/department/${department.id}"

        // The overlay covers the card while the request is in flight, and both callbacks hide it
        // again.
        holder.departmentDataOverlay.visibility = View.VISIBLE
        val url = uri.toString()
        VolleySingletonUtility.makeRequest(url, Request.Method.DELETE, context,
            object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    holder.departmentDataOverlay.visibility = View.GONE
                    try {
                        val jsonObject = JSONObject(response)
                        val message = jsonObject.getString("message")
                        // Any other message, including a differently worded success, counts as a
                        // failure and only shows a toast.
                        if (message == "Department deleted successfully") {
                            myDepartmentList.removeAt(position)
                            // notifyItemRemoved animates the removal, and notifyItemRangeChanged
                            // rebinds the rows after it so that their click listeners capture
                            // their shifted positions.
                            notifyItemRemoved(position)
                            notifyItemRangeChanged(position, myDepartmentList.size)
                            val departments =
                                StorageUtility.getString("departments", context)
                            // The cached "departments" string must parse as a JSON array. If it
                            // does not, JSONException is caught below after the row has already
                            // been removed. The deleted department leaves the cache too.
                            val departmentArray = JSONArray(departments)
                            // The loop walks backwards so that remove(i) shifts only entries that
                            // have already been checked; every entry whose "id" matches is
                            // dropped.
                            for (i in departmentArray.length() - 1 downTo 0)
                                if (departmentArray.getJSONObject(i).getString("id") == department.id) departmentArray.remove(i)
                            StorageUtility.setString(
                                "departments",
                                departmentArray.toString(),
                                context
                            )
                            Toast.makeText(context, "Department Deleted", Toast.LENGTH_SHORT)
                                .show()
                        } else
                            Toast.makeText(
                                context,
                                "Unable to delete department. Please try again later.",
                                Toast.LENGTH_SHORT
                            ).show()
                    } catch (e: JSONException) {
                        // A malformed response, or a JSON error in the cache update, is only
                        // logged and the user sees no toast.
                        e.printStackTrace()
                    }
                }

                // Network or HTTP errors leave the list and cache unchanged and tell the user to
                // try again.
                override fun onError(error: VolleyError) {
                    holder.departmentDataOverlay.visibility = View.GONE
                    Toast.makeText(
                        context,
                        "Unable to delete department. Please try again later.",
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * The count follows the shared list, so it falls by one after each successful delete.
     */
    override fun getItemCount(): Int {
        return myDepartmentList.size
    }

}
