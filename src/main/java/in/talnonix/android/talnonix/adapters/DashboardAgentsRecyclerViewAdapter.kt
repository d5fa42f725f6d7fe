/*
 * Shows a list of Agent records as dashboard cards, each with a capitalized name, a colored status
 * badge and counts of answered and missed calls. onCreateViewHolder inflates one card layout per
 * row and wraps it in ViewHolder, which looks up the five child views once. onBindViewHolder reads
 * the agent at the row's position and writes its values into those stored views. The row count
 * follows the list's current size.
 */
package `in`.talnonix.android.talnonix.adapters

import android.content.Context
import android.graphics.Color
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.models.Agent

class DashboardAgentsRecyclerViewAdapter(private val adapterList: ArrayList<Agent>, private val context: Context) : RecyclerView.Adapter<DashboardAgentsRecyclerViewAdapter.ViewHolder>() {
    companion object{
        const val TAG = "adapter.DashboardAgentsRecyclerViewAdapter"
    }
    /**
     * Child views are found once per inflated card and kept while RecyclerView reuses the holder
     * for other positions, so binding never searches the layout again.
     */
    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView){
        val name : TextView = itemView.findViewById(R.id.nameTextView)
        val status : TextView = itemView.findViewById(R.id.statusTextView)
        val callAnswered : TextView = itemView.findViewById(R.id.callAnswerdTextView)
        val callMissed : TextView = itemView.findViewById(R.id.callMissedTextView)
        val statusCard : CardView = itemView.findViewById(R.id.statusCard)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {

        val v = LayoutInflater.from(parent.context)
            .inflate(R.layout.recyclerview_dashboard_agents, parent, false)
        return ViewHolder(v)
    }

    override fun getItemCount(): Int {
        return adapterList.size
    }

    /**
     * The label and badge color are set on each bind, so a reused card shows the current agent's
     * status rather than the previous one's.
     */
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val agent = adapterList[position]

        var status_display_val = ""
        var status_color: String = ""
        // The status code is compared with each AgentStatus value in turn; the matching entry
        // supplies the label text and a fixed badge color.
        if (agent.status == Agent.AgentStatus.AVAILABLE.status_value){
            status_display_val = Agent.AgentStatus.AVAILABLE.status
            status_color = "#00A317"
        } else if (agent.status == Agent.AgentStatus.BLOCKED.status_value){
            status_display_val = Agent.AgentStatus.BLOCKED.status
            status_color = "#D90101"
        }  else if (agent.status == Agent.AgentStatus.DISABLED.status_value){
            status_display_val = Agent.AgentStatus.DISABLED.status
            status_color = "#FFCC00"
        } else if (agent.status == Agent.AgentStatus.BUSY.status_value){
            status_display_val = Agent.AgentStatus.BUSY.status
            status_color = "#ff8c00"
        }  else if (agent.status == Agent.AgentStatus.OFFLINE.status_value){
            status_display_val = Agent.AgentStatus.OFFLINE.status
            status_color = "#7B7B7B"
        }
        holder.status.text = status_display_val
        holder.statusCard.setCardBackgroundColor(Color.parseColor(status_color))

        holder.name.text = agent.name.capitalize()

        // Only the number is colored. "Answered: " is 10 characters, so 42 answered calls give
        // "Answered: 42" with the span from index 10 to 12.
        var calls_answered =  SpannableString("Answered: "+agent.calls_answered)
        var calls_missed =  SpannableString("Missed: "+agent.call_missed)
        calls_answered.setSpan(ForegroundColorSpan(Color.parseColor("#4565DD")), 10, 10+agent.calls_answered.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.callAnswered.setText(calls_answered,TextView.BufferType.SPANNABLE)
        // "Missed: " is 8 characters, so 3 missed calls give a span from 8 to 9, covering just the
        // digit.
        calls_missed.setSpan(ForegroundColorSpan(Color.parseColor("#4565DD")), 8, 8+agent.call_missed.toString().length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        holder.callMissed.setText(calls_missed,TextView.BufferType.SPANNABLE)
    }
}
