package `in`.talnonix.android.talnonix.models

import android.content.Context
import android.widget.Toast

import com.android.volley.Request
import com.android.volley.VolleyError

import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.StorageUtility
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import org.apache.http.client.utils.URIBuilder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Data Class for storing Time Groups
 *
 * @param id ID of the time group
 * @param name name of the group
 * @param conditions JSON array containing conditions that define the time group.
 *                   Each element in the array is of the format :- "from_time-to_time,day,date,month"
 */
data class TimeGroup(
        var id: Int,
        var name: String,
        var conditions: String
) {

    // Listener to listen changes in Time Group List
    interface LifeCycleListener {

        // Time Groups have been successfully fetched
        fun fetchSuccess() {}

        // Unable to fetch time groups
        fun fetchError() {}

        // Time group deleted
        fun deleteSuccess() {}
    }

    // Listener to know the status of adding a time group
    interface AddStatusListener {

        // The time group is added successfully
        fun success()
    }

    companion object {

        /**
         * Time Groups Model : Final Static fields
         * TAG used by the Logger class
         */
        const val TAG = "models.TimeGroup" // TAG used by the Logger class

        /**
         * Time Groups Model : Static fields
         *
         * listener : ArrayList of listeners
         * isFetching : true, if fetch is already in process
         */
        private var listener = ArrayList<LifeCycleListener>()
        /**
         * Shared across all callers for the life of the process; it is never reset except by fetch
         * callbacks and unregisterListener.
         */
        private var isFetching = false

        /**
         * Time Groups Model : Register a Fetch Listener
         *
         * @param fetchedListener :- Listener to be registered for receiving fetch status
         */
        fun registerListener(fetchedListener: LifeCycleListener) {
            listener.add(fetchedListener)
        }

        /**
         * Time Groups Model : Unregister a Fetch Listener
         *
         * @param fetchedListener :- Listener to be unregistered from receiving fetch status
         */
        fun unregisterListener(fetchedListener: LifeCycleListener) {
            listener.remove(fetchedListener)
            // Clearing the flag here lets the next fetch start a new request even if one is still
            // running. The old request's callbacks will then reach whichever listeners are
            // registered at that time.
            isFetching = false
        }

        /**
         * Time Groups Model : Fetch time groups from the server
         *
         * @param context :- Context to be able to make API call to the server
         */
        fun fetch(context: Context) {
            // Only one fetch runs at a time. Callers that arrive during a fetch get no callback of
            // their own and rely on being registered listeners.
            if (isFetching) return // Return if already in progress
            isFetching = true

            val uriBuilder = URIBuilder()
                uriBuilder.scheme = "https"
                uriBuilder.host = "api.telephony.example"
                uriBuilder.path = "/v1/timegroups"
            val uri = uriBuilder.toString()

            VolleySingletonUtility.makeRequest(uri, Request.Method.GET, context, object : VolleyResponseListener {

                // HANDLES SUCCESSFUL RESPONSE FROM THE SERVER
                override fun onResponse(response: String) {
                    // The flag is cleared before the cache is written and listeners are told, so a
                    // listener that calls fetch again starts a new request instead of being
                    // ignored.
                    isFetching = false
                    // The raw response body is cached as is; delete and add later parse it as a
                    // JSONArray.
                    StorageUtility.setString(StorageUtility.TIME_GROUP, response, context)
                    // This loops over the live list, so a listener that registers or unregisters
                    // inside its callback changes the list during iteration.
                    for (l in listener) l.fetchSuccess()
                }

                // HANDLES UNSUCCESSFUL RESPONSE FROM THE SERVER
                override fun onError(error: VolleyError) {
                    // Clearing the flag on error as well keeps a failed request from blocking all
                    // later fetches.
                    isFetching = false
                    for (l in listener) l.fetchError()
                }

            })
        }

        /**
         * Time Groups Model : Delete a particular time group
         *
         * @param context :- Context to be able to make API call to the server
         * @param id :- ID of the time group to be deleted
         * @param position :- Index position of the time group to be deleted
         */
        fun delete(context: Context, id: Int, position: Int) {
            val uriBuilder = URIBuilder()
                uriBuilder.scheme = "https"
                uriBuilder.host = "api.telephony.example"
                uriBuilder.path = "/v1/timegroup/$id"
            val uri = uriBuilder.toString()

            VolleySingletonUtility.makeRequest(uri, Request.Method.DELETE, context, object : VolleyResponseListener {

                // HANDLES SUCCESSFUL RESPONSE FROM THE SERVER
                override fun onResponse(response: String) {
                    try {
                        val message = "Time group deleted successfully."
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()

                        // If no time groups were cached, or the cached value is not a JSON array,
                        // this throws and the catch below logs it. In that case deleteSuccess is
                        // never called even though the server already deleted the group.
                        val timeGroupsArray = JSONArray(StorageUtility.getString(StorageUtility.TIME_GROUP, context))
                        val newTimeGroupsArray = JSONArray()
                        for (i in 0 until timeGroupsArray.length()) {
                            // The cached list is rebuilt without the entry at position, so
                            // position must match this time group's index in the stored array. The
                            // id is not checked here; if position is out of range nothing is
                            // removed and the list is saved unchanged.
                            if (i != position) newTimeGroupsArray.put(timeGroupsArray[i])
                        }
                        StorageUtility.setString(StorageUtility.TIME_GROUP, newTimeGroupsArray.toString(), context)
                        for (l in listener) l.deleteSuccess()
                    } catch (e: Exception) {
                        val message = "models.TimeGroup.delete.onResponse"
                        val errorMessage: String = message + ": Error occurred while parsing response"
                        Logger.error(TAG, errorMessage, e, true)
                    }
                }

                // HANDLES UNSUCCESSFUL RESPONSE FROM THE SERVER
                override fun onError(error: VolleyError) {
                    val message = "Unable to delete time group. Please try again later."
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }

            })
        }

        /**
         * Time Groups Model : Adds a time group
         *
         * @param context :- Context to be able to make API call to the server
         * @param params :- JSON parameters of the Time group to be created
         * @param listener :- AddStatusListener
         */
        fun add(context: Context, params: JSONObject, listener: AddStatusListener) {
            val uriBuilder = URIBuilder()
                uriBuilder.scheme = "https"
                uriBuilder.host = "api.telephony.example"
                uriBuilder.path = "/v1/timegroup"
            val uri = uriBuilder.toString()

            // This listener parameter shadows the companion listener list, so only this caller is
            // notified of the add, not the LifeCycleListeners.
            VolleySingletonUtility.makeJsonRequest(uri, Request.Method.POST, context, params, object : VolleyResponseListener {

                // HANDLES SUCCESSFUL RESPONSE FROM THE SERVER
                override fun onResponse(response: String) {
                    try {
                        val responseObject = JSONObject(response)
                        val newTimeGroupObject = JSONObject()
                        // The id comes from the server response; the other fields are taken from
                        // the request params that were sent.
                        newTimeGroupObject.put("id", responseObject.getInt("timegroup_id"))
                        newTimeGroupObject.put("name", params.getString("name"))
                        val fromTimeArray = params.getJSONArray("from_time")
                        val toTimeArray = params.getJSONArray("to_time")
                        val datesArray = params.getJSONArray("dates")
                        val daysArray = params.getJSONArray("days")
                        val monthsArray = params.getJSONArray("months")
                        val conditions: ArrayList<String> = ArrayList()
                        for (i in 0 until fromTimeArray.length()) {
                            // A from_time of "*" is stored without the "-to_time" part, so that
                            // condition reads "*,days,dates,months"; any other entry becomes
                            // "from-to,days,dates,months". Commas inside days, dates and months
                            // are turned into "|" so they do not clash with the field separator,
                            // e.g. days "1,2" becomes "1|2". All five arrays are read at the same
                            // index, so none may be shorter than from_time or getJSONArray
                            // indexing throws.
                            if (fromTimeArray[i] == "*") conditions.add(fromTimeArray[i].toString() + "," +
                                    daysArray[i].toString().replace(",", "|") + "," +
                                    datesArray[i].toString().replace(",", "|") + "," +
                                    monthsArray[i].toString().replace(",", "|"))
                            else conditions.add(fromTimeArray[i].toString() + "-" + toTimeArray[i] + "," +
                                    daysArray[i].toString().replace(",", "|") + "," +
                                    datesArray[i].toString().replace(",", "|") + "," +
                                    monthsArray[i].toString().replace(",", "|"))
                        }
                        // conditions is stored as a JSON array serialized to a string, matching
                        // the String field of this class.
                        newTimeGroupObject.put("conditions", JSONArray(conditions).toString())
                        // Same as delete: an unreadable cache here skips both the save and
                        // listener.success(), although the server has already created the group.
                        val timeGroupsArray = JSONArray(StorageUtility.getString(StorageUtility.TIME_GROUP, context))
                        val newTimeGroupsArray = JSONArray()
                        // The new group is placed first, ahead of all cached entries, which shifts
                        // every existing index by one for later delete calls.
                        newTimeGroupsArray.put(newTimeGroupObject)
                        for (i in 0 until timeGroupsArray.length()) {
                            newTimeGroupsArray.put(timeGroupsArray[i])
                        }
                        val message = "Time group added successfully."
                        Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                        StorageUtility.setString(StorageUtility.TIME_GROUP, newTimeGroupsArray.toString(), context)
                        listener.success()
                    } catch (e: Exception) {
                        val message = "models.TimeGroup.add.onResponse"
                        val errorMessage: String = message + ": Error occurred while parsing response"
                        Logger.error(TAG, errorMessage, e, true)
                    }
                }

                // HANDLES UNSUCCESSFUL RESPONSE FROM THE SERVER
                override fun onError(error: VolleyError) {
                    val message = "Unable to add time group. Please try again later."
                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
                }

            })
        }
    }
}
