/*
 * Lets the user reorder a list by dragging rows up or down, passing each move and each pick-up and
 * drop of a row to the adapter through ItemTouchHelperContract. Long press and swipe are off, so a
 * drag starts only when the ItemTouchHelper is told to start one; during a drag it calls
 * onSelectedChanged, then onMove for each step, then clearView on release.
 */
package in.talnonix.android.talnonix.utilities;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.adapters.AddAgentRecyclerViewAdapter;

/**
 * Drag-to-reorder for the department agent list. Rows move up and down only, there is no swipe,
 * and a drag starts from the row's move handle (StartDragListener.requestDrag), not from a long
 * press.
 */
public class ItemMoveCallback extends ItemTouchHelper.Callback {

    private final ItemTouchHelperContract mAdapter;

    public ItemMoveCallback(ItemTouchHelperContract adapter) {
        mAdapter = adapter;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return false;
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // Up and down only, with no swipe directions, so a row can't leave the list sideways.
        int dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
        return makeMovementFlags(dragFlags, 0);
    }

    @Override
    public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder,
                          @NonNull RecyclerView.ViewHolder target) {
        // Returning true tells ItemTouchHelper the move happened, so the adapter must already have
        // moved the item, for example from 2 to 1.
        mAdapter.onRowMoved(viewHolder.getAdapterPosition(), target.getAdapterPosition());
        return true;
    }

    @Override
    public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        // The end of a drag also arrives here as ACTION_STATE_IDLE and is skipped, since clearView
        // reports the drop; holders of other types are ignored.
        if (actionState != ItemTouchHelper.ACTION_STATE_IDLE
                && viewHolder instanceof AddAgentRecyclerViewAdapter.MyViewHolder) {
            mAdapter.onRowSelected((AddAgentRecyclerViewAdapter.MyViewHolder) viewHolder);
        }
        super.onSelectedChanged(viewHolder, actionState);
    }

    @Override
    public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
        // The base call first resets the dropped row's drawing, and the adapter is told after
        // that.
        super.clearView(recyclerView, viewHolder);
        if (viewHolder instanceof AddAgentRecyclerViewAdapter.MyViewHolder) {
            mAdapter.onRowClear((AddAgentRecyclerViewAdapter.MyViewHolder) viewHolder);
        }
    }

    /**
     * Implemented by the adapter whose rows are dragged.
     */
    public interface ItemTouchHelperContract {
        void onRowMoved(int fromPosition, int toPosition);

        void onRowSelected(AddAgentRecyclerViewAdapter.MyViewHolder myViewHolder);

        void onRowClear(AddAgentRecyclerViewAdapter.MyViewHolder myViewHolder);
    }
}
