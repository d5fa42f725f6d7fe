/*
 * Shows a paged, filterable list of call records fetched over HTTP. onCreateView builds one shared
 * URIBuilder with the base address, page 1, a limit of 50 and any filters passed in the fragment
 * arguments, then wires up the RecyclerView and adapter and makes the first fetch.
 * Swipe-to-refresh resets the date range and goes back to page 1, and the adapter's load-more
 * callback moves to the next page. fetchCdr sends a GET with whatever the builder holds at that
 * moment. It parses "results" into CallLog objects in mLogList, clearing the list first only when
 * page is 1, and then switches between the list and the no-data text. fetch() restarts
 * CallLogsActivity on the current tab.
 */
package `in`.talnonix.android.talnonix.fragments

import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.android.volley.Request
import com.android.volley.VolleyError
import com.android.volley.VolleyLog
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.CallLogsActivity
import `in`.talnonix.android.talnonix.adapters.CallLogRecyclerViewAdapter
import `in`.talnonix.android.talnonix.interfaces.OnLoadMoreListener
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.CallLog
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import org.apache.http.client.utils.URIBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Registers itself with CallLog in onCreateView and unregisters in onDestroyView; fetch() is the
 * callback required by CallLog.FetchLogsListener.
 */
class CallLogsFragment : Fragment(), CallLog.FetchLogsListener {
    private var viewPager: ViewPager? = null
    /**
     * The adapter holds this same list instance, so parsed rows added here reach the screen only
     * after notifyDataSetChanged in fetchCdr.
     */
    private var mLogList: ArrayList<CallLog> = ArrayList()
    /**
     * Holds the whole query for every request. setParameter replaces an existing key, such as page
     * or from_date, while addParameter appends, so array filters become repeated keys.
     */
    private var uriBuilder: URIBuilder = URIBuilder()
    private var mSwipeRefreshLayout: SwipeRefreshLayout? = null
    private var callLogsOverlay: RelativeLayout? = null
    val TAG = "CallLogsFragment"
    /**
     * Produces minute precision only, and every caller appends ":00" for seconds, so 14:05 is sent
     * as 14:05:00.
     */
    private val simpleDateFormat: SimpleDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US)
    /**
     * Default range used by refresh when the filter menu has no dates: endDateTime is now and
     * startDateTime is 30 days earlier.
     */
    var startDateTime: String = ""
    var endDateTime: String = ""
    private var mRecyclerView: RecyclerView? = null
    private var mNoDataTextView: TextView? = null
    private var mAdapter: CallLogRecyclerViewAdapter? = null
    /**
     * One-based page number sent as "page"; a response that arrives while it is 1 replaces the
     * list instead of extending it.
     */
    var page: Int = 0
    /**
     * Kept in a field so onDestroyView can remove the same instance it added.
     */
    private var pageChangeListener: ViewPager.OnPageChangeListener? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val view = inflater.inflate(R.layout.fragment_call_logs, container, false)

        mSwipeRefreshLayout = view.findViewById(R.id.callLogsSwipeRefreshLayout)
        mSwipeRefreshLayout!!.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                val now: Calendar = Calendar.getInstance()
                now.setTime(now.time)
                endDateTime = simpleDateFormat.format(now.time) + ":00"
                now.add(Calendar.DATE, -30)
                startDateTime = simpleDateFormat.format(now.time) + ":00"

                // A non-empty date in CallLogFilterMainMenuFragment's static fields takes
                // precedence over the 30-day default; otherwise the default is written over any
                // earlier from_date.
                if (CallLogFilterMainMenuFragment.startDateTime.equals("")) {
                    uriBuilder.setParameter("from_date", startDateTime)
                } else {
                    uriBuilder.setParameter(
                        "from_date",
                        CallLogFilterMainMenuFragment.startDateTime + ":00"
                    )
                }
                if (CallLogFilterMainMenuFragment.endDateTime.equals("")) {
                    uriBuilder.setParameter("to_date", endDateTime)
                } else {
                    uriBuilder.setParameter(
                        "to_date",
                        CallLogFilterMainMenuFragment.endDateTime + ":00"
                    )
                }
                // Refresh restarts at page 1 so the response clears the old rows rather than
                // appending duplicates.
                page = 1
                uriBuilder.setParameter("page", page.toString())
                fetchCdr()
            }
        })

        callLogsOverlay = view.findViewById(R.id.callLogsOverlay)
        mNoDataTextView = view.findViewById(R.id.callLogsNoDataTextView)

        CallLog.registerListener(this)

        // The pager belongs to the hosting activity's layout, so this needs the fragment attached
        // to an activity when the view is created.
        viewPager = activity!!.findViewById(R.id.view_pager)
        pageChangeListener = object : ViewPager.OnPageChangeListener {
            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {
            }

            // Every tab switch calls the adapter's reset.
            override fun onPageSelected(position: Int) {
                if (mAdapter != null) {
                    mAdapter!!.reset()
                }
            }

            override fun onPageScrollStateChanged(state: Int) {
            }
        }
        viewPager!!.addOnPageChangeListener(pageChangeListener!!)


        // The base query is set up before the argument filters, so the filters add to it or
        // override it.
        page = 1

        uriBuilder.setScheme("https")
        uriBuilder.setHost("portal.example/api")
        uriBuilder.path = "/v1/call/records"
        uriBuilder.setParameter("page", page.toString())
        // Each page asks for up to 50 rows.
        uriBuilder.setParameter("limit", 50.toString())

        val bundle = arguments
        // Without arguments no filters apply and the first request has no date range.
        if (bundle != null) {
            mLogList.clear()
            if (bundle.getString("number") != "") {
                var dest = ""
                val destinations = bundle.getString("number")
                // Numbers arrive separated by ", ". Each one is looked up in
                // CallLogFilterMainMenuFragment.numbers and the results are joined with a plain
                // comma, so "A, B" becomes numbers[A],numbers[B].
                val destinationArray: Array<String> = destinations!!.split(", ").toTypedArray()
                for (i in destinationArray.indices) {
                    // The first entry has no leading comma; later entries are prefixed with one.
                    dest += if (dest == "") {
                        dest + CallLogFilterMainMenuFragment.numbers[destinationArray[i]]
                    } else {
                        "," + CallLogFilterMainMenuFragment.numbers[destinationArray[i]]
                    }
                }
                uriBuilder.setParameter("destination", dest)
            }

            var fromDate = bundle.getString("from_date")
            // Missing or blank values are skipped, so only filters the caller actually set reach
            // the query.
            if (fromDate != null && fromDate.isNotBlank()) {
                uriBuilder.setParameter("from_date", bundle.getString("from_date") + ":00")
            }
            var toDate = bundle.getString("to_date")
            if (toDate != null && toDate.isNotBlank()) {
                uriBuilder.setParameter("to_date", bundle.getString("to_date") + ":00")
            }
            var operator = bundle.getString("operator")
            if (operator != null && operator.isNotBlank()) {
                uriBuilder.setParameter("operator", bundle.getString("operator"))
            }
            var duration = bundle.getString("duration")
            if (duration != null && duration.isNotBlank()) {
                uriBuilder.setParameter("duration", bundle.getString("duration"))
            }
            var callerid = bundle.getString("callerid")
            if (callerid != null && callerid.isNotBlank()) {
                uriBuilder.setParameter("callerid", bundle.getString("callerid"))
            }
            var services = bundle.getString("services")
            if (services != null && services.isNotBlank()) {
                uriBuilder.setParameter("services", bundle.getString("services"))
            }
            var direction = bundle.getString("direction")
            if (direction != null && direction.isNotBlank()) {
                uriBuilder.setParameter("direction", bundle.getString("direction"))
            }
            var callType = bundle.getString("call_type")
            if (callType != null && callType.isNotBlank()) {
                uriBuilder.setParameter("call_type", bundle.getString("call_type"))
            }
            var notes = bundle.getString("notes")
            if (notes != null && notes.isNotBlank()) {
                uriBuilder.setParameter("notes", bundle.getString("notes"))
            }
            var agents = bundle.getString("agents")
            if (agents != null && agents.isNotBlank()) {
                // Agents are split on "," alone, while departments and ivr are split on ", ". Each
                // piece becomes its own key, so "3,7" gives agents[]=3&agents[]=7.
                val agentArray: Array<String> = agents!!.split(",").toTypedArray()
                for (i in agentArray.indices) {
                    uriBuilder.addParameter("agents[]", agentArray[i])
                }
            }
            var departments = bundle.getString("departments")
            if (departments != null && departments.isNotBlank()) {
                val depArray: Array<String> = departments!!.split(", ").toTypedArray()
                for (i in depArray.indices) {
                    uriBuilder.addParameter("department[]", depArray[i])
                }
            }
            var ivr = bundle.getString("ivr")
            if (ivr != null && ivr.isNotBlank()) {
                val ivrArray: Array<String> = ivr!!.split(", ").toTypedArray()
                for (i in ivrArray.indices) {
                    uriBuilder.addParameter("ivr[]", ivrArray[i])
                }
            }
        }

        mRecyclerView = view.findViewById(R.id.callLogsRecyclerView)
        val mLayoutManager = LinearLayoutManager(activity!!)
        mRecyclerView!!.layoutManager = mLayoutManager

        // The adapter gets the shared list and the RecyclerView itself.
        mAdapter = CallLogRecyclerViewAdapter(
            mLogList,
            mRecyclerView
        )

        mAdapter!!.setOnLoadMoreListener(object : OnLoadMoreListener {
            override fun onLoadMore() {
                // The page is incremented before the request, and setParameter replaces the
                // previous page value in the builder.
                page++
                uriBuilder.setParameter("page", page.toString())
                fetchCdr()
            }
        })

        mRecyclerView!!.adapter = mAdapter
        // First load, page 1, with whatever filters the arguments supplied.
        fetchCdr()

        return view
    }

    private fun fetchCdr() {
        val context = context
        // Does nothing when the fragment is detached. Otherwise it disables swipe and shows the
        // overlay until the response or error callback restores them.
        if (context != null) {
            mSwipeRefreshLayout?.isEnabled = false
            callLogsOverlay?.visibility = View.VISIBLE
            // The whole query, including page and filters, comes from the shared builder at call
            // time.
            VolleySingletonUtility.makeRequest(uriBuilder.toString(), Request.Method.GET, context, object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    // The reply can arrive after the view is destroyed; in that case all UI work
                    // is skipped.
                    if (view != null) {
                        mSwipeRefreshLayout!!.isRefreshing = false
                        try {
                            val jsonObject: JSONObject = JSONObject(response)
                            val jsonArray: JSONArray = jsonObject.getJSONArray("results")
                            // Only a first-page response clears the list, so later pages append to
                            // it.
                            if (page == 1) {
                                mLogList.clear()
                            }
                            // An empty "results" array makes this range empty, so nothing is
                            // added.
                            for (i: Int in 0..jsonArray.length() - 1) {
                                val json: JSONObject = jsonArray.getJSONObject(i)
                                val log: CallLog = CallLog()
                                // The id is read through get().toString() so either a JSON number
                                // or a string is accepted.
                                log.setCdrId(json.get("id").toString())
                                log.setCallerIdNumber(json.getString("client_number"))
                                log.setCallText(json.getString("description"))
                                // org.json's getString turns a JSON null into the text "null", so
                                // that text is what the check compares against here and for notes
                                // and blocked_number_id.
                                if (json.getString("service") != "null") {
                                    log.setServices(json.getString("service"))
                                }
                                // Both the answer stamp and the start stamp come from the same
                                // "date time" pair.
                                log.setAnswerStamp(
                                    "" + json.getString("date") + " " + json.getString(
                                        "time"
                                    )
                                )
                                log.setStartStamp(
                                    "" + json.getString("date") + " " + json.getString(
                                        "time"
                                    )
                                )
                                log.setDurationInSeconds(json.getInt("call_duration"))
                                log.setDirection(json.getString("direction"))
                                log.setBillSec(json.getInt("answered_seconds"))
                                log.setStatus(json.getString("status"))
                                log.setRecordingUrl(json.getString("recording_url"))
                                log.setAnsweredSeconds(json.getInt("answered_seconds"))

                                // Contact details are read only when the field is a JSON object:
                                // field_1 fills the name and field_0 the number.
                                if (json.get("contact_details") is JSONObject) {
                                    log.setContactName(
                                        json.getJSONObject("contact_details").getString("field_1")
                                    )
                                    log.setContactNumber(
                                        json.getJSONObject("contact_details").getString("field_0")
                                    )
                                }
                                // Any non-null notes value is read as an object with a "message"
                                // string.
                                if (json.getString("notes") != "null") {
                                    log.setNotes(
                                        json.getJSONObject("notes").getString("message")
                                    )
                                }
                                if (json.getString("blocked_number_id") != "null") {
                                    log.setBlocked_number_id(
                                        json.getInt("blocked_number_id")
                                    )
                                }
                                mLogList.add(log)
                            }
                        } catch (e: JSONException) {
                            e.printStackTrace()
                            Logger.error(
                                TAG,
                                "CallLogsFragment.fetchCdr.onResponse: Error occurred while parsing cdr details",
                                e
                            )
                        } finally {
                            // Runs after both success and parse failure: it re-enables swipe,
                            // hides the overlay and clears FLAG_NOT_TOUCHABLE on the activity
                            // window.
                            mSwipeRefreshLayout!!.isEnabled = true
                            callLogsOverlay!!.visibility = View.INVISIBLE
                            if (activity != null) {
                                activity!!.window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE)
                            }
                            // An empty list hides the RecyclerView and shows the no-data text
                            // instead.
                            if (mLogList.size == 0) {
                                mRecyclerView!!.visibility = View.GONE
                                mNoDataTextView!!.visibility = View.VISIBLE
                            } else {
                                mRecyclerView!!.visibility = View.VISIBLE
                                mNoDataTextView!!.visibility = View.GONE

                                if (mAdapter != null) {
                                    // The adapter is notified and marked loaded after each
                                    // non-empty response, and a first-page response also resets
                                    // it.
                                    mAdapter!!.notifyDataSetChanged()
                                }
                                if (mAdapter != null) {
                                    mAdapter!!.setLoaded()
                                }
                                if (page == 1) {
                                    if (mAdapter != null) {
                                        mAdapter!!.reset()
                                    }
                                }
                            }
                        }
                    }
                }

                // The error callback clears the spinner and overlay the same way. Only a 403 that
                // carries response data shows a dialog, whose OK finishes the activity; other
                // errors are only logged.
                override fun onError(error: VolleyError) {
                    if (view != null) {
                        mSwipeRefreshLayout!!.isRefreshing = false
                        mSwipeRefreshLayout!!.isEnabled = true
                        callLogsOverlay!!.visibility = View.INVISIBLE
                        VolleyLog.e("CallLogsFragment", error.message)
                        if (error.networkResponse != null && error.networkResponse.data != null) {
                            if (error.networkResponse.statusCode == 403) {
                                var dialog =
                                    AlertDialog.Builder(context, R.style.AlertDialogStyle).setTitle("Alert")
                                        .setMessage("Call logs permission revoked")
                                        .setPositiveButton(
                                            "OK"
                                        ) { di, i -> activity!!.finish() }
                                        .show()

                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK)
                                dialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * Undoes both registrations made in onCreateView, so a destroyed view gets no more callbacks.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        CallLog.unregisterListener(this)
        viewPager?.removeOnPageChangeListener(pageChangeListener!!)
    }

    /**
     * Asks the adapter to stop and release its player whenever the fragment pauses.
     */
    override fun onPause() {
        super.onPause()
        if (mAdapter != null) {
            this.mAdapter!!.stopAndReleasePlayer()
        }
    }

    /**
     * Starts a fresh CallLogsActivity with the pager's current index as the "tab" extra and then
     * finishes the current activity. It does nothing when the fragment is detached.
     */
    override fun fetch() {
        if (activity != null) {
            val intent = Intent(activity, CallLogsActivity::class.java)
            intent.putExtra("tab", viewPager?.currentItem as Serializable?)
            startActivity(intent)
            activity!!.finish()
        }
    }
}
