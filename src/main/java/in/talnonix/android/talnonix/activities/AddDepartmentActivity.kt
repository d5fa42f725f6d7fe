/*
 * Hosts AddDepartmentFragment in its container and picks the toolbar title from the launching
 * intent. Pressing the toolbar's up arrow behaves like the back button.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.AddDepartmentFragment

class AddDepartmentActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_department)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.addDepartmentContainer, AddDepartmentFragment())
        transaction.commit()
        // Only the presence of the editData extra decides the title; its value is not read here.
        supportActionBar?.setTitle(if (intent.hasExtra("editData")) "Edit Department" else "Add Department")
    }

    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

}
