/*
 * Routes each launch. Without a stored access token it opens HomeActivity, otherwise
 * DashboardActivity, and then finishes itself without setting any layout.
 */
package in.talnonix.android.talnonix.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import in.talnonix.android.talnonix.utilities.StorageUtility;

public class BaseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent;
        if (StorageUtility.getAccessToken(getApplicationContext()) == null) {
            intent = new Intent(this, HomeActivity.class);
            // NEW_TASK together with CLEAR_TASK clears the existing task, so Back from the target
            // screen can't return here or to earlier screens.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        } else {
            intent = new Intent(this, DashboardActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        }
        startActivity(intent);
        finish();
    }
}
