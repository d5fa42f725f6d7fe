/*
 * Hosts ContactsFragment and adds a toolbar menu whose edit_groups entry opens
 * EditContactGroupsActivity.
 */
package `in`.talnonix.android.talnonix.activities

import android.content.Intent
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.ContactsFragment

class ContactsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contacts)

        val fragmentManager = supportFragmentManager
        // A fragment restored after recreation is reused, and only an empty container gets a new
        // ContactsFragment, so no duplicate is stacked.
        var fragment = fragmentManager.findFragmentById(R.id.contactFragmentContainer)
        if (fragment == null) {
            fragment = ContactsFragment()
            fragmentManager.beginTransaction()
                .add(R.id.contactFragmentContainer, fragment)
                .commit()
        }
        supportActionBar?.setTitle("Contacts")

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.contacts_menu, menu)
        // Returning true makes the inflated contacts_menu appear.
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Every item, including edit_groups, also reaches the parent handler below.
            R.id.edit_groups -> startActivity(Intent(this, EditContactGroupsActivity::class.java))
        }
        return super.onOptionsItemSelected(item)
    }

}
