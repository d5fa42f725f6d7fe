/*
 * Hosts an AddCampaignFragment for creating a campaign, adding it to the container once and
 * titling the action bar.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.AddCampaignFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddCampaignActivity extends AppCompatActivity {
    /**
     * Formatted when the activity object is constructed, so each instance gets its own millisecond
     * stamp and AddCampaignTag is "AddCampaignTag" followed by it.
     */
    String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS").format(new Date());
    public String AddCampaignTag = "AddCampaignTag" + timeStamp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_campaign);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.addCampaignContainer);

        // Skipped after recreation, when the fragment manager has already restored the fragment
        // into this container.
        if (fragment == null) {
            fragment = new AddCampaignFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.addCampaignContainer, fragment)
                    .commit();
        }

        getSupportActionBar().setTitle("Add Campaign");
    }
}
