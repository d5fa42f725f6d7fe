/*
 * Opens the agents list: on first creation it places an AgentsFragment into its container, and it
 * titles the action bar "Agents".
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.AgentsFragment;

public class AgentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agents);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.agentsFragmentContainer);

        // Skipped after recreation, when the fragment manager has restored the fragment, so the
        // container never holds two.
        if (fragment == null) {
            fragment = new AgentsFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.agentsFragmentContainer, fragment)
                    .commit();
        }
        getSupportActionBar().setTitle("Agents");



    }
}
