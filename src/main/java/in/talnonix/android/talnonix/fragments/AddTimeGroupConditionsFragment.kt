/*
 * Shows a time group's name and its conditions, both read from the fragment arguments, in a
 * horizontal list. Tapping add or a condition replaces this fragment with AddTimeGroupFragment and
 * hands it the same conditions list and name. The save menu item turns the conditions into
 * parallel JSON arrays and sends them through TimeGroup.add with this fragment as the status
 * listener. On success it finishes the hosting activity and notifies the AddListener stored in the
 * companion.
 */
package `in`.talnonix.android.talnonix.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.adapters.AddTimeGroupConditionRecyclerViewAdapter
import `in`.talnonix.android.talnonix.models.TimeGroup
import `in`.talnonix.android.talnonix.models.TimeGroupDetails

import org.json.JSONArray
import org.json.JSONObject

class AddTimeGroupConditionsFragment : Fragment(),
    AddTimeGroupConditionRecyclerViewAdapter.OnFragmentInteractionListener, TimeGroup.AddStatusListener {

    companion object {
        const val TAG = "fragments.AddTimeGroupConditionsFragment"
        const val NAME = "$TAG:NAME"
        const val CONDITIONS = "$TAG:CONDITIONS"
        const val EDIT_AT = "$TAG:EDIT_AT"

        /**
         * A single static slot shared by all instances, so a new registration replaces the old
         * one. Unregister clears it only for the same listener, so a late unregister cannot drop a
         * newer registration.
         */
        private var listener: AddListener? = null
        fun registerListener(fetchedListener: AddListener) {
            listener = fetchedListener
        }

        fun unregisterListener(fetchedListener: AddListener) {
            if (listener == fetchedListener) {
                listener = null
            }
        }
    }

    interface AddListener {
        fun added()
    }

    private lateinit var addImageView: ImageView
    private lateinit var recyclerView : RecyclerView

    private lateinit var timeGroupNameTextView: TextView
    private lateinit var overlay: RelativeLayout

    private lateinit var conditions: ArrayList<TimeGroupDetails>
    private lateinit var name: String

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_add_time_group_conditions, container, false)
        // Both CONDITIONS and NAME must be in the arguments, because a missing name throws at the
        // !!.
        conditions = arguments!!.getSerializable(CONDITIONS) as ArrayList<TimeGroupDetails>
        name = arguments!!.getString(NAME)!!

        // Without this call onCreateOptionsMenu is never invoked and the save item does not
        // appear.
        setHasOptionsMenu(true)

        addImageView = view.findViewById(R.id.addImageView)
        recyclerView = view.findViewById(R.id.timegroupConditionsRecyclerView)

        timeGroupNameTextView = view.findViewById(R.id.timeGroupNameTextView)
        overlay = view.findViewById(R.id.overlay)

        timeGroupNameTextView.text = name
        callAdapter()
        addImageView.setOnClickListener {
            // A null position means a new condition, so no EDIT_AT is put in the bundle.
            callAddTimeGroupFragment(null)
        }
        return view
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.save_menu, menu)
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.save_icon -> {
                val imm: InputMethodManager =
                    activity!!.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager //Hiding keyboard if keyboard is open.
                // currentFocus is null when no view has focus, and then there is no keyboard
                // window to hide.
                var view = activity!!.currentFocus

                if (view != null) {
                    imm.hideSoftInputFromWindow(view.windowToken, InputMethodManager.HIDE_NOT_ALWAYS)

                }

                save()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * A non-null position is passed as EDIT_AT so the next fragment edits that index.
     * commitAllowingStateLoss lets the replace run even after the activity has saved its state.
     */
    override fun callAddTimeGroupFragment(position: Int?) {
        val fragmentManager = activity!!.supportFragmentManager
        val  transaction = fragmentManager.beginTransaction()
        val addTimeGroupFragment = AddTimeGroupFragment()

        val bundle = Bundle()
        bundle.putSerializable(CONDITIONS, conditions)
        bundle.putString(NAME, name)
        if (position != null) {
           bundle.putInt(EDIT_AT, position)
        }

        addTimeGroupFragment.arguments = bundle

        transaction.replace(R.id.addtimegroupContainer, addTimeGroupFragment)

        transaction.commitAllowingStateLoss()
    }

    /**
     * Builds a new adapter over the current conditions list. It runs from onCreateView and also
     * when the adapter asks for a refresh through the interface.
     */
    override fun callAdapter() {
        val adapter = AddTimeGroupConditionRecyclerViewAdapter(conditions, this)

        val layoutManager = LinearLayoutManager(activity, RecyclerView.HORIZONTAL, false)
        recyclerView.layoutManager = layoutManager
        recyclerView.adapter = adapter

        adapter.notifyDataSetChanged()
    }

    private fun save() {
        val fromTimeArray = JSONArray()
        val toTimeArray = JSONArray()
        val dateArray = JSONArray()
        val daysArray = JSONArray()
        val monthsArray = JSONArray()
        // Each condition adds exactly one entry to every array, so index i in from_time, to_time,
        // dates, days and months all describe condition i.
        for (condition in conditions) {
            fromTimeArray.put(
                if (condition.fromTime.isNotEmpty()) condition.fromTime else "*"
            )

            toTimeArray.put(
                if (condition.toTime.isNotEmpty()) condition.toTime else "*"
            )

            // The value is split and rejoined with commas, so "1,15" stays "1,15". A comma is
            // added only once the result is non-empty, so ",5" becomes "5" while "1,,3" keeps its
            // empty middle piece.
            val dates = condition.date.split(",")
            if (dates.isEmpty()) {
                dateArray.put("*")
            } else {
                var joinedDates = ""
                for (i in dates.indices) {
                    joinedDates += if (joinedDates == "") dates[i]
                    else ",${dates[i]}"
                }
                dateArray.put(joinedDates)
            }

            // Days are rejoined the same way as dates.
            val days = condition.days.split(",")
            if (days.isEmpty()) {
                daysArray.put("*")
            } else {
                var joinedDays = ""
                for (i in days.indices) {
                    joinedDays += if (joinedDays == "") days[i]
                    else ",${days[i]}"
                }
                daysArray.put(joinedDays)
            }

            // Months are rejoined the same way as dates.
            val months = condition.months.split(",")
            if (months.isEmpty()) {
                monthsArray.put("*")
            } else {
                var joinedMonths = ""
                for (i in months.indices) {
                    joinedMonths += if (joinedMonths == "") months[i]
                    else ",${months[i]}"
                }
                monthsArray.put(joinedMonths)
            }
        }

        val params = JSONObject()
        params.put("name", name)
        params.put("from_time", fromTimeArray)
        params.put("to_time", toTimeArray)
        params.put("days", daysArray)
        params.put("dates", dateArray)
        params.put("months", monthsArray)

        // The overlay covers the screen while the request is pending. On success the activity is
        // finished rather than the overlay being hidden.
        overlay.visibility = View.VISIBLE
        TimeGroup.add(context!!, params, this)
    }

    /**
     * Finishes the activity before notifying the registered listener, if there is one.
     */
    override fun success() {
        activity!!.finish()
        listener?.added()
    }
}
