/*
 * Hosts TimeGroupFragment under a Time Groups title, with the toolbar up arrow acting as back.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.TimeGroupFragment

class TimeGroupActivity : AppCompatActivity(){

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_group)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.timegroupContainer, TimeGroupFragment())
        transaction.commit()
        // The !! makes onCreate throw if the activity's theme provides no action bar, unlike the
        // ?. calls on the other screens.
        supportActionBar!!.setTitle("Time Groups")

    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
