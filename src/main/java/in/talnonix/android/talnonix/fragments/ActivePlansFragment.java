/*
 * Lists the user's active billing plans, fetched from the billing API and shown through
 * ActivePlansRecyclerViewAdapter. onCreateView sets up the views and starts an AsyncTask only on
 * the first call, when no list exists yet; later view recreations reuse the list already loaded.
 * The task shows a loading overlay and posts a form request authorised with the stored access
 * token. Back on the UI thread, it fills the shared list from the reply's data array and then
 * either notifies the adapter or shows a no-data message. A failed request shows a dismissable
 * error dialog instead.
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
import in.talnonix.android.talnonix.adapters.ActivePlansRecyclerViewAdapter;
import in.talnonix.android.talnonix.models.Billing;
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

public class ActivePlansFragment extends Fragment {

    private final String TAG = "ActivePlansFragment";
    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;
    /**
     * Shared with the adapter by reference. The task clears and refills it in place, so it must
     * not be reassigned.
     */
    private List<Billing> mActivePlansList;
    private UserDetail mUserDetail;
    private TextView mNoDataTextView;
    private RelativeLayout mOverlay;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Loads the user details through the application context; the client id from these picks
        // the API host.
        mUserDetail = UserDetail.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_billing_list, container, false);

        mOverlay = view.findViewById(R.id.billingListOverlay);
        mNoDataTextView = view.findViewById(R.id.billingListNoDataTextView);
        mRecyclerView = view.findViewById(R.id.billingListRecyclerView);

        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        // A null list means no fetch has run yet for this fragment instance.
        if (mActivePlansList == null) {
            mActivePlansList = new ArrayList<>();
            fetchActivePlans();
        }

        // A new adapter is made on each view creation, but over the same list, so results from an
        // earlier fetch appear at once.
        mAdapter = new ActivePlansRecyclerViewAdapter(mActivePlansList);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    private void fetchActivePlans() {
        AsyncTask<Void, Void, JSONObject> fetchBillingListTask = new AsyncTask<Void, Void, JSONObject>() {
            // Read when the task is created on the main thread, and used to build the per-client
            // subdomain of the request URL.
            private String clientId = mUserDetail.getClientId();
            // Holds any failure from the background step, so onPostExecute, which runs on the UI
            // thread, can report it.
            private Exception e = null;

            @Override
            protected void onPreExecute() {
                // Hides the list and the empty message while the request is in flight.
                mOverlay.setVisibility(View.VISIBLE);
                mRecyclerView.setVisibility(View.GONE);
                mNoDataTextView.setVisibility(View.GONE);
            }

            @Override
            protected JSONObject doInBackground(Void... voids) {
                try {
                    URL url = new URL("https://" + clientId + ".voiceportal.example/app/billing/api_billing_list.php");

                    JSONObject requestArgs = new JSONObject();
                    // The only field sent; NetworkingUtility turns it into a form-encoded body.
                    requestArgs.put("api_access", "1");

                    HttpsURLConnection conn = (HttpsURLConnection) FirebasePerfUrlConnection.instrument(url.openConnection());
                    String accessToken = StorageUtility.getAccessToken(getActivity().getApplicationContext());
                    conn.setRequestProperty("Authorization", "Bearer " + accessToken);
                    // Gives up after 15 seconds waiting to connect or 10 seconds waiting for data.
                    // Either timeout ends in the catch below.
                    conn.setReadTimeout(10000);
                    conn.setConnectTimeout(15000);
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(NetworkingUtility.getPostDataString(requestArgs));

                    writer.flush();
                    writer.close();
                    os.close();

                    BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder sb = new StringBuilder("");
                    // Only the first line of the body is kept, so the JSON reply is expected on a
                    // single line.
                    String line = br.readLine();
                    if (line != null) {
                        sb.append(line);
                    }

                    br.close();
                    return new JSONObject(sb.toString());
                } catch (Exception e) {
                    this.e = e;
                    return null;
                }
            }

            @Override
            protected void onPostExecute(JSONObject response) {
                mOverlay.setVisibility(View.GONE);
                mRecyclerView.setVisibility(View.VISIBLE);


                // On failure, the dialog is shown and the list is left as it was.
                if (this.e != null) {
                    AlertUtilities.showDismissableDialog(R.string.error_internet_short, R.string.error_internet_long, R.string.button_dismiss, getActivity(), true);
                    return;
                }

                try {
                    JSONArray billingListJSONArray = response.getJSONArray("data");
                    // Cleared only after the data array is found. If a later entry fails to parse,
                    // the entries added before it stay and the error is logged.
                    mActivePlansList.clear();
                    for (int i = 0; i < billingListJSONArray.length(); i++) {
                        JSONObject billingJSONObject = billingListJSONArray.getJSONObject(i);
                        Billing billing = new Billing();
                        billing.fromJson(billingJSONObject);
                        mActivePlansList.add(billing);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "ActivePlansFragment.onPostExecute: Error occurred while parsing active plans details", e, true);
                }

                // An empty result hides the list and shows the no-data text. Otherwise the adapter
                // redraws from the refilled list.
                if (mActivePlansList.size() == 0) {
                    mRecyclerView.setVisibility(View.GONE);
                    mNoDataTextView.setVisibility(View.VISIBLE);
                } else {
                    mAdapter.notifyDataSetChanged();
                }

            }
        };

        fetchBillingListTask.execute();
    }
}
