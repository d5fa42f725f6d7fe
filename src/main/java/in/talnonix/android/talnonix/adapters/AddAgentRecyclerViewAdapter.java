/*
 * Shows a reorderable, deletable list of agents with their timeouts. Each row's delete view
 * removes its agent from the shared list. Pressing the move handle asks the StartDragListener to
 * begin a drag, and ItemMoveCallback then reports each move through onRowMoved, which reorders the
 * list to match.
 */
package in.talnonix.android.talnonix.adapters;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.interfaces.StartDragListener;
import in.talnonix.android.talnonix.models.AddDepartmentAgent;
import in.talnonix.android.talnonix.utilities.ItemMoveCallback;

import java.util.Collections;
import java.util.List;

public class AddAgentRecyclerViewAdapter extends RecyclerView.Adapter<AddAgentRecyclerViewAdapter.MyViewHolder> implements ItemMoveCallback.ItemTouchHelperContract{
    /**
     * Shared with the caller and changed in place by deletes and moves, so after a drag or delete
     * it holds the order the user sees.
     */
    List<AddDepartmentAgent> agentList;
    private final StartDragListener mStartDragListener;

    public AddAgentRecyclerViewAdapter(List<AddDepartmentAgent> agentsList, StartDragListener startDragListener){
        agentList = agentsList;
        mStartDragListener = startDragListener;
    }

    public class MyViewHolder extends RecyclerView.ViewHolder{
        TextView timeout;
        TextView name;
        View deleteView;
        ImageButton moveButton;

        public MyViewHolder(View view){
            super(view);
            timeout = view.findViewById(R.id.timeout);
            name = view.findViewById(R.id.name);
            deleteView = view.findViewById(R.id.deleteView);
            moveButton = view.findViewById(R.id.move);
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_department_add_agent, parent, false);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        final AddDepartmentAgent agent = agentList.get(position);
        holder.name.setText(agent.getName());
        // Integer.toString is needed because setText(int) would treat the timeout as a resource
        // id.
        holder.timeout.setText(Integer.toString(agent.getTimeout()));

        holder.deleteView.setOnClickListener(view -> {
            // the row may have been dragged since binding, so use its current position
            int currentPosition = holder.getAdapterPosition();
            if (currentPosition == RecyclerView.NO_POSITION) {
                return;
            }
            agentList.remove(currentPosition);
            notifyItemRemoved(currentPosition);
            // The full refresh after the removal notice rebinds every row, so each row's listeners
            // are rebuilt against the shortened list.
            notifyDataSetChanged();
        });
        holder.moveButton.setOnTouchListener((v, event) -> {
            // The drag is requested as soon as the finger touches the handle. Returning false
            // leaves the touch event unconsumed.
            if (event.getAction() ==
                    MotionEvent.ACTION_DOWN) {
                mStartDragListener.requestDrag(holder);
            }
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return agentList.size();
    }

    /**
     * Moves the row by adjacent swaps so the rows in between shift by one. For example, moving
     * from 1 to 3 swaps 1 with 2 and then 2 with 3, which puts the dragged agent at 3 and the two
     * it passed at 1 and 2.
     */
    @Override
    public void onRowMoved(int fromPosition, int toPosition) {
        if (fromPosition < toPosition) {
            for (int i = fromPosition; i < toPosition; i++) {
                Collections.swap(agentList, i, i + 1);
            }
        } else {
            for (int i = fromPosition; i > toPosition; i--) {
                Collections.swap(agentList, i, i - 1);
            }
        }
        // One notifyItemMoved for the whole span matches the single move the user made.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Nothing changes visually when a row is picked up or dropped.
     */
    @Override
    public void onRowSelected(MyViewHolder myViewHolder) {

    }

    @Override
    public void onRowClear(MyViewHolder myViewHolder) {

    }
}
