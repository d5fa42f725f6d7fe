/*
 * Fetches a live-calls token with one GET request and passes the result to every registered
 * listener. All state lives in the companion: an isFetching flag that allows one request at a time
 * and a shared listener list. Callers register before calling liveCallsToken, since the response
 * string reaches them only through tokenFetched and a failure only through tokenFetchedError.
 */
package `in`.talnonix.android.talnonix.models

import android.content.Context

import com.android.volley.Request
import com.android.volley.TimeoutError
import com.android.volley.VolleyError

import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import org.apache.http.client.utils.URIBuilder

class LiveCallsToken {

    /**
     * Both methods have empty default bodies, so a listener overrides only the callbacks it needs.
     */
    interface LifeCycleListener {
        fun tokenFetched(response: String) {}
        fun tokenFetchedError() {}
    }

    companion object {
        const val TAG = "models.Socket"

        /**
         * True while a request is in flight; it is public, so other code can read or reset it.
         */
        var isFetching = false
        /**
         * Shared by every caller; a listener stays in the list until it is unregistered.
         */
        private var listener = ArrayList<LifeCycleListener>()

        @JvmStatic
        fun registerListener(fetchedListener: LifeCycleListener) {
            listener.add(fetchedListener)
        }

        @JvmStatic
        fun unregisterListener(fetchedListener: LifeCycleListener) {
            listener.remove(fetchedListener)
        }

        @JvmStatic
        fun liveCallsToken(context: Context) {

            // A call made while a request is running returns at once without sending a second one;
            // its caller hears the outcome through the listeners of the running request.
            if (isFetching) {
                return
            }
            isFetching = true

            val builder = URIBuilder()
            builder.scheme = "https"
            builder.host = "api.cloudphone.example"
            builder.path = "/v1/live_calls_token"
            val url = builder.toString()

            VolleySingletonUtility.makeRequest(url, Request.Method.GET, context, object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    // Cleared before the listeners run, so a listener can start a new fetch from
                    // inside its callback.
                    isFetching = false
                    for (l in listener) {
                        l.tokenFetched(response)
                    }
                }

                override fun onError(error: VolleyError) {
                    // Only timeouts are logged; every error still clears the flag and notifies the
                    // listeners.
                    if (error is TimeoutError) {
                        Logger.warn(TAG, "Request timed out", error.cause, false)
                    }
                    isFetching = false
                    for (l in listener) {
                        l.tokenFetchedError()
                    }
                }
            }
            )
        }
    }
}
