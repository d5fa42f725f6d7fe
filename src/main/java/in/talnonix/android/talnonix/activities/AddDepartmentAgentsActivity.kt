/*
 * Hosts AddDepartmentAgentsFragment in its container and titles the screen from the launching
 * intent, with the toolbar up arrow routed to back navigation.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.AddDepartmentAgentsFragment

class AddDepartmentAgentsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_department_agents)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.addDepartmentAgentsContainer, AddDepartmentAgentsFragment())
        transaction.commit()
        // Any intent carrying an agents extra, whatever its value, gets the Edit Department title;
        // every other intent gets Add Department.
        supportActionBar?.setTitle(if (intent.hasExtra("agents")) "Edit Department" else "Add Department")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
