/*
 * Keeps one shared UserDetail holding name, client id, balance and phone number, mirrored under
 * StorageUtility keys. getInstance builds it once: it stays blank without a context, or when no
 * profile is stored, in which case a profile request starts; otherwise it is filled from storage.
 * fetchProfile parses the response, writes each field and the raw text to storage, updates any
 * existing instance and notifies listeners. setUserDetails writes storage and the instance
 * directly, while deleteInstance drops the instance, fetch flag, listeners and stored values so
 * the next getInstance starts over.
 */
package `in`.talnonix.android.talnonix.models

import android.content.Context

import `in`.talnonix.android.talnonix.interfaces.VolleyResponseListener
import `in`.talnonix.android.talnonix.utilities.Logger
import `in`.talnonix.android.talnonix.utilities.StorageUtility
import `in`.talnonix.android.talnonix.utilities.VolleySingletonUtility

import java.util.ArrayList

import com.android.volley.Request
import com.android.volley.VolleyError

import org.apache.http.client.utils.URIBuilder
import org.json.JSONObject

/**
 * The private constructor leaves creation to getInstance, so the companion holds the single
 * instance.
 */
class UserDetail private constructor() {

    interface LifeCycleListener {
        /**
         * The default body is empty, so implementers override it only when they need the callback.
         */
        fun profileFetched() {}
    }

    companion object {

        const val TAG = "models.UserDetails"
        private var sUserDetail: UserDetail? = null
        /**
         * True from the start of fetchProfile until its response or error arrives; deleteInstance
         * also resets it.
         */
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

        /**
         * Returns the shared instance, filling it from storage on first use
         */
        @JvmStatic
        fun getInstance(context: Context?): UserDetail {
            // Later calls return the cached instance unchanged even if storage has changed; only
            // setUserDetails and fetchProfile update it.
            sUserDetail?.let {
                return it
            }

            sUserDetail = UserDetail()
            // Without a context the empty instance is kept as the singleton, with blank fields
            // until setUserDetails or fetchProfile fills it.
            context ?: return sUserDetail as UserDetail

            // If profile is null, fetch profile
            if (StorageUtility.getString(StorageUtility.PROFILE, context) == null) {
                // The blank instance is returned at once; its fields fill in when the response
                // arrives, provided sUserDetail has not been cleared meanwhile.
                fetchProfile(context)
                return sUserDetail as UserDetail
            }

            // The call that creates the singleton fills it from storage; setUserDetails and
            // fetchProfile fill it later.
            sUserDetail?.apply {
                this.username =
                        StorageUtility.getString(StorageUtility.USERNAME, context)
                this.clientId =
                        StorageUtility.getString(StorageUtility.CLIENT_ID, context)
                this.balance =
                        StorageUtility.getString(StorageUtility.BALANCE, context)
                this.phoneNumber =
                        StorageUtility.getString(StorageUtility.PHONE_NUMBER, context)
            }
            return sUserDetail as UserDetail
        }

        /**
         * This writes storage and the existing instance, if there is one.
         */
        @JvmStatic
        fun setUserDetails(username: String?, clientId: String?,
                           balance: String?, phoneNumber: String?, context: Context?) {
            // PROFILE is not written here, so if it is missing, the first getInstance still starts
            // a request and returns a blank instance. Null arguments go to storage as given, while
            // the instance gets empty strings.
            StorageUtility.setString(StorageUtility.USERNAME, username, context)
            StorageUtility.setString(StorageUtility.CLIENT_ID, clientId, context)
            StorageUtility.setString(StorageUtility.BALANCE, balance, context)
            StorageUtility.setString(StorageUtility.PHONE_NUMBER, phoneNumber, context)
            sUserDetail?.apply {
                this.username = username.orEmpty()
                this.clientId = clientId.orEmpty()
                this.balance = balance.orEmpty()
                this.phoneNumber = phoneNumber.orEmpty()
            }
        }

        @JvmStatic
        fun deleteInstance(context: Context?) {
            // A new list drops every listener, and clearing the flag lets a new fetchProfile start
            // even while an earlier request is unanswered.
            sUserDetail = null
            isFetching = false
            listener = ArrayList()
            // PROFILE goes too, so the next getInstance fetches the profile again.
            StorageUtility.remove(StorageUtility.PROFILE, context)
            StorageUtility.remove(StorageUtility.CLIENT_ID, context)
            StorageUtility.remove(StorageUtility.USERNAME, context)
            StorageUtility.remove(StorageUtility.BALANCE, context)
            StorageUtility.remove(StorageUtility.PHONE_NUMBER, context)
        }

        @JvmStatic
        fun fetchProfile(context: Context) {
            // Overlapping calls are dropped; callers waiting for the result should register a
            // listener.
            if (isFetching) {
                return
            }
            isFetching = true

            val stringURL = URIBuilder().apply {
                setScheme("https")
                setHost("api.talnonix.in")
                setPath("/v1/profile")
            }.toString()
            VolleySingletonUtility.makeRequest(stringURL, Request.Method.GET,
                    context, object : VolleyResponseListener {
                override fun onResponse(response: String) {
                    isFetching = false
                    try {
                        // Example: user_balance 12.5 is stored as "12.5" and an integer 100 as
                        // "100.0"; the email value becomes clientId.
                        val jsonObject = JSONObject(response)
                        StorageUtility.setString(StorageUtility.USERNAME,
                                jsonObject.getString("name"), context)
                        StorageUtility.setString(StorageUtility.CLIENT_ID,
                                jsonObject.getString("email"), context)
                        StorageUtility.setString(StorageUtility.BALANCE,
                                jsonObject.getDouble("user_balance").toString(), context)
                        StorageUtility.setString(StorageUtility.PHONE_NUMBER,
                                jsonObject.getString("contact_number"), context)
                        // A missing or mistyped key throws before PROFILE is stored, though fields
                        // written before that key stay in storage.
                        StorageUtility.setString(StorageUtility.PROFILE, response, context)
                        // The cached instance, made empty if getInstance ran before any profile
                        // was stored, takes the fetched values as well.
                        sUserDetail?.apply {
                            username = jsonObject.getString("name")
                            clientId = jsonObject.getString("email")
                            balance = jsonObject.getDouble("user_balance").toString()
                            phoneNumber = jsonObject.getString("contact_number")
                        }
                        // Listeners run only after every field parsed and was stored.
                        listener.forEach {
                            it.profileFetched()
                        }
                    } catch (e: Exception) {
                        // The parse failure is logged and not rethrown; the flag was already
                        // cleared and listeners are not called.
                        Logger.error(TAG, TAG + ".fetchProfile.onResponse: " +
                                "Error occurred while parsing profile", e)
                    }
                }

                override fun onError(error: VolleyError) {
                    // On error nothing is stored and no listener is called.
                    isFetching = false
                }
            })
        }
    }

    /**
     * These blank defaults are what getInstance returns before storage or a profile response fills
     * them.
     */
    var username: String = ""
    var clientId: String = ""
    var balance: String = ""
    var phoneNumber: String = ""
}
