/*
 * Shows one row per Billing entry with its number, plan, remaining minutes, dates and extra
 * counts. The adapter only reads the list it is given, and onBindViewHolder converts each numeric
 * getter to text before display.
 */
package in.talnonix.android.talnonix.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.models.Billing;

import java.util.List;

public class ActivePlansRecyclerViewAdapter extends RecyclerView.Adapter<ActivePlansRecyclerViewAdapter.ViewHolder> {

    /*---------------------------------------------------------------------------------------------
     *                                      Model Objects
     *--------------------------------------------------------------------------------------------*/
    private List<Billing> mBillingList;


    /*---------------------------------------------------------------------------------------------
     *                                      Constructors
     *--------------------------------------------------------------------------------------------*/
    public ActivePlansRecyclerViewAdapter(List<Billing> billingList){
        // Keeps the caller's list itself, so edits to it show only after a notify call.
        mBillingList = billingList;
    }

    /**
     * Caches the eight TextViews of a billing row, so binding does not search the view tree each
     * time.
     */
    public class ViewHolder extends RecyclerView.ViewHolder{
        // Declare TextViews
        public TextView phoneNumberTextView;
        public TextView planNameTextView;
        public TextView remainingMinutesTextView;
        public TextView startDateTextView;
        public TextView expiringOnTextView;
        public TextView monthlyBillingDateTextView;
        public TextView extraDepartmentsTextView;
        public TextView extraAgentsTextView;

        public ViewHolder(View v) {
            super(v);
            phoneNumberTextView = v.findViewById(R.id.billingListPhoneNumberTextView);
            planNameTextView = v.findViewById(R.id.billingListPlanNameTextView);
            remainingMinutesTextView = v.findViewById(R.id.billingListRemainingMinsTextView);
            startDateTextView = v.findViewById(R.id.billingListStartDateTextView);
            expiringOnTextView = v.findViewById(R.id.billingListExpiringOnTextView);
            monthlyBillingDateTextView = v.findViewById(R.id.billingListMonthlyBillingDateTextView);
            extraDepartmentsTextView = v.findViewById(R.id.billingListExtraDeptsTextView);
            extraAgentsTextView = v.findViewById(R.id.billingListExtraAgentsTextView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_billing_list, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Get the current item
        Billing billing = mBillingList.get(position);
        // Set the texts of each view
        holder.phoneNumberTextView.setText(billing.getCallToNumber());
        holder.planNameTextView.setText(billing.getPlanName());
        // Double.toString always keeps a decimal point, so a balance of 30 shows as "30.0" and
        // 12.5 shows as "12.5".
        holder.remainingMinutesTextView.setText(Double.toString(billing.getMinuteBalance()));
        holder.startDateTextView.setText(billing.getStartDateFormatted());
        holder.expiringOnTextView.setText(billing.getEndDateFormatted());
        holder.monthlyBillingDateTextView.setText(billing.getNextInvoiceDay());
        // The counts are converted to String because TextView.setText(int) treats an int as a
        // string resource id; with the conversion, a count of 3 shows as "3".
        holder.extraDepartmentsTextView.setText(Integer.toString(billing.getExtraDepartments()));
        holder.extraAgentsTextView.setText(Integer.toString(billing.getExtraAgents()));

    }

    @Override
    public int getItemCount() {
        // The row count is the list size, so an empty list shows no rows.
        return mBillingList.size();
    }
}
