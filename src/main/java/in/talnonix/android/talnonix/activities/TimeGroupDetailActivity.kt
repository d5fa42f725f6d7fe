/*
 * Shows one time group: the launching intent's extras supply a name and a serialized list of time
 * group details, which a horizontally scrolling list displays through
 * ViewTimeGroupRecyclerViewAdapter.
 */
package `in`.talnonix.android.talnonix.activities

import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.adapters.ViewTimeGroupRecyclerViewAdapter
import `in`.talnonix.android.talnonix.models.TimeGroupDetails

class TimeGroupDetailActivity : AppCompatActivity() {

    /**
     * Starts empty, so the adapter still gets a list when the intent carries no extras.
     */
    private var timeGroupConditionList = ArrayList<TimeGroupDetails>()
    private lateinit var name: TextView
    private lateinit var recyclerView: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_time_group_detail)

        recyclerView = findViewById(R.id.timegroupConditionsRecyclerView)
        name = findViewById(R.id.timeGroupNameTextView)

        val bundle: Bundle? = intent.extras
        if(bundle != null){
            name.text = bundle.getString("name")
            // The extra under "list" must be a serializable ArrayList of TimeGroupDetails, since
            // the cast assumes that type.
            timeGroupConditionList = bundle.getSerializable("list") as ArrayList<TimeGroupDetails>
        }

        val adapter = ViewTimeGroupRecyclerViewAdapter(timeGroupConditionList)
        val linearLayoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
        recyclerView.layoutManager = linearLayoutManager
        recyclerView.adapter = adapter
        adapter.notifyDataSetChanged()

        // The !! requires the activity's theme to provide a support action bar.
        supportActionBar!!.title = "Time Group Details"

    }
}
