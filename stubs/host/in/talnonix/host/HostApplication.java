/*
 * Stand-in for the device's part at start-up: on a phone FirebaseInitProvider initialises Firebase
 * before any activity runs, and Robolectric starts no content providers, so this application does it.
 * The phone is also online: its active network has validated internet access. It has no Play
 * services, so nothing answers a bind to their advertising-id service.
 */
package in.talnonix.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import com.google.firebase.FirebaseApp;

import org.robolectric.shadows.ShadowNetworkCapabilities;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        FirebaseApp.initializeApp(this);
        ConnectivityManager connectivity = getSystemService(ConnectivityManager.class);
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        shadowOf(this).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
    }
}
