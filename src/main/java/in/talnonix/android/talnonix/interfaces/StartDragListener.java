/*
 * Callback asking its implementer to begin a drag for the given RecyclerView view holder.
 */
package in.talnonix.android.talnonix.interfaces;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Listener for drag
 */
public interface StartDragListener {
    void requestDrag(RecyclerView.ViewHolder viewHolder);
}
