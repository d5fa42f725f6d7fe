/*
 * Inflates the call broadcast layout, puts one CallBroadcastFragment into its container and titles
 * the action bar.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.CallBroadcastFragment;

/**
 * Hosts the call broadcast list fragment.
 */
public class CallBroadcastActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_call_broadcast);

        FragmentManager fragmentManager = getSupportFragmentManager();
        // After a configuration change the fragment manager has already restored the earlier
        // fragment into the container, so it is looked up first.
        Fragment fragment = fragmentManager.findFragmentById(R.id.callBroadcastFragmentContainer);

        // Adding only when none is found keeps a restore from stacking a second fragment over the
        // first.
        if (fragment == null) {
            fragment = new CallBroadcastFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.callBroadcastFragmentContainer, fragment)
                    .commit();
        }

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Call Broadcast");
        }
    }
}
