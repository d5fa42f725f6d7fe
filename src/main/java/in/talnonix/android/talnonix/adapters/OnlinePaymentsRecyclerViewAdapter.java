/*
 * Inflates one payment row per OnlinePayments record and fills six labelled text fields from its
 * getters, with no tap handling. Amounts get a rupee sign and are appended just as their getters
 * return them, so any number formatting comes from the record.
 */
package in.talnonix.android.talnonix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.models.OnlinePayments;

import java.util.List;

/**
 * Adapter for the online payments list; it displays the fields as they come from each
 * OnlinePayments record.
 */
public class OnlinePaymentsRecyclerViewAdapter extends RecyclerView.Adapter<OnlinePaymentsRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference; the caller notifies after changing it.
     */
    private List<OnlinePayments> mOnlinePayments;

    public class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * One view per shown field, found once in the holder so that binding does not search the
         * layout again.
         */
        TextView createdAt, amountPaid, amountAdded, tax, gateway, status;

        public ViewHolder(View itemView) {
            super(itemView);
            createdAt = itemView.findViewById(R.id.onlinePaymentCreatedAtTextView);
            amountPaid = itemView.findViewById(R.id.onlinePaymentAmountPaidTextView);
            amountAdded = itemView.findViewById(R.id.onlinePaymentAmountAddedTextView);
            tax = itemView.findViewById(R.id.onlinePaymentTaxTextView);
            gateway = itemView.findViewById(R.id.onlinePaymentGatewayTextView);
            status = itemView.findViewById(R.id.onlinePaymentStatusTextView);
        }
    }

    public OnlinePaymentsRecyclerViewAdapter(List<OnlinePayments> onlinePayments) {
        mOnlinePayments = onlinePayments;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with attachToRoot false, because RecyclerView attaches the row itself.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_online_payments, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        OnlinePayments payment = mOnlinePayments.get(position);
        // Concatenation prints whatever the getter returns, so a null value would show as the text
        // "null".
        holder.amountPaid.setText("Amount Paid: ₹" + payment.getAmountPaid());
        holder.amountAdded.setText("Amount Added: ₹" + payment.getAmountAdded());
        holder.tax.setText("Tax: ₹" + payment.getTax());
        holder.gateway.setText("Gateway: " + payment.getGateway());
        holder.status.setText("Status: " + payment.getStatus());
        // The creation time is shown exactly as stored, without the date reformatting that the
        // products list applies.
        holder.createdAt.setText("Created At: " + payment.getCreatedAt());
    }

    @Override
    public int getItemCount() {
        // Unlike the numbers adapter, this does not handle a null list, so the constructor must be
        // given a list.
        return mOnlinePayments.size();
    }
}
