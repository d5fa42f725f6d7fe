/*
 * Sends app requests to the HTTPS API through one shared Volley queue, attaching the stored bearer
 * token and renewing it when it has expired. makeRequest checks isRefreshing and the stored
 * "expire_at" second. If a refresh is running or the token has expired, the request is parked in
 * requestList, and refreshToken posts to the refresh endpoint. On success it stores the new token
 * and its exp claim, then replays the parked requests with that token. A failed refresh, a 401 or
 * a missing expiry calls logout, which cancels queued work, drops parked requests, wipes local
 * state and restarts at BaseActivity. makeJsonRequest skips the expiry check and parking.
 */
package `in`.talnonix.android.talnonix.utilities

import android.content.Context
import android.content.Intent
import android.os.Build
import android.widget.Toast

import com.android.volley.AuthFailureError
import com.android.volley.DefaultRetryPolicy
import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.RetryPolicy
import com.android.volley.toolbox.JsonObjectRequest
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInOptions

import `in`.talnonix.android.talnonix.activities.BaseActivity
import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.models.UserDetail
import `in`.talnonix.android.talnonix.models.VolleyRequestModel

import java.lang.ref.WeakReference
import java.nio.charset.StandardCharsets
import java.sql.Time

import org.apache.http.client.utils.URIBuilder
import org.json.JSONException
import org.json.JSONObject

object VolleySingletonUtility {
    const val TAG = "utilities.VolleySingletonUtility"
    const val scheme = "https"
    const val host = "api.provider.example"
    const val billingPath = "/v1/billing/"
    const val customer_host = "customer.provider.example/api"
    const val active_call_socket_url = "https://webservercustomer.provider.example:3000"
    const val extension_status_socket_url = "https://customer.provider.example:3100"
    /**
     * Created on first use by getRequestQueue and then reused by every request, refresh and
     * cancelAll call.
     */
    private var mRequestQueue: RequestQueue? = null
    /**
     * Applies to ordinary requests: a 10 s initial timeout, one retry, and a backoff multiplier of
     * 2, so the retry waits up to 30 s. Each read makes a new policy, as Volley's counts the
     * retries and grows the timeout of the request it is set on.
     */
    private val retryPolicy: RetryPolicy
        get() = DefaultRetryPolicy(
            10000,
            1,
            2.0f
        )
    /**
     * Set before the refresh request is queued and cleared at the start of either refresh
     * callback; while it is true, makeRequest parks calls instead of sending them.
     */
    var isRefreshing = false
    /**
     * Replayed in insertion order after a successful refresh. It is emptied after the replay and
     * by logout.
     */
    var requestList = ArrayList<VolleyRequestModel>()

    @JvmStatic
    fun getRequestQueue(context: Context): RequestQueue {
        if (mRequestQueue == null) {
            // Built from the application context, so the queue does not hold on to whichever
            // activity made the first request.
            mRequestQueue =
                Volley.newRequestQueue(context.applicationContext)
        }

        return mRequestQueue as RequestQueue
    }

    private fun refreshToken(context: Context) {
        // The weak reference keeps the queued refresh from pinning an activity. Each callback
        // re-reads it and skips storage writes and logout when the context has been collected.
        refreshToken(WeakReference(context))
    }

    private fun refreshToken(contextRef: WeakReference<Context>) {
        isRefreshing = true
        val builder = URIBuilder()
        builder.scheme = scheme
        builder.host = host
        builder.path = "/v1/auth/refresh"
        val refreshRequest: StringRequest = object : StringRequest(
            Request.Method.POST,
            builder.toString(), StringRequest@{ response ->
                isRefreshing = false
                val context = contextRef.get()
                val access_token: String
                // A blank or null body counts as a failed refresh and logs the user out, which
                // drops the parked requests.
                if (response != null && !response.isBlank()) {
                    try {
                        val responseJson = JSONObject(response)
                        access_token = responseJson.getString("access_token")
                        if (context != null) {
                            StorageUtility.removeAccessToken(context)
                            StorageUtility.setAccessToken(access_token, context)
                            // The expiry is read back from the stored token's payload. Its "exp"
                            // claim is kept as a string, which makeRequest later parses with
                            // toLong.
                            val decodedPayload =
                                JwtUtilities.decoded(StorageUtility.getAccessToken(context))
                            val payloadJson = JSONObject(decodedPayload)
                            StorageUtility.setString("expire_at", payloadJson.getString("exp"), context)
                        }
                    } catch (e: Exception) {
                        Logger.error(TAG, "Error occurred while refreshing token", e, true)
                        if (context != null) {
                            logout(context)
                        }
                        // The early returns skip the replay loop; logout has dropped the parked
                        // requests.
                        return@StringRequest
                    }
                } else {
                    if (context != null) {
                        logout(context)
                    }
                    return@StringRequest
                }
                // Replay the requests queued while the token was being refreshed
                for (model in requestList) {
                    // Models with no context are not sent. They are still discarded by the clear
                    // below.
                    if (model.context != null) {
                        val request: StringRequest = object : StringRequest(
                            model.method, model.url,
                            { replayedResponse ->
                                model.listener.onResponse(replayedResponse)
                            },
                            { error ->
                                model.listener.onError(
                                    error
                                )
                            }) {
                            override fun getHeaders(): MutableMap<String, String> {
                                val headers: MutableMap<String, String> =
                                    HashMap()
                                // The token comes from the refresh response, not from storage, so
                                // replayed calls carry it even when the refresh callback had no
                                // context to save it.
                                headers["Authorization"] = "Bearer $access_token"
                                return headers
                            }

                            override fun getBodyContentType(): String {
                                return "application/x-www-form-urlencoded; charset=utf-8"
                            }

                            @Throws(AuthFailureError::class)
                            override fun getParams(): Map<String, String> {
                                // With no parked params, Volley's default is used, which sends no
                                // form body.
                                return model.params ?: super.getParams()
                            }
                        }
                        // Replayed requests go to the shared queue, so cancelAllRequests reaches them.
                        val queue = getRequestQueue(model.context)
                        // Each parked call keeps the retry policy its caller chose.
                        request.retryPolicy = model.retryPolicy
                        queue.add(request)
                    }
                }
                // Cleared only after every model has been queued. Replayed requests do not go
                // through makeRequest's expiry check or 401 handling.
                requestList.clear()
            }, { error ->
                isRefreshing = false
                val context = contextRef.get()
                if (context != null) {
                    // If the error has no network response (timeout, no connection) or its body
                    // lacks a "message" field, the exception is swallowed and this default is
                    // shown.
                    var msg = "Session expired"
                    if (error != null) {
                        try {
                            msg = JSONObject(
                                String(
                                    error.networkResponse.data,
                                    StandardCharsets.UTF_8
                                )
                            )
                                .getString("message")
                        } catch (ig: Exception) {
                        }
                    }
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    logout(context)
                }
            }
        ) {
            override fun getHeaders(): Map<String, String> {
                val headers: MutableMap<String, String> = HashMap()
                headers["Content-Type"] = "application/json"
                val context = contextRef.get()
                if (context != null) {
                    // The refresh call authenticates with the access token still in storage, which
                    // is the expired one.
                    headers["Authorization"] =
                        "Bearer " + StorageUtility.getAccessToken(context)
                }
                return headers
            }
        }
        val context = contextRef.get()
        if (context != null) {
            val queue = getRequestQueue(context)
            // Like ordinary requests: a 10 s initial timeout and one retry, so a server that never
            // answers fails the refresh instead of parking every request for good.
            refreshRequest.retryPolicy = DefaultRetryPolicy(
                10000, 1,
                2.0f
            )
            queue.add(refreshRequest)
        }
    }

    @JvmStatic
    fun makeRequest(
        url: String, method: Int,
        context: Context, params: Map<String, String>,
        listener: VolleyResponseListener
    ) {
        // Defaults: no user-agent header and a fresh default retry policy.
        makeRequest(url, method, context, params, false, listener, retryPolicy)
    }

    @JvmStatic
    fun makeRequest(
        url: String, method: Int, context: Context,
        listener: VolleyResponseListener
    ) {
        // Sends no form parameters.
        makeRequest(url, method, context, null, false, listener, retryPolicy)
    }

    @JvmStatic
    fun makeRequest(
        url: String, method: Int,
        context: Context, headers: Boolean,
        listener: VolleyResponseListener
    ) {
        makeRequest(url, method, context, null, headers, listener, retryPolicy)
    }

    @JvmStatic
    fun makeRequest(
        url: String, method: Int, context: Context, params: Map<String, String>? = null,
        headers: Boolean = false, listener: VolleyResponseListener, retryPolicy: RetryPolicy,
    ) {
        // The call is parked and not sent; it is replayed once the refresh in progress succeeds.
        if (isRefreshing) {
            addToRequestList(url, method, context, params, listener, retryPolicy)
            return
        }
        val expire_at: Time
        try {
            // A missing or non-numeric stored expiry is treated as having no session, and the user
            // is logged out.
            expire_at = Time(StorageUtility.getString("expire_at", context).toLong())
        } catch (e: Exception) {
            logout(context)
            return
        }
        // Expiry is compared in seconds: "expire_at" stores the JWT "exp" claim, and the current
        // time is divided by 1000 to match. Adding 1 makes a token count as expired from the
        // second of its exp on, as the server counts it.
        val current = Time(System.currentTimeMillis() / 1000 + 1)
        // Example: with exp 1700000000, at 1699999999999 ms the value is 1699999999+1 =
        // 1700000000, which is not after exp, so the request is sent. At 1700000000123 ms it is
        // 1700000001, so the request is refreshed first.
        if (current.after(expire_at)) {
            // Parked before the refresh starts, so the replay loop includes this call.
            addToRequestList(url, method, context, params, listener, retryPolicy)
            refreshToken(context)
            return
        }

        val request: StringRequest = object : StringRequest(
            method, url, { response ->
                listener.onResponse(response)
            },
            { error ->
                listener.onError(error)
                // The listener always hears of the error first. A toast is shown only when the
                // server answered, and a 401 additionally ends the session.
                if (error != null && error.networkResponse != null) {
                    val errorMesssage = AlertUtilities.networkErrors(error)
                    Toast.makeText(context, errorMesssage, Toast.LENGTH_SHORT).show()
                    if (error.networkResponse.statusCode == 401) {
                        logout(context)
                    }
                }
            }
        ) {
            override fun getHeaders(): Map<String, String>? {
                val headerMap: MutableMap<String, String> = HashMap()
                // The token is read from storage when Volley builds the request, not when
                // makeRequest is called.
                headerMap["Authorization"] = "Bearer " + StorageUtility.getAccessToken(context)
                if (headers) {
                    // Optional device identification, for example "Google Pixel 7".
                    headerMap["user-agent"] = Build.MANUFACTURER + " " + Build.MODEL
                }
                return headerMap
            }

            override fun getBodyContentType(): String {
                return "application/x-www-form-urlencoded; charset=utf-8"
            }

            override fun getParams(): Map<String, String>? {
                // A null map means Volley sends no body.
                return params
            }
        }
        request.retryPolicy = retryPolicy
        getRequestQueue(context).add(request)
    }

    @JvmStatic
    fun makeJsonRequest(
        url: String?, method: Int, context: Context,
        jsonObject: JSONObject?, listener: VolleyResponseListener
    ) {
        makeJsonRequest(url, method, context, jsonObject, false, listener)
    }

    @JvmStatic
    fun makeJsonRequest(
        url: String?, method: Int, context: Context,
        jsonObject: JSONObject?, headers: Boolean = false, listener: VolleyResponseListener
    ) {
        // The JSON body is sent as given, and the response object is passed to the listener as a
        // string. Errors go straight to the listener, with no toast and no logout on 401.
        val request: JsonObjectRequest = object : JsonObjectRequest(
            method, url, jsonObject,
            { response ->
                try {
                    listener.onResponse(response.toString())
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }, { error -> listener.onError(error) }
        ) {
            @Throws(AuthFailureError::class)
            override fun getHeaders(): Map<String, String> {
                val headerMap: MutableMap<String, String> =
                    HashMap()
                headerMap["Authorization"] = "Bearer " + StorageUtility.getAccessToken(context)
                if (headers) {
                    headerMap["user-agent"] = Build.MANUFACTURER + " " + Build.MODEL
                }
                return headerMap
            }
        }
        // Reads the getter, so this request gets its own new default policy.
        request.retryPolicy = this.retryPolicy
        getRequestQueue(context).add(request)
    }

    private fun addToRequestList(
        url: String, method: Int, context: Context,
        params: Map<String, String>? = null, listener: VolleyResponseListener, retryPolicy: RetryPolicy
    ) {
        // Params are optional on the model and are set only when the caller supplied them; replay
        // then falls back to no body.
        val model =
            VolleyRequestModel(url, method, context, retryPolicy, listener)
        if (params != null) {
            model.setParams(params)
        }
        requestList.add(model)
    }

    private fun cancelAllRequests() {
        if (mRequestQueue != null) {
            // The filter matches every request, so a refresh in flight is cancelled too.
            mRequestQueue!!.cancelAll(RequestQueue.RequestFilter { true })
        }
    }

    internal fun logout(context: Context) {
        // Pending requests are cancelled first so that their callbacks do not run against storage
        // that is being cleared, and parked requests are dropped so no later refresh replays them.
        cancelAllRequests()
        // Dropping parked requests means no later refresh replays calls made under the old
        // session.
        requestList.clear()
        StorageUtility.removeAccessToken(context)
        // The cached user, the preferences file and the local database are all wiped, so the next
        // login starts with no stored data.
        UserDetail.deleteInstance(context)
        context.getSharedPreferences("TalnonixPreferences", Context.MODE_PRIVATE).edit()
            .clear().apply()
        DBHandler.clearDb(context)
        val signInClient = GoogleSignIn.getClient(
            context, GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN
            ).requestEmail().build()
        )
        // The sign-out result is not awaited before the activity starts.
        signInClient.signOut()
        val intent = Intent(
            context,
            BaseActivity::class.java
        )
        // NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes the old
        // back stack so the user cannot navigate back into logged-in screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK)
        context.startActivity(intent)
    }
}
