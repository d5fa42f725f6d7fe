/*
 * Inflates the edit layout and, on a first start, copies the intent's "value" extra into the
 * arguments of a new EditNumberFragment before adding it, then titles the action bar.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.EditNumberFragment;

/**
 * Hosts EditNumberFragment for the Numbers object passed in the "value" extra, which the fragment
 * reads from its "value" argument.
 */
public class EditNumberActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_number);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.editNumberFragmentContainer);

        // Arguments are built only when the fragment is created, because a restored fragment keeps
        // the arguments it was first given.
        if (fragment == null) {
            Bundle arguments = new Bundle();
            // The extra is passed through without a check, so if it is missing the argument holds
            // null.
            arguments.putSerializable("value", getIntent().getSerializableExtra("value"));
            fragment = new EditNumberFragment();
            fragment.setArguments(arguments);
            fragmentManager.beginTransaction()
                    .add(R.id.editNumberFragmentContainer, fragment)
                    .commit();
        }

        // getSupportActionBar returns null when the theme has no action bar, hence the check.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setTitle("Edit Number");
    }
}
