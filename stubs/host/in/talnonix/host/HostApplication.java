/*
 * Stand-in for the device's part at start-up: on a phone FirebaseInitProvider initialises Firebase
 * before any activity runs, and Robolectric starts no content providers, so this application does it.
 */
package in.talnonix.host;

import android.app.Application;

import com.google.firebase.FirebaseApp;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
    }
}
