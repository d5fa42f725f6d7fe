/*
 * Shows DepartmentFragment in departmentFragmentContainer under a Departments title.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.DepartmentFragment

class DepartmentActivity : AppCompatActivity() {


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_department)
        val transaction = supportFragmentManager.beginTransaction()
        // Unlike add, replace removes any fragment already in the container, so each onCreate
        // leaves one fresh DepartmentFragment there.
        transaction.replace(R.id.departmentFragmentContainer, DepartmentFragment())
        transaction.commit()
        supportActionBar?.setTitle("Departments")

    }
}
