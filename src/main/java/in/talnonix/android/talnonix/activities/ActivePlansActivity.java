/*
 * Shows the active plans screen: on first creation it places an ActivePlansFragment in its
 * container, and it titles the action bar.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.ActivePlansFragment;

public class ActivePlansActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.activePlansFragmentContainer);

        // Skipped when the fragment manager has restored the fragment after recreation, so only
        // one instance ends up in the container.
        if (fragment == null) {
            fragment = new ActivePlansFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.activePlansFragmentContainer, fragment)
                    .commit();
        }
        getSupportActionBar().setTitle("Active Plans");
    }
}
