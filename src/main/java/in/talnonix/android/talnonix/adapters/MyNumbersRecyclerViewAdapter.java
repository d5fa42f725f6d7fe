/*
 * Binds each Numbers item to a row showing its number, the name from getDidName when there is one,
 * and whom it is assigned to. Tapping a row starts EditNumberActivity with the tapped item. The
 * list is held by reference and may be null, in which case the adapter shows no rows.
 */
package in.talnonix.android.talnonix.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.EditNumberActivity;
import in.talnonix.android.talnonix.models.Numbers;

import java.util.List;

/**
 * The account's numbers on the call dashboard. Tapping a row opens EditNumberActivity with that
 * Numbers object as the "value" extra.
 */
public class MyNumbersRecyclerViewAdapter extends RecyclerView.Adapter<MyNumbersRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference and not copied, so a caller that changes it must notify the adapter.
     */
    private final List<Numbers> numbersList;
    /**
     * The context whose startActivity opens the edit screen when a row is tapped.
     */
    private final Context mContext;

    public MyNumbersRecyclerViewAdapter(List<Numbers> numbersList, Context context) {
        this.numbersList = numbersList;
        this.mContext = context;
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        TextView number;
        TextView name;
        TextView destination;

        ViewHolder(View itemView) {
            super(itemView);
            number = itemView.findViewById(R.id.myNumberTextView);
            name = itemView.findViewById(R.id.myNumberNameTextView);
            destination = itemView.findViewById(R.id.myNumberDestinationTextView);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_my_numbers, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Numbers numbers = numbersList.get(position);

        holder.number.setText(numbers.getNumber());
        // An unset name arrives as the text "null" (the same convention EditNumberFragment filters).
        if (numbers.getDidName() == null || numbers.getDidName().equals("null")) {
            // Visibility is set in both branches because a recycled row keeps the state of its
            // previous binding.
            holder.name.setVisibility(View.GONE);
        } else {
            holder.name.setVisibility(View.VISIBLE);
            holder.name.setText(numbers.getDidName());
        }
        holder.destination.setText("Assigned to: " + numbers.getName());

        // The listener captures this row's Numbers object, so a row that is bound again gets a new
        // listener for its new item; EditNumberActivity reads the object back with
        // getSerializableExtra.
        holder.itemView.setOnClickListener(v -> {
            Intent intent = new Intent(mContext, EditNumberActivity.class);
            intent.putExtra("value", numbers);
            mContext.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty rather than throwing, and onBindViewHolder is then never
        // called.
        return numbersList == null ? 0 : numbersList.size();
    }
}
