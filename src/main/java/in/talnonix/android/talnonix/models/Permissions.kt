/*
 * Downloads the permissions document with a GET request, stores the raw response text under the
 * PERMISSIONS storage key, then notifies every registered LifeCycleListener. All state lives in
 * the companion: a fetch-in-progress flag that makes overlapping fetch calls return at once, and a
 * listener list that callers add to and remove from around the request.
 */
package `in`.talnonix.android.talnonix.models

import android.content.Context

import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.utilities.StorageUtility
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import java.util.ArrayList

import com.android.volley.Request
import com.android.volley.VolleyError

import org.apache.http.client.utils.URIBuilder

class Permissions {

    interface LifeCycleListener {
        /**
         * The default body is empty, so implementers override it only when they need the callback.
         */
        fun permissionFetched() {}
    }

    companion object {

        const val TAG = "models.Permissions"
        internal var isFetching: Boolean = false
        internal var listener = ArrayList<LifeCycleListener>()

        @JvmStatic
        fun registerListener(fetchedListener: LifeCycleListener) {
            listener.add(fetchedListener)
        }

        @JvmStatic
        fun unregisterListener(fetchedListener: LifeCycleListener) {
            listener.remove(fetchedListener)
        }

        @JvmStatic
        fun fetch(context: Context) {
            // A call made while a request is outstanding is dropped, so its caller learns of the
            // result only through the listener list.
            if (isFetching) {
                return
            }
            isFetching = true

            val stringURL = URIBuilder().apply {
                setScheme("https")
                setHost("api.talnonix.in")
                setPath("/v2/permissions")
            }.toString()
            VolleySingletonUtility.makeRequest(stringURL, Request.Method.GET,
                    context, object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    // The flag is cleared on both outcomes so a later fetch can run; on error
                    // nothing is stored and no listener is called.
                    isFetching = false
                    StorageUtility.setString(StorageUtility.PERMISSIONS, response, context)
                    listener.forEach {
                        it.permissionFetched()
                    }
                }

                override fun onError(error: VolleyError) {
                    isFetching = false
                }
            })
        }

    }
}
