/*
 * Shows the account's billing summary and lets the user start a top-up payment. onCreateView binds
 * the views, then setBillingDetails renders any cached billing JSON at once while
 * fetchBillingDetails requests fresh JSON through Volley. A successful reply is cached and
 * rendered by the same parseBillingDetails, which fills the summary fields and passes the products
 * and subscriptions arrays to setProducts and setSubscriptions. The add-amount dialog writes an
 * 18% tax-inclusive figure into the shared totalAmount field, and the payment button sends that
 * figure to the host BillingDashboardActivity. The host must be that activity, because the overlay
 * and the order-id call are reached by casting to it.
 */
package in.talnonix.android.talnonix.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.ScaleAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.BillingDashboardActivity;
import in.talnonix.android.talnonix.adapters.ProductRecyclerViewAdapter;
import in.talnonix.android.talnonix.adapters.SubscriptionRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.Product;
import in.talnonix.android.talnonix.models.Subscription;
import in.talnonix.android.talnonix.utilities.InputFilterMinMax;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.NetworkingUtility;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingDashboardFragment extends Fragment {

    /**
     * View references bound once in onCreateView and reused by the parse and setter methods; each
     * parse overwrites their text.
     */
    TextView name, userBalance, dueCharge, creditLimit, smsBalance, billingCycle;
    TextView nextBillingDate;
    TextView activeProductsLabelTextView, activeSubscriptionLabelTextView;
    RecyclerView.Adapter productsAdapter, subscriptionsAdapter;
    RecyclerView.LayoutManager productsLayoutManager, subscriptionsLayoutManager;
    RecyclerView productsRecyclerView, subscriptionsRecyclerView;
    RelativeLayout overlay;
    Button addAmountButton;
    ProgressBar progressBar;
    TextView billingCycleDaysLabel;
    CardView nextBillingDateCardView;

    /**
     * True while the billing JSON being parsed should also pulse the add-amount button.
     * setBillingDetails sets it before parsing the cache and clears it afterwards. With a cache,
     * the pulse plays once and the later network parse skips it; with no cache, the flag stays
     * true, so the network parse plays it.
     */
    boolean addBalanceAnimationFlag;
    /**
     * Tax-inclusive total from the last edit in the amount dialog; the payment button sends this
     * value, not the typed base amount.
     */
    int totalAmount;

    /**
     * Duration in milliseconds of each half of the button pulse.
     */
    final int ANIMATION_TIME = 500;
    /**
     * Scale at the peak of the pulse: 1.18 times the button's normal size.
     */
    final float EXPANDED_BUTTON_SIZE = 1.18f;

    String TAG = "BillingDashboardFragment";

    public BillingDashboardFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_billing_dashboard, container, false);

        name = view.findViewById(R.id.nameTextView);
        userBalance = view.findViewById(R.id.availableBalanceTextView);
        dueCharge = view.findViewById(R.id.dueChargeTextView);
        creditLimit = view.findViewById(R.id.creditLimitTextView);
        smsBalance = view.findViewById(R.id.smsBalanceTextView);
        billingCycle = view.findViewById(R.id.billingCycleTextView);
        nextBillingDate = view.findViewById(R.id.nextBillingDateTextView);

        activeProductsLabelTextView = view.findViewById(R.id.activeProductsLabelTextView);
        activeSubscriptionLabelTextView = view.findViewById(R.id.activeSubscriptionLabelTextView);

        productsRecyclerView = view.findViewById(R.id.activeProductsRecyclerView);
        // Each list gets its own vertical LinearLayoutManager here; the adapters are attached
        // later by setProducts and setSubscriptions.
        productsLayoutManager = new LinearLayoutManager(getActivity());
        productsRecyclerView.setLayoutManager(productsLayoutManager);

        subscriptionsRecyclerView = view.findViewById(R.id.activeSubsricptionsRecyclerView);
        subscriptionsLayoutManager = new LinearLayoutManager(getActivity());
        subscriptionsRecyclerView.setLayoutManager(subscriptionsLayoutManager);

        // The loading overlay lives in the host activity's layout, so this cast requires the
        // fragment to be hosted by BillingDashboardActivity.
        overlay = ((BillingDashboardActivity)getActivity()).billingDashboardOverlay;
        addAmountButton = view.findViewById(R.id.addAmountButton);
        progressBar = view.findViewById(R.id.progressBar);
        billingCycleDaysLabel = view.findViewById(R.id.billingCycleDaysLabel);
        nextBillingDateCardView = view.findViewById(R.id.nextBillingDateCardView);

        // Order matters: cached details fill the screen before the network reply arrives. Passing
        // false shows only the progress bar over the cached values instead of the full overlay.
        setBillingDetails(false);
        fetchBillingDetails(requireContext());

        // Add Amount button onClickListener
        addAmountButton.setOnClickListener(view1 -> {
            // Setup dialog frame
            Dialog dialog = new Dialog(getContext(),
                    R.style.DialogNoMargin);
            dialog.setContentView(R.layout.fragment_add_amount);
            dialog.getWindow().setGravity(Gravity.BOTTOM);
            dialog.show();
            // setLayout is applied after show, giving a full-width sheet anchored at the bottom of
            // the screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // Materialize the dialog components
            final EditText amountEditText = dialog.findViewById(R.id.amountEditText);
            ((GradientDrawable) amountEditText.getBackground()).setStroke(3, Color.WHITE);
            final TextView taxTextView = dialog.findViewById(R.id.taxTextView);
            final TextView totalAmountTextView = dialog.findViewById(R.id.totalAmountTextView);
            TextView cancelTextView = dialog.findViewById(R.id.cancelTextView);
            Button makePaymentButton = dialog.findViewById(R.id.makePaymentButton);

            // Set the dialog components functionality
            amountEditText.setFilters(new InputFilter[]{new InputFilterMinMax("0", "169491")});
            // Recomputes tax and total on every edit. Tax is 18% rounded up to whole rupees: 100
            // gives tax 18 and total 118, and 101 gives 18.18, rounded up to 19, for a total of
            // 120. The filter caps input at 169491, whose tax of 30509 makes the total 200000.
            amountEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Parse failures are ignored here, so the tax and total labels keep their
                    // previous values.
                    try {
                        int baseAmount;
                        // An empty field counts as zero, so the labels show 0 rather than stale
                        // figures.
                        if (s.length() == 0) {
                            baseAmount = 0;
                        } else {
                            baseAmount = Integer.valueOf(s.toString());
                            if (baseAmount == 0) {
                                // A value equal to zero, such as "0" or "00", is cleared. This
                                // re-enters this listener with empty text, which takes the zero
                                // branch above.
                                amountEditText.setText("");
                            }
                        }
                        int tax = (int) Math.ceil(baseAmount * (0.18));
                        totalAmount = baseAmount + tax;
                        taxTextView.setText("\u20B9" + tax);
                        totalAmountTextView.setText("\u20B9" + totalAmount);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });

            // Cancel only closes the dialog; nothing is sent and totalAmount keeps its last value.
            cancelTextView.setOnClickListener(view2 -> dialog.dismiss());
            makePaymentButton.setOnClickListener(view2 -> {
                // Checks run in order: connectivity, empty field, integer parse, minimum, then
                // maximum. Any failed check returns early and leaves the dialog open.
                if (!NetworkingUtility.checkInternetConnection(getContext())) {
                    AlertDialog messageDialog = new AlertDialog.Builder(getContext())
                            .setTitle("No internet connection")
                            .setMessage("Please check your internet connection.")
                            .setPositiveButton(android.R.string.yes, (dialog1, which) -> {
                            })
                            .show();
                    messageDialog.getButton(AlertDialog.BUTTON_POSITIVE)
                            .setTextColor(Color.BLACK);
                    messageDialog.getButton(AlertDialog.BUTTON_NEGATIVE)
                            .setTextColor(Color.BLACK);
                    return;
                }
                String amountString = amountEditText.getText().toString();
                int amount;
                if (amountString.length() == 0) {
                    androidx.appcompat.app.AlertDialog dialog1 = new androidx.appcompat.app.AlertDialog.Builder(getContext()).setTitle("Error")
                            .setMessage("Amount field can not be empty.")
                            .setPositiveButton("Ok", null)
                            .show();
                    dialog1.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    dialog1.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                    return;
                } else {
                    try {
                        // Text that is not an integer is logged, and the click ends without a
                        // message to the user.
                        amount = Integer.valueOf(amountString);
                    } catch (Exception e) {
                        Logger.warn(TAG, "BillingDashboardFragment.onCreateView: Error occurred while converting amount to integer", e, true, null);
                        return;
                    }
                    // Only values below 10 are refused here.
                    if (amount < 10) {
                        androidx.appcompat.app.AlertDialog dialog2 = new androidx.appcompat.app.AlertDialog.Builder(getContext()).setTitle("Error")
                                .setMessage("Amount should be above \u20B910.")
                                .setPositiveButton("Ok", null)
                                .show();
                        dialog2.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                        dialog2.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                        return;
                    }
                    // Values above the filter's cap end the click silently. Past this check, the
                    // host activity is asked for an order id using totalAmount, the tax-inclusive
                    // figure (e.g. 118 for a typed 100), and the dialog then closes.
                    if (amount > 169491) {
                        return;
                    }
                }
                ((BillingDashboardActivity) getActivity()).generateOrderId(String.valueOf(totalAmount));
                dialog.dismiss();
            });
        });
        return view;
    }

    /**
     * Renders cached billing JSON if there is any. With no cache, the full overlay stays up and
     * the progress bar is hidden until the network reply arrives. With a cache, true keeps the
     * overlay over the cached values and false shows only the progress bar.
     */
    public void setBillingDetails(boolean loadingOverlayFlag) {
        String billingDetails = StorageUtility.getString("billing_details", getContext());
        addBalanceAnimationFlag = true;
        if (billingDetails == null) {
            overlay.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        } else {
            if (loadingOverlayFlag) {
                overlay.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
            } else {
                progressBar.setVisibility(View.VISIBLE);
            }
            parseBillingDetails(billingDetails);
            addBalanceAnimationFlag = false;
        }
    }

    /**
     * Fills the summary from a billing JSON string. A missing key or wrong type throws
     * JSONException, which is logged and skips every later step, including products and
     * subscriptions. A next_billing_date that does not match the expected pattern stops the method
     * the same way through ParseException.
     */
    private void parseBillingDetails(String billingDetails) {
        try {
            // Money values get two decimals; counts are shown as whole numbers.
            DecimalFormat decimalFormat = new DecimalFormat("##,##,##0.00");
            DecimalFormat integerFormat = new DecimalFormat("##,##,##0");
            JSONObject jsonObject = new JSONObject(billingDetails);
            name.setText(jsonObject.getString("name"));
            userBalance.setText(decimalFormat.format(jsonObject.getDouble("user_balance")));
            dueCharge.setText(decimalFormat.format(jsonObject.getDouble("duecharge")));
            creditLimit.setText(integerFormat.format(jsonObject.getInt("credit_limit")));
            // org.json returns the text "null" for a JSON null, so a null sms_balance leaves the
            // field unchanged instead of failing in getInt.
            if (!jsonObject.getString("sms_balance").equals("null")) {
                smsBalance.setText(integerFormat.format(jsonObject.getInt("sms_balance")));
            }
            // The server's yyyy-MM-dd HH:mm:ss value is shown as day, full month name and year; a
            // null date hides the whole card instead.
            if (!jsonObject.getString("next_billing_date").equals("null")) {
                Date nextBillingDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss")
                        .parse(jsonObject.getString("next_billing_date"));
                String formattedDate = new SimpleDateFormat("dd MMMM, yyyy").
                        format(nextBillingDate);
                this.nextBillingDate.setText("Next Billing: " + formattedDate);
            } else {
                nextBillingDateCardView.setVisibility(View.GONE);
            }
            String billingCycleText = "";
            int billingCycleValue = jsonObject.getInt("billing_type");
            // 1 shows 30 next to the days label. 4 shows a two-line, smaller payment-link label
            // with no days label, and pulses the button when addBalanceAnimationFlag is set. Any
            // other value leaves the cycle text empty.
            switch (billingCycleValue) {
                case 1:
                    billingCycleText = "30";
                    break;
                case 4:
                    billingCycleText = "Payment\nLink";
                    if (addBalanceAnimationFlag) {
                        addAmountAnimation();
                    }
                    billingCycle.setTextSize(22);
                    // Remove unit days text for payment link type.
                    billingCycleDaysLabel.setVisibility(View.GONE);
                    break;
            }
            billingCycle.setText(billingCycleText);
            // Products and subscriptions are set last, so they render only when every field above
            // has parsed.
            setProducts(jsonObject.getJSONArray("products"));
            setSubscriptions(jsonObject.getJSONArray("subscriptions"));
        } catch (JSONException e) {
            Logger.error(TAG, "BillingDashboardFragment.parseBillingDetails: Error occurred while parsing billing details", e, true);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    /**
     * Requests fresh billing details with a GET to a fixed HTTPS endpoint through the shared
     * Volley helper. The callbacks arrive later, possibly after the fragment's view is gone.
     */
    private void fetchBillingDetails(Context context) {
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.voiceportal.example");
        builder.setPath("/v1/billing/details");

        VolleyResponseListener listener = new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // Without an activity and a view, the storage call and view updates below cannot
                // run, so late replies are dropped.
                if (!(getActivity() != null && getView() != null)) return; // Fragment destroyed

                // Caching the billing details.
                StorageUtility.setString("billing_details", response, getActivity());

                // The raw reply is cached before parsing, so the next setBillingDetails call
                // renders exactly this reply.
                parseBillingDetails(response);
                // Both loading indicators are cleared only on success.
                overlay.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
                if (!(getActivity() != null && getView() != null)) return; // Fragment destroyed
                // Any fetch error ends in a dialog whose OK finishes the host activity, even when
                // cached details are already on screen.
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Unable to fetch billing details. Please try after some time.")
                        .setPositiveButton("OK", (dialog, which) -> getActivity().finish());
                androidx.appcompat.app.AlertDialog dialog = builder.show();
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
            }
        };
        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, context, listener);
    }

    /**
     * Builds Subscription models from the array and attaches a new adapter; an empty array hides
     * the section label and the list instead. A JSONException on any item is logged, and the
     * previous adapter stays in place.
     */
    void setSubscriptions(JSONArray subscriptionsJSONArray) {
        try {
            List<Subscription> subscriptions = new ArrayList<>();
            if (subscriptionsJSONArray.length() > 0) {
                for (int i = 0; i < subscriptionsJSONArray.length(); i++) {
                    JSONObject subcriptionJSON = subscriptionsJSONArray.getJSONObject(i);
                    Subscription subscription = new Subscription();
                    subscription.setName(subcriptionJSON.getString("sub_name"));
                    subscription.setRenewDate(subcriptionJSON.getString("renewal_date"));
                    subscription.setStartDate(subcriptionJSON.getString("start_date"));
                    subscription.setPaidAmount(subcriptionJSON.getInt("amount_paid"));
                    // billing_months is copied only when it holds an Integer, so a null or
                    // non-integer value is not set on the model.
                    if (subcriptionJSON.get("billing_months") instanceof Integer)
                        subscription.setBillingCycle(subcriptionJSON.getInt("billing_months"));
                    subscription.setRenew(subcriptionJSON.getInt("auto_renew"));
                    subscription.setAmount(subcriptionJSON.getDouble("sub_amount"));
                    subscriptions.add(subscription);
                }
                subscriptionsAdapter = new SubscriptionRecyclerViewAdapter(subscriptions, getContext());
                subscriptionsRecyclerView.setAdapter(subscriptionsAdapter);
            } else {
                activeSubscriptionLabelTextView.setVisibility(View.GONE);
                subscriptionsRecyclerView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "BillingDashboardFragment.setSubscriptions: Error occurred while setting subscription details", e, true);
        }
    }

    /**
     * Follows the same pattern as setSubscriptions for products; minute_balance is kept as text
     * rather than parsed.
     */
    void setProducts(JSONArray productsJSONArray) {
        try {
            if (productsJSONArray.length() > 0) {
                List<Product> products = new ArrayList<>();
                for (int i = 0; i < productsJSONArray.length(); i++) {
                    JSONObject productJSON = productsJSONArray.getJSONObject(i);
                    Product product = new Product();
                    product.setId(productJSON.getInt("product_id"));
                    product.setName(productJSON.getString("product_name"));
                    product.setMinutesBalance(productJSON.getString("minute_balance"));
                    product.setRenewalDate(productJSON.getString("product_end_date"));
                    product.setAutoRenew(productJSON.getInt("auto_renew"));
                    products.add(product);
                }
                productsAdapter = new ProductRecyclerViewAdapter(products, getContext());
                productsRecyclerView.setAdapter(productsAdapter);
            } else {
                activeProductsLabelTextView.setVisibility(View.GONE);
                productsRecyclerView.setVisibility(View.GONE);
            }
        } catch (JSONException e) {
            Logger.error(TAG, "BillingDashboardFragment.setProducts: Error occurred while setting product details", e, true);
        }
    }

    /**
     * Pulses the add-amount button about its centre. It grows to 1.18 times its size over 500 ms
     * and holds there, then the timer starts the shrink back to normal size over another 500 ms.
     */
    void addAmountAnimation() {
        ScaleAnimation scaleAnimationUp = new ScaleAnimation(1, EXPANDED_BUTTON_SIZE, 1,
                EXPANDED_BUTTON_SIZE, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimationUp.setDuration(ANIMATION_TIME);
        scaleAnimationUp.setFillAfter(true);
        addAmountButton.startAnimation(scaleAnimationUp);
        ScaleAnimation scaleAnimationDown = new ScaleAnimation(EXPANDED_BUTTON_SIZE, 1,
                EXPANDED_BUTTON_SIZE, 1, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleAnimationDown.setDuration(ANIMATION_TIME);
        scaleAnimationDown.setFillAfter(true);
        (new CountDownTimer(600, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // Fires at 600 ms, 100 ms after the grow ends. The 1000 ms interval is longer than
                // the 600 ms total, so the timer serves only as a one-shot delay.
                addAmountButton.startAnimation(scaleAnimationDown);
            }
        }).start();
    }
}
