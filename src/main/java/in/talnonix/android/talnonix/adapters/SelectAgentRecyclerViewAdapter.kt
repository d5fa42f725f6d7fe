/*
 * Lists agents for selection, showing each one's name, number and a two-letter badge. A tap on a
 * row passes that row's adapter position to the fragment through OnClickAgentListener. The
 * fragment given to the constructor is stored as that listener, which is why its type must
 * implement the interface. The adapter only reads the list, and maps a position back to an agent
 * is left to the listener.
 */
package `in`.talnonix.android.talnonix.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.recyclerview.widget.RecyclerView

import `in`.talnonix.android.talnonix.R
import `in`.talnonix.android.talnonix.fragments.ClickToCallFragment
import `in`.talnonix.android.talnonix.models.Agent

import java.util.Locale

/**
 * The fragment must implement OnClickAgentListener.
 */
class SelectAgentRecyclerViewAdapter(
    agentsList: List<Agent>,
    clickToCallFragment: ClickToCallFragment
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    private val agentsList = agentsList
    /**
     * Holds the fragment typed as the listener interface, so that rows report taps without
     * depending on other fragment members.
     */
    val listener: OnClickAgentListener = clickToCallFragment


    inner class ListItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val name: TextView = itemView.findViewById(R.id.nameTextView)
        val number: TextView = itemView.findViewById(R.id.numberTextView)
        val nameChar: TextView = itemView.findViewById(R.id.nameCharTextView)
        val layout: ConstraintLayout = itemView.findViewById(R.id.agentlayout)
    }


    override fun onCreateViewHolder(
        parent: ViewGroup,
        viewType: Int
    ): RecyclerView.ViewHolder {
        val itemView =
            LayoutInflater.from(parent.context)
                .inflate(R.layout.recyclerview_select_agent, parent, false)
        return ListItemViewHolder(itemView)
    }


    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val viewHolder = holder as ListItemViewHolder
        val agent = agentsList[position]

        viewHolder.name.text = agent.name
        viewHolder.number.text = agent.number

        // Names of up to two characters are shown unchanged and not upper-cased, while longer
        // names show their first two letters upper-cased, for example "ravi" becomes "RA".
        if (agent.name.length <= 2)
            viewHolder.nameChar.text = agent.name
        else
            viewHolder.nameChar.text = agent.name.substring(0, 2).uppercase(Locale.getDefault())




        viewHolder.layout.setOnClickListener {
            // Passes the position captured at bind time, which the listener uses as an index into
            // its own agent list.
            listener.onClickAgent(position)
        }
    }

    override fun getItemCount(): Int {
        return agentsList.size
    }

    /**
     * Callback for row taps, where position is the adapter index of the tapped agent.
     */
    interface OnClickAgentListener {
        fun onClickAgent(position: Int)
    }
}
