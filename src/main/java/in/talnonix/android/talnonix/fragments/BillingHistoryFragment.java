/*
 * Shows the account's billing history as a list fetched from a per-client HTTPS endpoint.
 * onCreateView creates the shared list and starts fetchBillingHistory only the first time, so a
 * recreated view reuses the entries already loaded. The fetch runs on an AsyncTask. onPreExecute
 * shows the overlay, doInBackground POSTs the request and returns parsed JSON or records the
 * exception, and onPostExecute refills the list. It then shows the rows, a no-data message or an
 * error dialog.
 */
package in.talnonix.android.talnonix.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.perf.network.FirebasePerfUrlConnection;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.adapters.BillingHistoryRecyclerViewAdapter;
import in.talnonix.android.talnonix.models.BillingHistory;
import in.talnonix.android.talnonix.models.UserDetail;
import in.talnonix.android.talnonix.utilities.AlertUtilities;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.NetworkingUtility;
import in.talnonix.android.talnonix.utilities.StorageUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;

import org.json.JSONArray;
import org.json.JSONObject;

public class BillingHistoryFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Belongs to the fragment instance, not the view. The adapter wraps this same list, and
     * onPostExecute clears and refills it in place before notifying.
     */
    private List<BillingHistory> mBillingHistories;
    /**
     * Set in onCreate; fetchBillingHistory reads the client id from it, so it must be set before
     * any fetch.
     */
    private UserDetail mUserDetail;
    private RelativeLayout mOverlay;
    private TextView mNoDataTextView;
    private final String TAG = "BillingHistoryFragment";

    public BillingHistoryFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUserDetail = UserDetail.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_billing_history, container, false);

        mRecyclerView = view.findViewById(R.id.billingHistoryRecyclerView);
        mOverlay = view.findViewById(R.id.billingHistoryOverlay);
        mNoDataTextView = view.findViewById(R.id.billingHistoryNoDataTextView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A null list means no fetch has started yet; later view creations skip the request and
        // show what was already loaded.
        if(mBillingHistories == null) {
            mBillingHistories = new ArrayList<>();
            fetchBillingHistory();
        }
        // A new adapter is built each time because the view and its RecyclerView are new, while
        // the list behind it is reused.
        mAdapter = new BillingHistoryRecyclerViewAdapter(mBillingHistories);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    private void fetchBillingHistory() {
        new AsyncTask<Void, Void, JSONObject>(){

            // Captured on the main thread when the task is built, before doInBackground runs.
            private String clientId = mUserDetail.getClientId();
            // Holds any failure from doInBackground so onPostExecute can report it on the main
            // thread.
            private Exception e = null;

            @Override
            protected void onPreExecute() {
                mOverlay.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mNoDataTextView.setVisibility(View.GONE);
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                HttpsURLConnection conn = null;
                try {
                    // The host name is built from the client id, so each client is reached on its
                    // own subdomain.
                    URL url = new URL("https://" + clientId + ".voiceportal.example" + "/app/billing/api_billing_history.php");
                    JSONObject postDataParams = new JSONObject();
                    postDataParams.put("api_access", "1");
                    conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    conn.setRequestProperty("Authorization", "Bearer " + StorageUtility.getAccessToken(getActivity().getApplicationContext()));
                    // Timeouts in milliseconds: 10 s to read, 15 s to connect.
                    conn.setReadTimeout(10000 /* milliseconds */);
                    conn.setConnectTimeout(15000 /* milliseconds */);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);


                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    // NetworkingUtility.getPostDataString turns the JSON parameters into the
                    // request body; the writer is closed before the response is read.
                    writer.write(NetworkingUtility.getPostDataString(postDataParams));
                    writer.flush();
                    writer.close();
                    os.close();
                    BufferedReader in=new BufferedReader(
                            new InputStreamReader(
                                    conn.getInputStream()));
                    StringBuilder stringBuilder = new StringBuilder("");
                    // Only the first line of the body is read, so the JSON reply must fit on one
                    // line. An empty body leaves an empty string, the JSONObject constructor
                    // throws, and the fetch counts as failed.
                    String response = in.readLine();
                    if(response != null) stringBuilder.append(response);
                    in.close();
                    return new JSONObject(stringBuilder.toString());
                } catch (Exception e) {
                    this.e = e;
                    return null;
                } finally {
                    // Releases the connection and its streams, also when a step above threw.
                    if (conn != null) conn.disconnect();
                }
            }

            @Override
            protected void onPostExecute(JSONObject jsonObject) {
                // The overlay is hidden whether the fetch succeeded or not.
                mOverlay.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);
                // Any network or JSON failure from the background step shows a single connectivity
                // dialog and leaves the list unchanged.
                if (e != null) {
                    AlertUtilities.showDismissableDialog(R.string.error_internet_short, R.string.error_internet_long, R.string.button_dismiss, getActivity(), true);
                    return;
                }
                try {
                    JSONArray data = jsonObject.getJSONArray("data");
                    // The list is cleared only after the data array is found, so a reply without
                    // data keeps the old entries. A bad item stops the loop but keeps the items
                    // added before it.
                    mBillingHistories.clear();
                    for(int i=0; i< data.length(); i++) {
                        JSONObject dataItem = data.getJSONObject(i);
                        BillingHistory billingHistory = new BillingHistory();
                        billingHistory.fromJson(dataItem);
                        mBillingHistories.add(billingHistory);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "BillingHistoryFragment.onPostExecute: Error occurred while parsing billing details", e, true);
                }
                // An empty result swaps the list for the no-data message; otherwise the adapter
                // redraws the refilled list.
                if (mBillingHistories.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mNoDataTextView.setVisibility(View.VISIBLE);
                } else {
                    mAdapter.notifyDataSetChanged();
                }
            }
        }.execute();
    }
}
