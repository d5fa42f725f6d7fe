/*
 * Fills a card per Product with its name, its minutes balance and a date whose label depends on
 * auto-renew, and sends a tap to ProductDetailsActivity carrying only the product id. dateFormat
 * reshapes the server timestamp for display and falls back to the raw text.
 */
package in.talnonix.android.talnonix.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.ProductDetailsActivity;
import in.talnonix.android.talnonix.models.Product;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.List;

/**
 * Adapter for the active products list on the billing dashboard; tapping a row opens the
 * product's details.
 */
public class ProductRecyclerViewAdapter extends RecyclerView.Adapter<ProductRecyclerViewAdapter.ViewHolder> {

    /**
     * The products shown, held by reference; it must not be null because getItemCount reads its
     * size.
     */
    List<Product> mList;
    Context context;

    public ProductRecyclerViewAdapter(List<Product> mList, Context context) {
        this.mList = mList;
        this.context = context;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recyclerview_product, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Product product = mList.get(position);
        holder.name.setText(product.getName());
        holder.minutesBalance.setText("Minutes Balance: " + product.getMinutesBalance());
        // An auto-renew value of 1 labels the date as a renewal; any other value, 0 included,
        // labels it as an end date.
        holder.renewalDateLabel.setText(product.getAutoRenew() == 1 ? "Renewal Date:" : "End Date:");
        // Both the label and the date are set on every bind, so a recycled card never keeps the
        // previous product's text.
        holder.renewalDate.setText(dateFormat(product.getRenewalDate()));

        // ProductDetailsFragment looks the product up by this id in the cached billing details.
        holder.productCardView.setOnClickListener(v -> {
            Intent intent = new Intent(context, ProductDetailsActivity.class);
            intent.putExtra(ProductDetailsActivity.EXTRA_PRODUCT_ID, product.getId());
            context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return mList.size();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        CardView productCardView;
        TextView name, minutesBalance, renewalDateLabel, renewalDate;

        public ViewHolder(View itemView) {
            super(itemView);
            productCardView = itemView.findViewById(R.id.productCardView);
            name = itemView.findViewById(R.id.productNameTextView);
            minutesBalance = itemView.findViewById(R.id.productMinutesBalanceTextView);
            renewalDateLabel = itemView.findViewById(R.id.productRenewalDateLabelTextView);
            renewalDate = itemView.findViewById(R.id.productRenewalDateTextView);
        }
    }

    /**
     * Turns "yyyy-MM-dd HH:mm:ss" into "dd MMMM yyyy"; text in another form is shown as it is.
     */
    String dateFormat(String dateStr) {
        // The time part is parsed and then dropped; the day is padded to two digits and the month
        // is written in full in the default locale's language.
        try {
            return new SimpleDateFormat("dd MMMM yyyy")
                    .format(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateStr));
        } catch (ParseException | NullPointerException e) {
            return dateStr;
        }
    }
}
