/*
 * Hosts the merchant screen and receives Razorpay Checkout payment results as the
 * PaymentResultListener. onCreate preloads Checkout with the application context. Both result
 * callbacks are empty, so success and error outcomes have no effect.
 */
package in.talnonix.android.talnonix.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import in.talnonix.android.talnonix.R;

public class MerchantActivity extends AppCompatActivity implements PaymentResultListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_merchant);

        // Preload the Checkout form so it opens faster later.
        Checkout.preload(getApplicationContext());
    }

    @Override
    public void onPaymentSuccess(String razorpayPaymentID) {

    }

    @Override
    public void onPaymentError(int i, String s) {

    }
}
