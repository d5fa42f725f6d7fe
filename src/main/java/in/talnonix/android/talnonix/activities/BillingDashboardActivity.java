/*
 * Billing screen that also runs wallet recharges through Razorpay Checkout. The dashboard fragment
 * fills the container, and the menu opens active plans or swaps in billing history. A recharge
 * goes through generateOrderId and then startPayment: the first POSTs the amount and stores the
 * returned order_id, and only then opens Checkout, which reads order_id from the field. Checkout
 * reports the outcome through onPaymentSuccess or onPaymentError.
 */
package in.talnonix.android.talnonix.activities;

import android.content.DialogInterface;
import android.graphics.Color;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.BillingDashboardFragment;
import in.talnonix.android.talnonix.fragments.BillingHistoryFragment;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONObject;

public class BillingDashboardActivity extends AppCompatActivity implements PaymentResultListener {
    /**
     * Shown while the order request is in flight and hidden in both of its callbacks.
     */
    public RelativeLayout billingDashboardOverlay;
    Fragment billingDashboardFragment;
    String TAG = BillingDashboardActivity.class.getSimpleName();
    String amount;
    /**
     * Set only by generateOrderId's response and read by startPayment, so it must be filled before
     * a payment is started.
     */
    String order_id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_billing_dashboard);
        // Loads Checkout's resources ahead of time, so opening the payment screen later doesn't
        // wait for them.
        Checkout.preload(getApplicationContext());
        billingDashboardOverlay = findViewById(R.id.billingDashboardOverlay);
        FragmentManager fragmentManager = getSupportFragmentManager();
        billingDashboardFragment = fragmentManager.findFragmentById(R.id.billingDashboardContainer);

        if (billingDashboardFragment == null) {
            billingDashboardFragment = new BillingDashboardFragment();
            fragmentManager.beginTransaction()
                    .add(R.id.billingDashboardContainer, billingDashboardFragment)
                    .commit();
        }
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Billing");
        }
    }

    /**
     * Builds Checkout options from fixed merchant details, a prefill taken from stored profile
     * values, the amount and order_id, then opens the payment screen. Any exception is logged, and
     * in that case no screen opens.
     */
    public void startPayment(String amount) {
        this.amount = amount;
        final Checkout co = new Checkout();
        co.setImage(R.mipmap.ic_launcher);

        try {
            JSONObject options = new JSONObject();
            options.put("name", "Example Communications Private Limited");
            options.put("description", "Recharge Wallet");
            options.put("currency", "INR");
            options.put("theme.color", "#31A6F1");

            String contact = StorageUtility.getString(StorageUtility.PHONE_NUMBER, getApplicationContext());
            String email = StorageUtility.getString(StorageUtility.CLIENT_ID, getApplicationContext());
            String name = StorageUtility.getString(StorageUtility.USERNAME, getApplicationContext());

            JSONObject preFill = new JSONObject();
            // Keeps only the last ten digits, e.g. "+910123456789" becomes "0123456789"; numbers
            // shorter than ten characters are left out of the prefill.
            if (contact.length() >= 10) {
                preFill.put("contact", contact.substring(contact.length() - 10));
            }
            if (email.length() > 0) {
                preFill.put("email", email);
            }
            if (name.length() > 0) {
                preFill.put("name", name);
            }
            options.put("prefill", preFill);

            // Appending "00" turns whole rupees into paise, the smallest unit Checkout takes, so
            // "500" becomes "50000"; the amount therefore has to be a whole-number string.
            options.put("amount", amount.concat("00"));
            options.put("order_id", order_id);

            co.open(this, options);
        } catch (Exception e) {
            Logger.error(TAG, "BillingDashboardActivity.startPayment: Error occurred while starting payment", e, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.billing_dashboard_menu, menu);
        return true;
    }

    /**
     * Active Plans opens its own screen; Billing History takes this screen's container, and Back
     * returns to the dashboard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.activePlansMenuItem) {
            startActivity(new Intent(this, ActivePlansActivity.class));
            return true;
        }
        if (item.getItemId() == R.id.billingHistoryMenuItem) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.billingDashboardContainer, new BillingHistoryFragment())
                    .addToBackStack(null)
                    .commit();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Routing Up through onBackPressed pops billing history off the back stack first, and
        // leaves the screen only from the dashboard.
        onBackPressed();
        return true;
    }

    @Override
    public void onPaymentSuccess(String s) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);

        // The button colour is set after show(), because getButton returns null until the dialog
        // has been created.
        builder.setTitle("Success")
                .setMessage("Payment completed successfully. New amount will reflect within 24hrs.")
                .setPositiveButton("OK", null)
                .show()
                .getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    @Override
    public void onPaymentError(int i, String s) {
        // Maps Checkout's error codes to toasts. INVALID_OPTIONS is reported as an invalid amount,
        // and any other code gets a generic retry message; the description string s isn't shown.
        switch (i) {
            case Checkout.TLS_ERROR:
                Toast.makeText(getApplicationContext(), "Device does not support TLS version", Toast.LENGTH_SHORT).show();
                break;
            case Checkout.NETWORK_ERROR:
                Toast.makeText(getApplicationContext(), "Network error occurred", Toast.LENGTH_SHORT).show();
                break;
            case Checkout.INVALID_OPTIONS:
                Toast.makeText(getApplicationContext(), "Invalid amount entered", Toast.LENGTH_SHORT).show();
                break;
            case Checkout.PAYMENT_CANCELED:
                Toast.makeText(getApplicationContext(), "Payment cancelled", Toast.LENGTH_SHORT).show();
                break;
            default:
                Toast.makeText(getApplicationContext(), "Unable to process this request. Please try again later", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The amount is final so the callback can hand the same value to startPayment. For example,
     * "500" is posted as "500" here and later sent to Checkout as "50000".
     */
    public void generateOrderId(final String amount) {
        billingDashboardOverlay.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("amount", amount);
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.telephony.example");
        uriBuilder.setPath("/v1/billing/razorpay/order");
        String url = uriBuilder.toString();
        VolleySingletonUtility.makeRequest(url, Request.Method.POST, BillingDashboardActivity.this, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if (BillingDashboardActivity.this.isDestroyed()) {
                    return;
                }
                billingDashboardOverlay.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    order_id = jsonObject.getString("order_id");
                    // Checkout opens only after order_id is stored. A response without "order_id"
                    // throws, is logged, and no payment screen opens.
                    startPayment(amount);
                } catch (Exception e) {
                    Logger.error(TAG, "BillingDashboardActivity.generateOrderId.onResponse: Error occurred while generating orderId", e, true);
                }
            }

            @Override
            public void onError(VolleyError error) {
                if (BillingDashboardActivity.this.isDestroyed()) {
                    return;
                }
                billingDashboardOverlay.setVisibility(View.GONE);
                androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(BillingDashboardActivity.this);
                builder.setTitle("Error")
                        .setMessage("Unable to process payment. Please try after sometime.")
                        .setPositiveButton("OK", null)
                        .show()
                        .getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
    }
}
