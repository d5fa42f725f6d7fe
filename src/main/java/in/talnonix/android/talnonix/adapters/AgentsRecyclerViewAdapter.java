/*
 * Lists agents with labelled name, number, id and answered-call count, and opens AddAgentActivity
 * to edit the tapped agent. The edit button packs the agent's name, number and id into a Bundle
 * stored under the "bundle" extra. The receiving screen has to read that bundle to get the values.
 */
package in.talnonix.android.talnonix.adapters;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.AddAgentActivity;
import in.talnonix.android.talnonix.models.Agent;

import java.util.List;

public class AgentsRecyclerViewAdapter extends RecyclerView.Adapter<AgentsRecyclerViewAdapter.ViewHolder> {

    /*---------------------------------------------------------------------------------------------
     *                                      Model Objects
     *--------------------------------------------------------------------------------------------*/
    private List<Agent> list;
    /**
     * Used only to start AddAgentActivity from the edit button.
     */
    private Context mContext;

    /*---------------------------------------------------------------------------------------------
     *                                      Constructors
     *--------------------------------------------------------------------------------------------*/
    public AgentsRecyclerViewAdapter(List<Agent> list, Context context){
        // Keeps the caller's list itself, so changes to it need a notify call before they show.
        this.list = list;
        this.mContext = context;
    }

    public class ViewHolder extends RecyclerView.ViewHolder{
        // Declare TextViews
        TextView name;
        TextView number;
        TextView eid;
        TextView answer;
        Button editButton;

        public ViewHolder(View v) {
            super(v);
            name = v.findViewById(R.id.agentNameTextView);
            number = v.findViewById(R.id.agentNumberTextView);
            eid = v.findViewById(R.id.agentIdTextView);
            answer = v.findViewById(R.id.agentAnsweredTextView);
            editButton = v.findViewById(R.id.editAgent);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_agents, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get the current item
        final Agent agent = list.get(position);
        // Set the texts of each view
        holder.name.setText("Name: " + agent.getName());
        // Each label is joined to its value in code, so an eid of 7 shows as "Id: 7".
        holder.number.setText("Number: " + agent.getNumber());
        holder.eid.setText("Id: " + agent.getEid());
        // String concatenation turns the answered count into text, which avoids setText(int)
        // reading a number as a resource id.
        holder.answer.setText("Answered Calls: " + agent.getCalls_answered());

        // The listener captures this row's agent, so rebinding the row replaces it with one for
        // the new agent.
        holder.editButton.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, AddAgentActivity.class);
                Bundle bundle = new Bundle();

                // The keys name, number and id must match what AddAgentActivity reads; the eid is
                // stored under "id".
                bundle.putString("name", agent.getName());
                bundle.putString("number", agent.getNumber());
                bundle.putString("id", agent.getEid());
                intent.putExtra("bundle", bundle);

                mContext.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

}
