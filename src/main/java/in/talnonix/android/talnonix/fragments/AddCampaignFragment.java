/*
 * Builds and submits a form that creates a broadcast campaign. Each resume runs two chained GET
 * requests: fetchBroadcasts gathers the list ids that existing broadcasts already use, and then
 * fetchlists loads the options for the list, time group, caller number and destination spinners,
 * leaving those used lists out. Each spinner's selection listener stores a position, and sendreq
 * maps that position to an id through an array filled in the same order as the labels. The start
 * and end fields are filled only by a date picker followed by a time picker, and the shared flag
 * decides which field receives the result. Save runs validate and, if it passes, sendreq posts the
 * form and finishes the host activity on success.
 */
package in.talnonix.android.talnonix.fragments;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TimePicker;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.utilities.AlertUtilities;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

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
import org.json.JSONException;
import org.json.JSONObject;

public class AddCampaignFragment extends Fragment {
    /**
     * Form inputs, bound in onCreateView. The TextInputLayout fields carry the error text for name
     * and description, while the plain EditText fields show their own errors.
     */
    TextInputEditText name, description;
    TextInputLayout nameLabel, descriptionLabel;
    EditText concurrentLimit, retries, retryTime, ringTimeout, startDate, endDate;
    /**
     * Spinner labels. Each list is paired by position with an id array on the next line, except
     * myNumbers, whose label is itself sent as the caller id.
     */
    List<String> listitems, timegroupitems, destinations, myNumbers;
    /**
     * Ids that match the label lists position by position. timegroupid has a -1 placeholder at
     * position 0, and lisid may end in unused zeros when some lists are skipped.
     */
    int[] lisid, timegroupid, destinationid;
    /**
     * Spinner positions recorded by the selection listeners and used as indexes into the id
     * arrays.
     */
    int selectedList, selectedTimeGroup, selectedDestination;
    /**
     * The chosen destination label split at its first space; element 0 becomes the destination
     * type sent to the server.
     */
    String[] selectedDestType;
    String selectedNumber;
    Spinner listSpinner, timegroupSpinner, callerIdSpinner, destinationSpinner;
    /**
     * Both are empty until a time is picked. After that they hold "yyyy-MM-dd HH:mm:ss" strings,
     * which validate parses and sendreq sends as they are.
     */
    String selectedStarttime = "", selectedEndTime = "";
    String myFormat = "yyyy-MM-dd HH:mm:ss";
    /**
     * Formatted once, when the fragment object is built, so each instance gets its own
     * AddCampaignTag.
     */
    String timeStamp = new SimpleDateFormat("yyyy.MM.dd.HH.mm.ss.SSS").format(new Date());
    public String AddCampaignTag = "AddCampaignTag" + timeStamp;
    public String TAG = "AddCampaignFragment";
    /**
     * Shown while a request is running, and save is disabled at the same time.
     */
    RelativeLayout overlay;
    Button save;
    /**
     * Tells the pickers which date field they are filling: 0 for start, 1 for end. A field's
     * listener sets it before its date dialog opens, and onTimeSet reads it.
     */
    int flag;
    /**
     * Ids of lists already attached to existing broadcasts, filled by fetchBroadcasts; fetchlists
     * leaves these lists out of the list spinner. selected_list_length counts every broadcast,
     * including those with no list.
     */
    int[] selected_list;
    int selected_list_length;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View view;
        // Inflate the layout for this fragment
        view = inflater.inflate(R.layout.fragment_add_campaign, container, false);
        name = view.findViewById(R.id.nameTextInput);
        nameLabel = view.findViewById(R.id.nameEditText);
        description = view.findViewById(R.id.descriptionTextInput);
        descriptionLabel = view.findViewById(R.id.descriptionTextInputLayout);
        concurrentLimit = view.findViewById(R.id.concurrentLimitEditText);
        retries = view.findViewById(R.id.retriesEditText);
        retryTime = view.findViewById(R.id.retryTimeEditText);
        ringTimeout = view.findViewById(R.id.ringTimeoutEditText);
        listSpinner = view.findViewById(R.id.listSpinner);
        timegroupSpinner = view.findViewById(R.id.timeGroupSpinner);
        startDate = view.findViewById(R.id.startDate);
        // With the key listener removed, nothing can be typed into the date fields, so their text
        // comes only from the pickers.
        startDate.setKeyListener(null);
        endDate = view.findViewById(R.id.endDate);
        endDate.setKeyListener(null);
        callerIdSpinner = view.findViewById(R.id.mynumberSpinner);
        destinationSpinner = view.findViewById(R.id.destinationSpinner);
        overlay = view.findViewById(R.id.overlay);
        save = view.findViewById(R.id.saveButton);
        flag = 0;

        // One Calendar is shared by both fields. Each date pick writes its year, month and day
        // into it, so the next date dialog opens on the last picked day. Its hour and minute stay
        // those of when the view was created, and the time dialog opens on them.
        @SuppressLint("SimpleDateFormat")

        final Calendar calendar = Calendar.getInstance();
        // Runs when a date is chosen in either field's dialog. It only keeps the day and opens the
        // time dialog; the field itself is written in onTimeSet, so cancelling the time dialog
        // leaves the field and its stored string unchanged.
        final DatePickerDialog.OnDateSetListener date = (view1, year, month, day) -> {
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            // After any date pick, myFormat is date-only: it formats the day part of the field.
            myFormat = "yyyy-MM-dd";
            @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat(
                    myFormat, Locale.US);

            // d is the picked day alone; the time listener captures it and joins it with the
            // chosen time.
            String d = sdf.format(calendar.getTime());
            if (getContext() != null) {
                TimePickerDialog timePickerDialog = new TimePickerDialog(getContext(), R.style.datepicker, new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker timePicker, int hours, int minutes) {
                        // Hours and minutes are zero-padded to two digits: 9 and 5 give "09:05",
                        // while 14 and 30 stay "14:30".
                        String h = hours + "";
                        String m = minutes + "";
                        h = hours < 10 ? "0" + hours : h;
                        m = minutes < 10 ? "0" + minutes : m;

                        String timeString = h + ":" + m;
                        // The field shows the time without seconds, but the stored string adds
                        // ":00" so it matches the "yyyy-MM-dd HH:mm:ss" pattern that validate
                        // parses. A pick of 14:30 on day d stores d followed by " 14:30:00".
                        if (flag == 1) {
                            endDate.setError(null);
                            endDate.setText(d + " " + timeString);
                            String timeWithSeconds = timeString + ":00";
                            selectedEndTime = d + " " + timeWithSeconds;
                        } else {
                            startDate.setError(null);
                            startDate.setText(d + " " + timeString);
                            String timeWithSeconds = timeString + ":00";
                            selectedStarttime = d + " " + timeWithSeconds;
                            // Picking a start time enables the end field, so an end can be chosen
                            // only once a start exists.
                            endDate.setEnabled(true);
                        }
                    }
                }
                        , calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), true);//Yes 24 hour time

                timePickerDialog.show();
            }

        };

        // Both focus and click open the picker. The focus listener handles the tap that first
        // focuses the field, and the click listener handles later taps while the field keeps
        // focus.
        startDate.setOnFocusChangeListener((view12, b) -> {
            if (b) {
                if (getContext() != null) {
                    flag = 0;
                    new DatePickerDialog(getContext(), R.style.datepicker, date, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });
        endDate.setOnFocusChangeListener((view13, b) -> {
            if (b) {
                flag = 1;
                if (getContext() != null) {
                    new DatePickerDialog(getContext(), R.style.datepicker, date, calendar
                            .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                            calendar.get(Calendar.DAY_OF_MONTH)).show();
                }
            }
        });
        startDate.setOnClickListener(view14 -> {
            if (getContext() != null) {
                flag = 0;
                new DatePickerDialog(getContext(), R.style.datepicker, date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        endDate.setOnClickListener(view15 -> {
            flag = 1;
            if (getContext() != null) {
                new DatePickerDialog(getContext(), R.style.datepicker, date, calendar
                        .get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                        calendar.get(Calendar.DAY_OF_MONTH)).show();
            }
        });
        // Position i indexes lisid, which fetchlists fills in the same order as the list labels.
        listSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedList = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        // Position 0 is the "Select Timegroup" placeholder. Its id is -1, which makes sendreq
        // leave time_group out.
        timegroupSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedTimeGroup = i;

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        destinationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedDestination = i;
                // For example, "IVR- Sales" splits into "IVR-" and "Sales", is lowercased to
                // "ivr-" and becomes "ivr". "Auto attendant- Main" splits into "Auto" and
                // "attendant- Main" and becomes "auto_attendant". Only the first word decides the
                // type.
                selectedDestType = destinations.get(i).split(" ", 2);
                selectedDestType[0] = selectedDestType[0].toLowerCase();
                if (selectedDestType[0].equals("ivr-")) {
                    selectedDestType[0] = "ivr";
                }
                if (selectedDestType[0].equals("auto")) {
                    selectedDestType[0] = "auto_attendant";
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        callerIdSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The label is the number itself, so it is sent unchanged as caller_id_number.
                selectedNumber = myNumbers.get(i);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        save.setOnClickListener(v -> {
            // Closes the soft keyboard from whichever view has focus, if any, before the form is
            // checked.
            InputMethodManager imm =
                    (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (getActivity().getCurrentFocus() != null) {
                imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
            // validate checks every field and flags all problems in one pass; nothing is sent
            // unless every check passes.
            if (validate()) {
                sendreq();
            }
        });

        return view;

    }


    private void sendreq() {
        if (getView() != null && getActivity() != null) {
            // The overlay and the disabled save stay in place until onError restores them. On
            // success the activity finishes instead.
            overlay.setVisibility(View.VISIBLE);
            save.setEnabled(false);
            URIBuilder uriBuilder = new URIBuilder();
            uriBuilder.setScheme("https");
            uriBuilder.setHost("api.callcenter.example");
            uriBuilder.setPath("/v1/broadcast");
            String URL = uriBuilder.toString();
            Map<String, String> params = new HashMap<>();
            // Name and description are sent as typed; validate only checks that they are not
            // empty.
            params.put("name", name.getText().toString());
            // No lists loaded, or -1 ("no selection"), leaves the key out of the request.
            if (lisid != null && lisid[selectedList] != -1) {
                params.put("phone_number_list", String.valueOf(lisid[selectedList]));
            }
            if (timegroupid[selectedTimeGroup] != -1) {
                params.put("time_group", String.valueOf(timegroupid[selectedTimeGroup]));
            }
            // The destination is the type and id joined by "||". For example, an IVR whose id is
            // 12 gives "ivr||12". destinationid holds the IVRs first and the auto attendants after
            // them.
            params.put("destination", selectedDestType[0] + "||" + String.valueOf(destinationid[selectedDestination]));
            // validate has already parsed these four fields successfully before save calls
            // sendreq. The parse and format here only normalise the text; for example, "007"
            // becomes "7".
            params.put("timeout", String.valueOf(Integer.parseInt(ringTimeout.getText().toString())));
            params.put("concurrent_limit", String.valueOf(Integer.parseInt(concurrentLimit.getText().toString())));
            params.put("retry_after_minutes", String.valueOf(Integer.parseInt(retryTime.getText().toString())));
            params.put("caller_id_number", selectedNumber);
            params.put("number_of_retry", String.valueOf(Integer.parseInt(retries.getText().toString())));
            // Both strings use "yyyy-MM-dd HH:mm:ss", and validate has checked that the end is
            // strictly after the start.
            params.put("start_date_time", selectedStarttime);
            params.put("end_date_time", selectedEndTime);
            params.put("description", description.getText().toString());
            VolleySingletonUtility.makeRequest(URL, Request.Method.POST, getActivity(), params, new VolleyResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() != null && getView() != null) {
                        // On success the host activity is closed, which ends this form; the
                        // overlay and save are not restored.
                        getActivity().finish();
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // The form comes back for another try; makeRequest already toasts a server's
                    // answer, so only a failure without one is shown here.
                    if (getActivity() != null && getView() != null) {
                        overlay.setVisibility(View.GONE);
                        save.setEnabled(true);
                        if (error.networkResponse == null) {
                            Toast.makeText(getContext(), AlertUtilities.networkErrors(error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

        }
    }

    private void fetchlists() {
        if (getActivity() != null && getView() != null) {
            // While loading, the overlay is on and save is off. onResponse turns save back on
            // before parsing, so after that only the destination check below can disable it again.
            overlay.setVisibility(View.VISIBLE);
            save.setEnabled(false);
            URIBuilder uriBuilder = new URIBuilder();
            uriBuilder.setScheme("https");
            uriBuilder.setHost("api.callcenter.example");
            uriBuilder.setPath("/v1/destinations");
            uriBuilder.setParameter("type", "broadcast");
            String URL = uriBuilder.toString();

            VolleySingletonUtility.makeRequest(URL, Request.Method.GET, getActivity(), new VolleyResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() != null && getView() != null) {
                        overlay.setVisibility(View.GONE);
                        save.setEnabled(true);
                        try {
                            JSONObject res = new JSONObject(response);
                            // optJSONArray lets a missing "list" key pass. When the key is missing
                            // or its array is empty, listitems, lisid and the list spinner are
                            // left as they were.
                            JSONArray array = res.optJSONArray("list");
                            int arrayLength;
                            if (array != null && array.length() > 0) {
                                arrayLength = 0;
                                listitems = new ArrayList<>();
                                lisid = new int[array.length()];
                                for (int i = 0; i < array.length(); i++) {
                                    // A list is skipped when its id, compared as a string, equals
                                    // any id in selected_list. If selected_list holds 4, the list
                                    // whose id is "4" is left out.
                                    int given = 0;
                                    for (int j = 0; j < selected_list_length; j++) {
                                        if (array.getJSONObject(i).getString("id").equals(String.valueOf(selected_list[j]))) {
                                            given = 1;
                                        }
                                    }
                                    if (given == 1) continue;
                                    listitems.add(array.getJSONObject(i).getString("name"));
                                    // arrayLength counts only the lists that are kept, so lisid
                                    // stays aligned with listitems. With five lists and one
                                    // skipped, lisid holds four ids followed by a 0.
                                    lisid[arrayLength] = array.getJSONObject(i).getInt("id");
                                    arrayLength++;

                                }
                                if (getContext() != null) {

                                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(), R.layout.spinner_add_campaign_list, listitems);
                                    adapter.setDropDownViewResource(R.layout.spinner_add_campaign_list);
                                    listSpinner.setAdapter(adapter);
                                }
                            }
                            // Unlike "list", the keys "time_group", "my_number", "ivr" and
                            // "auto_attend" are read with getJSONArray, which throws when a key is
                            // absent. The catch then logs the error, and every spinner after that
                            // point is left unloaded.
                            array = res.getJSONArray("time_group");
                            timegroupitems = new ArrayList<>();
                            // The array is one slot larger than the response, because index 0
                            // holds the placeholder. The group at response index i goes to i + 1,
                            // so two groups give ids -1, the first id and the second id.
                            timegroupid = new int[array.length() + 1];
                            timegroupitems.add("Select Timegroup");
                            timegroupid[0] = -1;
                            // When there are no time groups, the spinner's adapter is left as it
                            // was, even though timegroupid has been reset to hold only the
                            // placeholder.
                            if (array.length() > 0) {
                                for (int i = 0; i < array.length(); i++) {
                                    timegroupitems.add(array.getJSONObject(i).getString("name"));
                                    timegroupid[i + 1] = array.getJSONObject(i).getInt("id");
                                }
                                if (getContext() != null) {
                                    if (timegroupitems.size() > 0) {
                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                                                R.layout.spinner_add_campaign_list, timegroupitems);
                                        adapter.setDropDownViewResource(R.layout.spinner_add_campaign_list);
                                        timegroupSpinner.setAdapter(adapter);
                                    } else {
                                        save.setEnabled(false);
                                        Toast.makeText(getContext(), "Could not load Time Groups", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            array = res.getJSONArray("my_number");
                            // An empty my_number array leaves myNumbers and the caller id spinner
                            // as they were.
                            if (array.length() > 0) {
                                myNumbers = new ArrayList<>();
                                for (int i = 0; i < array.length(); i++) {
                                    myNumbers.add(array.getJSONObject(i).getString("name"));
                                }
                                if (getContext() != null) {
                                    if (myNumbers.size() > 0) {
                                        ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                                                R.layout.spinner_add_campaign_list, myNumbers);
                                        adapter.setDropDownViewResource(R.layout.spinner_add_campaign_list);
                                        callerIdSpinner.setAdapter(adapter);
                                    } else {
                                        save.setEnabled(false);
                                        Toast.makeText(getContext(), "Could not load My Numbers", Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }

                            JSONArray ivrArray = res.getJSONArray("ivr");
                            JSONArray autoAttendArray = res.getJSONArray("auto_attend");
                            // Both kinds share one id array. IVRs fill it from index 0, and auto
                            // attendants follow from offset ivrArray.length(); with two IVRs and
                            // one auto attendant, the auto attendant is at index 2. The "IVR- "
                            // and "Auto attendant- " prefixes are what the destination listener
                            // turns into a type.
                            destinationid = new int[autoAttendArray.length() + ivrArray.length()];
                            // The labels of an earlier load are dropped, so they match destinationid.
                            destinations = null;
                            if (ivrArray.length() > 0) {
                                destinations = new ArrayList<>();
                                for (int i = 0; i < ivrArray.length(); i++) {
                                    destinations.add("IVR- " + ivrArray.getJSONObject(i).getString("name"));
                                    destinationid[i] = ivrArray.getJSONObject(i).getInt("id");
                                }
                            }
                            if (autoAttendArray.length() > 0) {
                                if (destinations == null) {
                                    destinations = new ArrayList<>();
                                }
                                for (int i = 0; i < autoAttendArray.length(); i++) {
                                    destinations.add("Auto attendant- " + autoAttendArray.getJSONObject(i).getString("name"));
                                    destinationid[ivrArray.length() + i] = autoAttendArray.getJSONObject(i).getInt("id");
                                }
                            }
                            // If neither kind exists, destinations stays null and save is
                            // disabled, because sendreq reads a selected destination type and id.
                            if (destinations != null && getContext() != null) {
                                ArrayAdapter<String> adapter = new ArrayAdapter<>(getContext(),
                                        R.layout.spinner_add_campaign_list, destinations);
                                adapter.setDropDownViewResource(R.layout.spinner_add_campaign_list);
                                destinationSpinner.setAdapter(adapter);
                            } else {
                                save.setEnabled(false);
                            }

                        } catch (JSONException e) {
                            // A parse failure is only logged. Spinners filled before the failure
                            // keep their new contents.
                            Logger.error(TAG, "AddCampaignFragment.fetchlists.onResponse: Error occurred while parsing destinations", e, true);
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // The form's lists did not load, so save stays disabled; the next resume loads
                    // them again. makeRequest already toasts a server's answer.
                    if (getActivity() != null && getView() != null) {
                        overlay.setVisibility(View.GONE);
                        if (error.networkResponse == null) {
                            Toast.makeText(getContext(), AlertUtilities.networkErrors(error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }

    }

    private boolean validate() {
        // Every check runs even after an earlier one fails, so all invalid fields show their
        // errors at once. The result is true only if none of them failed.
        boolean valid = true;
        if (name.getText().length() == 0) {
            nameLabel.setError("Name is required");
            valid = false;
        }
        if (description.getText().length() == 0) {
            descriptionLabel.setError("Description is required");
            valid = false;
        }
        if (selectedStarttime.equals("")) {
            startDate.setError("Enter date");
            valid = false;
        }
        // An end is required only once a start is set, which matches the end field being enabled
        // by a start pick.
        if (selectedStarttime != "" && selectedEndTime.equals("")) {
            endDate.setError("Enter date");
            valid = false;
        }
        if (concurrentLimit.getText().length() == 0) {
            concurrentLimit.setError("Concurrent limit should be positive or 0");
            valid = false;
        }
        // The concurrent limit must be 0 to 10. parseInt fails on values outside the int range,
        // such as "99999999999", and that failure is reported as too long.
        if (concurrentLimit.getText().length() != 0) {
            try {
                int limit = Integer.parseInt(concurrentLimit.getText().toString());
                if (limit < 0 || limit > 10) {
                    concurrentLimit.setError("Concurrent limit should be between 0-10");
                    valid = false;
                }
            } catch (Exception e) {
                concurrentLimit.setError("Input value too long");
                valid = false;
            }
        }
        if (ringTimeout.getText().length() == 0) {
            ringTimeout.setError("Ring timeout should be positive or 0");
            valid = false;
        }
        // The ring timeout must be 40 to 120, so 30 and 121 both fail; text that can't be parsed
        // gets the same message.
        if (ringTimeout.getText().length() != 0) {
            try {
                int timeout = Integer.parseInt(ringTimeout.getText().toString());
                if (timeout < 40 || timeout > 120) {
                    ringTimeout.setError("Ring timeout should be between 40-120");
                    valid = false;
                }
            } catch (Exception e) {
                ringTimeout.setError("Ring timeout should be between 40-120");
                valid = false;
            }
        }
        if (retries.getText().length() == 0) {
            retries.setError("Number of retries should be positive or 0");
            valid = false;
        }
        // Retries must be 0 to 5; text that can't be parsed gets the same range message.
        if (retries.getText().length() != 0) {
            try {
                int retrycount = Integer.parseInt(retries.getText().toString());
                if (retrycount < 0 || retrycount > 5) {
                    retries.setError("Number of retries should be between 0 to 5");
                    valid = false;
                }
            } catch (Exception e) {
                retries.setError("Number of retries should be between 0 to 5");
                valid = false;
            }
        }
        if (retryTime.getText().length() == 0) {
            retryTime.setError("Retry time should be positive or 0");
            valid = false;
        }
        // The retry time only needs to be 0 or more; it has no upper bound apart from the int
        // range.
        if (retryTime.getText().length() != 0) {
            try {
                int retrytime = Integer.parseInt(retryTime.getText().toString());
                if (retrytime < 0) {
                    retryTime.setError("Retry time should be positive or 0");
                    valid = false;
                }
            } catch (Exception e) {
                retryTime.setError("Retry time value too long");
                valid = false;
            }
        }
        // This is the same pattern as the stored start and end strings, so both parse directly.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");


        try {
            // The end must be strictly later than the start, so two equal times, such as both at
            // 10:00:00 on one day, also fail. If either string is empty, parse throws, the outer
            // catch skips the comparison, and the empty-field errors above already decide the
            // result.
            if (sdf.parse(selectedEndTime).before(sdf.parse(selectedStarttime)) || sdf.parse(selectedEndTime).equals(sdf.parse(selectedStarttime))) {
                try {
                    Toast.makeText(getContext(), "Start date should be before end date.", Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    // Possibility: fragment not attached
                }
                valid = false;
            }
        } catch (Exception e) {
            // Possibility: Couldn't parse dates.
        }
        return valid;
    }

    /**
     * Loads the existing broadcasts to learn which lists are already taken, then calls fetchlists
     * on success. The form's options therefore load only after this request succeeds, and save
     * stays disabled while it runs.
     */
    void fetchBroadcasts() {
        if (getActivity() != null && getView() != null) {
            overlay.setVisibility(View.VISIBLE);
            save.setEnabled(false);
            URIBuilder uriBuilder = new URIBuilder();
            uriBuilder.setScheme("https");
            uriBuilder.setHost("api.callcenter.example");
            uriBuilder.setPath("/v1/broadcasts");
            String URL = uriBuilder.toString();
            VolleySingletonUtility.makeRequest(URL, Request.Method.GET, getActivity(), new VolleyResponseListener() {
                @Override
                public void onResponse(String response) {
                    if (getActivity() != null && getView() != null) {
                        overlay.setVisibility(View.GONE);
                        save.setEnabled(true);
                        try {
                            // The response is a JSON array of broadcast objects, and selected_list
                            // gets one slot per broadcast.
                            JSONArray res = new JSONArray(response);
                            selected_list_length = res.length();
                            selected_list = new int[res.length()];
                            for (int i = 0; i < res.length(); i++) {
                                JSONObject current = res.getJSONObject(i);
                                // A broadcast with no list reads as the string "null" here. Its
                                // slot keeps the default 0 and is still counted in
                                // selected_list_length.
                                if (current.getString("l_id").equals("null")) {
                                    continue;
                                }
                                selected_list[i] = current.getInt("l_id");
                            }
                            // fetchlists is called here so that selected_list is complete before
                            // fetchlists filters the lists against it.
                            fetchlists();

                        } catch (JSONException e) {
                            Logger.error(TAG, "AddCampaignFragment.fetchBroadcasts.onResponse: Error occurred while parsing Broadcasts", e, true);
                        }
                    }
                }

                @Override
                public void onError(VolleyError error) {
                    // The form's lists did not load, so save stays disabled; the next resume loads
                    // them again. makeRequest already toasts a server's answer.
                    if (getActivity() != null && getView() != null) {
                        overlay.setVisibility(View.GONE);
                        if (error.networkResponse == null) {
                            Toast.makeText(getContext(), AlertUtilities.networkErrors(error), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onResume() {
        // The options reload on every resume, so they reflect broadcasts created since the last
        // visit. getView is non-null here because onCreateView has already run.
        fetchBroadcasts();
        super.onResume();
    }
}
