/*
 * Inflates the click-to-call layout, places one ClickToCallFragment in its container unless one
 * was restored, and titles the action bar from a string resource.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.ClickToCallFragment;

/**
 * Hosts the click-to-call dialer. The optional "phone_number" extra of this activity's intent is
 * read by ClickToCallFragment itself to prefill the number.
 */
public class ClickToCallActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_click_to_call);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.clickToCallFragmentContainer);

        // A restored fragment is reused here, because adding another would put two dialers in the
        // same container after a rotation.
        if (fragment == null) {
            fragment = new ClickToCallFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.clickToCallFragmentContainer, fragment)
                    .commit();
        }

        // getSupportActionBar returns null under a theme with no action bar, so the title is set
        // only when one exists.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(R.string.click_to_call);
        }
    }
}
