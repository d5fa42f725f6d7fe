/*
 * Shows the calls currently in progress, fed live over a Socket.IO connection. The socket is
 * created with the fragment and connected in onCreate, which also registers for a live-calls token
 * and asks for one. When tokenFetched receives the token, its data field is sent to the server as
 * a userData event. Each incoming data event carries a JSON array of calls. On the UI thread,
 * parseData turns that array into ActiveCall objects in the list the adapter shows, or shows a
 * no-calls message when the array is empty. The adapter also gets three maps built from stored
 * agent details.
 */
package in.talnonix.android.talnonix.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.material.snackbar.Snackbar;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.adapters.ActiveCallsRecyclerViewAdapter;
import in.talnonix.android.talnonix.models.ActiveCall;
import in.talnonix.android.talnonix.models.LiveCallsToken;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActiveCallsFragment extends Fragment implements LiveCallsToken.LifeCycleListener {

    private final String TAG = "ActiveCallsFragment";
    private TextView mNoCallsTextView;
    private RecyclerView mRecyclerView;
    /**
     * Created once and afterwards only cleared and refilled, because the adapter keeps a reference
     * to this same list.
     */
    private List<ActiveCall> mActiveCalls;
    private ActiveCallsRecyclerViewAdapter mAdapter;
    /**
     * One socket per fragment instance. It is connected in onCreate and disconnected in onDestroy.
     */
    private Socket mSocket;
    private Snackbar mSnackBar;

    public ActiveCallsFragment() {
        try {
            // The URI is fixed, so a parse failure here is rethrown as an unchecked exception
            // rather than handled.
            mSocket = IO.socket("https://webservercustomer.voiceportal.example:3000");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built in onCreate against the activity's content view, so the activity must already be
        // attached. The snackbar text is forced to white.
        mSnackBar = Snackbar.make(getActivity().findViewById(android.R.id.content), "Please check your internet connection.", Snackbar.LENGTH_INDEFINITE);
        View snackbarView = mSnackBar.getView();
        TextView snackbarText = snackbarView.findViewById(R.id.snackbar_text);
        snackbarText.setTextColor(Color.WHITE);

        mSocket.connect();
        // Socket callbacks arrive off the main thread. The handler drops events once the fragment
        // has no activity; otherwise it hands the first argument to parseData on the UI thread,
        // where views can be touched.
        mSocket.on("data", args -> {
            if (getActivity() == null) return;

            getActivity().runOnUiThread(() -> {
                try {
                    parseData(args[0].toString());
                } catch (JSONException e) {
                    Logger.error(TAG, "ActiveCallsFragment.callSocket: Error parsing socket data", e, true);
                }
            });
        });

        // Registers before requesting, so tokenFetched or tokenFetchedError can be delivered to
        // this fragment.
        LiveCallsToken.registerListener(this);
        LiveCallsToken.liveCallsToken(requireContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_active_calls, container, false);
        mNoCallsTextView = view.findViewById(R.id.activeCallsNoDataTextView);

        // Keeps the existing list when the view is recreated, so calls already received stay on
        // screen.
        if (mActiveCalls == null)
            mActiveCalls = new ArrayList<>();

        mRecyclerView = view.findViewById(R.id.activeCallsRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

        //Follow Me numbers and Agent name mapping
        HashMap<String, String> nameToNumberStringMap = new HashMap<>();
        // Each agent is keyed by "followMeNumber - name"; e.g. number 101 and name Desk give the
        // key "101 - Desk". The three maps share these keys.
        HashMap<String, Integer> nameToIdMapping = new HashMap<>();
        HashMap<String, String> nameToIntercomMapping = new HashMap<>();
        // Any parse failure is logged, and the maps keep whatever was added before it. The screen
        // still opens, with partial or no agent data.
        try {
            String result = StorageUtility.getString("Agents", requireContext());
            if (result != null) {
                JSONArray array = new JSONArray(result);
                for (int i = 0; i < array.length(); i++) {
                    JSONObject agent = array.getJSONObject(i);

                    String agentName = agent.getString("name");
                    String followMeNumber = agent.getString("follow_me_number");
                    String intercom = agent.getString("intercom");
                    int idOfAgent = agent.getInt("id");

                    nameToNumberStringMap.put(followMeNumber + " - " + agentName, followMeNumber);
                    nameToIdMapping.put(followMeNumber + " - " + agentName, idOfAgent);
                    // Agents whose intercom reads as the text "null" get no intercom entry.
                    if (!intercom.equals("null"))
                        nameToIntercomMapping.put(followMeNumber + " - " + agentName, intercom);
                }
            }
        } catch (Exception e) {
            Logger.error(TAG, "ActiveCallsFragment.onCreateView: Error occurred while parsing agent details", e, true);
        }

        mAdapter = new ActiveCallsRecyclerViewAdapter(mActiveCalls, getActivity(), nameToNumberStringMap, nameToIdMapping, nameToIntercomMapping);
        mRecyclerView.setAdapter(mAdapter);

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        mSnackBar.dismiss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mSocket.disconnect();

    }

    void parseData(String data) throws JSONException {

        JSONArray array = new JSONArray(data);
        // Reached only when the payload parses as a JSON array, so a payload that fails to parse
        // leaves the connection warning as it is.
        mSnackBar.dismiss();

        // The list is replaced in full on each event: the old calls are cleared before the new
        // array is read.
        mActiveCalls.clear();

        if (array.length() > 0) {
            for (int i = 0; i < array.length(); i++) {
                JSONObject activeCall = array.getJSONObject(i);
                ActiveCall call = new ActiveCall();
                call.setAgentName(activeCall.getString("did"));
                String destinationNumber = activeCall.getString("destination");
                // Keeps only the first of several comma-separated destinations, e.g. "200,201"
                // becomes "200".
                if (!destinationNumber.equals("") && destinationNumber.contains(",")) {
                    destinationNumber = destinationNumber.split(",")[0];
                }
                call.setDestinationNumber(destinationNumber);
                call.setFromNumber(activeCall.getString("source"));
                call.setSip(activeCall.getString("sip_domain"));
                call.setChannel(activeCall.getString("channel_id"));
                call.setState(activeCall.getString("state"));
                call.setDuration(activeCall.getString("call_time"));
                call.setDirection(activeCall.getInt("direction"));
                call.setCallId(activeCall.getString("call_id"));

                mActiveCalls.add(call);
            }
        }

        // With no calls, the list is hidden and the message is shown. The adapter is notified only
        // in the non-empty branch.
        if (mActiveCalls.size() == 0) {
            mRecyclerView.setVisibility(View.GONE);
            mNoCallsTextView.setVisibility(View.VISIBLE);
        } else {
            mNoCallsTextView.setVisibility(View.GONE);
            mRecyclerView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }


    }

    @Override
    public void tokenFetched(String token) {
        // Ignores a token that arrives after the view is gone.
        if (getView() == null) return;
        try {
            JSONObject tokenResponseJSON = new JSONObject(token);
            // Only the response's data field is sent. A response without that field ends in the
            // error toast below.
            String dataKey = tokenResponseJSON.getString("data");
            mSocket.emit("userData", dataKey);
        } catch (JSONException e) {
            Toast.makeText(getActivity(), "Error getting live calls. Please try again later.", Toast.LENGTH_SHORT).show();
            Logger.error(TAG, "ActiveCallsFragment.onCreate: Error occurred while parsing live call token details", e, true);
        }
    }

    @Override
    public void tokenFetchedError() {
        // Skips the dialog once the view or the context is gone. Pressing OK closes the whole
        // activity.
        if (getView() == null || getContext() == null) return;
        AlertDialog alert = new AlertDialog.Builder(getContext())
                .setTitle("Error")
                .setMessage("Unable to fetch active calls. Please try after some time.")
                .setPositiveButton("OK", (dialog, which) -> getActivity().finish())
                .show();

        alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops token callbacks once the view is destroyed.
        LiveCallsToken.unregisterListener(this);
    }
}
