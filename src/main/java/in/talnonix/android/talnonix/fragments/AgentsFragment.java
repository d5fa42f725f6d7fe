/*
 * Shows the list of agents fetched from the server and opens AddAgentActivity from a floating
 * button. onCreateView sets up the recycler view and button; onResume calls fetchAgents, which
 * shows a loading overlay and sends a GET to the agents endpoint. A response is parsed into Agent
 * models and shown through a new AgentsRecyclerViewAdapter. Both callbacks return early when the
 * fragment has no view or activity, because they can arrive after it has gone.
 */
package in.talnonix.android.talnonix.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.AddAgentActivity;
import in.talnonix.android.talnonix.adapters.AgentsRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.Agent;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AgentsFragment extends Fragment {
    String TAG = "AgentsFragment";
    private RecyclerView.LayoutManager layoutManager;
    RecyclerView.Adapter adapter;
    RelativeLayout overlay;
    RecyclerView recyclerView;
    FloatingActionButton addAgentFloatingActionButton;

    /**
     * Replaced with a fresh list on every non-empty response.
     */
    List<Agent> agentsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_agents, container, false);
        overlay = v.findViewById(R.id.overlay);
        recyclerView = v.findViewById(R.id.agentsRecyclerView);
        layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        addAgentFloatingActionButton = v.findViewById(R.id.addAgentFloatingActionButton);

        addAgentFloatingActionButton.setOnClickListener(v1 -> startActivity(new Intent(getContext(), AddAgentActivity.class)));

        return v;
    }

    // Agents are fetched on every onResume, so returning to this fragment reloads the list.
    @Override
    public void onResume() {
        super.onResume();
        fetchAgents(requireContext());
    }

    void fetchAgents(Context context) {
        // Shown before the request; each callback hides it, but only while the fragment is still
        // attached.
        overlay.setVisibility(View.VISIBLE);
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("api.voiceapp.example").setPath("/v1/agents");
        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, context, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // overlay and recyclerView belong to the fragment's view, which may already be
                // destroyed when the response arrives.
                if (getView() == null || getActivity() == null) {
                    return;
                }
                overlay.setVisibility(View.GONE);
                try {
                    JSONArray jsonArray = new JSONArray(response);
                    // An empty array leaves the current adapter in place, so the previously shown
                    // list (or nothing, on first load) stays.
                    if (jsonArray.length() > 0) {
                        agentsList = new ArrayList<>();
                        for (int i=0;i<jsonArray.length();i++){
                            Agent agent = new Agent();
                            // Each object needs "name", "follow_me_number", "eid" and an int
                            // "calls_answered"; a missing key throws, the error is logged, and no
                            // adapter is installed for this response.
                            JSONObject agentDetail = jsonArray.getJSONObject(i);
                            agent.setName(agentDetail.getString("name"));
                            agent.setNumber(agentDetail.getString("follow_me_number"));
                            agent.setEid(agentDetail.getString("eid"));
                            agent.setCalls_answered(agentDetail.getInt("calls_answered"));
                            agentsList.add(agent);
                        }
                        // A new adapter is created on each fetch rather than updating the existing
                        // one.
                        adapter = new AgentsRecyclerViewAdapter(agentsList, getContext());
                        recyclerView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    Logger.error(TAG, "AgentsFragment.fetchAgents.onResponse: Error occurred while parsing agents details", e, true);
                }
            }

            @Override
            public void onError(VolleyError e) {
                if (getView() == null || getActivity() == null) {
                    return;
                }
                // On error only the overlay is hidden; the list shown stays unchanged.
                overlay.setVisibility(View.GONE);
            }
        });
    }
}
