/*
 * Hosts OnlinePaymentsFragment in paymentFragmentContainer and sets the action bar title to
 * "Online Payments".
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.OnlinePaymentsFragment;

public class OnlinePaymentsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_oniline_payments);

        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentById(R.id.paymentFragmentContainer);
        // After recreation the restored fragment is found by this lookup. A new one is added only
        // on first creation, which keeps the container from holding two fragments.
        if (fragment == null) {
            fragment = new OnlinePaymentsFragment();
            fm.beginTransaction()
                    .add(R.id.paymentFragmentContainer, fragment)
                    .commit();
        }

        // Without an action bar in the theme this returns null, so the title step is skipped.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Online Payments");

        }
    }
}
