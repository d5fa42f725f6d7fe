/*
 * Binds a list of due charges to RecyclerView rows. Each row shows the amount to pay, the amount
 * due, the description, the payment status, the due date, and the created and updated times. The
 * holder resolves its views once, and onBindViewHolder sets every text field on each bind, so
 * recycled rows carry no values from an earlier entry.
 */
package in.talnonix.android.talnonix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.models.DueCharge;

import java.util.List;

public class dueChargesRecyclerViewAdapter extends RecyclerView.Adapter<dueChargesRecyclerViewAdapter.ViewHolder> {
    /**
     * Public and held by reference, so other code can change the list; the adapter must then be
     * notified for the rows to update.
     */
    public List<DueCharge> mDueCharges;

    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView toPayAmount;
        TextView dueAmount;
        TextView description, paymentStatus, dueDate, dueChargeCreateDate, dueChargeUpdateDate;

        public ViewHolder(View itemView) {
            super(itemView);

            toPayAmount = itemView.findViewById(R.id.openAmount);
            dueAmount = itemView.findViewById(R.id.dueAmount);
            description = itemView.findViewById(R.id.dueChargeDescription);
            paymentStatus = itemView.findViewById(R.id.paymentStatus);
            dueDate = itemView.findViewById(R.id.dueDate);
            dueChargeCreateDate = itemView.findViewById(R.id.createDate);
            dueChargeUpdateDate = itemView.findViewById(R.id.updateDate);

        }
    }

    public dueChargesRecyclerViewAdapter(List<DueCharge> dueCharges) {
        mDueCharges = dueCharges;
    }

    @Override
    public dueChargesRecyclerViewAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_due_charges, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(dueChargesRecyclerViewAdapter.ViewHolder holder, int position) {
        DueCharge dueCharge=mDueCharges.get(position);
        // Each value gets a label, and the amounts get the rupee sign, but all are otherwise shown
        // as returned, without number or date formatting.
        holder.toPayAmount.setText("Amount to Pay: ₹"+dueCharge.getToPayAmount());
        holder.dueAmount.setText("Amount Due: ₹"+dueCharge.getDueChargeAmount());
        // Concatenating with an empty string turns whatever the getter returns into text; a null
        // value is shown as the text null.
        holder.description.setText(""+dueCharge.getDescription());
        holder.paymentStatus.setText("Payment: "+dueCharge.getPaymentStatus());
        holder.dueDate.setText("Due date: "+dueCharge.getDueDate());
        holder.dueChargeCreateDate.setText("Created At: "+dueCharge.getDueChargeCreateDate());
        holder.dueChargeUpdateDate.setText("Updated At: "+dueCharge.getDueChargeUpdateDate());

    }

    @Override
    public int getItemCount() {
        return mDueCharges.size();
    }
}
