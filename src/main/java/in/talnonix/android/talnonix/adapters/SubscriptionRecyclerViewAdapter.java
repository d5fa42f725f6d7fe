/*
 * Shows a list of subscriptions in a RecyclerView, one card per entry with its name and a renewal
 * or end date. Tapping a card opens a popup dialog with the full details. onCreateViewHolder
 * inflates the row layout, and onBindViewHolder fills it from the list and wires the tap to
 * showSubscriptionDetails. Both the row and the dialog pass their date strings through dateFormat.
 * The list is held by reference, so after changing it the caller has to notify the adapter.
 */
package in.talnonix.android.talnonix.adapters;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.models.Subscription;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SubscriptionRecyclerViewAdapter extends RecyclerView.Adapter<SubscriptionRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied. The position indexes straight into this list, and its size is
     * what getItemCount reports.
     */
    List<Subscription> mList;
    /**
     * Used only to build the details dialog, so it must be a context that can show a window, such
     * as an Activity.
     */
    Context context;

    public SubscriptionRecyclerViewAdapter(List<Subscription> mList, Context context) {
        this.mList = mList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_subscription, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Declared final so the click listener below can capture the entry bound at this position.
        final Subscription subscription = mList.get(position);
        holder.name.setText(subscription.getName());
        // A renew value of 1 marks an auto-renewing plan, and its date is labelled as a renewal
        // date; any other value labels the same date as an end date.
        holder.renewalDateLabelTextView.setText(subscription.getRenew()==1 ? "Renewal Date:":"End Date:");
        holder.renewDate.setText(dateFormat(subscription.getRenewDate()));

        // Recycled holders get a fresh listener on every bind, so a tap opens the entry currently
        // shown, not the one the view held before.
        holder.subscriptionCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubscriptionDetails(subscription);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView subscriptionCardView;
        TextView name, renewDate, renewalDateLabelTextView;

        public ViewHolder(View itemView) {
            super(itemView);

            subscriptionCardView = itemView.findViewById(R.id.subscriptionCardView);
            name = itemView.findViewById(R.id.subscriptionNameTextView);
            renewDate = itemView.findViewById(R.id.renewalDateTextView);
            renewalDateLabelTextView = itemView.findViewById(R.id.renewalDateLabelTextView);

        }
    }

    private void showSubscriptionDetails(Subscription subscription) {
        // A new dialog is built on each tap, and nothing keeps a reference to it after show.
        Dialog subscriptionDialog = new Dialog(this.context);
        subscriptionDialog.setContentView(R.layout.subscription_popup);
        TextView name, startDate, renewOrEndTextView, amountPaid, billingCycle, autoRenew, subscriptionAmount;

        name = subscriptionDialog.findViewById(R.id.subscriptionNameTextView);
        startDate = subscriptionDialog.findViewById(R.id.startDateTextView);
        renewOrEndTextView = subscriptionDialog.findViewById(R.id.renewalDateTextView);
        amountPaid = subscriptionDialog.findViewById(R.id.amountPaidTextView);
        billingCycle = subscriptionDialog.findViewById(R.id.bilingCycleTextView);
        autoRenew = subscriptionDialog.findViewById(R.id.autoRenewTextView);
        subscriptionAmount = subscriptionDialog.findViewById(R.id.subscriptionAmountTextView);

        name.setText(subscription.getName());
        startDate.setText("Start: "+dateFormat(subscription.getStartDate()));
        renewOrEndTextView.setText((subscription.getRenew()==1?"Renewal: ":"End: ")+dateFormat(subscription.getRenewDate()));
        // Formats amounts with two decimals and comma grouping, e.g. 1234.5 becomes 1,234.50.
        DecimalFormat formatter = new DecimalFormat("##,##,##0.00");
        amountPaid.setText("Amount Paid: ₹ "+formatter.format(subscription.getPaidAmount()));
        // Picks the singular only for a cycle of exactly 1, e.g. 1 gives "1 Month" and 3 gives "3
        // Months".
        if(subscription.getBillingCycle()==1){
            billingCycle.setText("Billing Cycle: "+subscription.getBillingCycle()+" Month");
        }else{
            billingCycle.setText("Billing Cycle: "+subscription.getBillingCycle()+" Months");
        }
        autoRenew.setText("Auto Renew: "+(subscription.getRenew()==1?"On":"Off"));
        subscriptionAmount.setText("₹ "+formatter.format(subscription.getAmount()));

        subscriptionDialog.show();
    }

    /**
     * Turns a timestamp in yyyy-MM-dd HH:mm:ss form into the day, the full month name and the
     * year. Because no locale is passed, the month name follows the device's default locale. Parse
     * errors are printed, not rethrown.
     */
    String dateFormat(String dateStr) {
        Date d = null;
        try {
            d = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return new SimpleDateFormat("dd MMMM yyyy").format(d);
    }
}
