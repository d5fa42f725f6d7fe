package `in`.talnonix.android.talnonix.utilities

import android.content.Context

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.toolbox.StringRequest

import org.apache.http.client.utils.URIBuilder
import org.json.JSONObject

/**
 * Refreshes the access token ahead of a request. It works together with VolleySingletonUtility:
 * while the refresh runs, VolleySingletonUtility.isRefreshing is set, so makeRequest parks new
 * requests in its requestList; afterwards they are handed back to makeRequest, which sends them
 * with the new token, or, when the refresh failed, runs its own refresh and logout handling.
 */
object AccessTokenUtilities {
    const val TAG = "utilities.AccessTokenUtilities"

    /**
     * Starts a refresh if the stored token has expired, by the same rule as
     * VolleySingletonUtility.makeRequest ("expire_at", in seconds: expired from the second of its
     * exp on). Does nothing while a refresh is already running, or when "expire_at" is missing
     * (makeRequest logs out in that case). The call returns at once; the refresh is not awaited.
     */
    @JvmStatic
    fun refreshToken(context: Context) {
        // Only one refresh runs at a time; requests made during it wait for the running refresh.
        if (VolleySingletonUtility.isRefreshing) {
            return
        }
        val expireAt: Long
        try {
            // A value that is not a number also lands here and is treated like a missing one.
            expireAt = StorageUtility.getString("expire_at", context).toLong()
        } catch (e: Exception) {
            return
        }
        // With expire_at 1000, the token still counts as valid at 999.x s; from 1000 s on, a
        // refresh starts.
        if (System.currentTimeMillis() / 1000 + 1 <= expireAt) {
            return
        }

        // The application context is used so the request and its callbacks do not hold the
        // caller's Activity.
        val appContext = context.applicationContext
        // The flag is set before the request is queued, so makeRequest parks every request made
        // from here on.
        VolleySingletonUtility.isRefreshing = true

        val builder = URIBuilder()
        builder.scheme = VolleySingletonUtility.scheme
        builder.host = VolleySingletonUtility.host
        builder.path = "/v1/auth/refresh"
        val request: StringRequest = object : StringRequest(
            Request.Method.POST,
            builder.toString(), { response ->
                try {
                    val accessToken = JSONObject(response).getString("access_token")
                    StorageUtility.setAccessToken(accessToken, appContext)
                    // If decoding fails after the token is saved, expire_at keeps its old value,
                    // and the next check starts another refresh.
                    val payload = JSONObject(JwtUtilities.decoded(accessToken))
                    StorageUtility.setString("expire_at", payload.getString("exp"), appContext)
                } catch (e: Exception) {
                    Logger.error(TAG, "Error occurred while refreshing token", e, true)
                }
                // Both success and error resume the parked requests, so the flag is cleared in
                // either case.
                resumeParkedRequests()
            }, {
                resumeParkedRequests()
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                // The current, expired, token is the credential for the refresh.
                headers["Authorization"] = "Bearer " + StorageUtility.getAccessToken(appContext)
                return headers
            }
        }
        // As VolleySingletonUtility's refresh: a 10 s timeout and one retry, on the app's one queue.
        request.retryPolicy = DefaultRetryPolicy(10000, 1, 2.0f)
        // With a backoff of 2, the retry waits up to 30 s (10000 + 10000 × 2), so a failed refresh
        // can take about 40 s before parked requests move on.
        VolleySingletonUtility.getRequestQueue(appContext).add(request)
    }

    /**
     * Ends the refresh and sends every request parked meanwhile through makeRequest again. After
     * a failed refresh the token is still expired, so makeRequest parks them once more and starts
     * its own refresh, which logs the user out if that fails too.
     */
    private fun resumeParkedRequests() {
        // The flag is cleared first; otherwise makeRequest would park the resent requests again at
        // once.
        VolleySingletonUtility.isRefreshing = false
        // The list is copied and cleared before resending, because makeRequest may add requests to
        // it again during the loop.
        val parked = ArrayList(VolleySingletonUtility.requestList)
        VolleySingletonUtility.requestList.clear()
        for (model in parked) {
            // As in VolleySingletonUtility, a request whose context is gone is dropped.
            val context = model.context ?: continue
            VolleySingletonUtility.makeRequest(
                model.url, model.method, context, model.params,
                false, model.listener, model.retryPolicy
            )
        }
    }
}
