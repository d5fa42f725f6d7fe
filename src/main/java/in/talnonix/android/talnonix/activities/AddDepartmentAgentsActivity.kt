package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.AddDepartmentAgentsFragment

class AddDepartmentAgentsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_department_agents)
        val fragmentManager = supportFragmentManager.beginTransaction()
        // replace keeps a single agents fragment in the container even when the activity is
        // recreated.
        fragmentManager.replace(R.id.addDepartmentAgentsContainer, AddDepartmentAgentsFragment())
        fragmentManager.commit()
        // The presence of an "agents" extra is what marks edit mode here; without it the screen is
        // titled as an add.
        supportActionBar?.setTitle(if (intent.hasExtra("agents")) "Edit Department" else "Add Department")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
