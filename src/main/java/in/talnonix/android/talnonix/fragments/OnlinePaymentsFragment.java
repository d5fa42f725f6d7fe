/*
 * Shows the account's online payments on one screen: onCreateView binds the views and gives the
 * adapter mOnlinePayments, then fetchOnlinePayments sends one GET. The success callback turns each
 * JSON object into an OnlinePayments item, refilling the shared list in place before notifying the
 * adapter. A failed request opens a dialog whose OK button finishes the activity. Both callbacks
 * return early when the fragment has lost its activity or view.
 */
package in.talnonix.android.talnonix.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.adapters.OnlinePaymentsRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.OnlinePayments;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the account's online payments, fetched each time the view is created.
 */
public class OnlinePaymentsFragment extends Fragment {

    private final String TAG = "OnlinePaymentsFragment";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private TextView mNoDataTextView;
    private ProgressBar mProgressBar;
    /**
     * Shared with the adapter from its constructor, so it is only ever cleared and refilled;
     * replacing the reference would leave the adapter notified about a list it was not given.
     */
    private final List<OnlinePayments> mOnlinePayments = new ArrayList<>();

    public OnlinePaymentsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_payments, container, false);

        mRecyclerView = view.findViewById(R.id.onlinePaymentsRecyclerView);
        mNoDataTextView = view.findViewById(R.id.onlinePaymentsNoDataTextView);
        mProgressBar = view.findViewById(R.id.onlinePaymentsProgressBar);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new OnlinePaymentsRecyclerViewAdapter(mOnlinePayments);
        mRecyclerView.setAdapter(mAdapter);

        // Called last, since the fetch immediately uses mProgressBar and mNoDataTextView, and its
        // response notifies mAdapter.
        fetchOnlinePayments();
        return view;
    }

    /**
     * GET https://api.provider.example/v1/billing/online_payments, answered with a JSON array of
     * {created_at, amount_paid, amount_added, tax, gateway, status}.
     */
    private void fetchOnlinePayments() {
        mProgressBar.setVisibility(View.VISIBLE);
        // Hidden while loading and shown again only if the parsed list ends up empty.
        mNoDataTextView.setVisibility(View.GONE);

        URIBuilder builder = new URIBuilder();
        builder.setScheme(VolleySingletonUtility.scheme);
        builder.setHost(VolleySingletonUtility.host);
        // The payment path is billingPath followed directly by "online_payments", with no
        // separator added here.
        builder.setPath(VolleySingletonUtility.billingPath + "online_payments");

        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, requireContext(), new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // The views belong to the view created in onCreateView; once the fragment is
                // detached or its view destroyed, nothing is updated.
                if (!(getActivity() != null && getView() != null)) return; // Fragment destroyed
                mProgressBar.setVisibility(View.GONE);
                // Clearing first means each response fully replaces earlier payments instead of
                // appending to them.
                mOnlinePayments.clear();
                // The first entry missing a key, or holding a non-numeric amount, throws
                // JSONException and ends the loop. Earlier entries are kept: with five payments
                // where the fourth lacks gateway, three are listed.
                try {
                    JSONArray paymentsJSONArray = new JSONArray(response);
                    for (int i = 0; i < paymentsJSONArray.length(); i++) {
                        JSONObject paymentJSON = paymentsJSONArray.getJSONObject(i);
                        OnlinePayments payment = new OnlinePayments();
                        payment.setCreatedAt(paymentJSON.getString("created_at"));
                        payment.setAmountPaid(paymentJSON.getDouble("amount_paid"));
                        payment.setAmountAdded(paymentJSON.getDouble("amount_added"));
                        payment.setTax(paymentJSON.getDouble("tax"));
                        payment.setGateway(paymentJSON.getString("gateway"));
                        payment.setStatus(paymentJSON.getString("status"));
                        mOnlinePayments.add(payment);
                    }
                } catch (JSONException e) {
                    // Parse errors are logged rather than shown, and the screen then falls through
                    // to display the partial or empty list.
                    Logger.error(TAG, "OnlinePaymentsFragment.fetchOnlinePayments.onResponse: Error occurred while parsing online payments", e, true);
                }
                // Reached after success and after a parse error alike; an empty result makes the
                // empty text visible.
                mAdapter.notifyDataSetChanged();
                mNoDataTextView.setVisibility(mOnlinePayments.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
                if (!(getActivity() != null && getView() != null)) return; // Fragment destroyed
                mProgressBar.setVisibility(View.GONE);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Unable to fetch online payments. Please try after some time.")
                        .setPositiveButton("OK", (dialog1, which) -> getActivity().finish())
                        .show();
                // The positive button exists only after show(), so its colour is set on the
                // returned dialog.
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
    }
}
