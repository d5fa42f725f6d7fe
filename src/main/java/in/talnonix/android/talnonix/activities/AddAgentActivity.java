/*
 * Serves both adding and editing an agent. An AddAgentFragment fills the container, and the action
 * bar title depends on whether the launching intent carries a "bundle" extra.
 */
package in.talnonix.android.talnonix.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.AddAgentFragment;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AddAgentActivity extends AppCompatActivity {


    String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS").format(new Date());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_agent);

        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentById(R.id.addAgentContainer);

        // Only on first creation; after recreation the restored fragment is reused instead of
        // adding a second one.
        if (fragment == null) {
            fragment = new AddAgentFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.addAgentContainer, fragment)
                    .commit();
        }

        Intent intent = getIntent();

        if(intent != null){
            // Only the presence of this extra matters here, since its contents aren't read:
            // present gives "Edit Agent", absent gives "Add Agent".
            Bundle bundle = intent.getBundleExtra("bundle");

            if(bundle != null){
                getSupportActionBar().setTitle("Edit Agent");
            }else{
                getSupportActionBar().setTitle("Add Agent");
            }
        }


    }

}
