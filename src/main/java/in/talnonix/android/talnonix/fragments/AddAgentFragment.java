/*
 * Serves one form both to create an agent and to edit an existing one. onCreateView inflates the
 * form and, when the host activity's intent carries a "bundle" extra, fills the fields from it and
 * keeps its id. On submit, that bundle decides whether addAgent (POST) or editAgent (PUT to a path
 * ending in the id) runs. Both methods send name and follow_me_number only after validate passes.
 * On success they show a toast and finish the host activity; on error they show the server's
 * "message" field when the body parses as JSON.
 */
package in.talnonix.android.talnonix.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.utilities.InputValidatorUtility;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONException;
import org.json.JSONObject;

public class AddAgentFragment extends Fragment {
    TextInputEditText name, number;
    Button submit;
    /**
     * Non-null only when the intent carried an agent to edit; the click handler reads it to choose
     * between creating and editing.
     */
    Bundle bundle;
    String editName;
    /**
     * Id of the agent being edited, appended to the PUT path; it stays null when creating.
     */
    String eid;
    String editNumber;
    String TAG = "AddAgentFragment";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_add_agent, container, false);
        name = view.findViewById(R.id.agentNameEditText);
        number = view.findViewById(R.id.agentNumberEditText);
        submit = view.findViewById(R.id.addAgentSubmitButton);
        // The listener is registered before the intent is read, but it checks bundle only when
        // clicked, by which time onCreateView has already assigned it.
        submit.setOnClickListener(v -> {
            if (bundle == null) {
                addAgent();
            } else {
                editAgent();
            }
        });

        Intent i = getActivity().getIntent();
        if (i != null) {
            bundle = i.getBundleExtra("bundle");
            if (bundle != null) {
                editName = bundle.getString("name");
                name.setText(editName);
                editNumber = bundle.getString("number");
                // the stored number carries a 3-character prefix that is not edited
                number.setText(editNumber.substring(3));
                eid = bundle.getString("id");
            }
        }
        return view;
    }

    /**
     * Reads both fields, returns early if validate flags either, then POSTs them to the agent
     * collection; the captured strings are used only once validation has passed.
     */
    void addAgent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final String nameText = name.getText().toString();
        final String numberText = number.getText().toString();

        if (!validate()) {
            return;
        }

        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("api.telephony.example").setPath("/v1/agent");
        String url = builder.toString();
        Map<String, String> params = new HashMap<>();
        params.put("name", nameText);
        params.put("follow_me_number", numberText);
        VolleySingletonUtility.makeRequest(url, Request.Method.POST, activity, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // The response can arrive after the fragment is detached or its view destroyed, so
                // the callback returns early instead of using a missing activity.
                Activity activity = getActivity();
                if (activity == null || getView() == null) {
                    return;
                }
                Toast.makeText(getActivity(), "Success", Toast.LENGTH_SHORT).show();
                // Finishing the host activity closes the form and returns the user to the previous
                // screen.
                getActivity().finish();
            }

            @Override
            public void onError(VolleyError error) {
                Activity activity = getActivity();
                if (activity == null || getView() == null) {
                    return;
                }
                NetworkResponse response = error.networkResponse;
                // Only an error that carries a response body is reported; a failure without
                // networkResponse, such as a timeout, shows nothing.
                if (response != null && response.data != null) {
                    // new String decodes the body with the platform default charset.
                    String data = new String(error.networkResponse.data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Logger.error(TAG, "AddAgentFragment.addAgent.onError: Error occurred while " +
                                "parsing network response", e, true);
                    }
                }
            }
        });
    }

    void editAgent() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        final String nameText = name.getText().toString();
        final String numberText = number.getText().toString();

        if (!validate()) {
            return;
        }

        URIBuilder builder = new URIBuilder();
        // eid comes straight from the intent bundle and is concatenated into the path as it
        // stands.
        builder.setScheme("https").setHost("api.telephony.example").setPath("/v1/agent/" + eid);
        String url = builder.toString();
        Map<String, String> params = new HashMap<>();
        params.put("name", nameText);
        params.put("follow_me_number", numberText);
        VolleySingletonUtility.makeRequest(url, Request.Method.PUT, activity, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                Activity activity = getActivity();
                if (activity == null || getView() == null) {
                    return;
                }
                Toast.makeText(getContext(), "Agent edited successfully", Toast.LENGTH_SHORT).show();
                getActivity().finish();
            }

            @Override
            public void onError(VolleyError error) {
                Activity activity = getActivity();
                if (activity == null || getView() == null) {
                    return;
                }
                NetworkResponse response = error.networkResponse;
                if (response != null && response.data != null) {
                    String data = new String(error.networkResponse.data);
                    try {
                        JSONObject jsonObject = new JSONObject(data);
                        Toast.makeText(getContext(), jsonObject.getString("message"), Toast.LENGTH_SHORT).show();
                    } catch (JSONException e) {
                        Logger.error(TAG, "AddAgentFragment.editAgent.onError: Error occurred while " +
                                "parsing network response", e, true);
                    }
                }
            }
        });
    }

    /**
     * Checks both fields independently rather than stopping at the first failure, so every invalid
     * field shows its own error at once.
     */
    boolean validate() {
        boolean valid = true;

        if (name.getText().length() == 0) {
            valid = false;
            name.setError("Name is required");
        }
        if (number.getText().length() == 0) {
            valid = false;
            number.setError("Number is required");
        } else if (!InputValidatorUtility.isValidMobileNumber(number.getText().toString())) {
            valid = false;
            number.setError("Invalid number");
        }

        // Returns true only when neither field set an error during this call.
        return valid;
    }

}
