/*
 * Shows AddTimeGroupFragment as the content of its container under a fixed Add Time Group title.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.AddTimeGroupFragment

class AddTimeGroupActivity: AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_time_group)
        val transaction = supportFragmentManager.beginTransaction()
        // replace removes whatever fragment already sits in addtimegroupContainer before adding a
        // new AddTimeGroupFragment.
        transaction.replace(R.id.addtimegroupContainer, AddTimeGroupFragment())
        transaction.commit()
        supportActionBar?.setTitle("Add Time Group")
    }

}
