/*
 * Binds a list of billing history entries to rows of a RecyclerView. onCreateViewHolder inflates
 * the row layout, and the ViewHolder looks up the row's seven views once. onBindViewHolder then
 * copies one entry's text fields into those views and shows a minus icon when the amount parses as
 * a negative number. The adapter keeps the list reference it was given and reads it on every bind
 * and count, so the list's size at those calls sets how many rows appear.
 */
package in.talnonix.android.talnonix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.models.BillingHistory;
import in.talnonix.android.talnonix.utilities.Logger;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that can display a {@link BillingHistory}.
 */
public class BillingHistoryRecyclerViewAdapter extends RecyclerView.Adapter<BillingHistoryRecyclerViewAdapter.ViewHolder> {

    private List<BillingHistory> mBillingHistories;
    private final String TAG = "BillingHistoryRVA";

    public BillingHistoryRecyclerViewAdapter(List<BillingHistory> items) {
        mBillingHistories = items;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_billing_history, parent, false);

        return new ViewHolder(view);


    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Amount and balance are shown exactly as the model returns them; the amount text is
        // parsed separately below only to choose the icon.
        BillingHistory item = mBillingHistories.get(position);
        holder.actionTextView.setText(item.getAction());
        holder.ticketIdTextView.setText("Ticket ID: " + item.getTicketId());
        holder.commentTextView.setText(item.getComment());
        holder.dateTextView.setText(item.getAddedDateText());
        holder.amountTextView.setText(item.getAmount());
        holder.balanceTextView.setText(item.getBalance());
        String amount = item.getAmount();
        // "-12.50" parses to -12.5 and sets the minus icon; "12.50" or "0" sets no image here, and
        // text that is not a number is only logged.
        try {
            if (Float.parseFloat(amount) < 0) {
                holder.actionImageView.setImageResource(R.drawable.ic_billing_history_minus);
            }

        } catch (NumberFormatException e) {
            Logger.info(TAG, "onBindViewHolder: " + amount + " is not a number");
        }
    }

    @Override
    public int getItemCount() {
        return mBillingHistories.size();
    }


    class ViewHolder extends RecyclerView.ViewHolder {

        TextView actionTextView;
        TextView ticketIdTextView;
        TextView commentTextView;
        TextView dateTextView;
        TextView amountTextView;
        TextView balanceTextView;
        ImageView actionImageView;

        /**
         * Each inflated row resolves its view ids once, so later binds reuse these references
         * instead of searching the view tree again.
         */
        ViewHolder(View view) {
            super(view);
            actionTextView = view.findViewById(R.id.billingHistoryHeadingTextView);
            ticketIdTextView = view.findViewById(R.id.billingHistoryDescriptionTextView);
            commentTextView = view.findViewById(R.id.billingCommentTextView);
            dateTextView = view.findViewById(R.id.billingDateTextView);
            amountTextView = view.findViewById(R.id.billingHistoryAmountTextView);
            balanceTextView = view.findViewById(R.id.billingHistoryBalanceTextView);
            actionImageView = view.findViewById(R.id.billingHistoryActionImageView);
        }
    }
}
