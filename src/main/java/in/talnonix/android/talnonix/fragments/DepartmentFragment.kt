/*
 * Shows a swipe-to-refresh list of departments, first from a JSON copy saved under the
 * "departments" key and then from a GET request. onCreateView wires the views, parses any stored
 * copy into mDepartmentList, builds the adapter over that list and starts fetchDepartment.
 * fetchDepartment locks the screen behind a progress overlay. Its callbacks unlock it through
 * enableView, and on success they refill the list through setDepartmentListFromJson and save the
 * raw response for the next launch. mDepartmentList is only cleared and refilled, never
 * reassigned, so the object given to the adapter's constructor stays the same one.
 */
package `in`.talnonix.android.talnonix.fragments

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddDepartmentActivity
import `in`.talnonix.android.talnonix.adapters.DepartmentRecyclerViewAdapter
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.Department
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.StorageUtility
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import java.util.Locale

import org.apache.http.client.utils.URIBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class DepartmentFragment : Fragment() {
    private lateinit var mRecyclerViewAdapter: DepartmentRecyclerViewAdapter
    private lateinit var recyclerView: RecyclerView
    private lateinit var addDepartmentButton: FloatingActionButton
    private lateinit var noDepartmentTextView: TextView
    /**
     * Its size decides which overlay fetchDepartment shows and whether the empty-state text
     * replaces the list.
     */
    private var mDepartmentList = arrayListOf<Department>()

    private lateinit var mSwipeRefreshLayout: SwipeRefreshLayout
    private lateinit var departmentOverlay: ProgressBar
    private lateinit var overlay: RelativeLayout

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_department, container, false)
        recyclerView = view.findViewById(R.id.departmentRecyclerView)
        mSwipeRefreshLayout = view.findViewById(R.id.departmentSwipeRefreshLayout)
        departmentOverlay = view.findViewById(R.id.departmentOverlay)
        overlay = view.findViewById(R.id.overlay)
        noDepartmentTextView = view.findViewById(R.id.noDepartmentTextView)

        addDepartmentButton = view.findViewById(R.id.addDepartmentFloatingActionButton)
        // The add button is hidden while the pull runs and is shown again by either fetch
        // callback.
        mSwipeRefreshLayout.setOnRefreshListener {
            addDepartmentButton.hide()
            fetchDepartment()
        }


        val context = requireContext()
        // Show the cached department list until the fresh one arrives
        if (StorageUtility.getString("departments", context) != null) {
            // setDepartmentListFromJson only touches mDepartmentList after every item parses, so a
            // bad stored copy leaves the list empty here.
            try {
                val items =
                    JSONArray(
                        StorageUtility.getString(
                            "departments",
                            context
                        )!!
                    )
                setDepartmentListFromJson(items)
            } catch (e: Exception) {
                Logger.error(
                    TAG,
                    "Error parsing stored departments",
                    e,
                    true
                )

            }
        }
        // Created after the stored copy is parsed, so it starts with those cached items.
        mRecyclerViewAdapter =
            DepartmentRecyclerViewAdapter(mDepartmentList, recyclerView)

        addDepartmentButton.setOnClickListener {
            startActivity(Intent(activity, AddDepartmentActivity::class.java))
        }


        recyclerView.layoutManager = LinearLayoutManager(activity)
        addDepartmentButton.hide()
        fetchDepartment()
        recyclerView.adapter = mRecyclerViewAdapter
        // Scrolling up (dy < 0) shows the add button and scrolling down hides it. dy == 0 leaves
        // it as it is.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (dy < 0 && !addDepartmentButton.isShown)
                    addDepartmentButton.show()
                else if (dy > 0 && addDepartmentButton.isShown)
                    addDepartmentButton.hide()
            }
        })
        return view
    }

    private fun fetchDepartment() {
        // Swiping stays disabled until enableView runs. An empty list gets the overlay layout; a
        // non-empty one only gets the departmentOverlay progress bar.
        mSwipeRefreshLayout.isEnabled = false
        if (mDepartmentList.size == 0)
            overlay.visibility = View.VISIBLE
        else
            departmentOverlay.visibility = View.VISIBLE

        // The address is built from scheme, host and path only, with no query parameters.
        val builder = URIBuilder()
        builder.scheme = "https"
        builder.host = "api.provider.example"
        builder.path = "/v1/departments"
        val uri = builder.toString()
        val context = context
        // With no context, no request is made and the screen stays locked with its overlay
        // showing.
        context?.let {
            VolleySingletonUtility.makeRequest(
                uri,
                Request.Method.GET,
                it,
                object : VolleyResponseListener {
                    override fun onResponse(response: String) {
                        // The reply can arrive after the view is destroyed or the fragment is
                        // detached; returning early avoids touching released views.
                        if (view == null || activity == null)
                            return
                        try {
                            val items = JSONArray(response)
                            setDepartmentListFromJson(items)
                            // This runs only after the parse succeeded, so a response that fails
                            // to parse never overwrites the saved copy.
                            StorageUtility.setString(
                                "departments",
                                response,
                                activity
                            )
                        } catch (e: Exception) {
                            Logger.error(
                                "DepartmentFragment",
                                "Error parsing fetched departments",
                                e,
                                true
                            )
                        }
                        enableView()
                        // After a parse failure the list still holds its earlier contents, so this
                        // reflects the cached or previous data.
                        if (mDepartmentList.size == 0) {
                            recyclerView.visibility = View.GONE
                            noDepartmentTextView.visibility = View.VISIBLE

                        } else {
                            mRecyclerViewAdapter.notifyDataSetChanged()
                            recyclerView.visibility = View.VISIBLE
                            noDepartmentTextView.visibility = View.GONE
                        }
                        addDepartmentButton.show()
                    }

                    override fun onError(error: VolleyError) {
                        // Errors also go through enableView() and show the add button again, but
                        // only a 403 tells the user anything; other failures leave the cached list
                        // as it was.
                        if (view == null || activity == null)
                            return
                        enableView()
                        addDepartmentButton.show()
                        // A 403 opens a dialog whose OK button finishes the host activity.
                        if (error.networkResponse != null && error.networkResponse.statusCode == 403) {
                            AlertDialog.Builder(this@DepartmentFragment.context, R.style.AlertDialogStyle)
                                .setTitle("Alert")
                                .setMessage("Department permission revoked")
                                .setPositiveButton("OK") { _, _ ->
                                    activity?.finish()

                                }.show().apply {
                                    getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK)
                                    getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
                                }
                        }

                    }
                })
        }
    }


    /**
     * Undoes the lock set by fetchDepartment: it stops the refresh spinner, re-enables swiping and
     * hides both overlays, whichever one was shown.
     */
    internal fun enableView() {
        mSwipeRefreshLayout.isRefreshing = false
        mSwipeRefreshLayout.isEnabled = true
        departmentOverlay.visibility = View.GONE
        overlay.visibility = View.GONE

    }

    /**
     * Throws if an element is not an object or lacks id, name, description, ring_strategy or
     * agents. Items are collected in a local list first, so mDepartmentList changes only when the
     * whole array parses.
     */
    @Throws(JSONException::class)
    internal fun setDepartmentListFromJson(jsonArray: JSONArray) {
        val departmentList: ArrayList<Department> = arrayListOf()
        for (i in 0 until jsonArray.length()) {
            val departmentObject: JSONObject = jsonArray.getJSONObject(i)
            val department: Department =
                Department(departmentObject.getString("id"), departmentObject.getString("name"))
            department.departmentObject = departmentObject
            department.description = departmentObject.getString("description")


            // e.g. "round_robin" -> "Round robin"
            val strategy = departmentObject.getString("ring_strategy").trim().replace("_", " ")
            // Upper-cases only the first character. A ring_strategy that is blank after trimming
            // makes strategy[0] throw, which aborts the whole parse.
            department.departmentStrategy =
                strategy[0].toString().uppercase(Locale.getDefault()) + strategy.substring(1)


            // The counts are optional and are read as strings. "12" becomes 12, while "n/a" or
            // "3.5" becomes 0. An absent key leaves the Department's own value.
            if (departmentObject.has("calls_answered")) {
                department.callAnswered =
                    departmentObject.getString("calls_answered").toIntOrNull() ?: 0
            }
            if (departmentObject.has("calls_missed")) {
                department.callMissed =
                    departmentObject.getString("calls_missed").toIntOrNull() ?: 0
            }
            // Only the array length is kept, so three agent entries give 3.
            department.numberOfAgents = departmentObject.getJSONArray("agents").length()
            departmentList.add(department)
        }
        // The list is refilled in place rather than replaced, so the same instance passed to the
        // adapter keeps receiving the data.
        mDepartmentList.clear()
        for (i in departmentList) {
            mDepartmentList.add(i)
        }
    }

    companion object {
        /**
         * The fetch error log writes this same text as a literal rather than using TAG.
         */
        const val TAG = "DepartmentFragment"

    }
}
