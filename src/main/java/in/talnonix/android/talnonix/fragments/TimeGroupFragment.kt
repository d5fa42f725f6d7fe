/*
 * Shows the stored time groups in a RecyclerView and keeps them in step with fetches, deletes and
 * additions. TimeGroup.fetch is started when the view is created and on each swipe-to-refresh, and
 * its fetchSuccess or fetchError callback comes back here through the registered listener.
 * fetchSuccess takes no response argument: it reparses the JSON held by StorageUtility into
 * timeGroupList, the list the adapter shares, so fetches, deletes and adds all rebuild the list
 * the same way. The overlay covers the screen while nothing is loaded or a delete runs, and is
 * hidden once a fetch or delete reports back.
 */
package `in`.talnonix.android.talnonix.fragments

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.google.android.material.floatingactionbutton.FloatingActionButton

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddTimeGroupActivity
import `in`.talnonix.android.talnonix.adapters.TimeGroupsRecyclerViewAdapter
import `in`.talnonix.android.talnonix.models.TimeGroup
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.StorageUtility

import org.json.JSONArray

class TimeGroupFragment : Fragment(),
        TimeGroup.LifeCycleListener,
        TimeGroupsRecyclerViewAdapter.DeleteListener,
        AddTimeGroupConditionsFragment.AddListener {

    private lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var overlay: RelativeLayout

    private lateinit var recyclerView: RecyclerView
    private lateinit var noTimeGroup: TextView
    private lateinit var adapter: TimeGroupsRecyclerViewAdapter
    private lateinit var addTimeGroup: FloatingActionButton

    /**
     * Handed to the adapter once at construction; fetchSuccess changes it in place, so it must
     * stay the same instance and each change needs notifyDataSetChanged.
     */
    private val timeGroupList = ArrayList<TimeGroup>()

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View {

        val view = inflater.inflate(R.layout.fragment_time_group, container, false)

        findView(view)

        // Registered before the fetch at the end of this method is started, and removed again in
        // onDestroyView.
        TimeGroup.registerListener(this)

        // The !! throws if the fragment is not attached to a context at this point.
        adapter = TimeGroupsRecyclerViewAdapter(timeGroupList, context!!, this)
        recyclerView.layoutManager = LinearLayoutManager(activity)
        recyclerView.adapter = adapter

        swipeRefreshLayout.setOnRefreshListener {
            // Stays disabled until fetchSuccess or fetchError enables it again, so a second pull
            // cannot start another fetch meanwhile.
            swipeRefreshLayout.isEnabled = false
            TimeGroup.fetch(requireContext())
        }

        addTimeGroup.setOnClickListener {
            // Registered only when the add screen is opened, so this fragment receives added()
            // from AddTimeGroupConditionsFragment.
            AddTimeGroupConditionsFragment.registerListener(this)
            val intent = Intent(activity, AddTimeGroupActivity::class.java)
            startActivity(intent)
        }

        // Show cached groups at once, otherwise keep the overlay until the fetch completes
        if (StorageUtility.getString(StorageUtility.TIME_GROUP, context) != null) {
            fetchSuccess()
        } else {
            overlay.apply {
                visibility = View.VISIBLE
            }
        }

        // Runs even after cached groups were shown above, so the displayed list is replaced once
        // this fetch succeeds.
        TimeGroup.fetch(requireContext())

        return view

    }

    private fun findView(v: View) {
        swipeRefreshLayout = v.findViewById(R.id.swipeRefresh)
        overlay = v.findViewById(R.id.overlay)
        recyclerView = v.findViewById(R.id.timeGroupRecyclerView)
        noTimeGroup = v.findViewById(R.id.timeGroupNoDataTextView)
        addTimeGroup = v.findViewById(R.id.addTimeGroupFloatingActionButton)
    }

    /**
     * When nothing is stored, json is null and the whole body is skipped, leaving the overlay and
     * the refresh spinner as they were.
     */
    override fun fetchSuccess() {

        val json = StorageUtility.getString(StorageUtility.TIME_GROUP, context)

        json?.run {
            swipeRefreshLayout.apply {
                isRefreshing = false
                isEnabled = true
            }
            overlay.apply {
                visibility = View.GONE
            }
            try {
                val array = JSONArray(json)
                // For an empty array the list keeps its old items and only the visibility switches
                // to the no-data text. For [{"id":3,"name":"Night","conditions":"x"}] the list
                // becomes one TimeGroup(3, "Night", "x").
                if (array.length() > 0) {
                    timeGroupList.clear()
                    for (i in 0 until array.length()) {
                        val jsonObject = array.getJSONObject(i)
                        timeGroupList.add(
                                TimeGroup(
                                        jsonObject.getInt("id"),
                                        jsonObject.getString("name"),
                                        jsonObject.getString("conditions")
                                )
                        )
                    }
                    // Any parse error, such as a missing "id", skips this step; the catch below
                    // tells the adapter of the cleared or partly rebuilt list instead.
                    adapter.notifyDataSetChanged()
                    recyclerView.visibility = View.VISIBLE
                    noTimeGroup.visibility = View.GONE
                } else {
                    noTimeGroup.visibility = View.VISIBLE
                    recyclerView.visibility = View.GONE
                }
            } catch (e: Exception) {
                Logger.error("TimeGroupFragment", "Error parsing stored time groups", e)
                adapter.notifyDataSetChanged()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Both listeners are removed here, although the add listener was registered only if the
        // button was tapped.
        TimeGroup.unregisterListener(this)
        AddTimeGroupConditionsFragment.unregisterListener(this)
    }

    /**
     * Only resets the controls; timeGroupList and the adapter keep whatever was shown before the
     * fetch.
     */
    override fun fetchError() {
        swipeRefreshLayout.apply {
            isRefreshing = false
            isEnabled = true
        }
        overlay.apply {
            visibility = View.GONE
        }
    }

    /**
     * Covers the list while a delete started from the adapter is running; deleteSuccess hides it
     * again.
     */
    override fun delete() {
        overlay.apply {
            visibility = View.VISIBLE
        }
    }

    override fun deleteSuccess() {
        overlay.apply {
            visibility = View.GONE
        }
        // Reparses storage, so the list shows whatever JSON is stored once the delete has
        // finished.
        fetchSuccess()
    }

    override fun added() {
        fetchSuccess()
    }

}
