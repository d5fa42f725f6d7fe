/*
 * Binds a list of account transactions to RecyclerView rows, writing into labelled text views the
 * payment amount, the balance, a readable type label, the description, the comment and the time.
 * Each holder looks up its views once when it is created, and onBindViewHolder only sets text.
 * Rebinding a recycled row therefore overwrites every field.
 */
package in.talnonix.android.talnonix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.models.Transactions;

import java.util.List;

public class TransactionsRecyclerViewAdapter extends RecyclerView.Adapter<TransactionsRecyclerViewAdapter.ViewHolder> {

    public class ViewHolder extends RecyclerView.ViewHolder {
        public TextView payment, balance, t_type, t_description, t_comment, t_date;

        public ViewHolder(View itemView) {
            super(itemView);

            this.payment = itemView.findViewById(R.id.payment);
            this.balance = itemView.findViewById(R.id.balance);

            t_type = itemView.findViewById(R.id.type);
            t_description = itemView.findViewById(R.id.description);
            t_comment = itemView.findViewById(R.id.t_comment);
            t_date = itemView.findViewById(R.id.t_date);
        }
    }

    /**
     * Kept by reference, so the adapter shows whatever this list holds when it is notified.
     */
    List<Transactions> mData;

    public TransactionsRecyclerViewAdapter(List<Transactions> data) {
        mData = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_transactions, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TransactionsRecyclerViewAdapter.ViewHolder holder, int position) {
        Transactions transactions = mData.get(position);
        // Amounts are appended exactly as the getters return them, with no number formatting.
        holder.payment.setText("Payment Amount: ₹"+transactions.getPayment());
        holder.balance.setText("Balance: ₹" + transactions.getBalance());

        // Maps the numeric transaction type to a label: 1 is product, 2 subscription, 3 online
        // payment, 4 manual payment, 5 manual charge and 20 tax. Any other code, such as 0,
        // matches no branch and keeps the "n/a" default.
        int paymenttype = transactions.getType();
        String type = "n/a";
        if (paymenttype == 5)
            type = "Manual Charge";
        else if (paymenttype == 4)
            type = "Manual Payment";
        else if (paymenttype == 3)
            type = "Online Payment";
        else if (paymenttype == 1)
            type = "Product";
        else if (paymenttype == 2)
            type = "Subscription";
        else if (paymenttype == 20)
            type = "Tax ( CGST@9% + SGST@9%)";

        holder.t_type.setText("Type: " + type);
        holder.t_description.setText("Description: " + transactions.getDescription());
        holder.t_comment.setText("Comment: " + transactions.getComment());
        holder.t_date.setText("DateTime: " + transactions.getTime());

    }

    @Override
    public int getItemCount() {
        return mData.size();
    }
}
