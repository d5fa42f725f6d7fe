package `in`.talnonix.android.talnonix.adapters

import android.content.Context
import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import `in`.talnonix.android.talnonix.fragments.CallLogFilterMainMenuFragment
import `in`.talnonix.android.talnonix.fragments.CallLogsFragment

/**
 * Tab order must match the per-tab filter sets of CallLogFilterMainMenuFragment: 0 uses the
 * Incoming set, 1 the ctc (click-to-call) set and 2 the broadcast set.
 */
private val TAB_TITLES = arrayOf(
    "Incoming",
    "Click to Call",
    "Broadcast"
)

/** The kind of call record each tab lists, sent as its "direction". */
private val TAB_KINDS = arrayOf("inbound", "clicktocall", "broadcast")

/**
 * Supplies one CallLogsFragment per tab of CallLogsActivity. Each page gets the filters saved for
 * its tab as arguments. The filter sheet restarts the activity after every change, so the saved
 * filters are read when a page is first created.
 */
class SectionsPagerAdapter(context: Context, fm: FragmentManager) :
    FragmentPagerAdapter(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    // FragmentPagerAdapter calls this only when no fragment for the position exists yet; a page
    // restored by the FragmentManager keeps the arguments it was created with. With
    // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page is resumed.
    override fun getItem(position: Int): Fragment {
        val fragment = CallLogsFragment()
        // Arguments are set before the fragment is attached, so CallLogsFragment can read them
        // from its first callback.
        fragment.arguments = filterArguments(position)
        return fragment
    }

    override fun getPageTitle(position: Int): CharSequence {
        // position must be 0..2; any other index throws.
        return TAB_TITLES[position]
    }

    override fun getCount(): Int {
        // TAB_KINDS must keep the same length and order as TAB_TITLES.
        return TAB_TITLES.size
    }

    /**
     * "number" holds the ", "-joined number aliases (CallLogsFragment maps them to dids) and is
     * always present. "agents" holds the comma-joined "agent||id" / "agent_group||id" values;
     * "departments" and "ivr" hold ", "-joined ids. The dates and the keywords ("services") are
     * shared by all tabs; "direction" is the Call type chosen for the tab (inbound or outbound), else
     * the tab's kind of record.
     */
    private fun filterArguments(position: Int): Bundle {
        val bundle = Bundle()
        // Dates and keywords are common to all tabs, so they are written before the per-tab
        // branch.
        bundle.putString("from_date", CallLogFilterMainMenuFragment.startDateTime)
        bundle.putString("to_date", CallLogFilterMainMenuFragment.endDateTime)
        bundle.putString("services", CallLogFilterMainMenuFragment.services)
        // Any position past 1 takes the broadcast set.
        when (position) {
            0 -> {
                bundle.putString("number", CallLogFilterMainMenuFragment.checkedNumbersIncoming)
                bundle.putString("operator", CallLogFilterMainMenuFragment.operatorValueIncoming)
                bundle.putString("duration", CallLogFilterMainMenuFragment.durationIncoming)
                bundle.putString("callerid", CallLogFilterMainMenuFragment.callerIdIncoming)
                bundle.putString("call_type", CallLogFilterMainMenuFragment.resultIncoming)
                bundle.putString("notes", CallLogFilterMainMenuFragment.notesIncoming)
                bundle.putString("agents", CallLogFilterMainMenuFragment.checkedAgentOrAgentGroupIncoming)
                bundle.putString("departments", CallLogFilterMainMenuFragment.checkedDepartmentIdIncoming)
                bundle.putString("ivr", CallLogFilterMainMenuFragment.checkedIvrIdIncoming)
                // An empty direction falls back to the tab's kind; for example no Call type on the
                // Incoming tab sends "inbound". The filter value must be a non-null String for
                // ifEmpty.
                bundle.putString("direction", CallLogFilterMainMenuFragment.directionIncoming.ifEmpty { TAB_KINDS[0] })
            }
            1 -> {
                bundle.putString("number", CallLogFilterMainMenuFragment.checkedNumbersctc)
                bundle.putString("operator", CallLogFilterMainMenuFragment.operatorValuectc)
                bundle.putString("duration", CallLogFilterMainMenuFragment.durationctc)
                bundle.putString("callerid", CallLogFilterMainMenuFragment.callerIdctc)
                bundle.putString("call_type", CallLogFilterMainMenuFragment.resultctc)
                bundle.putString("notes", CallLogFilterMainMenuFragment.notesctc)
                bundle.putString("agents", CallLogFilterMainMenuFragment.checkedAgentOrAgentGroupctc)
                bundle.putString("departments", CallLogFilterMainMenuFragment.checkedDepartmentIdsctc)
                bundle.putString("ivr", CallLogFilterMainMenuFragment.checkedIvrIdsctc)
                // An empty ctc direction sends "clicktocall".
                bundle.putString("direction", CallLogFilterMainMenuFragment.directionctc.ifEmpty { TAB_KINDS[1] })
            }
            else -> {
                bundle.putString("number", CallLogFilterMainMenuFragment.checkedNumbersbroadcast)
                bundle.putString("operator", CallLogFilterMainMenuFragment.operatorValuebroadcast)
                bundle.putString("duration", CallLogFilterMainMenuFragment.durationbroadcast)
                bundle.putString("callerid", CallLogFilterMainMenuFragment.callerIdbroadcast)
                bundle.putString("call_type", CallLogFilterMainMenuFragment.resultbroadcast)
                bundle.putString("notes", CallLogFilterMainMenuFragment.notesbroadcast)
                bundle.putString("agents", CallLogFilterMainMenuFragment.checkedAgentOrAgentGroupbroadcast)
                bundle.putString("departments", CallLogFilterMainMenuFragment.checkedDepartmentIdbroadcast)
                bundle.putString("ivr", CallLogFilterMainMenuFragment.checkedIvrIdbroadcast)
                bundle.putString("direction", CallLogFilterMainMenuFragment.directionbroadcast.ifEmpty { TAB_KINDS[2] })
            }
        }
        return bundle
    }
}
