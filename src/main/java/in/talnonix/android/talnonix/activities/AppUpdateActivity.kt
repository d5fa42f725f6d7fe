/*
 * Base for screens that react to AppUpdate. Each start registers this activity as a listener and
 * triggers an update check, and destruction deregisters it. Subclasses name the view that anchors
 * the install prompt.
 */
package `in`.talnonix.android.talnonix.activities

import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import `in`.talnonix.android.talnonix.utilities.AppUpdate

abstract class AppUpdateActivity : AppCompatActivity(), AppUpdate.NewUpdateListener {

    /**
     * True only between onStart and onStop, so updateAvailable starts an update only while the
     * screen is started.
     */
    private var started = false

    override fun onStart() {
        super.onStart()
        started = true
        AppUpdate.registerUpdateAvailableListener(this)
        AppUpdate.checkForUpdate(this)
    }

    override fun onStop() {
        super.onStop()
        started = false
    }

    override fun onDestroy() {
        super.onDestroy()
        AppUpdate.deregisterUpdateAvailableListener(this)
    }

    override fun updateAvailable() {
        if (started) {
            AppUpdate.update(this)
        }
    }

    override fun flexibleUpdateReadyToInstall() {
        // The indefinite snackbar stays until it is dismissed or its INSTALL action calls
        // installDownloadedUpdate.
        val snackbar = Snackbar.make(findViewById(getMainViewId()), "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction("INSTALL") { AppUpdate.installDownloadedUpdate() }
        snackbar.setActionTextColor(resources.getColor(android.R.color.white))
        snackbar.setTextColor(resources.getColor(android.R.color.white))
        snackbar.show()
    }

    abstract fun getMainViewId(): Int

}
