/*
 * Runs a bottom-sheet filter menu for the call log screen, with one saved filter per ViewPager
 * tab. On open it copies the current tab's saved values from static per-tab fields into working
 * fields, restores the widgets from them, and loads the option lists for numbers, agents,
 * departments, IVRs and agent groups from cache and the network. The user edits values in overlay
 * cards that are shown over the main menu and hidden again. Done reads the widgets and Reset
 * clears everything; both then dismiss the sheet and call refresh. refresh writes the working
 * values back into the tab's static fields and restarts CallLogsActivity on that tab. Because the
 * saved state lives in static fields, it outlives each fragment instance and each activity
 * restart.
 */
package in.talnonix.android.talnonix.fragments;

import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.activities.CallLogsActivity;
import in.talnonix.android.talnonix.adapters.CallLogsFilterRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.DateTimePickerListener;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.CdrFilter;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds working copies of one tab's filter while the sheet is open. Static fields carry the saved
 * filters between instances, so a fresh fragment always starts from whatever the last Done or
 * Reset stored.
 */
public class CallLogFilterMainMenuFragment extends BottomSheetDialogFragment {

    /**
     * Index of the ViewPager tab, read in onCreateView. It chooses which static field set is
     * loaded and, in refresh, written back: 0 uses the Incoming set, 1 the ctc set, and any other
     * index the broadcast set.
     */
    private int position;
    private TextView selectedStartDate, selectedEndDate, doneTextView,
            backKeywordTextView,
            resetFiltersTextView, backdurationTextView, backMyNumberTextView,
            backkeywordsTextView, myNumberCardViewLabel;

    /**
     * These cards are overlay panels inside the sheet. keywordsCardView holds the service
     * checkboxes, durationCardView the operator and duration input, keywordCardView the result and
     * notes radios, and myNumberCardView one list that is reused for numbers, agents, departments,
     * IVRs and agent groups.
     */
    private CardView keywordsCardView, durationCardView, keywordCardView, myNumberCardView;
    private SearchView searchView;
    private EditText durationEditText;
    private CheckBox agentCheckBox, departmentCheckBox, ivrCheckBox,
            callBroadcastCheckBox, clickToCallCheckBox, autoAttendantCheckBox, voiceMailCheckBox;
    private RecyclerView myNumberRecyclerView;
    /**
     * Rebuilt each time one of the five list rows is tapped, so the shared RecyclerView always
     * shows the list for the row tapped last.
     */
    private RecyclerView.Adapter myNumberAdapter;

    /**
     * Static, so the checkbox states survive between openings of the sheet. Unlike the per-tab
     * strings, one set is shared by all tabs.
     */
    private static boolean agentKeywordChecked = false, departmentKeywordChecked = false, ivrKeywordChecked = false, callBroadcastKeywordChecked = false, clickToCallKeywordChecked = false, autoAttendantKeywordChecked = false, voiceMailKeywordChecked = false;

    private RadioButton answeredCallRadioButton, missedCallRadioButton, callTypeInboundRadioButton, callTypeOutboundRadioButton;
    private LinearLayout startDateLinearLayout, endDateLinearLayout, myNumberLinearLayout, agentLinearLayout,
            departmentLinearLayout, ivrLinearLayout, keywordsLinearLayout, durationLinearLayout, resultLinearLayout, agentGroupLinearLayout;
    private RadioGroup callStatusRadioGroup, callTypeRadioGroup, resultRadioGroup, notesRadioGroup, operatorRadioGroup;
    /**
     * myCalendar keeps the last picked date and sets the starting day of both date pickers.
     * calendar stands for "now" and is reset with Calendar.getInstance() before each use, because
     * add() mutates it.
     */
    private Calendar myCalendar = Calendar.getInstance(), calendar = Calendar.getInstance();
    /**
     * Date-only format. Parsing the shown "yyyy-MM-dd HH:mm" text with it reads just the leading
     * date, because DateFormat.parse(String) does not need to consume the whole string, so the
     * result is midnight of that day.
     */
    private SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
    /**
     * Format of the text shown in both date views and stored in startDateTime and endDateTime.
     */
    private SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
    private String callerId = "", selectedCallType = "", selectedCallDirection = "";
    /**
     * Maps each operator radio button label to the comparison symbol stored in operatorValue. It
     * is filled in onCreateView.
     */
    private Map<String, String> operator = new HashMap<>();
    /**
     * Saved filter state. Suffix Incoming belongs to tab 0, ctc to tab 1 and broadcast to any
     * other tab. startDateTime, endDateTime and services have no per-tab copies and apply to all
     * tabs. The unsuffixed checked* strings are static working copies that onCreateView overwrites
     * on each open. checkedAgentOrAgentGroup* values are only ever written by refresh.
     */
    public static String startDateTime = "", endDateTime = "", services = "",
            checkedAgentsid = "", checkedAgentGroupsid = "", checkedDepartmentsid = "", checkedNumbers = "", checkedNumbersid = "", checkedIvrid = "",
            durationIncoming = "", durationctc = "", durationbroadcast = "", resultIncoming = "", resultctc = "", resultbroadcast = "", notesIncoming = "", notesctc = "", notesbroadcast = "",
            callerIdIncoming = "", callerIdctc = "", callerIdbroadcast = "",
            checkedNumbersIncoming = "", checkedNumbersctc = "", checkedNumbersbroadcast = "",
            checkedNumbersidIncoming = "", checkedNumbersidctc = "", checkedNumbersidbroadcast = "",
            checkedDepartmentIdIncoming = "", checkedDepartmentIdsctc = "", checkedDepartmentIdbroadcast = "",
            checkedIvrIdIncoming = "", checkedIvrIdsctc = "", checkedIvrIdbroadcast = "",
            checkedAgentOrAgentGroupIncoming = "", checkedAgentOrAgentGroupctc = "", checkedAgentOrAgentGroupbroadcast = "",
            checkedAgentsIdIncoming = "", checkedAgentsIdctc = "", checkedAgentsIdbroadcast = "",
            checkedAgentGroupsIdIncoming = "", checkedAgentGroupsIdctc = "", checkedAgentGroupsIdbroadcast = "",
            operatorValueIncoming = "", operatorValuectc = "", operatorValuebroadcast = "",
            directionIncoming = "", directionctc = "", directionbroadcast = "";
    /**
     * Working operator symbol for the current tab, one of the values in the operator map or empty.
     */
    private static String operatorValue = "";

    /**
     * Option lists for the shared list card. numberList, ivrList and agentGroupList become empty
     * lists as soon as their fetch starts. agentList and deptList stay null until
     * parseDestinations meets a non-empty array.
     */
    private List<CdrFilter> numberList = null, ivrList = null, agentList = null, deptList = null, agentGroupList = null;

    private static String TAG = "CallLogFilterMainMenuFragment";

    /**
     * Working duration value, result code ("c" or "m") and notes flag ("yes" or "no"). Each is
     * empty when unset.
     */
    private String duration = "", resultCalltype = "", notes = "";
    /**
     * Maps each number alias to its did value, filled by fetchDidNumbers. It is static and never
     * cleared here, so entries build up across openings and a repeated alias keeps the last did
     * seen.
     */
    public static Map<String, String> numbers = new HashMap<>();
    /**
     * Next agent-group page to request. It starts at 1 for each new instance.
     */
    private int agent_group_page = 1;

    public CallLogFilterMainMenuFragment() {
    }

    /**
     * Order matters here. setView must bind the widgets before anything touches them. The tab's
     * values must be loaded before setAppliedFilterData pushes them into the widgets, and the
     * operator map must be filled before the operator listener can fire.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_call_log_filter_main_menu, container, false);
        setView(view);

        // Assumes the hosting activity has a ViewPager with id view_pager; its current page picks
        // the filter set.
        position = ((ViewPager) getActivity().findViewById(R.id.view_pager)).getCurrentItem();
        if (position == 0) {
            callerId = callerIdIncoming;
            checkedNumbers = checkedNumbersIncoming;
            checkedDepartmentsid = checkedDepartmentIdIncoming;
            checkedIvrid = checkedIvrIdIncoming;
            checkedAgentGroupsid = checkedAgentGroupsIdIncoming;
            checkedAgentsid = checkedAgentsIdIncoming;
            checkedNumbersid = checkedNumbersidIncoming;
            operatorValue = operatorValueIncoming;
            duration = durationIncoming;
            resultCalltype = resultIncoming;
            notes = notesIncoming;
            selectedCallDirection = directionIncoming;
        } else if (position == 1) {
            // The ctc tab has no department filter, so its row is hidden and its list card cannot
            // be opened.
            departmentLinearLayout.setVisibility(View.GONE);
            callerId = callerIdctc;
            checkedNumbers = checkedNumbersctc;
            checkedDepartmentsid = checkedDepartmentIdsctc;
            checkedIvrid = checkedIvrIdsctc;
            checkedAgentGroupsid = checkedAgentGroupsIdctc;
            checkedAgentsid = checkedAgentsIdctc;
            checkedNumbersid = checkedNumbersidctc;
            operatorValue = operatorValuectc;
            duration = durationctc;
            resultCalltype = resultctc;
            notes = notesctc;
            selectedCallDirection = directionctc;
        } else {
            callerId = callerIdbroadcast;
            checkedNumbers = checkedNumbersbroadcast;
            checkedDepartmentsid = checkedDepartmentIdbroadcast;
            checkedIvrid = checkedIvrIdbroadcast;
            checkedAgentGroupsid = checkedAgentGroupsIdbroadcast;
            checkedAgentsid = checkedAgentsIdbroadcast;
            checkedNumbersid = checkedNumbersidbroadcast;
            operatorValue = operatorValuebroadcast;
            duration = durationbroadcast;
            resultCalltype = resultbroadcast;
            notes = notesbroadcast;
            selectedCallDirection = directionbroadcast;
        }


        // Keys must match the operator radio button labels exactly. A label missing here makes the
        // lookup in the listener yield null.
        operator.put("Greater Than", ">");
        operator.put("Less Than", "<");
        operator.put("Greater Than or Equal To", ">=");
        operator.put("Less Than or Equal To", "<=");
        operator.put("Is not Equal To", "!=");
        operator.put("Equal", "=");

        // The four loads run asynchronously. Until a response arrives, tapping a row shows an
        // empty list, or a null list for agents and departments.
        fetchAndParseDestinations(getActivity());
        fetchDidNumbers(getActivity());
        fetchIvrs(getActivity());
        fetchAgentGroups(getActivity());

        setOnClickListeners(getActivity());

        // Runs after the tab values are loaded, so the search box, dates, direction radios and
        // service checkboxes show the saved filter.
        setAppliedFilterData();

        //Marking Start and End Date till 30 days by default
        if (startDateTime.equals("")) {
            // Default range when none is saved: the end is now and the start is exactly 30 days
            // earlier at the same clock time. For example, if now reads as day D at 14:05, the
            // start becomes day D−30 at 14:05.
            endDateTime = simpleDateFormat.format(calendar.getTime());
            selectedEndDate.setText(simpleDateFormat.format(calendar.getTime()));
            calendar.add(Calendar.DATE, -30);
            startDateTime = simpleDateFormat.format(calendar.getTime());;
            selectedStartDate.setText(simpleDateFormat.format(calendar.getTime()));
            // Restores calendar to the current time, because add() moved it back 30 days and later
            // code treats calendar as "now".
            calendar = Calendar.getInstance();
        }

        return view;
    }

    private void setOnClickListeners(Context context) {
        keywordsLinearLayout.setOnClickListener(v -> keywordsCardView.setVisibility(View.VISIBLE));
        backKeywordTextView.setOnClickListener(v -> keywordsCardView.setVisibility(View.GONE));

        // Preselects the operator radio from the saved symbol. This relies on the buttons being
        // laid out in the order >, <, >=, <=, !=, = at children 0 to 5. An empty operatorValue
        // matches no case and leaves the group unchanged.
        durationLinearLayout.setOnClickListener(v -> {
            switch (operatorValue) {
                case "<":
                    operatorRadioGroup.check(operatorRadioGroup.getChildAt(1).getId());
                    break;
                case "<=":
                    operatorRadioGroup.check(operatorRadioGroup.getChildAt(3).getId());
                    break;
                case ">":
                    operatorRadioGroup.check(operatorRadioGroup.getChildAt(0).getId());
                    break;
                case ">=":
                    operatorRadioGroup.check(operatorRadioGroup.getChildAt(2).getId());
                    break;
                case "!=":
                    operatorRadioGroup.check(operatorRadioGroup.getChildAt(4).getId());
                    break;
                case "=":
                    operatorRadioGroup.check(operatorRadioGroup.getChildAt(5).getId());
                    break;
            }
            // An empty saved duration leaves whatever text the box already holds.
            if (!duration.isEmpty())
                durationEditText.setText(duration);
            durationCardView.setVisibility(View.VISIBLE);
        });


        // Only non-empty text is copied back, so clearing the box does not clear a duration that
        // was already stored.
        backdurationTextView.setOnClickListener(v -> {
            if (!durationEditText.getText().toString().isEmpty())
                duration = durationEditText.getText().toString();
            durationCardView.setVisibility(View.GONE);
        });

        // Preselects the radios from the saved codes: "c" checks child 0, "m" checks child 1, and
        // notes "yes" or "no" check child 0 or 1. Any other value leaves the group as it is.
        resultLinearLayout.setOnClickListener(v -> {
            switch (resultCalltype) {
                case "c":
                    resultRadioGroup.check(resultRadioGroup.getChildAt(0).getId());
                    break;
                case "m":
                    resultRadioGroup.check(resultRadioGroup.getChildAt(1).getId());
                    break;
            }
            switch (notes) {
                case "yes":
                    notesRadioGroup.check(notesRadioGroup.getChildAt(0).getId());
                    break;
                case "no":
                    notesRadioGroup.check(notesRadioGroup.getChildAt(1).getId());
                    break;
            }
            keywordCardView.setVisibility(View.VISIBLE);
        });

        backkeywordsTextView.setOnClickListener(v -> keywordCardView.setVisibility(View.GONE));

        // All five list rows reuse myNumberCardView and its RecyclerView. The integer passed to
        // the adapter (1 numbers, 2 agents, 3 departments, 4 IVRs, 5 agent groups) tells it which
        // kind of list it is showing.
        myNumberLinearLayout.setOnClickListener(v -> {
            myNumberCardView.setVisibility(View.VISIBLE);
            myNumberCardViewLabel.setText(R.string.my_number);
            myNumberAdapter = new CallLogsFilterRecyclerViewAdapter(numberList, 1, getContext());
            myNumberRecyclerView.setAdapter(myNumberAdapter);
        });

        agentLinearLayout.setOnClickListener(v -> {
            myNumberCardView.setVisibility(View.VISIBLE);
            myNumberCardViewLabel.setText(R.string.agents);
            myNumberAdapter = new CallLogsFilterRecyclerViewAdapter(agentList, 2, getContext());
            myNumberRecyclerView.setAdapter(myNumberAdapter);
        });

        departmentLinearLayout.setOnClickListener(v -> {
            myNumberCardView.setVisibility(View.VISIBLE);
            myNumberCardViewLabel.setText(R.string.departments);
            myNumberAdapter = new CallLogsFilterRecyclerViewAdapter(deptList, 3, getContext());
            myNumberRecyclerView.setAdapter(myNumberAdapter);
        });

        ivrLinearLayout.setOnClickListener(v -> {
            myNumberCardView.setVisibility(View.VISIBLE);
            myNumberCardViewLabel.setText(R.string.ivrs);
            myNumberAdapter = new CallLogsFilterRecyclerViewAdapter(ivrList, 4, getContext());
            myNumberRecyclerView.setAdapter(myNumberAdapter);
        });

        agentGroupLinearLayout.setOnClickListener(v -> {
            myNumberCardView.setVisibility(View.VISIBLE);
            myNumberCardViewLabel.setText(R.string.agent_groups);
            myNumberAdapter = new CallLogsFilterRecyclerViewAdapter(agentGroupList, 5, getContext());
            myNumberRecyclerView.setAdapter(myNumberAdapter);
        });

        backMyNumberTextView.setOnClickListener(v -> myNumberCardView.setVisibility(View.GONE));

        // After a new start is picked, the end must lie between the start and 30 days after it. If
        // the end is on the same day as the start but outside that range, it is set equal to the
        // start. Otherwise it becomes now if now is earlier than start+30, or start+30 if not. For
        // example, with start day D at 10:00 and end day D+40, maxDate is D+30 at 10:00, so the
        // end becomes now or D+30 at 10:00.
        DatePickerDialog.OnDateSetListener startDate = setOnDateListener(startDateTime -> {
            CallLogFilterMainMenuFragment.startDateTime = startDateTime;
            selectedStartDate.setText(startDateTime);
            Calendar endCalendar = Calendar.getInstance();
            try {
                // The end text is parsed date-only, so endDate is midnight of the end day. The
                // same calendar is then reused to parse the full start text.
                endCalendar.setTime(sdf.parse(selectedEndDate.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date endDate = endCalendar.getTime();
            try {
                endCalendar.setTime(simpleDateFormat.parse(selectedStartDate.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            Date minDate = endCalendar.getTime();
            endCalendar.add(Calendar.DATE, 30);
            Date maxDate = endCalendar.getTime();
            // Compares calendar days only, ignoring the time of day.
            DateFormat dayFormat = new SimpleDateFormat("yyyy/MM/dd");
            // Refreshes "now" so the later comparison and the start picker's upper bound use the
            // current time.
            calendar = Calendar.getInstance();
            // Move the end date when it is no longer within 30 days after the new start date
            if (!(endDate.getTime() >= minDate.getTime() && maxDate.getTime() >= endDate.getTime())) {
                if (dayFormat.format(endDate).equals(dayFormat.format(minDate))) {
                    endDateTime = CallLogFilterMainMenuFragment.startDateTime;
                    selectedEndDate.setText(selectedStartDate.getText().toString());
                } else if (calendar.getTimeInMillis() < maxDate.getTime()) {
                    endDateTime = simpleDateFormat.format(calendar.getTimeInMillis());;
                    selectedEndDate.setText(simpleDateFormat.format(calendar.getTimeInMillis()));
                } else {
                    endDateTime = simpleDateFormat.format(maxDate);
                    selectedEndDate.setText(simpleDateFormat.format(maxDate));
                }
            }
        });

        // Opens on the last picked day, or today if none, and blocks days after the last value of
        // calendar, so the start cannot lie in the future.
        startDateLinearLayout.setOnClickListener(v -> {
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.datepicker, startDate, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));
            datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            datePickerDialog.show();
        });

        // Only stores the end. The limits on it are applied by the picker bounds set when the end
        // picker opens.
        DatePickerDialog.OnDateSetListener endDate = setOnDateListener(endDateTime -> {
            CallLogFilterMainMenuFragment.endDateTime = endDateTime;
            selectedEndDate.setText(endDateTime);
        });


        // Limits the end picker to the days from the start day through the earlier of start+30
        // days or now. For example, with a start 40 days ago, start+30 is 10 days ago and becomes
        // the maximum. With a start 5 days ago, now is the maximum.
        endDateLinearLayout.setOnClickListener(v -> {
            DatePickerDialog datePickerDialog = new DatePickerDialog(context, R.style.datepicker, endDate, myCalendar
                    .get(Calendar.YEAR), myCalendar.get(Calendar.MONTH),
                    myCalendar.get(Calendar.DAY_OF_MONTH));
            Calendar minCalendar = Calendar.getInstance();
            try {
                minCalendar.setTime(sdf.parse(selectedStartDate.getText().toString()));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // minCalendar comes from a date-only parse, so the minimum is midnight of the start
            // day and the maximum below is midnight 30 days later.
            datePickerDialog.getDatePicker().setMinDate(minCalendar.getTime().getTime());
            minCalendar.add(Calendar.DATE, 30);
            Date maxDate = minCalendar.getTime();

            calendar = Calendar.getInstance();
            if (calendar.getTimeInMillis() > maxDate.getTime())
                datePickerDialog.getDatePicker().setMaxDate(minCalendar.getTime().getTime());
            else
                datePickerDialog.getDatePicker().setMaxDate(calendar.getTimeInMillis());
            datePickerDialog.show();
        });

        // Copies the widgets into the working fields, then dismisses and saves. A call status
        // radio overrides resultCalltype only when one is checked. Otherwise the result chosen in
        // the result card stands.
        doneTextView.setOnClickListener(v -> {

            callerId = String.valueOf(searchView.getQuery());
            selectedCallType = getCallType();
            if (!selectedCallType.isEmpty()) resultCalltype = selectedCallType;
            selectedCallDirection = getCallDirection();
            // Reads the checkboxes while the views still exist, before dismiss() tears the sheet
            // down.
            getCheckedServices();
            dismiss();
            refresh();
        });

        // Turns the checked button's label into its symbol through the operator map.
        operatorRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radioButton = getView().findViewById(checkedId);
            operatorValue = operator.get(radioButton.getText().toString());
        });

        // Any button whose label is not exactly "Answered" sets missed ("m").
        resultRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radioButton = getView().findViewById(checkedId);
            if (radioButton.getText().toString().equals("Answered"))
                resultCalltype = "c";
            else
              resultCalltype = "m";
        });

        notesRadioGroup.setOnCheckedChangeListener((group, checkedId) -> {
            RadioButton radioButton = getView().findViewById(checkedId);
            if (radioButton.getText().toString().equals("Yes"))
                notes = "yes";
            else
               notes = "no";
        });

        // Clears the working filter, the shared dates, the services string and the checkbox
        // states, then saves through refresh. Only the current tab's static fields are overwritten
        // with empties, so the other tabs keep their saved filters. The next opening recomputes
        // the default 30-day range because startDateTime is empty.
        resetFiltersTextView.setOnClickListener(v -> {
            startDateTime = "";
            endDateTime = "";
            callerId = "";
            checkedNumbers = "";
            checkedIvrid = "";
            checkedAgentsid = "";
            checkedDepartmentsid = "";
            checkedNumbersid = "";
            selectedCallType = "";
            selectedCallDirection = "";
            duration = "";
            notes = "";
            resultCalltype = "";
            operatorValue = "";
            checkedAgentGroupsid = "";


            agentKeywordChecked = false;
            departmentKeywordChecked = false;
            ivrKeywordChecked = false;
            callBroadcastKeywordChecked = false;
            clickToCallKeywordChecked = false;
            autoAttendantKeywordChecked = false;
            voiceMailKeywordChecked = false;
            services = "";
            dismiss();
            refresh();
        });
    }

    /**
     * Copies the keyword checkbox states into fields that setAppliedFilterData() restores on the
     * next open, and the checked labels, comma-joined, into services.
     */
    private void getCheckedServices() {
        agentKeywordChecked = agentCheckBox.isChecked();
        departmentKeywordChecked = departmentCheckBox.isChecked();
        ivrKeywordChecked = ivrCheckBox.isChecked();
        callBroadcastKeywordChecked = callBroadcastCheckBox.isChecked();
        clickToCallKeywordChecked = clickToCallCheckBox.isChecked();
        autoAttendantKeywordChecked = autoAttendantCheckBox.isChecked();
        voiceMailKeywordChecked = voiceMailCheckBox.isChecked();
        StringBuilder checked = new StringBuilder();
        // Labels are joined in this array order with a bare comma and no spaces. If the first and
        // third boxes are checked with labels A and C, services becomes "A,C". It becomes empty
        // when none is checked.
        for (CheckBox box : new CheckBox[]{agentCheckBox, departmentCheckBox, ivrCheckBox, callBroadcastCheckBox, clickToCallCheckBox, autoAttendantCheckBox, voiceMailCheckBox}) {
            if (box.isChecked()) {
                checked.append(checked.length() == 0 ? "" : ",").append(box.getText());
            }
        }
        services = checked.toString();
    }

    /**
     * Must run before any widget field is used. The layout manager is set once here, so later
     * adapter swaps need none.
     */
    private void setView(View view) {
        searchView = view.findViewById(R.id.searchView);
        doneTextView = view.findViewById(R.id.doneTextView);
        startDateLinearLayout = view.findViewById(R.id.startDateLinearLayout);
        selectedStartDate = view.findViewById(R.id.selectedStartDateTextView);
        endDateLinearLayout = view.findViewById(R.id.endDateLinearLayout);
        selectedEndDate = view.findViewById(R.id.selectedEndDateTextView);
        agentLinearLayout = view.findViewById(R.id.agentLinearLayout);
        departmentLinearLayout = view.findViewById(R.id.departmentLinearLayout);
        myNumberLinearLayout = view.findViewById(R.id.myNumberLinearLayout);
        ivrLinearLayout = view.findViewById(R.id.ivrLinearLayout);
        myNumberCardView = view.findViewById(R.id.myNumberCardView);
        myNumberCardViewLabel = view.findViewById(R.id.myNumberLabel);
        backMyNumberTextView = view.findViewById(R.id.backMyNumberTextView);
        keywordsLinearLayout = view.findViewById(R.id.keywordsLinearLayout);
        myNumberRecyclerView = view.findViewById(R.id.myNumbersFilterRecyclerView);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        myNumberRecyclerView.setLayoutManager(linearLayoutManager);
        keywordsCardView = view.findViewById(R.id.keywordsCardView);
        backKeywordTextView = view.findViewById(R.id.backKeywordTextView);
        agentCheckBox = view.findViewById(R.id.agentKeywordCheckBox);
        departmentCheckBox = view.findViewById(R.id.departmentKeywordCheckBox);
        ivrCheckBox = view.findViewById(R.id.ivrKeywordCheckBox);
        callBroadcastCheckBox = view.findViewById(R.id.callBroadcastKeywordCheckBox);
        clickToCallCheckBox = view.findViewById(R.id.clickToCallKeywordCheckBox);
        autoAttendantCheckBox = view.findViewById(R.id.autoAttendantKeywordCheckBox);
        voiceMailCheckBox = view.findViewById(R.id.voicemailKeywordCheckBox);
        callStatusRadioGroup = view.findViewById(R.id.callStatusRadioGroup);
        callTypeRadioGroup = view.findViewById(R.id.callTypeRadioGroup);
        resetFiltersTextView = view.findViewById(R.id.resetFiltersTextView);
        answeredCallRadioButton = view.findViewById(R.id.answeredCallRadioButton);
        missedCallRadioButton = view.findViewById(R.id.missedCallRadioButton);
        callTypeInboundRadioButton = view.findViewById(R.id.callTypeInboundRadioButton);
        callTypeOutboundRadioButton = view.findViewById(R.id.callTypeOutboundRadioButton);
        durationLinearLayout = view.findViewById(R.id.durationLinearLayout);
        durationCardView = view.findViewById(R.id.durationCardView);
        backdurationTextView = view.findViewById(R.id.backdurationTextView);
        resultLinearLayout = view.findViewById(R.id.resultLinearLayout);
        keywordCardView = view.findViewById(R.id.keywordCardView);
        backkeywordsTextView = view.findViewById(R.id.backkeywordsTextView);
        resultRadioGroup = view.findViewById(R.id.resultRadioGroup);
        notesRadioGroup = view.findViewById(R.id.notesRadioGroup);
        operatorRadioGroup = view.findViewById(R.id.operatorRadioGroup);
        durationEditText = view.findViewById(R.id.durationEditText);
        agentGroupLinearLayout = view.findViewById(R.id.agentGroupsLinearLayout);
    }

    /**
     * Pushes the working values into the widgets. Direction and call status radios are checked
     * only for recognised values ("inbound", "outbound", "m", "c"), so empty values leave them
     * unchecked.
     */
    private void setAppliedFilterData() {
        searchView.setQuery(callerId, false);
        selectedStartDate.setText(startDateTime);
        selectedEndDate.setText(endDateTime);

        if (selectedCallDirection.equals("inbound"))
            callTypeInboundRadioButton.setChecked(true);
        if (selectedCallDirection.equals("outbound"))
            callTypeOutboundRadioButton.setChecked(true);
        if (selectedCallType.equals("m"))
            missedCallRadioButton.setChecked(true);
        if (selectedCallType.equals("c"))
            answeredCallRadioButton.setChecked(true);

        agentCheckBox.setChecked(agentKeywordChecked);
        departmentCheckBox.setChecked(departmentKeywordChecked);
        ivrCheckBox.setChecked(ivrKeywordChecked);
        callBroadcastCheckBox.setChecked(callBroadcastKeywordChecked);
        clickToCallCheckBox.setChecked(clickToCallKeywordChecked);
        autoAttendantCheckBox.setChecked(autoAttendantKeywordChecked);
        voiceMailCheckBox.setChecked(voiceMailKeywordChecked);
    }

    /**
     * Builds a two-step picker: the chosen date opens a 24-hour time dialog preset to the current
     * hour and minute, and only confirming the time passes "yyyy-MM-dd HH:mm" to the listener. If
     * the time dialog is cancelled, the date is not applied, although myCalendar has already moved
     * to it.
     */
    private DatePickerDialog.OnDateSetListener setOnDateListener(final DateTimePickerListener listener) {
        return (view, year, month, dayOfMonth) -> {
            myCalendar.set(Calendar.YEAR, year);
            myCalendar.set(Calendar.MONTH, month);
            myCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

            // A local calendar that shadows the field. It only supplies the time dialog's initial
            // hour and minute.
            Calendar calendar = Calendar.getInstance();
            int hour = calendar.get(Calendar.HOUR_OF_DAY);
            int minute = calendar.get(Calendar.MINUTE);

            // The date part is formatted now and captured by the time callback.
            String date = sdf.format(myCalendar.getTime());
            TimePickerDialog timePickerDialog = new TimePickerDialog(
                    getContext(), R.style.datepicker,
                    (timePicker, selectedHour, selectedMinute) -> {
                        // Zero-pads to two digits, so hour 9 and minute 5 give "09:05" and match
                        // the HH:mm pattern.
                        String hrs = (selectedHour < 10) ? "0" + selectedHour : "" + selectedHour;
                        String mins = (selectedMinute < 10) ? "0" + selectedMinute : "" + selectedMinute;

                        String dateTime = date + " " + hrs + ":" + mins;
                        listener.setDateTime(dateTime);
                    },
                    hour,
                    minute,
                    true
            );
            timePickerDialog.setTitle("Select Time");
            timePickerDialog.show();
        };
    }

    /**
     * Cache-first loading: any stored JSON is parsed at once so the lists are usable offline. A
     * fresh copy is then requested. The response is cached before the view check, so the cache is
     * updated even if the sheet has already closed.
     */
    private void fetchAndParseDestinations(Context context) {
        String destinationJsonString = StorageUtility.getString("destinations", context);
        if(destinationJsonString != null) {
            parseDestinations(destinationJsonString);
        }

        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.callcenter.example");
        builder.setPath("/v1/destinations");

        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, context, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                StorageUtility.setString("destinations", response, context);
                // A null view means the fragment's UI is gone, so parsing into the lists is
                // skipped.
                if(getView() == null)
                    return;

                parseDestinations(response);
            }

            @Override
            public void onError(VolleyError volleyError) {
                Logger.error(TAG, "fetchAndParseDestinations.onError: " + (volleyError.getMessage() != null ? volleyError.getMessage() : ""), volleyError.getCause(), false);
            }
        });
    }

    /**
     * Expects an object with "agent" and "department" arrays whose items have "name" and "id". A
     * list is replaced only when its array is non-empty, so an empty array keeps the earlier list,
     * for example one taken from the cache. A missing "agent" array throws before departments are
     * read, and the error is logged.
     */
    private void parseDestinations(String jsonString) {
        try {
            JSONObject jsonObject = new JSONObject(jsonString);

            JSONArray ja = jsonObject.getJSONArray("agent");
            if(ja.length() > 0) {
                agentList = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    CdrFilter cdrFilter = new CdrFilter();
                    cdrFilter.setCheckboxText(ja.getJSONObject(i).getString("name"));
                    cdrFilter.setId(ja.getJSONObject(i).getString("id") );
                    agentList.add(cdrFilter);
                }
            }

            ja = jsonObject.getJSONArray("department");
            if(ja.length() > 0) {
                deptList = new ArrayList<>();
                for (int i = 0; i < ja.length(); i++) {
                    CdrFilter cdrFilter = new CdrFilter();
                    cdrFilter.setCheckboxText(ja.getJSONObject(i).getString("name"));
                    cdrFilter.setId(ja.getJSONObject(i).getString("id") );
                    deptList.add(cdrFilter);
                }
            }

        } catch (Exception e) {
            Logger.error(TAG, "CallLogFilterMainMenuFragment.parseDestinations: Error occurred while parsing destinations", e, true);
        }
    }

    /**
     * Expects a top-level array whose items have "alias", "id" and "did". numberList is replaced
     * before the request and filled in place when the response arrives.
     */
    private void fetchDidNumbers(Context context) {
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.callcenter.example");
        builder.setPath("/v1/my_number");
        String reqUrl = builder.toString();

        numberList = new ArrayList<>();

        VolleySingletonUtility.makeRequest(reqUrl, Request.Method.GET, context, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if(getView() == null)
                    return;
                try {
                    JSONArray ja = new JSONArray(response);
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jsonObject = ja.getJSONObject(i);
                        CdrFilter cdrFilter = new CdrFilter();
                        cdrFilter.setCheckboxText(jsonObject.getString("alias"));
                        cdrFilter.setId(jsonObject.getString("id"));
                        numberList.add(cdrFilter);
                        // Records each alias's did in the static map. A repeated alias overwrites
                        // the earlier entry.
                        numbers.put(jsonObject.getString("alias"),
                                jsonObject.getString("did")
                        );
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "CallLogFilterMainMenuFragment.fetchDidNumbers.onResponse: Error occurred while parsing api response", e, true);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                Logger.error(TAG, "fetchDidNumbers.onError: " + (volleyError.getMessage() != null ? volleyError.getMessage() : ""), volleyError.getCause(), false);
            }
        });
    }

    /**
     * Expects an object holding an "ivrs" array whose items have "name" and "id".
     */
    private void fetchIvrs(Context context) {
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.callcenter.example");
        builder.setPath("/v1/ivrs");
        String reqUrl = builder.toString();

        ivrList = new ArrayList<>();

        VolleySingletonUtility.makeRequest(reqUrl, Request.Method.GET, context, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if(getView() == null)
                    return;
                try {
                    JSONObject resultObject = new JSONObject(response);
                    JSONArray ja = resultObject.getJSONArray("ivrs");
                    for (int i = 0; i < ja.length(); i++) {
                        JSONObject jsonObject = ja.getJSONObject(i);
                        CdrFilter cdrFilter = new CdrFilter();
                        cdrFilter.setCheckboxText(jsonObject.getString("name"));
                        cdrFilter.setId(jsonObject.getString("id"));
                        ivrList.add(cdrFilter);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "CallLogFilterMainMenuFragment.fetchIvrs.onResponse: Error occurred while parsing api response", e, true);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                Logger.error(TAG, "fetchIvrs.onError: " + (volleyError.getMessage() != null ? volleyError.getMessage() : ""), volleyError.getCause(), false);
            }
        });
    }

    /**
     * Pages through agent groups 100 at a time. The list is created only for page 1, so later
     * pages append to it. For example, 230 groups take pages 1 and 2 of 100 each and a page 3 of
     * 30, which stops the chain.
     */
    private void fetchAgentGroups(Context context){
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.callcenter.example");
        builder.setPath("/v1/agents/groups");
        builder.setParameter("limit", Integer.toString(100));
        builder.setParameter("page", Integer.toString(agent_group_page));
        String reqUrl = builder.toString();

        if(agent_group_page == 1)
            agentGroupList = new ArrayList<>();

        VolleySingletonUtility.makeRequest(reqUrl, Request.Method.GET, context, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if(getView() == null)
                    return;
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    JSONArray ja = jsonObject.getJSONArray("results");
                    for(int i=0; i < ja.length(); i++){
                        CdrFilter cdrFilter = new CdrFilter();
                        cdrFilter.setCheckboxText(ja.getJSONObject(i).getString("name"));
                        cdrFilter.setId(ja.getJSONObject(i).getString("id"));
                        agentGroupList.add(cdrFilter);
                    }
                    // A full page means more groups may follow, so fetch the next page
                    int size = jsonObject.getInt("size");
                    // The stop test uses the response's "size" field, not the array length. Any
                    // size other than 100 ends paging.
                    if(size == 100) {
                        agent_group_page++;
                        fetchAgentGroups(context);
                    }
                } catch (Exception e) {
                    Logger.error(TAG, "CallLogFilterMainMenuFragment.fetchAgentGroups.onResponse: Error occurred while parsing api response", e, true);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                Logger.error(TAG, "CallLogFilterMainMenuFragment.fetchAgentGroups.onError: " + (volleyError.getMessage() != null ? volleyError.getMessage() : ""), volleyError.getCause(), false);
            }
        });
    }

    /**
     * Returns "c" for answered, "m" for missed, or "" when neither is checked.
     */
    private String getCallType() {
        String callType = "";
        switch (callStatusRadioGroup.getCheckedRadioButtonId()) {
            case R.id.answeredCallRadioButton:
                callType = "c";
                break;

            case R.id.missedCallRadioButton:
                callType = "m";
                break;
        }
        return callType;
    }

    /**
     * Returns "inbound", "outbound", or "" when neither is checked.
     */
    private String getCallDirection() {
        String callDirection = "";

        switch (callTypeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.callTypeInboundRadioButton:
                callDirection = "inbound";
                break;

            case R.id.callTypeOutboundRadioButton:
                callDirection = "outbound";
                break;
        }

        return callDirection;
    }

    /**
     * Saves the working filter into the current tab's static fields and restarts CallLogsActivity
     * on that tab, which then reads those fields. With no activity attached it returns before
     * saving anything.
     */
    private void refresh() {
        FragmentActivity activity = getActivity();
        if(activity == null)
            return;

        // Builds one combined list from both ID strings. The IDs are split on comma-plus-space and
        // each is tagged with its kind. For example, agents "7, 9" and groups "3" give
        // "agent||7,agent||9,agent_group||3".
        StringBuilder agentOrAgentGroup = new StringBuilder();
        if(!checkedAgentsid.equals("")) {
            String[] checkedAgentIds = checkedAgentsid.split(", ");
            for(String s: checkedAgentIds) {
                if (agentOrAgentGroup.toString().equals(""))
                    agentOrAgentGroup.append("agent" + "||" + s.trim());
                else
                    agentOrAgentGroup.append(",").append("agent" + "||" + s.trim());
            }
        }
        if(!checkedAgentGroupsid.equals("")) {
            String[] checkedAgentGroupIds = checkedAgentGroupsid.split(", ");
            for(String s: checkedAgentGroupIds) {
                if (agentOrAgentGroup.toString().equals(""))
                    agentOrAgentGroup.append("agent_group" + "||" + s.trim());
                else
                    agentOrAgentGroup.append(",").append("agent_group" + "||" + s.trim());
            }
        }
        if (position == 0) {
            callerIdIncoming = callerId;
            checkedNumbersIncoming = checkedNumbers;
            checkedDepartmentIdIncoming = checkedDepartmentsid;
            checkedIvrIdIncoming = checkedIvrid;
            checkedAgentsIdIncoming = checkedAgentsid;
            checkedNumbersidIncoming = checkedNumbersid;
            checkedAgentOrAgentGroupIncoming = agentOrAgentGroup.toString();
            operatorValueIncoming = operatorValue;
            durationIncoming = duration;
            resultIncoming = resultCalltype;
            notesIncoming = notes;
            checkedAgentGroupsIdIncoming = checkedAgentGroupsid;
            directionIncoming = selectedCallDirection;
        } else if (position == 1) {
            callerIdctc = callerId;
            checkedNumbersctc = checkedNumbers;
            checkedDepartmentIdsctc = checkedDepartmentsid;
            checkedIvrIdsctc = checkedIvrid;
            checkedAgentsIdctc = checkedAgentsid;
            checkedNumbersidctc = checkedNumbersid;
            checkedAgentOrAgentGroupctc = agentOrAgentGroup.toString();
            operatorValuectc = operatorValue;
            durationctc = duration;
            resultctc = resultCalltype;
            notesctc = notes;
            checkedAgentGroupsIdctc = checkedAgentGroupsid;
            directionctc = selectedCallDirection;
        } else {
            callerIdbroadcast = callerId;
            checkedNumbersbroadcast = checkedNumbers;
            checkedDepartmentIdbroadcast = checkedDepartmentsid;
            checkedIvrIdbroadcast = checkedIvrid;
            checkedAgentsIdbroadcast = checkedAgentsid;
            checkedNumbersidbroadcast = checkedNumbersid;
            checkedAgentOrAgentGroupbroadcast = agentOrAgentGroup.toString();
            operatorValuebroadcast = operatorValue;
            durationbroadcast = duration;
            resultbroadcast = resultCalltype;
            notesbroadcast = notes;
            checkedAgentGroupsIdbroadcast = checkedAgentGroupsid;
            directionbroadcast = selectedCallDirection;
        }

        // Starts a new CallLogsActivity with the tab index as the "tab" extra and finishes the
        // current one, so the log list is rebuilt with the saved filter.
        Intent newIntent = new Intent(activity, CallLogsActivity.class);
        newIntent.putExtra("tab", position);
        startActivity(newIntent);
        activity.finish();
    }
}
