/*
 * Lists the user's call broadcasts in a RecyclerView, first from a cached JSON copy and then from
 * the network. onResume shows the cached text through parseBroadcastListResponse. It then calls
 * fetchCallBroadcastList, which stores the fresh body back under "broadcast_list", asks fetchList
 * whether any list is unassigned, and rebuilds the rows. The listFree flag is shared by fetchList,
 * the scroll listener and the floating button, and it decides whether a new campaign can be
 * started. A swipe to refresh also runs fetchPermission, which re-reads the call_broadcast service
 * flag and closes the host activity through a dialog when that flag is false.
 */
package `in`.talnonix.android.talnonix.fragments

import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Request
import com.android.volley.VolleyError
import com.google.android.material.floatingactionbutton.FloatingActionButton

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.activities.AddCampaignActivity
import `in`.talnonix.android.talnonix.activities.CallBroadcastActivity
import `in`.talnonix.android.talnonix.adapters.CallBroadcastRecyclerViewAdapter
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.CallBroadcast
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.StorageUtility
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import org.apache.http.client.utils.URIBuilder
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class CallBroadcastFragment : Fragment() {
    /**
     * Hosts the pull-to-refresh gesture. Its spinner is switched off as soon as a refresh starts,
     * and again in the permission callbacks.
     */
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    /**
     * Shown when the broadcasts request returns an empty body, and hidden again once rows are
     * parsed.
     */
    private lateinit var noBroadcast: TextView
    /**
     * Raw JSON of the last broadcast response, read from storage once per view creation. When it
     * is null, nothing was stored yet, and onResume shows the overlay instead of cached rows.
     */
    private var savedBroadcastList: String? = null
    private lateinit var layoutManager: RecyclerView.LayoutManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var floatingActionButton: FloatingActionButton
    /**
     * Only fetchList writes this, and only to true, when any list has no assignee. The scroll
     * listener and the button click read it.
     */
    private var listFree = false
    private lateinit var progressBarFrameLayout: FrameLayout
    /**
     * Covers the content while no cached list exists; both broadcast fetch callbacks hide it
     * again.
     */
    private lateinit var overlay: RelativeLayout
    /**
     * Shown when the broadcasts response is an empty JSON array, as opposed to an empty body,
     * which uses noBroadcast.
     */
    private lateinit var callBroadcastNoDataTextView: TextView

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        val rootView = inflater.inflate(R.layout.fragment_call_broadcast, container, false)
        swipeRefreshLayout = rootView.findViewById(R.id.swipeRefresh)
        noBroadcast = rootView.findViewById(R.id.noBroadcastMsg)
        recyclerView = rootView.findViewById(R.id.callBroadcastsRecyclerView)
        floatingActionButton = rootView.findViewById(R.id.addBroadcastFloatingActionButton)
        progressBarFrameLayout = rootView.findViewById(R.id.progressBarLayout)
        callBroadcastNoDataTextView = rootView.findViewById(R.id.callBroadcastNoDataTextView)
        overlay = rootView.findViewById(R.id.callBroadcastOverlay)
        layoutManager = LinearLayoutManager(activity)
        recyclerView.layoutManager = layoutManager
        // Scrolling toward the top (negative dy) hides the button. Scrolling toward the end shows
        // it, but only once a free list has been found. A dy of 0 changes nothing.
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                when {
                    dy < 0 -> {
                        floatingActionButton.hide()
                    }
                    dy > 0 -> {
                        if (listFree)
                            floatingActionButton.show()
                    }
                }
            }
        })
        // With no unassigned list the button only shows a toast; otherwise it opens
        // AddCampaignActivity.
        floatingActionButton.setOnClickListener {
            if (!listFree)
                Toast.makeText(context, "No list is free.", Toast.LENGTH_SHORT).show()
            else {
                Intent(context, AddCampaignActivity::class.java).also { startActivity(it) }
            }
        }
        // The spinner is stopped at once and the progress bar is shown instead. fetchPermission
        // runs alongside, and when the permission holds it calls fetchCallBroadcastList again, so
        // a granted refresh sends the broadcasts request twice.
        swipeRefreshLayout.setOnRefreshListener {
            progressBarFrameLayout.visibility = View.VISIBLE
            fetchCallBroadcastList(requireContext())
            swipeRefreshLayout.isRefreshing = false
            fetchPermission(requireContext())
        }
        // Read here and not in onResume, so a cache written by a later fetch is only picked up
        // after the view is recreated.
        savedBroadcastList = StorageUtility.getString("broadcast_list", context)
        return rootView
    }

    /**
     * Fetches the account permissions and keeps the screen open only when services.call_broadcast
     * is true; a request failure leaves everything as it was.
     */
    private fun fetchPermission(context: Context) {
        val requestURL = URIBuilder()
            .setScheme("https")
            .setHost("api.telephony.example")
            .setPath("/v2/permissions")
            .toString()

        VolleySingletonUtility.makeRequest(
            requestURL,
            Request.Method.GET,
            context,
            object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    // Skips all UI work when the response arrives after the fragment's view is
                    // gone or the fragment is detached.
                    if (view == null || activity == null) return
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                    // Saved before parsing, so even a body that fails to parse replaces the stored
                    // permissions.
                    StorageUtility.setString(StorageUtility.PERMISSIONS, response, context)
                    // Bad JSON, a missing services object, or a missing or non-boolean
                    // call_broadcast value all land in the catch and count as false, which leads
                    // to the revoked dialog.
                    val callBroadcastPermission = try {
                        val jsonResponse = JSONObject(response)
                        jsonResponse.getJSONObject("services").getBoolean("call_broadcast")
                    } catch (error: JSONException) {
                        Logger.error(
                            TAG,
                            "CallBroadcastFragment.fetchPermission.onResponse: Error occurred while parsing call broadcast permissions",
                            error
                        )
                        false
                    }
                    if (callBroadcastPermission) {
                        fetchCallBroadcastList(context)
                        swipeRefreshLayout.isRefreshing = false
                    } else {
                        // The dialog's only button, OK, finishes the host activity. show() returns
                        // the dialog so its buttons can be styled afterwards, because getButton
                        // only gives buttons once the dialog is showing.
                        val alertDialog: AlertDialog? = AlertDialog.Builder(
                            context, R.style.AlertDialogStyle
                        )
                            .setTitle("Alert")
                            .setMessage("Call broadcast permission revoked")
                            .setPositiveButton("OK") { _, _ ->
                                activity!!.finish()
                            }
                            .show()
                        alertDialog!!.getButton(Dialog.BUTTON_POSITIVE)
                            .setTextColor(Color.BLACK)
                        alertDialog.getButton(Dialog.BUTTON_NEGATIVE)
                            .setTextColor(Color.BLACK)
                    }
                }

                // A failed request only re-enables refresh and shows a toast; the current rows
                // stay.
                override fun onError(error: VolleyError) {
                    if (view == null || activity == null) return
                    swipeRefreshLayout.isRefreshing = false
                    swipeRefreshLayout.isEnabled = true
                    Toast.makeText(context, "Something went wrong!", Toast.LENGTH_SHORT)
                        .show()
                }
            }
        )
    }

    /**
     * Asks for the broadcast lists, sets listFree when any entry is unassigned, and then shows the
     * floating button. Errors are ignored, so the button stays hidden as fetchCallBroadcastList
     * left it.
     */
    fun fetchList(context: Context) {
        val requestURL = URIBuilder()
            .setScheme("https")
            .setHost("api.telephony.example")
            .setPath("/v1/broadcast/lists")
            .toString()

        VolleySingletonUtility.makeRequest(
            requestURL,
            Request.Method.GET,
            context,
            object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    if (view == null || activity == null) return
                    try {
                        val jsonResponse = JSONArray(response)
                        val jsonArrayLength = jsonResponse.length()
                        for (i in 0 until jsonArrayLength) {
                            val listObject = jsonResponse.getJSONObject(i)
                            // getString turns a JSON null into the text "null", so this matches
                            // unassigned lists. For example,
                            // [{"assigned_to":5},{"assigned_to":null}] sets listFree at index 1. A
                            // missing key throws and jumps to the catch before the button is
                            // shown.
                            if (listObject.getString("assigned_to") == "null")
                                listFree = true
                        }
                        if (listFree)
                            floatingActionButton.show()
                    } catch (jsonException: JSONException) {
                        Logger.error(
                            TAG,
                            "CallBroadcastFragment.fetchList.onResponse: Error occurred while parsing lists response",
                            jsonException
                        )
                    }
                }

                override fun onError(error: VolleyError) {
                    // Do Nothing
                }
            }
        )
    }

    /**
     * Fetches the broadcasts, then caches the body, checks for free lists and rebuilds the rows.
     * Returns at once when the fragment is detached.
     */
    fun fetchCallBroadcastList(context: Context) {
        if (activity == null) {
            return
        }
        // The button stays hidden until a refreshed lists response finds a free list.
        floatingActionButton.hide()
        val requestURL = URIBuilder()
            .setScheme("https")
            .setHost("api.telephony.example")
            .setPath("/v1/broadcasts")
            .toString()
        VolleySingletonUtility.makeRequest(requestURL, Request.Method.GET, context, object :
            VolleyResponseListener {
            override fun onResponse(response: String) {
                // Drops the response when the view is already gone.
                if (view == null) {
                    return
                }

                // An empty body shows noBroadcast. The parse below then fails on it, logs the
                // error, and leaves the previous rows in place.
                if (response.isEmpty()) {
                    noBroadcast.visibility = View.VISIBLE
                }
                // Stored as received, even when empty or malformed, so the next recreated view
                // starts from this text.
                StorageUtility.setString("broadcast_list", response, context)
                // Started before parsing; its reply arrives later and affects only the floating
                // button.
                fetchList(context)
                parseBroadcastListResponse(response)
                // Both loading views are cleared on success and on failure, so the overlay from
                // onResume never stays up.
                progressBarFrameLayout.visibility = View.GONE
                overlay.visibility = View.GONE
                recyclerView.setPadding(0, 0, 0, 4)
            }

            // On failure the cached rows stay; only the loading views are cleared.
            override fun onError(error: VolleyError) {
                if (view == null) {
                    return
                }
                progressBarFrameLayout.visibility = View.GONE
                overlay.visibility = View.GONE
                recyclerView.setPadding(0, 0, 0, 4)
            }
        })
    }

    /**
     * Turns a JSON array of broadcasts into adapter rows. Any missing key or wrong type in any
     * element aborts the whole parse and leaves the old adapter in place. An empty array clears the
     * rows and shows the no-data text instead; rows hide the no-data texts.
     */
    fun parseBroadcastListResponse(response: String) {
        // Called from onResume and from the fetch callback; without a view there is nothing to
        // fill.
        if (view == null) {
            return
        }
        try {
            val jsonResponse = JSONArray(response)
            val responseListLength = jsonResponse.length()
            if (responseListLength > 0) {
                val broadcastList: MutableList<CallBroadcast> = ArrayList()
                for (i in 0 until responseListLength) {
                    val broadcastObject = jsonResponse.getJSONObject(i)
                    val callBroadcastObject = CallBroadcast()
                    callBroadcastObject.id = broadcastObject.getInt("id")
                    callBroadcastObject.name = broadcastObject.getString("name")
                    callBroadcastObject.description = broadcastObject.getString("description")
                    callBroadcastObject.concurrentLimit = broadcastObject.getInt("cuncurrent_limit")
                    callBroadcastObject.status = broadcastObject.getInt("status")
                    callBroadcastObject.timeout = broadcastObject.getInt("timeout")
                    callBroadcastObject.listName = broadcastObject.getString("list_name")
                    // A JSON null l_id is read as the text "null" and skipped, so listId keeps
                    // whatever value CallBroadcast() starts with.
                    if (broadcastObject.getString("l_id") != "null") {
                        callBroadcastObject.listId = broadcastObject.getInt("l_id")
                    }
                    broadcastList.add(callBroadcastObject)
                }
                // The host is cast to CallBroadcastActivity. Any other host throws a
                // ClassCastException, which the catch below logs, and the old adapter stays.
                val context = requireContext()
                val activity = requireActivity() as CallBroadcastActivity
                val recyclerViewAdapter =
                    CallBroadcastRecyclerViewAdapter(broadcastList, activity, context)
                recyclerView.adapter = recyclerViewAdapter
                noBroadcast.visibility = View.GONE
                callBroadcastNoDataTextView.visibility = View.GONE
            } else {
                recyclerView.adapter = null
                callBroadcastNoDataTextView.visibility = View.VISIBLE
            }
        } catch (exception: Exception) {
            Logger.error(
                TAG,
                "CallBroadcastFragment.parseBroadcastListResponse.onResponse: Error occurred while parsing broadcast list response",
                exception
            )
        }
    }

    /**
     * Cached rows appear first with the progress bar over them; with no cache the overlay is shown
     * instead. The network fetch runs on every resume, and its callbacks hide both.
     */
    override fun onResume() {
        super.onResume()
        if (savedBroadcastList != null) {
            progressBarFrameLayout.visibility = View.VISIBLE
            parseBroadcastListResponse(savedBroadcastList!!)
        } else {
            overlay.visibility = View.VISIBLE
        }

        fetchCallBroadcastList(requireContext())
    }

    companion object {
        /**
         * Log tag used by every Logger.error call in this class.
         */
        const val TAG = "CallBroadcastFragment"
    }
}
