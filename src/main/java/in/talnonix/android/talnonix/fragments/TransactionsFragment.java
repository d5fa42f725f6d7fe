/*
 * Shows the signed-in user's transactions in a vertical list, loaded once per fragment instance
 * from an authenticated API. onCreate fetches the shared user detail. onCreateView builds the
 * RecyclerView and, on the first view creation only, starts a Volley GET whose JSON array response
 * is parsed into Transactions objects and handed to a new adapter. The list and adapter are kept
 * in fields, so a recreated view reuses them without another request.
 */
package in.talnonix.android.talnonix.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.adapters.TransactionsRecyclerViewAdapter;
import in.talnonix.android.talnonix.models.Transactions;
import in.talnonix.android.talnonix.models.UserDetail;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fragment to show customer's transaction details
 */
public class TransactionsFragment extends Fragment {

    private UserDetail mUserDetail;

    // Components for Recycler View
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Null until the first view creation; once it is non-null, fetchTransactions does not run
     * again when the view is recreated.
     */
    private List<Transactions> mTransactions;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mUserDetail = UserDetail.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View inflatedView = inflater.inflate(R.layout.fragment_transactions, container, false);

        mRecyclerView = inflatedView.findViewById(R.id.transactionsRecyclerView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // set transactions
        if (mTransactions == null) {
            mTransactions = new ArrayList<>();
            // The list is created before the request is sent, so the response callback always has
            // a list to append to.
            fetchTransactions();
        } else {
            // A recreated view shows the transactions already loaded.
            mRecyclerView.setAdapter(mAdapter);
        }

        return inflatedView;
    }

    private void fetchTransactions() {
        // API URL
        String url = "https://api.telephony.example:8446/api/v1/transactions";

        // Create request
        StringRequest transactionsFetchRequest = new StringRequest(Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Extract response
                    JSONArray transactionDetails = new JSONArray(response);
                    // An empty array creates no adapter, so the list stays blank.
                    if (transactionDetails.length() > 0) {
                        for (int i = 0; i < transactionDetails.length(); i++) {
                            // Each element must hold all six keys with suitable types; getDouble,
                            // getInt or getString throws otherwise and jumps to the catch, which
                            // drops that element and the rest, leaves the earlier ones in
                            // mTransactions and sets no adapter.
                            JSONObject transactionInfo = transactionDetails.getJSONObject(i);
                            Transactions transaction = new Transactions();
                            transaction.setPayment(transactionInfo.getDouble("payment"));
                            transaction.setBalance(transactionInfo.getDouble("balance"));
                            transaction.setType(transactionInfo.getInt("type"));
                            transaction.setDescription(transactionInfo.getString("description"));
                            transaction.setComment(transactionInfo.getString("comment"));
                            transaction.setTime(transactionInfo.getString("time"));
                            mTransactions.add(transaction);
                        }
                        // set data to views
                        mAdapter = new TransactionsRecyclerViewAdapter(mTransactions);
                        mRecyclerView.setAdapter(mAdapter);
                    }
                } catch (Exception e) {
                    Logger.error("TransactionsFragment", "TransactionsFragment.fetchTransactions.onResponse: " + "Error occurred while parsing transaction details", e, true);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> header = new HashMap<>();
                // The token is read each time Volley asks for headers, so the value stored at send
                // time is the one used.
                header.put("Authorization", "Bearer " + StorageUtility.getAccessToken(getContext()));
                return header;
            }
        };

        // set request retry policy
        transactionsFetchRequest.setRetryPolicy(new DefaultRetryPolicy(0, 1, 1f));

        // execute request
        RequestQueue requestQueue = VolleySingletonUtility.getRequestQueue(getContext());
        // Volley delivers onResponse on the main thread, so the callback can update the
        // RecyclerView directly; the retry policy set above gives an initial timeout of 0 ms, one
        // retry and a backoff multiplier of 1.
        requestQueue.add(transactionsFetchRequest);
    }
}
