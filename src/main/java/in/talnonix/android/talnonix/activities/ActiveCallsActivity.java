/*
 * Hosts the active-calls screen. onCreate puts an ActiveCallsFragment into the container, and each
 * onResume reads the stored permissions JSON. When that JSON grants the agents service, onResume
 * refreshes agent data through Agent.fetch.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.ActiveCallsFragment;
import in.talnonix.android.talnonix.models.Agent;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;

import org.json.JSONException;
import org.json.JSONObject;

public class ActiveCallsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_active_calls);
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.activeCallsFragmentContainer);

        // After recreation the fragment manager restores the fragment, so a new one is added only
        // on first creation; adding unconditionally would put a second instance in the container.
        if (fragment == null) {
            fragment = new ActiveCallsFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.activeCallsFragmentContainer, fragment)
                    .commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Active Calls");
        }
    }

    /**
     * Expects JSON shaped like {"services":{"agents":true}} and returns that flag. Null input,
     * malformed JSON or a missing "services" or "agents" key all give false, and parse errors are
     * logged.
     */
    boolean parseAgentPermission(String perm) {
        if (perm == null) {
            return false;
        }
        try {
            JSONObject permission = new JSONObject(perm);
            JSONObject serviceObject = permission.getJSONObject("services");
            return serviceObject.getBoolean("agents");

        } catch (JSONException e) {
            Logger.error("ActiveCallsActivity", "ActiveCallsActivity.parseAgentPermission: Error occurred while parsing agent permissions", e, true);
        }
        return false;
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    @Override
    protected void onResume() {
        // The permission is re-read on every resume, so a value stored while another screen was in
        // front takes effect when the user comes back.
        if (parseAgentPermission(StorageUtility.getString(StorageUtility.PERMISSIONS, getApplicationContext()))) {
            Agent.fetch(ActiveCallsActivity.this);
        }
        super.onResume();
    }
}
