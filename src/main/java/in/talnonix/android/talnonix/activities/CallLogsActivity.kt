/*
 * Presents call logs as tabbed pages. SectionsPagerAdapter supplies the pages to a ViewPager, a
 * TabLayout mirrors them, and the toolbar filter icon opens CallLogFilterMainMenuFragment. The
 * launching intent can choose the opening tab.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import androidx.appcompat.app.AppCompatActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.adapters.SectionsPagerAdapter
import `in`.talnonix.android.talnonix.fragments.CallLogFilterMainMenuFragment

class CallLogsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_call_logs)

        val sectionsPagerAdapter = SectionsPagerAdapter(this, supportFragmentManager)
        val viewPager: ViewPager = findViewById(R.id.view_pager)
        viewPager.adapter = sectionsPagerAdapter
        // The adapter is set first so that the index refers to its pages. With no extras, or no
        // tab key, getInt yields 0 and the first page is shown.
        viewPager.currentItem = intent.extras?.getInt("tab") ?: 0
        val tabs: TabLayout = findViewById(R.id.tabs)
        // setupWithViewPager builds the tabs from the pager's adapter, so it runs after the
        // adapter is attached.
        tabs.setupWithViewPager(viewPager)
        supportActionBar?.setTitle("Call Logs")

    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val inflater: MenuInflater = menuInflater
        inflater.inflate(R.menu.logs_filter_menu, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.call_logs_filter_icon -> {
                val callLogFilterMainMenuFragment = CallLogFilterMainMenuFragment()
                callLogFilterMainMenuFragment.show(supportFragmentManager, callLogFilterMainMenuFragment.tag)
            }
        }
        // The parent's result is returned for every item, including the filter icon handled above.
        return super.onOptionsItemSelected(item)
    }

}
