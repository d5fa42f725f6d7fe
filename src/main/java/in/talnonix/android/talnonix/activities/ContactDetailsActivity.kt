/*
 * Hosts ContactDetailsFragment under a fixed Contact Details title.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.ContactDetailsFragment

class ContactDetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_contact_details)
        val fragmentManager = supportFragmentManager
        // After recreation the fragment manager has already restored the fragment in this
        // container. A new one is therefore added only on first creation, which keeps two copies
        // from stacking.
        var fragment = fragmentManager.findFragmentById(R.id.contactFragmentContainer)
        if (fragment == null) {
            fragment = ContactDetailsFragment()
            fragmentManager.beginTransaction()
                .add(R.id.contactFragmentContainer, fragment)
                .commit()
        }
        supportActionBar?.setTitle("Contact Details")
    }
}
