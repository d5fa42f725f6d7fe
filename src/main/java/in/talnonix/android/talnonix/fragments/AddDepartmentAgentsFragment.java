/*
 * Lets the user build an ordered list of agents, each with a ring timeout, for a department, then
 * sends it to the server along with the department details handed over by the launching activity.
 * onCreateView wires the views, preloads agents from the "agents" intent extra, and reads the
 * spinner's names and ids and the "params" JSON from the intent. The Add button appends one agent
 * built from the spinner choice and the timeout field. The save menu item calls save(), which
 * writes the list into params and hands it to volley(), using PUT when the intent carries an "id"
 * and POST otherwise. Both the success and error callbacks then return to DepartmentActivity; a
 * successful PUT first patches the cached "departments" JSON.
 */
package in.talnonix.android.talnonix.fragments;

import android.animation.LayoutTransition;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.DepartmentActivity;
import in.talnonix.android.talnonix.adapters.AddAgentRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.StartDragListener;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.AddDepartmentAgent;
import in.talnonix.android.talnonix.utilities.InputValidatorUtility;
import in.talnonix.android.talnonix.utilities.ItemMoveCallback;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements StartDragListener so the adapter can ask this fragment to begin a drag of a row
 * through touchHelper.
 */
public class AddDepartmentAgentsFragment extends Fragment implements StartDragListener {

    RecyclerView recyclerView;
    EditText ringtimeouteditText;
    Button addAgent;
    Spinner agentspinner;
    CardView layout;
    /**
     * Used as an index into both agentNames and agentIds, so those two lists must be the same
     * length and in matching order.
     */
    int selectedAgentPosition;
    /**
     * The same list instance is given to the adapter, and save() serializes it in its current
     * order.
     */
    List<AddDepartmentAgent> agentList = new ArrayList<>();
    List<String> agentNames;
    List<String> agentIds;
    /**
     * Holds the agent being built on each Add click; it is replaced with a fresh object after
     * being added, so later clicks do not modify the entry already in agentList.
     */
    AddDepartmentAgent addDeptAgent;
    Context context;
    Intent intent;
    ItemTouchHelper touchHelper;
    JSONArray jsonArray;
    JSONObject jsonArrayObject;
    /**
     * Department fields parsed from the "params" extra; save() adds "agents" (and "id" for
     * updates), volley() sends it as the request body, and a successful update writes it into the
     * cached departments list.
     */
    JSONObject params;
    AddAgentRecyclerViewAdapter agentAdapter;
    RelativeLayout Overlay;
    Activity activity;
    TextView agentSelection;
    TextView ringTimeout;
    CardView card;

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.save_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the save icon triggers save(); the keyboard is hidden first, and only when some
        // view has focus, since there is no window token to use otherwise.
        if (item.getItemId() == R.id.save_icon) {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null)
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

            save();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_add_department_agents, container, false);
        // Required for onCreateOptionsMenu to be called, which is what puts the save icon in the
        // toolbar.
        setHasOptionsMenu(true);
        addDeptAgent = new AddDepartmentAgent();
        ringtimeouteditText = v.findViewById(R.id.ringtimeouteditText);
        addAgent = v.findViewById(R.id.addAgent);
        agentspinner = v.findViewById(R.id.agentspinner);
        layout = v.findViewById(R.id.cardView4);
        recyclerView = v.findViewById(R.id.recycler_view);
        agentSelection = v.findViewById(R.id.textView6);
        ringTimeout = v.findViewById(R.id.textView5);
        card = v.findViewById(R.id.cardView4);
        intent = getActivity().getIntent();
        context = getContext();
        activity = getActivity();
        // Touching the card hides the keyboard; returning true consumes the touch.
        layout.setOnTouchListener((v1, event) -> {
            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(getActivity().getWindow().getDecorView().getRootView().getWindowToken(), 0);
            return true;
        });

        // Reads the intent field, so it must run after intent is assigned above; agents it adds
        // show up because the adapter is built on the same agentList.
        addSavedAgents();
        agentAdapter = new AddAgentRecyclerViewAdapter(agentList, this);
        // Timeout field defaults to 30 and is reset to 30 after each agent is added.
        ringtimeouteditText.setText("30", TextView.BufferType.EDITABLE);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        // ItemMoveCallback wraps the adapter so ItemTouchHelper's move events reach it; attaching
        // touchHelper here is what makes requestDrag work.
        ItemTouchHelper.Callback callback = new ItemMoveCallback(agentAdapter);
        touchHelper = new ItemTouchHelper(callback);
        touchHelper.attachToRecyclerView(recyclerView);
        recyclerView.setAdapter(agentAdapter);
        Overlay = v.findViewById(R.id.Overlay);

        agentNames = getActivity().getIntent().getStringArrayListExtra("listitems");
        agentIds = getActivity().getIntent().getStringArrayListExtra("lisids");

        // An empty list of either names or ids shows a message and finishes the hosting activity,
        // since no agent could be picked.
        if (agentNames.size() == 0 || agentIds.size() == 0) {
            Toast.makeText(context, "At least 1 agent is required to add a department.", Toast.LENGTH_SHORT).show();
            activity.finish();
        }

        // The department fields arrive as a JSON string in the "params" extra; a parse failure is
        // only printed.
        try {
            params = new JSONObject(getActivity().getIntent().getStringExtra("params"));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, R.layout.spinner_add_campaign_list, agentNames);
        adapter.setDropDownViewResource(R.layout.spinner_add_campaign_list);
        agentspinner.setAdapter(adapter);
        agentspinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int which, long id) {
                selectedAgentPosition = which;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        // Example: timeout "45" with the spinner at position 2 appends an agent with agentIds[2],
        // agentNames[2] and timeout 45 at the end, scrolls to it and resets the field to "30". An
        // empty field only shows "Invalid Timeout.".
        addAgent.setOnClickListener(v12 -> {

            if (InputValidatorUtility.isNullOrEmpty(ringtimeouteditText.getText().toString())) {
                Toast.makeText(activity, "Invalid Timeout.", Toast.LENGTH_SHORT).show();
            } else {
                addDeptAgent.setTimeout(Integer.parseInt(ringtimeouteditText.getText().toString()));
                // selectedAgentPosition is the last spinner position reported by the listener. It starts at 0, so the
                // first agent is used if nothing was picked.
                addDeptAgent.setId(agentIds.get(selectedAgentPosition));
                addDeptAgent.setName(agentNames.get(selectedAgentPosition));
                agentList.add(addDeptAgent);
                addDeptAgent = new AddDepartmentAgent();
                agentAdapter.notifyDataSetChanged();
                recyclerView.smoothScrollToPosition(agentList.size() - 1);
                ringtimeouteditText.setText("30", TextView.BufferType.EDITABLE);
            }
        });
        // Turns on CHANGING animations for the card's layout transition so size changes inside it
        // are animated.
        card.getLayoutTransition().enableTransitionType(LayoutTransition.CHANGING);

        return v;
    }

    /**
     * Builds one JSON object per agent in list order, e.g. two agents give
     * [{"id":…,"timeout":30,"name":…},{…}], stores it as params.agents, then blocks touches and
     * shows the overlay. Neither is undone here; both callbacks start DepartmentActivity instead.
     */
    private void save() {
        try {
            if (agentList.isEmpty()) {
                Toast.makeText(getActivity(), "Please add at least one agent", Toast.LENGTH_SHORT).show();
            } else {
                jsonArray = new JSONArray();
                for (int i = 0; i < agentList.size(); i++) {

                    jsonArrayObject = new JSONObject();
                    jsonArrayObject.put("id", agentList.get(i).getId());
                    jsonArrayObject.put("timeout", agentList.get(i).getTimeout());
                    jsonArrayObject.put("name", agentList.get(i).getName());
                    jsonArray.put(jsonArrayObject);
                }
                params.put("agents", jsonArray);

                getActivity().getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                Overlay.setVisibility(View.VISIBLE);

                JSONArray json_data = new JSONArray();
                json_data.put(params);

                // With an "id" extra the id is appended as a path segment and the request is a
                // PUT; without it the request is a POST to the base path.
                URIBuilder builder = new URIBuilder();
                builder.setScheme("https").setHost("api.voiceapp.example").setPath("/v1/department");
                if (getActivity().getIntent().hasExtra("id")) {
                    String id = getActivity().getIntent().getStringExtra("id");
                    // The id is also placed in the body, so the object later written into the
                    // cache carries it.
                    params.put("id", getActivity().getIntent().getStringExtra("id"));
                    volley(builder.toString() + "/" + id, Request.Method.PUT, id);
                } else {
                    volley(builder.toString(), Request.Method.POST, null);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Called by the adapter (given this fragment as its listener) when a row's drag should begin.
     */
    @Override
    public void requestDrag(RecyclerView.ViewHolder viewHolder) {
        touchHelper.startDrag(viewHolder);
    }

    /**
     * The method is passed through so the callback can choose its message and only patch the cache
     * for updates; id is used only in that cache patch.
     */
    private void volley(String url, int method, String id) {
        VolleySingletonUtility.makeJsonRequest(url, method, context, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {

                if (method == Request.Method.POST) {
                    Toast.makeText(context, "Department Added", Toast.LENGTH_SHORT).show();
                } else if (method == Request.Method.PUT) {
                    Toast.makeText(context, "Department Updated", Toast.LENGTH_SHORT).show();
                    // Replaces every cached department whose "id" equals the edited id with
                    // params, keeping the stored list in step without a refetch. Any JSON error,
                    // such as an entry without "id", ends the loop early.
                    if (StorageUtility.getString("departments", context) != null) {
                        String departmentsJson = StorageUtility.getString("departments", context);
                        JSONArray departmentsArray = null;
                        try {
                            departmentsArray = new JSONArray(departmentsJson);
                            for (int i = 0; i < departmentsArray.length(); i++) {
                                if (departmentsArray.getJSONObject(i).getString("id").equals(id)) {
                                    departmentsArray.put(i, params);
                                }
                            }
                        } catch (JSONException ignored) { }
                        // If the cached string cannot be parsed at all, departmentsArray stays
                        // null and the cache is left as it was.
                        if (departmentsArray != null)
                            StorageUtility.setString("departments", departmentsArray.toString(), context);
                    }
                }
                // If the fragment is no longer attached when the response arrives, navigation is
                // skipped.
                if (getActivity() != null) {
                    Intent intent = new Intent(getActivity(), DepartmentActivity.class);
                    // CLEAR_TOP returns to an existing DepartmentActivity and removes the
                    // activities above it.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // Errors show a message and navigate back the same way, again only while the
                // fragment is attached.
                Intent intent = new Intent(context, DepartmentActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), "An Error occurred", Toast.LENGTH_SHORT).show();
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Loads agents from the "agents" extra JSON array. The timeout is read as a string and parsed;
     * the id prefers "eid" and falls back to "id" when "eid" is missing. A JSON error stops
     * loading, keeping agents already added.
     */
    public void addSavedAgents() {
        if (intent.hasExtra("agents")) {
            try {
                JSONArray agents = new JSONArray(intent.getStringExtra("agents"));
                for (int i = 0; i < agents.length(); i++) {
                    AddDepartmentAgent agent = new AddDepartmentAgent();
                    agent.setTimeout(Integer.parseInt(agents.getJSONObject(i).getString("timeout")));
                    try {
                        agent.setId(agents.getJSONObject(i).getString("eid"));
                    } catch (JSONException e) {
                        agent.setId(agents.getJSONObject(i).getString("id"));
                    }
                    agent.setName(agents.getJSONObject(i).getString("name"));
                    agentList.add(agent);
                }
            } catch (JSONException ignored) { }
        }
    }
}
