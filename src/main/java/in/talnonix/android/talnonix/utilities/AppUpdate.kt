/*
 * Decides whether and how to prompt an in-app update by combining a server check with the Play
 * Core update flow. checkForUpdate asks a remote endpoint for the latest version and a
 * high-priority flag, caches both through StorageUtility, and notifies the single weakly held
 * NewUpdateListener. update later reads the cached flag to choose an immediate or a flexible flow.
 * For flexible flows, the install-state listener reports a finished download back to the same
 * NewUpdateListener, which can then call installDownloadedUpdate; that call does nothing until
 * update has created the shared AppUpdateManager.
 */
package `in`.talnonix.android.talnonix.utilities

import android.app.Activity
import android.content.Context

import com.android.volley.DefaultRetryPolicy
import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.android.volley.toolbox.Volley
import com.google.android.play.core.appupdate.AppUpdateManager
import com.google.android.play.core.appupdate.AppUpdateManagerFactory
import com.google.android.play.core.install.InstallState
import com.google.android.play.core.install.InstallStateUpdatedListener
import com.google.android.play.core.install.model.AppUpdateType
import com.google.android.play.core.install.model.InstallStatus
import com.google.android.play.core.install.model.UpdateAvailability

import `in`.talnonix.android.talnonix.BuildConfig

import java.lang.ref.WeakReference

import org.apache.http.client.utils.URIBuilder
import org.json.JSONObject

object AppUpdate {
    const val TAG = "utilities.AppUpdate"
    private const val UPDATE_REQUEST_CODE = 5001
    private const val LATEST_APP_VERSION = "$TAG:latestAppVersion"
    private const val HIGH_PRIORITY_UPDATE_AVAILABLE = "$TAG:highPriorityUpdateAvailable"

    private var appUpdateManager: AppUpdateManager? = null
    /**
     * Process-wide flag set by the first network response, whether or not it parses, and never
     * reset here, so once a response has arrived later calls skip the network for the rest of the
     * process.
     */
    private var checkedInCurrentSession: Boolean = false
    /**
     * Only one listener is held at a time, and only weakly, so a registered Activity is not kept
     * reachable by this object; get() may return null once it has been collected.
     */
    private var updateAvailableListener: WeakReference<NewUpdateListener>? = null

    interface NewUpdateListener {
        fun updateAvailable()
        fun flexibleUpdateReadyToInstall()
    }

    @JvmStatic
    fun registerUpdateAvailableListener(listener: NewUpdateListener) {
        Logger.debug(TAG, "registerUpdateAvailableListener called")
        // Replaces any earlier listener rather than adding a second one.
        updateAvailableListener =
            WeakReference(listener)
    }

    @JvmStatic
    fun deregisterUpdateAvailableListener(listener: NewUpdateListener) {
        // Clears only when the caller is the current listener, so a late deregistration from a
        // replaced listener leaves the newer one in place.
        if (updateAvailableListener?.get() == listener)updateAvailableListener = null
    }

    @JvmStatic
    fun checkForUpdate(context: Context) {
        // With nothing cached, the default 0 makes the version test fail and the network path is
        // taken. Example: installed 40, cached latest 42 and cached needsUpdate true notify the
        // listener at once, with no request.
        val latestVersion = StorageUtility.getInt(context, LATEST_APP_VERSION, 0)
        val needsUpdate = StorageUtility.getBoolean(context, HIGH_PRIORITY_UPDATE_AVAILABLE, false)
        // 42 is the installed version code
        if (BuildConfig.VERSION_CODE < latestVersion && needsUpdate) {
            Logger.debug(
                TAG,
                "High priority update already available. Not pinging the server again."
            )
            updateAvailableListener?.get()?.updateAvailable()
            return
        }
        if (checkedInCurrentSession) {
            Logger.debug(
                TAG,
                "Already checked for update in current session. Not checking again."
            )
            return
        }

        val uri = URIBuilder().apply {
            setScheme("https")
            setHost("updates.example/api")
            setPath("/v1/check_app_update/android/42")
        }
        val request = StringRequest(
            uri.toString(),
            Response.Listener { response ->
                checkedInCurrentSession = true
                // The session flag is already set, so a malformed response still stops further
                // checks this session, and the listener is not called for it.
                try {
                    val jsonResponse = JSONObject(response)
                    // StorageUtility's setters take the key first and the context last, the
                    // reverse of its getters.
                    StorageUtility.setInt(
                        LATEST_APP_VERSION,
                        jsonResponse.getInt("latest"),
                        context
                    )
                    StorageUtility.setBoolean(
                        HIGH_PRIORITY_UPDATE_AVAILABLE,
                        jsonResponse.getBoolean("needsUpdate"),
                        context
                    )
                } catch (e: Exception) {
                    Logger.error(TAG, "Unable to parse JSON response.", e)
                    return@Listener
                }
                // Called after every parsed response, even when the stored values show no newer
                // version, so the listener has to read the stored state itself.
                updateAvailableListener?.get()?.updateAvailable()
            },
            null
        ).apply {
            setRetryPolicy(DefaultRetryPolicy(0, 1, 1F))
        }
        val requestQueue = Volley.newRequestQueue(context)
        requestQueue.add(request)
    }

    @JvmStatic
    fun installDownloadedUpdate() {
        // Does nothing while appUpdateManager is still null, that is, before update() has run once
        // in this process.
        appUpdateManager?.completeUpdate()
    }

    @JvmStatic
    fun update(activity: Activity) {
        if (appUpdateManager == null
        ) {
            // Created lazily and then reused for the process, built from the application context
            // rather than the Activity.
            appUpdateManager = AppUpdateManagerFactory.create(activity.applicationContext)
        }

        val needsUpdate = StorageUtility.getBoolean(
            activity,
            HIGH_PRIORITY_UPDATE_AVAILABLE,
            false
        )
        // The high-priority flag cached by checkForUpdate picks the flow: true gives IMMEDIATE,
        // false or absent gives FLEXIBLE.
        var updateType = AppUpdateType.FLEXIBLE
        if (needsUpdate) {
            updateType = AppUpdateType.IMMEDIATE
        }
        // Non-null local copy used inside the asynchronous success callback.
        val appUpdateManager: AppUpdateManager = appUpdateManager!!
        appUpdateManager.appUpdateInfo.addOnSuccessListener {
            when (it.updateAvailability()) {
                UpdateAvailability.UPDATE_AVAILABLE -> {
                    // When the chosen type is not allowed, the flow is abandoned and any
                    // install-state listener left from an earlier flexible flow is removed.
                    if (!it.isUpdateTypeAllowed(updateType)) {
                        Logger.error(TAG, "Update available, but isUpdateTypeAllowed returned false", null)
                        appUpdateManager.unregisterListener(installStateUpdatedListener)
                        return@addOnSuccessListener
                    }
                    // Flexible updates are only offered once the installed version is at least 7 days stale
                    if (updateType == AppUpdateType.FLEXIBLE) {
                        // Example: staleness of 3 days or unknown (null) skips, and 7 or more
                        // proceeds; IMMEDIATE updates never reach this check.
                        if (it.clientVersionStalenessDays() == null || it.clientVersionStalenessDays()!!.toInt() < 7) {
                            Logger.info(TAG, "Skipping non priority update for now")
                            return@addOnSuccessListener
                        }
                        // Only flexible flows register for install-state callbacks, because the
                        // download finishes later and the app must be told when it is ready.
                        appUpdateManager.registerListener(installStateUpdatedListener)
                    }
                    // Request the update.
                    try {
                        appUpdateManager.startUpdateFlowForResult(
                            it,
                            updateType,
                            activity,
                            UPDATE_REQUEST_CODE
                        )
                    } catch (e: Exception) {
                        // Passes false, so this failure is logged locally but not sent to
                        // Crashlytics, unlike the resume branch below.
                        Logger.error(
                            TAG,
                            "Error in startUpdateFlowForResult: ${e.localizedMessage}",
                            e,
                            false
                        )
                    }
                }
                UpdateAvailability.UNKNOWN -> Logger.info(
                    TAG,
                    "Unknown updateAvailability status."
                )
                UpdateAvailability.UPDATE_NOT_AVAILABLE -> {
                    Logger.debug(TAG, "No update available")
                    // Clearing the cache stops checkForUpdate from short-circuiting on values that
                    // no longer apply.
                    StorageUtility.remove(LATEST_APP_VERSION, activity)
                    StorageUtility.remove(HIGH_PRIORITY_UPDATE_AVAILABLE, activity)
                    appUpdateManager.unregisterListener(installStateUpdatedListener)
                }
                UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS -> {
                    try {
                        // Resumes an update already under way, without the type-allowed or
                        // staleness checks used when starting a new one.
                        appUpdateManager.startUpdateFlowForResult(
                            it,
                            updateType,
                            activity,
                            UPDATE_REQUEST_CODE
                        )
                    } catch (e: Exception) {
                        Logger.error(
                            TAG,
                            "Error in startUpdateFlowForResult: ${e.localizedMessage}",
                            e
                        )
                    }
                }
            }
        }
    }

    /**
     * A single instance shared by every update() call, so registering and unregistering always act
     * on the same object.
     */
    private val installStateUpdatedListener = object : InstallStateUpdatedListener {
        override fun onStateUpdate(state: InstallState) {
            when (state.installStatus()) {
                // Terminal states end this listener's work.
                InstallStatus.CANCELED,
                InstallStatus.FAILED,
                InstallStatus.INSTALLED -> {
                    appUpdateManager?.unregisterListener(this)
                }
                InstallStatus.DOWNLOADED -> {
                    // The listener can then call installDownloadedUpdate to finish the install.
                    updateAvailableListener?.get()?.flexibleUpdateReadyToInstall()
                }
            }
        }
    }

}
