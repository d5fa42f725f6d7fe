/*
 * Shows the account's due charges: onCreateView binds the list, the empty-state text and the
 * progress bar, gives the adapter the mDueCharges list, then starts a single GET. The response
 * callback parses the JSON array into DueCharge objects, refills that same list in place and
 * notifies the adapter. On a network error, a dialog is shown whose OK button closes the host
 * activity. Both callbacks may arrive after the view is gone, so each one first checks that the
 * fragment still has an activity and a view.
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
import in.talnonix.android.talnonix.adapters.dueChargesRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.DueCharge;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the account's due charges, fetched each time the view is created.
 */
public class OfflinePaymentsFragment extends Fragment {

    private final String TAG = "OfflinePaymentsFragment";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private TextView mNoDataTextView;
    private ProgressBar mProgressBar;
    /**
     * Passed to the adapter when it is built, then cleared and refilled by the fetch before the
     * adapter is notified, so it stays one final instance and is never reassigned.
     */
    private final List<DueCharge> mDueCharges = new ArrayList<>();

    public OfflinePaymentsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_offline_payments, container, false);

        mRecyclerView = view.findViewById(R.id.dueChargesRecyclerView);
        mNoDataTextView = view.findViewById(R.id.dueChargesNoDataTextView);
        mProgressBar = view.findViewById(R.id.dueChargesProgressBar);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mAdapter = new dueChargesRecyclerViewAdapter(mDueCharges);
        mRecyclerView.setAdapter(mAdapter);

        // Runs after the views are bound and the adapter is set, because fetchDueCharges shows
        // mProgressBar at once and its callback notifies mAdapter.
        fetchDueCharges();
        return view;
    }

    /**
     * GET https://api.provider.example/v1/billing/due_charges, answered with a JSON array of
     * {id, description, open_amount, due_amount, payment_status, due_date, created_at, updated_at}.
     */
    private void fetchDueCharges() {
        // The spinner shows and the empty text hides until a result arrives, so a refetch does not
        // briefly show "no data".
        mProgressBar.setVisibility(View.VISIBLE);
        mNoDataTextView.setVisibility(View.GONE);

        URIBuilder builder = new URIBuilder();
        builder.setScheme(VolleySingletonUtility.scheme);
        builder.setHost(VolleySingletonUtility.host);
        // billingPath is joined directly to "due_charges", so for the path to read
        // .../billing/due_charges, billingPath has to end with a slash.
        builder.setPath(VolleySingletonUtility.billingPath + "due_charges");

        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, requireContext(), new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if (!(getActivity() != null && getView() != null)) return; // Fragment destroyed
                mProgressBar.setVisibility(View.GONE);
                // Cleared before parsing, so a repeated fetch replaces the list rather than adding
                // to it.
                mDueCharges.clear();
                // getInt, getDouble and getString throw JSONException when a key is missing or has
                // the wrong type. The loop then stops, and the charges parsed before that entry
                // stay in the list. For example, if the third element lacks due_date, only the
                // first two are shown.
                try {
                    JSONArray dueChargesJSONArray = new JSONArray(response);
                    for (int i = 0; i < dueChargesJSONArray.length(); i++) {
                        JSONObject dueChargeJSON = dueChargesJSONArray.getJSONObject(i);
                        DueCharge dueCharge = new DueCharge();
                        dueCharge.setId(dueChargeJSON.getInt("id"));
                        dueCharge.setDescription(dueChargeJSON.getString("description"));
                        dueCharge.setToPayAmount(dueChargeJSON.getDouble("open_amount"));
                        dueCharge.setDueChargeAmount(dueChargeJSON.getDouble("due_amount"));
                        dueCharge.setPaymentStatus(dueChargeJSON.getString("payment_status"));
                        dueCharge.setDueDate(dueChargeJSON.getString("due_date"));
                        dueCharge.setDueChargeCreateDate(dueChargeJSON.getString("created_at"));
                        dueCharge.setDueChargeUpdateDate(dueChargeJSON.getString("updated_at"));
                        mDueCharges.add(dueCharge);
                    }
                } catch (JSONException e) {
                    // The failure is only logged; the screen shows whatever was parsed, or the
                    // empty text if nothing was.
                    Logger.error(TAG, "OfflinePaymentsFragment.fetchDueCharges.onResponse: Error occurred while parsing due charges", e, true);
                }
                // Runs whether or not parsing failed, so the list always matches mDueCharges. A
                // response of "[]" leaves it empty and makes the empty text visible.
                mAdapter.notifyDataSetChanged();
                mNoDataTextView.setVisibility(mDueCharges.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onError(VolleyError error) {
                if (!(getActivity() != null && getView() != null)) return; // Fragment destroyed
                mProgressBar.setVisibility(View.GONE);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setTitle("Error")
                        .setMessage("Unable to fetch due charges. Please try after some time.")
                        .setPositiveButton("OK", (dialog1, which) -> getActivity().finish())
                        .show();
                // getButton returns the button only once the dialog has been shown, which is why
                // this comes after show().
                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }
        });
    }
}
