/*
 * Binds a list of live calls to rows and turns each row's buttons into call-control requests.
 * onBindViewHolder fills in the texts and shows monitor, whisper and transfer only for calls in
 * the "Answered" state. It also wires the four buttons to the *Operation methods. Each of those
 * first opens a dialog: a yes/no confirmation for hangup, or an agent picker for the other three.
 * Only the dialog's choice calls the matching request method. The three option requests POST to
 * the same path and differ only in the type value and, for transfer, an intercom field.
 */
package in.talnonix.android.talnonix.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.ActiveCall;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class ActiveCallsRecyclerViewAdapter extends RecyclerView.Adapter<ActiveCallsRecyclerViewAdapter.ViewHolder> {

    /**
     * Held by reference, not copied, so changes the caller makes to this list need a notify call
     * before the rows reflect them.
     */
    private List<ActiveCall> mActiveCalls;
    private Context mContext;
    /**
     * Only this map's keys are read here; they are the agent names offered in the monitor and
     * whisper pickers.
     */
    private HashMap<String, String> mAgentsMap;
    /**
     * Maps an agent name to the id sent as agent_id. Every picker looks names up here, including
     * the transfer picker, whose names come from mAgentsIntercom.
     */
    private HashMap<String, Integer> mAgentsNumber;
    /**
     * Its keys list the agents offered for transfer, and its values are sent as the intercom field
     * for the chosen name.
     */
    private HashMap<String, String> mAgentsIntercom;

    public ActiveCallsRecyclerViewAdapter(List<ActiveCall> activeCalls, Context context, HashMap<String, String> agentsName, HashMap<String, Integer> agentsNumber, HashMap<String, String> agentsIntecom) {
        mActiveCalls = activeCalls;
        mContext = context;
        mAgentsMap = agentsName;
        mAgentsNumber = agentsNumber;
        mAgentsIntercom = agentsIntecom;
    }

    /**
     * Looks up every child view once per inflated row, so rebinding only sets text, visibility and
     * listeners.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {

        public View layout;
        // Declare TextViews
        private TextView fromNumberTextView;
        private TextView destinationNumberTextView;
        private TextView durationTextView;
        private TextView agentNameTextView;
        private ImageView callDirectionImage;
        private TextView callDirectionTextView;
        private TextView callStateTextView;
        private TextView destinationNumberTitle;
        private TextView didNumberTitle;
        private TextView hangupBtn;
        private TextView monitorBtn;
        private TextView whisperBtn;
        private TextView transferBtn;

        public ViewHolder(View v) {
            super(v);
            layout = v;
            fromNumberTextView = v.findViewById(R.id.activeCallsFromNumberTextView);
            destinationNumberTextView = v.findViewById(R.id.activeCallsDestinationNumberTextView);
            durationTextView = v.findViewById(R.id.activeCallsDurationTextView);
            agentNameTextView = v.findViewById(R.id.activeCallsAgentNameTextView);
            callDirectionImage = v.findViewById(R.id.activeCallsDirectionImageView);
            callDirectionTextView = v.findViewById(R.id.activeCallsDirectionTextView);
            callStateTextView = v.findViewById(R.id.activeCallsStateTextView);
            destinationNumberTitle = v.findViewById(R.id.activeCallsDestinationNumberTextView2);
            didNumberTitle = v.findViewById(R.id.activeCallsAgentNameTextView2);
            hangupBtn = v.findViewById(R.id.hangupBtn);
            monitorBtn = v.findViewById(R.id.monitorBtn);
            whisperBtn = v.findViewById(R.id.whisperBtn);
            transferBtn = v.findViewById(R.id.transferBtn);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row to the parent itself.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.recyclerview_active_calls, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Captured as final, so each click lambda below acts on the call bound to this row at bind
        // time; rebinding the row replaces all four listeners.
        final ActiveCall activeCall = mActiveCalls.get(position);
        // Set the text for each view
        holder.fromNumberTextView.setText(activeCall.getFromNumber());
        holder.destinationNumberTextView.setText(activeCall.getDestinationNumber());
        holder.durationTextView.setText(activeCall.getDuration());
        // if agent name is not null, set the agent Name
        if (activeCall.getAgentName() != null) {
            holder.agentNameTextView.setVisibility(View.VISIBLE);
            holder.destinationNumberTitle.setVisibility(View.VISIBLE);
            holder.didNumberTitle.setVisibility(View.VISIBLE);
            holder.agentNameTextView.setText(activeCall.getAgentName());
        } else {
            holder.didNumberTitle.setVisibility(View.GONE);
            holder.agentNameTextView.setVisibility(View.GONE);
        }
        //if answered set visibility of transfer, monitor, whisper
        if(activeCall.getState().equals("Answered")){
            holder.monitorBtn.setVisibility(View.VISIBLE);
            holder.whisperBtn.setVisibility(View.VISIBLE);
            holder.transferBtn.setVisibility(View.VISIBLE);
        }else{
            holder.monitorBtn.setVisibility(View.GONE);
            holder.whisperBtn.setVisibility(View.GONE);
            holder.transferBtn.setVisibility(View.GONE);
        }
        // check the direction of the call, and set text accordingly
        if (activeCall.getDirection() == 1) {
            holder.callDirectionImage.setImageResource(R.mipmap.ic_incoming_call_arrow);
            holder.callDirectionTextView.setText(R.string.call_direction_incoming);
        } else {
            holder.callDirectionImage.setImageResource(R.mipmap.ic_outgoing_call_arrow);
            holder.callDirectionTextView.setText(R.string.call_direction_outgoing);
        }
        // Wraps the raw state in parentheses, so Answered is shown as "(Answered)".
        holder.callStateTextView.setText("(" + activeCall.getState() + ")");
        // No button sends a request directly; each request goes out only after the user confirms
        // or picks an agent in the dialog.
        holder.hangupBtn.setOnClickListener(view -> {
            hangupCallOperation(activeCall.getCallId());
        });
        holder.monitorBtn.setOnClickListener(view -> {
            monitorOperation(activeCall.getCallId());
        });
        holder.whisperBtn.setOnClickListener(view -> {
            whisperCallOperation(activeCall.getCallId());
        });
        holder.transferBtn.setOnClickListener(view -> {
            transCallOperation(activeCall.getCallId());
        });
    }

    @Override
    public int getItemCount() {
        return mActiveCalls.size();
    }

    /**
     * Sends call_id as the only parameter through VolleySingletonUtility.makeRequest. On a
     * response, it shows a toast if a context is still held.
     */
    private void hangupCall(String id) {
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https")
                .setHost("api.cloudcall.example")
                .setPath("/v1/call/hangup");
        Map<String, String> params = new HashMap<>();
        params.put("call_id", id);
        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.POST, mContext, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if (mContext != null)
                    Toast.makeText(mContext, "Call successfully hung up", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(VolleyError error) {

            }
        });
    }

    /**
     * Builds its own StringRequest. Volley calls getParams to form-encode the POST body and
     * getHeaders when the request is sent, so the access token is read from StorageUtility at send
     * time, not when the agent was picked.
     */
    private void monitorCall(String callId, Integer agentId){
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https")
                .setHost("api.cloudcall.example")
                .setPath("/v1/call/options");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, builder.toString(), response -> {
        }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // Type 1 is what this method sends; whisperCall sends 2 and transferCall sends 4
                // to the same path.
                params.put("type", String.valueOf(1));
                params.put("call_id", callId);
                // String.valueOf on an Integer turns an id of 42 into "42". A null id, from a name
                // with no entry in mAgentsNumber, becomes the text "null".
                params.put("agent_id", String.valueOf(agentId));
                Logger.debug("CallMonitor", "Type:1 Id:" + callId + " AgentId:" + String.valueOf(agentId));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                // Prefixes the stored token with "Bearer " including the space, so a token abc
                // goes out as "Bearer abc".
                params.put("Authorization", "Bearer " + StorageUtility.getAccessToken(mContext));
                return params;
            }
        };

        // The app's one request queue sends it.
        RequestQueue queue = VolleySingletonUtility.getRequestQueue(mContext);
        queue.add(stringRequest);
    }

    /**
     * Same request shape, header and queue as monitorCall, with type 2 in place of 1.
     */
    private void whisperCall(String callId, Integer agentId){
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https")
                .setHost("api.cloudcall.example")
                .setPath("/v1/call/options");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, builder.toString(), response -> {
        }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", String.valueOf(2));
                params.put("call_id", callId);
                params.put("agent_id", String.valueOf(agentId));
                Logger.debug("CallWhisper", "Type:1 Id:" + callId + " AgentId:" + String.valueOf(agentId));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + StorageUtility.getAccessToken(mContext));
                return params;
            }
        };

        RequestQueue queue = VolleySingletonUtility.getRequestQueue(mContext);
        queue.add(stringRequest);
    }

    /**
     * Like monitorCall but with type 4, plus the intercom value that transCallOperation took from
     * mAgentsIntercom for the chosen name.
     */
    private void transferCall(String callId, Integer agentId, String intercom){
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https")
                .setHost("api.cloudcall.example")
                .setPath("/v1/call/options");

        StringRequest stringRequest = new StringRequest(Request.Method.POST, builder.toString(), response -> {
        }, error -> {
        }) {
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("type", String.valueOf(4));
                params.put("call_id", callId);
                params.put("agent_id", String.valueOf(agentId));
                params.put("intercom", intercom);
                Logger.debug("CallTransfer", "Type:1 Id:" + callId + " AgentId:" + String.valueOf(agentId));
                return params;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("Authorization", "Bearer " + StorageUtility.getAccessToken(mContext));
                return params;
            }
        };
        RequestQueue queue = VolleySingletonUtility.getRequestQueue(mContext);
        queue.add(stringRequest);
    }

    /**
     * Guards the hangup with a confirmation: only Yes calls hangupCall, and No cancels without
     * sending anything.
     */
    private void hangupCallOperation(String id){
        AlertDialog.Builder adb = new AlertDialog.Builder(mContext, R.style.AlertDialogCustom);
        adb.setTitle("Hangup Call");
        adb.setMessage("Are you sure you want to hang up this call?");
        adb.setIcon(android.R.drawable.ic_dialog_alert);
        adb.setPositiveButton("Yes", (dialog, which) -> hangupCall(id));
        adb.setNegativeButton("No", (dialog, which) -> dialog.cancel());
        adb.show();
    }

    /**
     * Lists the names from mAgentsMap in a single-choice dialog. Tapping one closes the dialog and
     * sends monitorCall with that name's id from mAgentsNumber.
     */
    private void monitorOperation(String id){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        builderSingle.setTitle("Select Agent");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_singlechoice);
        // The picker order follows HashMap key iteration, which is not alphabetical.
        arrayAdapter.addAll(mAgentsMap.keySet());
        builderSingle.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());
        builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
            // which is the tapped row's index in arrayAdapter, so the name is read back from the
            // adapter and then used as the map key.
            String strName = arrayAdapter.getItem(which);
            monitorCall(id, mAgentsNumber.get(strName));
        });
        builderSingle.show();
    }

    /**
     * Same picker as monitorOperation, but the chosen agent is sent to whisperCall.
     */
    private void whisperCallOperation(String id){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        builderSingle.setTitle("Select Agent");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.addAll(mAgentsMap.keySet());
        builderSingle.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());
        builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
            String strName = arrayAdapter.getItem(which);
            whisperCall(id, mAgentsNumber.get(strName));
        });
        builderSingle.show();
    }

    /**
     * Offers the names in mAgentsIntercom instead of mAgentsMap, then sends both the id from
     * mAgentsNumber and the intercom for the same name. A name missing from mAgentsNumber is sent
     * with agent_id "null".
     */
    private void transCallOperation(String id){
        AlertDialog.Builder builderSingle = new AlertDialog.Builder(mContext);
        builderSingle.setTitle("Select Agent");
        final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(mContext, android.R.layout.select_dialog_singlechoice);
        arrayAdapter.addAll(mAgentsIntercom.keySet());
        builderSingle.setNegativeButton("cancel", (dialog, which) -> dialog.dismiss());
        builderSingle.setAdapter(arrayAdapter, (dialog, which) -> {
            String strName = arrayAdapter.getItem(which);
            transferCall(id, mAgentsNumber.get(strName), mAgentsIntercom.get(strName));
        });
        builderSingle.show();
    }

}
