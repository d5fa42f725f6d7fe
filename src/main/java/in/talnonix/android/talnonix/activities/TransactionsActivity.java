/*
 * Shows the transactions screen by hosting one TransactionsFragment in the activity's container
 * and setting the action bar title. The fragment is created only when the container is empty.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.TransactionsFragment;

public class TransactionsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_transactions);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.transactionsFragmentContainer);

        // After a configuration change the fragment manager restores the earlier fragment, so
        // adding another one here would stack two copies in the container.
        if (fragment == null) {
            fragment = new TransactionsFragment();
            fm.beginTransaction().add(R.id.transactionsFragmentContainer, fragment).commit();
        }

        // setup the action bar
        if(getSupportActionBar() != null) getSupportActionBar().setTitle("Transactions");
    }

}
