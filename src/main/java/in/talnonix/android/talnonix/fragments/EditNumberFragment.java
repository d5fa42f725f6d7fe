/*
 * Edits one phone-number record, which arrives as a Serializable under the argument key "value",
 * on a screen with a name, a description, a destination spinner and seven groups of SMS templates.
 * Each onResume starts two GET requests at once, one for destinations and one for SMS templates.
 * The screen stays under an overlay with touches blocked until both have finished, and the shared
 * requestCount decides when that lock is lifted. The spinner's listener writes the chosen
 * destination into dest, and the template list callbacks write into smsID. save() reads both,
 * sends them with the name and description in a PUT, and closes the host activity on success.
 */
package in.talnonix.android.talnonix.fragments;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.EditNumberActivity;
import in.talnonix.android.talnonix.adapters.SmsRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.Numbers;
import in.talnonix.android.talnonix.models.SmsTemplate;
import in.talnonix.android.talnonix.utilities.AccessTokenUtilities;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are bound once in onCreateView, while the remaining fields are state shared between
 * the network callbacks, the widget listeners and save().
 */
public class EditNumberFragment extends Fragment{
    EditText name;
    Button save;
    EditText number;
    EditText description;
    Spinner destinationSpinner;
    /**
     * Read in several places: its id is the PUT path, its name picks the initial spinner entry,
     * and its SMS string tells which templates start checked.
     */
    Numbers myNumber;
    /**
     * Holds map.get(position) for the spinner position last reported: an entry gives "key||id"
     * such as "agent||5", and a header position gives its label text such as "Agents". It is null
     * until the listener first fires, and save() sends it as "destination".
     */
    String dest;
    RecyclerView mRecyclerView;
    /**
     * Adapter for category 0, agent missed-call templates; each adapter field below belongs to the
     * recycler view declared just above it.
     */
    RecyclerView.Adapter mAdapter;
    RecyclerView.LayoutManager mLayoutManager;
    /**
     * Shown, together with FLAG_NOT_TOUCHABLE on the window, while the loads or a save are in
     * flight.
     */
    RelativeLayout overlay;

    RecyclerView callerMissedRecyclerView;
    RecyclerView.Adapter callerMissedRecyclerAdapter;
    RecyclerView.LayoutManager callerMissedLayoutManager;

    RecyclerView departmentMissedRecyclerView;
    RecyclerView.Adapter departmentMissedAdapter;
    RecyclerView.LayoutManager departmentMissedLayoutManager;

    RecyclerView agentSmsReceivedRecyclerView;
    RecyclerView.Adapter agentSmsReceivedAdapter;
    RecyclerView.LayoutManager agentSmsReceivedLayoutManager;

    RecyclerView callerSmsReceivedRecyclerView;
    RecyclerView.Adapter callerSmsReceivedAdapter;
    RecyclerView.LayoutManager callerSmsReceivedLayoutManager;

    RecyclerView answeredOnIvrSmsRecyclerView;
    RecyclerView.Adapter answeredOnIvrSmsAdapter;
    RecyclerView.LayoutManager answeredOnIvrSmsLayoutManager;

    RecyclerView answeredOnAutoAttendantRecyclerView;
    RecyclerView.Adapter answeredOnAutoAttendantAdapter;
    RecyclerView. LayoutManager answeredOnAutoAttendantlayoutManager;

    RadioGroup agentMissedSms;
    RadioGroup callerMissedSms;
    RadioGroup departmentMissedSms;
    RadioGroup agentReceivedSms;
    RadioGroup callerReceivedSms;
    RadioGroup ivrAnswerSms;
    RadioGroup autoAttendantSms;

    /**
     * One slot per SMS category, in the order fetchSmsTemplates uses (0 agent missed ... 6 auto
     * attendant), with -1 meaning nothing chosen. Each slot is set by its category adapter's
     * callback with the value that callback passes. save() joins the slots that are not -1, so
     * {-1, 12, -1, -1, 7, -1, -1} becomes "12,7".
     */
    int smsID[] = {-1, -1, -1, -1, -1, -1, -1};

    /**
     * Counts finished loads (answered or failed) from fetchDestinations and fetchSmsTemplates, from
     * 0 on each resume. The overlay and the touch block go away only when it reaches 2, so the
     * screen stays locked until both have finished, in either order.
     */
    int requestCount = 0;
    /**
     * Spinner position of the destination whose name equals myNumber.getName(); if several match,
     * the last one wins. With no match it keeps its earlier value, which is 0 (the "Agents"
     * header) on the first load.
     */
    int selected;

    /**
     * Tag passed to Logger.error by both parse-error handlers.
     */
    String TAG = "EditNumberFragment";
    /**
     * Static, so one list is shared by every instance and outlives the fragment. Each template
     * load replaces it with the ids of templates that start checked because they are already
     * assigned.
     */
    public static List<Integer> sl_id;

    /**
     * Binds every view and gives each of the seven recycler views its own LinearLayoutManager,
     * because a layout manager serves only one RecyclerView. It then fills the fields from the
     * argument. No request starts here; onResume starts them, after the view and these fields
     * exist.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_edit_number, container, false);

        name = view.findViewById(R.id.editDidName);
        number = view.findViewById(R.id.editDidNumber);
        description = view.findViewById(R.id.editDidDescription);
        destinationSpinner = view.findViewById(R.id.destinationSpinner);
        save = view.findViewById(R.id.saveButton);
        overlay = view.findViewById(R.id.callEditOverlay);

        agentMissedSms = view.findViewById(R.id.agentMissedCallsSms);
        callerMissedSms = view.findViewById(R.id.callerMIssedCallsSms);
        departmentMissedSms = view.findViewById(R.id.departmentMissedCallsSms);
        callerReceivedSms = view.findViewById(R.id.callerReceivedCallSms);
        ivrAnswerSms = view.findViewById(R.id.ivrAnswerSms);
        agentReceivedSms = view.findViewById(R.id.agentReceivedCallSms);
        autoAttendantSms = view.findViewById(R.id.autoAttendantSms);

        mRecyclerView = view.findViewById(R.id.smsMissedCallRecyclerView);
        mLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLayoutManager);

        callerMissedRecyclerView = view.findViewById(R.id.callerMissedCallRecyclerView);
        callerMissedLayoutManager = new LinearLayoutManager(getActivity());
        callerMissedRecyclerView.setLayoutManager(callerMissedLayoutManager);

        departmentMissedRecyclerView = view.findViewById(R.id.departmnetMissedRecyclerView);
        departmentMissedLayoutManager = new LinearLayoutManager(getActivity());
        departmentMissedRecyclerView.setLayoutManager(departmentMissedLayoutManager);

        agentSmsReceivedRecyclerView = view.findViewById(R.id.agentSmsReceivedRecyclerView);
        agentSmsReceivedLayoutManager = new LinearLayoutManager(getActivity());
        agentSmsReceivedRecyclerView.setLayoutManager(agentSmsReceivedLayoutManager);

        callerSmsReceivedRecyclerView = view.findViewById(R.id.callerSmsReceivedRecyclerView);
        callerSmsReceivedLayoutManager = new LinearLayoutManager(getActivity());
        callerSmsReceivedRecyclerView.setLayoutManager(callerSmsReceivedLayoutManager);

        answeredOnIvrSmsRecyclerView = view.findViewById(R.id.answeredOnIvrSmsRecyclerView);
        answeredOnIvrSmsLayoutManager = new LinearLayoutManager(getActivity());
        answeredOnIvrSmsRecyclerView.setLayoutManager(answeredOnIvrSmsLayoutManager);

        answeredOnAutoAttendantRecyclerView = view.findViewById(R.id.answeredOnAutoAttendantRecyclerView);
        answeredOnAutoAttendantlayoutManager = new LinearLayoutManager(getActivity());
        answeredOnAutoAttendantRecyclerView.setLayoutManager(answeredOnAutoAttendantlayoutManager);

        // There is no null check, so the fragment must be created with arguments that hold a
        // Numbers under "value".
        myNumber = (Numbers) getArguments().getSerializable("value");

        // The literal text "null" counts as no value and leaves the field empty; getDidName itself
        // must not return Java null, or equals throws.
        if(!myNumber.getDidName().equals("null")) {
            name.setText(myNumber.getDidName());
        }
        number.setText(myNumber.getNumber());
        // The number itself is shown but cannot be edited. It identifies the record, and save()
        // addresses it by myNumber.getId().
        number.setEnabled(false);
        if (!myNumber.getDidDescription().equals("null")) {
            description.setText(myNumber.getDidDescription());
        }

        // The context check keeps a click that arrives after the fragment has detached from
        // sending a request.
        save.setOnClickListener(view1 -> {
            if(getContext() != null) {
                save();
            }
        });
        return view;
    }

    /**
     * GETs the destination lists and flattens them into one spinner. For each of seven categories
     * it adds a disabled header row followed by that category's entries, and records for every
     * position the value to send as destination.
     */
    void fetchDestinations() {

        // The lock is set before the request; whichever of the two loads finishes second lifts it.
        if(getContext() != null) {
            overlay.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.voiceapp.example");
        builder.setPath("/v1/destinations");

        VolleySingletonUtility.makeRequest(builder.toString(),
                Request.Method.GET,
                getContext(),
                new VolleyResponseListener() {
                    @Override
                    public void onResponse(String response) {

                        // A response that arrives after the view is gone is dropped without
                        // counting, so later UI calls do not touch a destroyed view.
                        if(getView() == null || getActivity() == null) return;

                        // The counter is shared with fetchSmsTemplates and loadFinished; the cap
                        // keeps it at 2 once both loads have finished.
                        if(requestCount < 2) {
                            requestCount++;
                        }
                        // Unlocking happens before parsing, so a JSON error below still leaves the
                        // screen usable. The cast needs the host to be EditNumberActivity.
                        if(requestCount == 2) {
                            if(getContext() == null) return;
                            overlay.setVisibility(View.GONE);
                            ((EditNumberActivity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        }

                        try {
                            // labels[i] is the spinner position of category i's header. Example:
                            // with 2 agents, 0 voicemails and 1 IVR, the rows are 0 "Agents", 1-2
                            // agents, 3 "Voicemails", 4 "IVRs", 5 the IVR, so labels starts {0, 3,
                            // 4, ...}.
                            int[] labels = {0, 0, 0, 0, 0, 0, 0};
                            List<String> spinnerArray = new ArrayList<>();
                            // Maps a spinner position to what save() sends: the label text for
                            // headers, and key + "||" + id for entries.
                            final Map<Integer, String> map = new HashMap<>();
                            JSONObject jsonObject = new JSONObject(response);

                            // Categories are read in this fixed order, each under its JSON key.
                            // getJSONArray throws if any key is missing, which ends the whole
                            // parse, so the spinner gets no new adapter and listener.
                            for(int i = 0; i < 7; i++) {
                                String key = "";
                                labels[i] = spinnerArray.size();
                                switch (i) {
                                    case 0:
                                        map.put(spinnerArray.size(), "Agents");
                                        spinnerArray.add("Agents");
                                        key = "agent";
                                        break;
                                    case 1:
                                        map.put(spinnerArray.size(), "Voicemails");
                                        spinnerArray.add("Voicemails");
                                        key = "voicemail";
                                        break;
                                    case 2:
                                        map.put(spinnerArray.size(), "IVRs");
                                        spinnerArray.add("IVRs");
                                        key = "ivr";
                                        break;
                                    case 3:
                                        map.put(spinnerArray.size(), "Departments");
                                        spinnerArray.add("Departments");
                                        key = "department";
                                        break;
                                    case 4:
                                        map.put(spinnerArray.size(), "Time Conditions");
                                        spinnerArray.add("Time Conditions");
                                        key = "time_condition";
                                        break;
                                    case 5:
                                        map.put(spinnerArray.size(), "Auto Attendants");
                                        spinnerArray.add("Auto Attendants");
                                        key = "auto_attend";
                                        break;
                                    case 6:
                                        map.put(spinnerArray.size(), "Other");
                                        spinnerArray.add("Other");
                                        key = "hangup";
                                        break;
                                }
                                JSONArray jsonArray = jsonObject.getJSONArray(key);
                                for(int j = 0; j < jsonArray.length(); j++) {
                                    // spinnerArray.size() is read before the add below, so
                                    // selected becomes exactly the index this entry is about to
                                    // take.
                                    if(myNumber.getName().equals(jsonArray.getJSONObject(j).getString("name"))) {
                                        selected = spinnerArray.size();
                                    }
                                    // The map entry is put before the add, for the same reason:
                                    // its key equals the entry's position.
                                    map.put(spinnerArray.size(), key + "||" + jsonArray.getJSONObject(j).getString("id"));
                                    spinnerArray.add(jsonArray.getJSONObject(j).getString("name"));
                                }
                            }
                            // The adapter is built only while attached, because it needs a
                            // Context; the selection and listener below are still applied either
                            // way.
                            if(getContext() != null) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_dropdown_item, spinnerArray) {
                                    // Header positions return false, so the dropdown does not let
                                    // them be picked.
                                    @Override
                                    public boolean isEnabled(int position) {
                                        for(int i = 0; i < 7; i++) {
                                            if(position == labels[i])
                                                return false;
                                        }
                                        return true;
                                    }

                                    @Override
                                    public View getDropDownView(int position, View convertView, ViewGroup parent) {
                                        View view = super.getDropDownView(position, convertView, parent);
                                        TextView textView = (TextView) view;
                                        CheckedTextView checkedTextView = (CheckedTextView) view;
                                        for(int i = 0; i < 7; i++) {
                                            if(position == labels[i]) {
                                                checkedTextView.setCheckMarkDrawable(null);
                                                textView.setTextColor(Color.BLACK);
                                                textView.setTypeface(null, Typeface.BOLD);
                                                textView.setTextSize(18);
                                                return view;
                                            }
                                        }

                                        // Entries get the theme's single-choice indicator, found
                                        // through listChoiceIndicatorSingle, while headers have
                                        // their check mark removed above.
                                        TypedValue tv = new TypedValue();
                                        getContext().getTheme().resolveAttribute(android.R.attr.listChoiceIndicatorSingle, tv, true);
                                        checkedTextView.setCheckMarkDrawable(tv.resourceId);
                                        textView.setTextColor(Color.DKGRAY);
                                        textView.setTypeface(null, Typeface.NORMAL);
                                        textView.setTextSize(16);
                                        return view;
                                    }
                                };
                                adapter.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
                                destinationSpinner.setAdapter(adapter);
                            }

                            // The selection is set before the listener is attached; dest changes
                            // only through that listener, so it stays as it was until the spinner
                            // reports a selection.
                            destinationSpinner.setSelection(selected);
                            destinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // The spinner index is looked up directly in map, which holds
                                    // every position from 0 to the list size minus 1.
                                    dest = map.get(i);
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                        } catch (JSONException e) {
                            // On a parse error the problem is logged and the spinner keeps
                            // whatever it showed before; requestCount has already been counted
                            // above.
                            Logger.error(TAG, "EditNumberFragment.fetchDestinations: Error occurred while parsing destinations", e, true);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // A failed load counts as finished too, so it does not keep the screen locked.
                        if(getView() == null || getActivity() == null) return;
                        loadFinished();
                    }
                });
    }

    /**
     * Builds the comma-joined template ids from smsID, locks the screen and PUTs the edited fields
     * to the record's URL. On success it closes the activity; on failure it unlocks the screen for
     * a retry.
     */
    void save() {
        String sms_template = "";
        // Slots are joined in category order; the trailing comma is cut afterwards, and when every
        // slot is -1 the string stays empty.
        for(int i = 0; i < 7; i++) {
            if(smsID[i] != -1) {
                sms_template += smsID[i] + ",";
            }
        }
        if(sms_template.length() > 0)
            sms_template = sms_template.substring(0, sms_template.length() - 1);

        if(getContext() != null) {
            // Disabling the button as well as blocking touches stops a second PUT from starting
            // while one is pending.
            save.setEnabled(false);
            overlay.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            AccessTokenUtilities.refreshToken(getContext());
        }

        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.voiceapp.example");
        // The record is addressed by myNumber's id; the number field is read-only and is not sent.
        builder.setPath("/v1/my_number/" + myNumber.getId());

        String url = builder.toString();

        // The body carries the edited name, the description, dest (null if the spinner never
        // reported a selection) and the joined template ids.
        Map<String, String> body = new HashMap<>();
        body.put("name", name.getText().toString());
        body.put("description", description.getText().toString());
        body.put("destination", dest);
        body.put("sms_template", sms_template);

        VolleySingletonUtility.makeRequest(url,
                Request.Method.PUT,
                getContext(),
                body,
                new VolleyResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        if(getView() == null || getActivity() == null) return;
                        overlay.setVisibility(View.GONE);
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        // Success closes the host activity, which ends this edit screen; the
                        // overlay is cleared first.
                        getActivity().finish();
                    }

                    @Override
                    public void onError(VolleyError error) {
                        // On error the overlay and touch block are cleared and the button enabled
                        // again, so that the screen is usable and the save can be retried.
                        if(getView() == null || getActivity() == null) return;
                        save.setEnabled(true);
                        overlay.setVisibility(View.GONE);
                        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                });
    }

    /**
     * sms_assigned is a comma-separated list of template ids already given to the number, as
     * returned by myNumber.getSms(). It GETs every template, sorts them into seven categories by
     * type, and rebuilds each category's radio group and list, checking the assigned ones.
     */
    void fetchSmsTemplates(String sms_assigned) {
        if(getContext() != null) {
            overlay.setVisibility(View.VISIBLE);
            getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            AccessTokenUtilities.refreshToken(getContext());
        }

        // Empty parts keep 0 in sms, so "12,,7" gives {12, 0, 7} and "" gives {0}. A non-numeric
        // part throws NumberFormatException here, before any request is made.
        String[] smsAssigned = sms_assigned.split(",");
        int[] sms = new int[smsAssigned.length];

        for(int i = 0; i < smsAssigned.length; i++) {
            if(!smsAssigned[i].isEmpty()) {
                sms[i] = Integer.parseInt(smsAssigned[i]);
            }
        }

        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.voiceapp.example");
        builder.setPath("/v1/sms_templates");

        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, getContext(), new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // Same count-and-unlock step as in fetchDestinations, which also runs before
                // parsing, so the lock is lifted even if the JSON is bad.
                if(getView() == null || getActivity() == null) return;
                if(requestCount < 2) {
                    requestCount++;
                }
                if(requestCount == 2) {
                    overlay.setVisibility(View.GONE);
                    if(getActivity() != null) {
                        ((EditNumberActivity) getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                    }
                }

                // Seven buckets, indexed like smsID and the switch below; a template whose type
                // matches no case is dropped.
                List<List<SmsTemplate>> arrays = new ArrayList<>();

                for (int i = 0; i < 7; i++) {
                    arrays.add(new ArrayList<>());
                }
                try {
                    // The body must be a JSON array of objects; a missing field makes getInt or
                    // getString throw. That ends the parse before the radio groups are cleared, so
                    // they keep the previous load's buttons.
                    JSONArray jsonArray = new JSONArray(response);
                    for(int j = 0; j < jsonArray.length(); j++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(j);

                        SmsTemplate smsTemplate = new SmsTemplate();
                        smsTemplate.setId(jsonObject.getInt("id"));
                        smsTemplate.setName(jsonObject.getString("name"));
                        smsTemplate.setType(jsonObject.getString("type"));
                        smsTemplate.setStatus(jsonObject.getInt("status"));
                        smsTemplate.setDefault_sms(jsonObject.getInt("default_sms"));
                        smsTemplate.setMessage(jsonObject.getString("message"));

                        switch (smsTemplate.getType()) {
                            case "agent_sms_missed_call" :
                                arrays.get(0).add(smsTemplate);
                                break;
                            case "caller_sms_missed_call" :
                                arrays.get(1).add(smsTemplate);
                                break;
                            case "department_sms_missed_call" :
                                arrays.get(2).add(smsTemplate);
                                break;
                            case "agent_sms_received_call" :
                                arrays.get(3).add(smsTemplate);
                                break;
                            case "caller_sms_received_call" :
                                arrays.get(4).add(smsTemplate);
                                break;
                            case "answered_on_ivr_sms" :
                                arrays.get(5).add(smsTemplate);
                                break;
                            case "answered_on_auto_attendant_sms" :
                                arrays.get(6).add(smsTemplate);
                                break;
                        }
                    }
                    sl_id = new ArrayList<>();
                    // The buttons of an earlier load go first, so a reload does not add them twice.
                    for(RadioGroup group : new RadioGroup[]{agentMissedSms, callerMissedSms, departmentMissedSms, agentReceivedSms, callerReceivedSms, ivrAnswerSms, autoAttendantSms}) {
                        group.removeAllViews();
                    }
                    // names and ids grow with each template, and after every button a new adapter
                    // is built from them and set on the list. The last adapter, built with all of
                    // the category's templates, is the one left in place. An empty category builds
                    // none and keeps any earlier adapter.
                    for(int i = 0; i < 7; i++) {
                        List<String> names = new ArrayList<>();
                        List<Integer> ids = new ArrayList<>();
                        for (int j = 0; j < arrays.get(i).size(); j++) {
                            if(getContext() != null) {
                                RadioButton button = new RadioButton(getContext());
                                button.setText(arrays.get(i).get(j).getName());
                                names.add(arrays.get(i).get(j).getName());
                                // The view id is the template id, so that RadioGroup.check(id) and
                                // the match with the assigned ids both work on template ids.
                                button.setId(arrays.get(i).get(j).getId());

                                ids.add(arrays.get(i).get(j).getId());

                                // The tint gives enabled buttons gray and disabled ones black.
                                ColorStateList colorStateList = new ColorStateList(
                                        new int[][]{

                                                new int[]{-android.R.attr.state_enabled}, //disabled
                                                new int[]{android.R.attr.state_enabled} //enabled
                                        },
                                        new int[] {

                                                Color.BLACK //disabled
                                                , Color.GRAY //enabled

                                        }
                                );
                                button.setButtonTintList(colorStateList);

                                // Compares the template id with every parsed assigned id; sms has
                                // the same length as smsAssigned.
                                boolean alreadyAssigned = false;
                                for(int k = 0; k < smsAssigned.length; k++) {
                                    if(button.getId() == sms[k]) {
                                        alreadyAssigned = true;
                                    }
                                }

                                // The category index picks the radio group, the list, the adapter
                                // field and the smsID slot that a template feeds.
                                switch (i) {
                                    case 0:
                                        agentMissedSms.addView(button);
                                        if(alreadyAssigned) {
                                            sl_id.add(button.getId());
                                            // Assigned templates start checked and are recorded in
                                            // sl_id; their smsID slot is not set here.
                                            agentMissedSms.check(button.getId());
                                        }
                                        // The adapter's callback writes the value it is passed
                                        // into slot 0, which save() later reads.
                                        mAdapter = new SmsRecyclerViewAdapter(names, ids, getContext(), position -> {
                                            smsID[0] = position;
                                        });
                                        mRecyclerView.setAdapter(mAdapter);
                                        break;
                                    case 1:
                                        callerMissedSms.addView(button);
                                        if(alreadyAssigned) {
                                            sl_id.add(button.getId());
                                            callerMissedSms.check(button.getId());
                                        }
                                        callerMissedRecyclerAdapter = new SmsRecyclerViewAdapter(names, ids, getContext(), position -> {
                                            smsID[1] = position;
                                        });
                                        callerMissedRecyclerView.setAdapter(callerMissedRecyclerAdapter);
                                        break;
                                    case 2:
                                        departmentMissedSms.addView(button);
                                        if(alreadyAssigned) {
                                            sl_id.add(button.getId());
                                            departmentMissedSms.check(button.getId());
                                        }
                                        departmentMissedAdapter = new SmsRecyclerViewAdapter(names, ids, getContext(), position -> {
                                            smsID[2] = position;
                                        });
                                        departmentMissedRecyclerView.setAdapter(departmentMissedAdapter);
                                        break;
                                    case 3:
                                        agentReceivedSms.addView(button);
                                        if(alreadyAssigned) {
                                            sl_id.add(button.getId());
                                            agentReceivedSms.check(button.getId());
                                        }
                                        agentSmsReceivedAdapter = new SmsRecyclerViewAdapter(names, ids, getContext(), position -> {
                                            smsID[3] = position;
                                        });
                                        agentSmsReceivedRecyclerView.setAdapter(agentSmsReceivedAdapter);
                                        break;
                                    case 4:
                                        callerReceivedSms.addView(button);
                                        if(alreadyAssigned) {
                                            sl_id.add(button.getId());
                                            callerReceivedSms.check(button.getId());
                                        }
                                        callerSmsReceivedAdapter = new SmsRecyclerViewAdapter(names, ids, getContext(), position -> {
                                            smsID[4] = position;
                                        });
                                        callerSmsReceivedRecyclerView.setAdapter(callerSmsReceivedAdapter);
                                        break;
                                    case 5:
                                        ivrAnswerSms.addView(button);
                                        if(alreadyAssigned) {
                                            sl_id.add(button.getId());
                                            ivrAnswerSms.check(button.getId());
                                        }
                                        answeredOnIvrSmsAdapter = new SmsRecyclerViewAdapter(names, ids, getContext(), position -> {
                                            smsID[5] = position;
                                        });
                                        answeredOnIvrSmsRecyclerView.setAdapter(answeredOnIvrSmsAdapter);
                                        break;
                                    case 6:
                                        autoAttendantSms.addView(button);
                                        if(alreadyAssigned) {
                                            sl_id.add(button.getId());
                                            autoAttendantSms.check(button.getId());
                                        }
                                        answeredOnAutoAttendantAdapter = new SmsRecyclerViewAdapter(names, ids, getContext(), position -> {
                                            smsID[6] = position;
                                        });
                                        answeredOnAutoAttendantRecyclerView.setAdapter(answeredOnAutoAttendantAdapter);
                                        break;
                                }
                            }
                        }
                    }

                } catch (JSONException e) {
                    // The error is logged, and any groups already rebuilt before the exception
                    // stay as built.
                    Logger.error(TAG, "EditNumberFragment.fetchSmsTemplates.onResponse: Error occurred while sms template details", e, true);
                }
            }

            @Override
            public void onError(VolleyError error) {
                // A failed load counts as finished too, so it does not keep the screen locked.
                if(getView() == null || getActivity() == null) return;
                loadFinished();
            }
        });
    }

    /**
     * Counts a failed load as finished; the second finished load takes the overlay and the touch
     * block away, as the answered loads do.
     */
    private void loadFinished() {
        // Uses the same cap and threshold as the response path, so a mix of one success and one
        // failure still unlocks at 2. Callers check getActivity first, because this method calls
        // it without a check.
        if(requestCount < 2) {
            requestCount++;
        }
        if(requestCount == 2) {
            overlay.setVisibility(View.GONE);
            getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        }
    }

    /**
     * Every resume resets the counter and runs both loads again, so the screen is locked anew and
     * the spinner and radio groups are rebuilt. The reset must come before the requests start, or
     * an earlier count would unlock the screen too soon.
     */
    @Override
    public void onResume() {
        requestCount = 0;
        fetchDestinations();
        fetchSmsTemplates(myNumber.getSms());
        super.onResume();
    }
}
