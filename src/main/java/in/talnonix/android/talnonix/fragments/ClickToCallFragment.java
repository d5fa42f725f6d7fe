/*
 * A dialer screen that collects a destination number, lets the user pick an agent and a source
 * number fetched from the server, and posts a click-to-call request with all three. The keypad,
 * backspace, contact picker and clipboard handler all edit mPhoneNumberEditText, and each keeps
 * initialString equal to the field's text so the clipboard handler knows what was there before.
 * The fetch fills several lists that share one index order; the selection dialogs and the adapter
 * callbacks read them by that index. The call button checks the number's length and that both
 * selections exist before makeCall swaps the keypad for a progress panel, which comes back three
 * seconds after the server answers or fails.
 */
package in.talnonix.android.talnonix.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.ContactsContract;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.adapters.SelectAgentRecyclerViewAdapter;
import in.talnonix.android.talnonix.adapters.SelectSourceRecyclerViewAdapter;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.Agent;
import in.talnonix.android.talnonix.models.Numbers;
import in.talnonix.android.talnonix.models.Permissions;
import in.talnonix.android.talnonix.utilities.AlertUtilities;
import in.talnonix.android.talnonix.utilities.CustomEditText;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for both selection adapters, so a row tap in either dialog lands in
 * onClickAgent or onClickSource with the row's position.
 */
public class ClickToCallFragment extends Fragment implements SelectAgentRecyclerViewAdapter.OnClickAgentListener, SelectSourceRecyclerViewAdapter.OnClickSourceListener {
    private String TAG = "ClickToCallFragment";

    /**
     * Gates the call button: 1 runs the call flow, and any other value shows the feature error
     * dialog instead. The shown code never changes it.
     */
    int clickToCall = 1;
    LinearLayout mZeroButton;
    LinearLayout mOneButton;
    LinearLayout mTwoButton;
    LinearLayout mThreeButton;
    LinearLayout mFourButton;
    LinearLayout mFiveButton;
    LinearLayout mSixButton;
    LinearLayout mSevenButton;
    LinearLayout mEightButton;
    LinearLayout mNineButton;
    private ImageButton mDialerBackspaceButton;
    private TextView selectedAgentTextView;
    private TextView selectedSourceTextView;

    private ConstraintLayout mDialerLayout;
    private ConstraintLayout bottomButtons;
    private LinearLayout mProgressLinearLayout;

    private ImageButton contactButton;

    private Vibrator vibrator;

    private CustomEditText mPhoneNumberEditText;

    private ProgressBar mProgressBar;
    private TextView mProgressTextView;
    private ProgressBar mAgentLoader, mSourceLoader;
    LinearLayout asteriskButton;
    LinearLayout hashButton;

    /**
     * One "number ( name )" label per agent. It stays null until a fetch returns at least one
     * agent, and the call button and agent dialog treat null as "no agents".
     */
    String[] agentsArray;
    /**
     * Agents handed to the selection adapter, built in the same order as agentNameArray and
     * agentNumberArray, so an adapter position indexes all three.
     */
    ArrayList<Agent> agentArrayList;
    /**
     * One "name (number)" label per source number, in the same order as didList and sourceList;
     * null means no numbers were fetched.
     */
    String[] sourceArray;

    List<String> agentNameArray, agentNumberArray;
    List<String> didList;
    ArrayList<Numbers> sourceList;

    /**
     * Kept in a field so onClickAgent can close the dialog that the adapter's tap came from.
     */
    private Dialog agentDialog;
    private Dialog sourceDialog;

    /**
     * Stays null until the user picks an agent or the fetch returns exactly one. The call button
     * refuses to dial while it is null.
     */
    private String selectedAgentExtension;
    private String selectedSourceNumber;

    /**
     * Agent label to agent id. Two agents with the same label leave only the later id.
     */
    Map<String, String> agents = new HashMap<>();
    Map<String, String> sourceNumbers = new HashMap<>();

    /**
     * Mirror of the field's text, updated after every keypad, backspace and long-press edit. The
     * clipboard handler uses it as the text before its own change, and restores it when a result
     * is too long.
     */
    String initialString = "";

    /**
     * A long press is followed by a normal click because the long-click listener returns false.
     * This flag lets that click skip a second vibration, and the click then clears it.
     */
    private boolean longPressFlag = false;
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Fetched once; each key and backspace press gives a 50 ms buzz through it.
        vibrator = (Vibrator) requireActivity().getSystemService(Context.VIBRATOR_SERVICE);
    }

    @Override
    public void onActivityResult(int reqCode, int resultCode, Intent data) {
        super.onActivityResult(reqCode, resultCode, data);

        // Code 1 is the contact picker. Code 2, from the settings screen, gets no handling here.
        if (reqCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                Uri contactData = data.getData();
                // The last segment of the picked contact's URI is its contact id, used to query
                // every phone row of that contact.
                String id = contactData.getLastPathSegment();
                Cursor c = getActivity().getContentResolver().query(
                        ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        null,
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                        new String[] { id },
                        null
                );

                int phoneIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                int typeIndex = c.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);

                // A contact with no phone rows falls through to the "Contact has no number" toast.
                int numberOfRows = c.getCount();

                if (numberOfRows > 0) {
                    CharSequence[] phoneNumbers = new CharSequence[c.getCount()];
                    Set<String> suffixes = new HashSet<>();
                    if (c.moveToFirst()) {
                        int i = 0;
                        while (!c.isAfterLast()) {
                            // Each entry is "type label: number", e.g. "Mobile: 98765 43210". The
                            // list dialog shows this text as is.
                            String number = ContactsContract.CommonDataKinds.Phone.getTypeLabel(getResources(), c.getInt(typeIndex), "") + ": " + c.getString(phoneIndex);
                            // Keeps only digits, so spaces, dashes and a leading plus do not count
                            // toward the ten-digit minimum.
                            String filteredNumber = number.replaceAll("[^0-9]", "");
                            // A single row under ten digits ends the whole pick with an error,
                            // even if the contact's other numbers are long enough.
                            if (filteredNumber.length() < 10) {
                                AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                                        .setTitle("Invalid number")
                                        .setMessage("Selected number should be at least 10 digits long.")
                                        .setPositiveButton("OK", (dialog1, which) -> {

                                        })
                                        .show();
                                dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                                dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                                return;
                            }
                            // The last ten digits identify a number. "+91 98765 43210" and "098765
                            // 43210" both give "9876543210", so copies of one number stored with
                            // and without a prefix count once.
                            suffixes.add(filteredNumber.substring(filteredNumber.length() - 10));
                            phoneNumbers[i] = number;
                            c.moveToNext();
                            i++;
                        }

                        // With one row, or with every row sharing the same last ten digits, the
                        // first row is used without asking.
                        if (numberOfRows == 1 || suffixes.size() == 1) {
                            String selected = (String) phoneNumbers[0];
                            // Skips the label, the colon and the space after it, leaving only the
                            // number text.
                            selected = selected.substring(selected.indexOf(":") + 2);
                            // A leading plus is removed along with the next two characters. "+91
                            // 98765 43210" becomes " 98765 43210", and then "9876543210" once
                            // non-digits are stripped.
                            if (selected.charAt(0) == '+') {
                                selected = selected.substring(3);
                            }
                            selected = selected.replaceAll("[^0-9]", "");
                            // 13 digits is the same cap the keypad and clipboard handler enforce.
                            if (selected.length() > 13) {
                                Toast.makeText(getContext(), "Please select a valid number", Toast.LENGTH_SHORT).show();
                            } else {
                                mPhoneNumberEditText.setText(selected);
                            }
                            return;
                        }
                        // Several distinct numbers: the user picks one, and it goes through the
                        // same prefix and length handling as the single-number path.
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getContext());
                        alertDialog.setTitle("Select number");
                        alertDialog.setItems(phoneNumbers, (dialog, which) -> {
                            String selected = (String) phoneNumbers[which];
                            selected = selected.substring(selected.indexOf(":") + 2);
                            if (selected.charAt(0) == '+') {
                                selected = selected.substring(3);
                            }
                            selected = selected.replaceAll("[^0-9]", "");
                            if (selected.length() > 13) {
                                Toast.makeText(getContext(), "Please select a valid number", Toast.LENGTH_SHORT).show();
                            } else {
                                mPhoneNumberEditText.setText(selected);
                            }
                        });
                        AlertDialog alert = alertDialog.create();
                        alert.setOwnerActivity(getActivity());
                        alert.show();
                    }
                } else {
                    Toast.makeText(getContext(), "Contact has no number", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Builds the dialer, wires every control to the shared field and selection state, then
        // starts the agent and number fetch.
        View view = inflater.inflate(R.layout.fragment_c2c, container, false);

        mZeroButton = view.findViewById(R.id.dialer_button_0);
        mOneButton = view.findViewById(R.id.dialer_button_1);
        mTwoButton = view.findViewById(R.id.dialer_button_2);
        mThreeButton = view.findViewById(R.id.dialer_button_3);
        mFourButton = view.findViewById(R.id.dialer_button_4);
        mFiveButton = view.findViewById(R.id.dialer_button_5);
        mSixButton = view.findViewById(R.id.dialer_button_6);
        mSevenButton = view.findViewById(R.id.dialer_button_7);
        mEightButton = view.findViewById(R.id.dialer_button_8);
        mNineButton = view.findViewById(R.id.dialer_button_9);
        asteriskButton = view.findViewById(R.id.dialer_button_asterisk);
        hashButton = view.findViewById(R.id.dialer_button_hash);
        mDialerBackspaceButton = view.findViewById(R.id.dialer_backspace_button);
        ImageButton callButton = view.findViewById(R.id.dialer_button_call);
        bottomButtons = view.findViewById(R.id.call_button_container_layout);

        mPhoneNumberEditText = view.findViewById(R.id.ctcPhoneNumberEditText);
        // Keeps the soft keyboard from opening, so digits come only from the on-screen keypad,
        // picker or clipboard, while the field can still hold a cursor.
        mPhoneNumberEditText.setShowSoftInputOnFocus(false);

        mProgressBar = view.findViewById(R.id.ctcProgressBar);
        mProgressTextView = view.findViewById(R.id.ctcProgressTextView);
        mDialerLayout = view.findViewById(R.id.dialplad_container_layout);
        mProgressLinearLayout = view.findViewById(R.id.ctcProgressLinearLayout);

        mAgentLoader = view.findViewById(R.id.ctcAgentLoader);
        mSourceLoader = view.findViewById(R.id.ctcSourceLoader);

        contactButton = view.findViewById(R.id.dialer_contacts_button);

        selectedAgentTextView = view.findViewById(R.id.ctcSelectedAgentTextView);
        selectedSourceTextView = view.findViewById(R.id.ctcSelectedSourceTextView);

        // An activity started with a "phone_number" extra opens with that number already in the
        // field.
        if (getActivity() != null) {
            Intent intent = getActivity().getIntent();
            if (intent.hasExtra("phone_number")) {
                mPhoneNumberEditText.setText(intent.getStringExtra("phone_number"));
            }
        }

        // The picker opens only once contacts permission is granted; otherwise the tap leads to
        // the permission flow and no picker starts.
        contactButton.setOnClickListener(v -> {
            int read_contacts_permission = ContextCompat.checkSelfPermission(requireActivity(), Manifest.permission.READ_CONTACTS);
            if (read_contacts_permission != PackageManager.PERMISSION_GRANTED) {
                // The rationale case sends the user to this app's settings page, where permission
                // can be granted by hand.
                if (ActivityCompat.shouldShowRequestPermissionRationale(requireActivity(), Manifest.permission.READ_CONTACTS)) {
                    AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                            .setTitle("Permission needed")
                            .setMessage("In order to select a phone number from your contacts, CallDesk requires permission to access your contacts. Tap OK to open settings and grant contacts permission to CallDesk.")
                            .setPositiveButton("OK", (dialog1, which) -> {
                                Intent intent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                Uri uri = Uri.fromParts("package", requireActivity().getPackageName(), null);
                                intent.setData(uri);
                                startActivityForResult(intent, 2);
                            })
                            .setNegativeButton("Cancel", (dialog1, which) -> {

                            })
                            .show();
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                } else {
                    // The request goes through the activity, so the activity's result callback
                    // receives the answer, not this fragment's.
                    ActivityCompat.requestPermissions(requireActivity(), new String[] { Manifest.permission.READ_CONTACTS }, 1);
                }
            } else {
                // With permission, the result of this picker arrives in onActivityResult under
                // code 1.
                Intent contactPickerIntent = new Intent(Intent.ACTION_PICK ,
                        ContactsContract.Contacts.CONTENT_URI);
                startActivityForResult(contactPickerIntent, 1);
            }
        });

        // One listener class serves every digit; it picks the digit from the tapped view's id.
        mZeroButton.setOnClickListener(new DialerOnClickListener());
        mOneButton.setOnClickListener(new DialerOnClickListener());
        mTwoButton.setOnClickListener(new DialerOnClickListener());
        mThreeButton.setOnClickListener(new DialerOnClickListener());
        mFourButton.setOnClickListener(new DialerOnClickListener());
        mFiveButton.setOnClickListener(new DialerOnClickListener());
        mSixButton.setOnClickListener(new DialerOnClickListener());
        mSevenButton.setOnClickListener(new DialerOnClickListener());
        mEightButton.setOnClickListener(new DialerOnClickListener());
        mNineButton.setOnClickListener(new DialerOnClickListener());

        // Deletes the character before the cursor, or the last character when the cursor is at the
        // end.
        mDialerBackspaceButton.setOnClickListener(v -> {
            if (!longPressFlag) {
                vibrator.vibrate(50);
            } else {
                longPressFlag = false;
            }
            // Text under cursor handling below assumes a non-empty field, so empty input does
            // nothing.
            if (mPhoneNumberEditText.getText() != null) {
                if (mPhoneNumberEditText.getText().toString().length() > 0) {
                    String number = mPhoneNumberEditText.getText().toString();
                    int currentPosition = mPhoneNumberEditText.getSelectionStart();

                    // With the cursor at 0 there is nothing before it, so this tap only moves the
                    // cursor to the end; currentPosition stays 0 and the next branch deletes
                    // nothing.
                    if (currentPosition == 0) {
                        mPhoneNumberEditText.setSelection(mPhoneNumberEditText.getText().toString().length());
                    }

                    if (currentPosition < number.length()) {
                        if (currentPosition != 0) {
                            // E.g. "12345" with the cursor at 3 becomes "12" + "45" = "1245", and
                            // the cursor moves to 2.
                            String newNumber = number.substring(0, currentPosition - 1) + number.substring(currentPosition, number.length());
                            mPhoneNumberEditText.setText(newNumber);
                            mPhoneNumberEditText.setSelection(currentPosition - 1);
                        }
                    } else {
                        // Cursor at or past the end: the last character is dropped and the cursor
                        // stays at the new end.
                        String newNumber = number.substring(0, number.length() - 1);
                        mPhoneNumberEditText.setText(newNumber);
                        mPhoneNumberEditText.setSelection(newNumber.length());
                    }
                    initialString = mPhoneNumberEditText.getText().toString();
                }
            }
        });
        // Each key is sized to a square inside its cell; see adjustInnerLayout.
        adjustInnerLayout(view.findViewById(R.id.oneLinearLayout), mOneButton);
        adjustInnerLayout(view.findViewById(R.id.twoLinearLayout), mTwoButton);
        adjustInnerLayout(view.findViewById(R.id.threeLinearLayout), mThreeButton);
        adjustInnerLayout(view.findViewById(R.id.fourLinearLayout), mFourButton);
        adjustInnerLayout(view.findViewById(R.id.fiveLinearLayout), mFiveButton);
        adjustInnerLayout(view.findViewById(R.id.sixLinearLayout), mSixButton);
        adjustInnerLayout(view.findViewById(R.id.sevenLinearLayout), mSevenButton);
        adjustInnerLayout(view.findViewById(R.id.eightLinearLayout), mEightButton);
        adjustInnerLayout(view.findViewById(R.id.nineLinearLayout), mNineButton);
        adjustInnerLayout(view.findViewById(R.id.asteriskLinearLayout), asteriskButton);
        adjustInnerLayout(view.findViewById(R.id.zeroLinearLayout), mZeroButton);
        adjustInnerLayout(view.findViewById(R.id.hashLinearLayout), hashButton);

        // Clears the whole field and initialString at once. The click that follows finds the field
        // empty, so it deletes nothing and only resets longPressFlag.
        mDialerBackspaceButton.setOnLongClickListener(v -> {
            mPhoneNumberEditText.setText("");
            initialString = "";
            vibrator.vibrate(50);
            longPressFlag = true;
            return false;
        });

        mPhoneNumberEditText.setOnClickListener(v -> {
            mPhoneNumberEditText.setCursorVisible(true);
            mPhoneNumberEditText.setHint("");
        });

        // Validates the number and both selections, then locks the screen and starts the request.
        callButton.setOnClickListener(v -> {
            if (clickToCall == 1) {
                String destinationNumber = mPhoneNumberEditText.getText().toString();
                int numberLength = destinationNumber.length();
                // Accepts 10 to 13 characters, or exactly 3 or 4. E.g. "9876543210" (10) passes;
                // "12345" (5) gets "Invalid Number".
                if (!destinationNumber.isEmpty() && (numberLength <= 13 && numberLength >= 10 || numberLength == 3 || numberLength == 4)) {
                    // Null arrays mean the fetch found nothing or has not finished; null
                    // selections mean the user has not chosen yet. The checks run in that order.
                    if (agentsArray == null) {
                        Toast.makeText(getContext(), "No agent added!", Toast.LENGTH_SHORT).show();
                    } else if (sourceArray == null) {
                        Toast.makeText(getContext(), "No number added!", Toast.LENGTH_SHORT).show();
                    } else if (selectedAgentExtension == null) {
                        Toast.makeText(getContext(), "No agent selected!", Toast.LENGTH_SHORT).show();
                    } else if (selectedSourceNumber == null) {
                        Toast.makeText(getContext(), "No source number selected!", Toast.LENGTH_SHORT).show();
                    } else {
                        // Hides the keypad and disables the selectors, backspace and contacts
                        // while the request runs; both makeCall callbacks undo this.
                        mProgressTextView.setText(R.string.click_to_call_connecting);
                        mDialerLayout.setVisibility(View.GONE);
                        bottomButtons.setVisibility(View.GONE);
                        mProgressLinearLayout.setVisibility(View.VISIBLE);
                        mProgressBar.setVisibility(View.VISIBLE);
                        selectedAgentTextView.setClickable(false);
                        selectedSourceTextView.setClickable(false);
                        mDialerBackspaceButton.setEnabled(false);
                        contactButton.setEnabled(false);
                        makeCall(destinationNumber, selectedAgentExtension, selectedSourceNumber);
                    }

                } else {
                    Toast.makeText(getContext(), "Invalid Number", Toast.LENGTH_SHORT).show();
                }
            } else {
                AlertUtilities.showDismissableDialog(R.string.error_feature_ctc_short, R.string.error_feature_ctc_long, R.string.button_dismiss, getContext(), false);
            }
        });

        // Builds the candidate text as clipboard text placed before initialString, then validates
        // it.
        mPhoneNumberEditText.addListener(() -> {
            ClipboardManager clipboard = (ClipboardManager) requireActivity().getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) return;
            String fetchedString = clipboard.getText().toString() + initialString;
            // Any non-digit gives a toast and stops here, without changing the field or
            // initialString.
            for (int i = 0; i < fetchedString.length(); i++) {
                if (fetchedString.charAt(i) < '0' || fetchedString.charAt(i) > '9') {
                    Toast.makeText(getContext(), "Please enter a valid number", Toast.LENGTH_SHORT).show();
                    return;
                }
            }
            // E.g. initialString "98765" and clipboard "432101234" give 14 characters, which is
            // over 13, so the field goes back to "98765" with the cursor kept where it was, if
            // still in range.
            if (fetchedString.length() > 13) {
                Toast.makeText(getContext(), "Please enter a valid number", Toast.LENGTH_SHORT).show();
                int cursorPosition = mPhoneNumberEditText.getSelectionStart();
                mPhoneNumberEditText.setText(initialString);
                if (cursorPosition >= 0 && cursorPosition <= mPhoneNumberEditText.length()) {
                    mPhoneNumberEditText.setSelection(cursorPosition);
                }
            } else {
                // A valid result of at most 13 digits becomes the new baseline for the next check.
                initialString = fetchedString;
            }

        });

        selectedAgentTextView.setOnClickListener(view1 -> agentOnClickListener());

        selectedSourceTextView.setOnClickListener(v -> sourceNumberOnClickListener());

        // Starts with both selectors locked until the fetch answers.
        fetchClicktoCallDetails();

        Permissions.fetch(requireContext());
        return view;
    }

    /**
     * Each layout pass makes the key a square whose side is the cell's smaller measured dimension.
     * E.g. a 120×90 cell gets a 90×90 key.
     */
    private void adjustInnerLayout(RelativeLayout relativeLayout, LinearLayout linearLayout) {
        ViewTreeObserver relObserver = relativeLayout.getViewTreeObserver();
        // A dead observer cannot take listeners, so no sizing is registered for this cell.
        if (!relObserver.isAlive()) {
            return;
        }
        relObserver.addOnGlobalLayoutListener(() -> {
            ViewGroup.LayoutParams linParams = linearLayout.getLayoutParams();
            int side = Math.min(relativeLayout.getMeasuredWidth(), relativeLayout.getMeasuredHeight());
            // A key already square to its cell is left alone: setting it again would ask for
            // another layout pass, and so on without end.
            if (linParams.width == side && linParams.height == side) return;
            // Ties, such as a 100×100 cell, take the width branch, which gives the same side
            // either way.
            if (relativeLayout.getMeasuredWidth() <= relativeLayout.getMeasuredHeight()) {
                linParams.height = relativeLayout.getMeasuredWidth();
                linParams.width = relativeLayout.getMeasuredWidth();
            } else {
                linParams.height = relativeLayout.getMeasuredHeight();
                linParams.width = relativeLayout.getMeasuredHeight();
            }
            // Setting the params triggers another layout, where the early return above stops the
            // loop.
            linearLayout.setLayoutParams(linParams);
        });
    }

    /**
     * Creates a {@link RecyclerView} inside a dialog and sets various dialog configurations.
     */
    private void agentOnClickListener() {
        // Opens the agent list only when the fetch produced at least one agent; otherwise it
        // explains that there are none.
        if (agentsArray != null && agentsArray.length > 0) {
            SelectAgentRecyclerViewAdapter recyclerViewAdapter = new SelectAgentRecyclerViewAdapter(agentArrayList, this);
            agentDialog = new Dialog(requireContext(), R.style.DialogNoMargin);
            agentDialog.setContentView(R.layout.layout_select_agent);
            // Bottom-aligned and full width, so the dialog sits like a sheet at the screen's foot.
            agentDialog.getWindow().setGravity(Gravity.BOTTOM);
            agentDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RecyclerView recyclerView = agentDialog.findViewById(R.id.agentsRecyclerView);
            TextView cancelTextView = agentDialog.findViewById(R.id.cancelTextView);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            recyclerView.setAdapter(recyclerViewAdapter);
            // The adapter is new and already holds its list, so this call only redraws what
            // setAdapter already shows.
            recyclerViewAdapter.notifyDataSetChanged();

            agentDialog.show();

            cancelTextView.setOnClickListener(v -> agentDialog.cancel());
        } else {
            new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                    .setTitle("No agents")
                    .setMessage("You don't have any agents with Click To Call product applied. Kindly contact CallDesk support at 1800-00-0000 for assistance.")
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    /**
     * Creates a {@link RecyclerView} inside a dialog and sets various dialog configurations.
     */
    private void sourceNumberOnClickListener() {
        // Same flow as the agent selector, but over sourceList; taps arrive in onClickSource.
        if (sourceArray != null && sourceArray.length > 0) {
            SelectSourceRecyclerViewAdapter recyclerViewAdapter = new SelectSourceRecyclerViewAdapter(sourceList, this);
            sourceDialog = new Dialog(requireContext(), R.style.DialogNoMargin);
            sourceDialog.setContentView(R.layout.layout_select_source);
            sourceDialog.getWindow().setGravity(Gravity.BOTTOM);
            sourceDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            RecyclerView recyclerView = sourceDialog.findViewById(R.id.sourceRecyclerView);
            TextView cancelTextView = sourceDialog.findViewById(R.id.cancelTextView);

            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));

            recyclerView.setAdapter(recyclerViewAdapter);
            recyclerViewAdapter.notifyDataSetChanged();

            sourceDialog.show();

            cancelTextView.setOnClickListener(v -> sourceDialog.cancel());
        } else {
            new AlertDialog.Builder(getContext(), R.style.AlertDialogStyle)
                    .setTitle("No agents")
                    .setMessage("You don't have any numbers for Click To Call. Kindly contact CallDesk support at 1800-00-0000 for assistance.")
                    .setPositiveButton("OK", (dialog, which) -> {
                        dialog.dismiss();
                    })
                    .show();
        }
    }

    /**
     * Interface which allows the agent recycler view adapter to inform whenever an agent is selected from the recycler view.
     * @param  position The position of the agent in the list.
     */
    @Override
    public void onClickAgent(int position) {
        // The position is an index into agentArrayList, which shares order with both name and
        // number lists.
        String agentName = agentNameArray.get(position);
        selectedAgentExtension = agentNumberArray.get(position);
        // Removes a leading "+91", e.g. "+919876543210" becomes "9876543210", before the number is
        // sent as agent_number.
        if (selectedAgentExtension.substring(0,3).equals("+91")) {
            selectedAgentExtension = selectedAgentExtension.substring(3);
        }
        selectedAgentTextView.setText(agentName);
        // Closes the dialog that agentOnClickListener stored.
        agentDialog.cancel();
    }

    /**
     * Interface which allows the source recycler view adapter to inform whenever a source is selected from the recycler view.
     * @param  position The position of the source in the list.
     */
    @Override
    public void onClickSource(int position) {
        // Shows the bare number, then looks up the caller ID through the "name (number)" label at
        // the same index; the map returns that same number.
        selectedSourceTextView.setText(didList.get(position));
        selectedSourceNumber = sourceNumbers.get((sourceArray[position]));
        sourceDialog.cancel();
    }

    /**
     * Listener class for all number buttons on the dialer.
     */
    private class DialerOnClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Only the ten digit ids are handled; any other view id does nothing.
            switch (v.getId()) {
                case R.id.dialer_button_0:
                    addNumberToDialer("0");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_1:
                    addNumberToDialer("1");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_2:
                    addNumberToDialer("2");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_3:
                    addNumberToDialer("3");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_4:
                    addNumberToDialer("4");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_5:
                    addNumberToDialer("5");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_6:
                    addNumberToDialer("6");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_7:
                    addNumberToDialer("7");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_8:
                    addNumberToDialer("8");
                    vibrator.vibrate(50);
                    break;
                case R.id.dialer_button_9:
                    addNumberToDialer("9");
                    vibrator.vibrate(50);
                    break;
            }
        }

        /**
         * Inserts a digit into the dialer at the cursor position.
         * @param  number The digit to insert.
         */
        private void addNumberToDialer(String number) {
            // Inserts at the cursor while the field has fewer than 13 characters; at 13, taps are
            // ignored.
            String initialNumber = mPhoneNumberEditText.getText().toString();
            if (initialNumber.length() < 13) {
                int currentPosition = mPhoneNumberEditText.getSelectionStart();
                if (currentPosition < initialNumber.length()) {
                    // E.g. "9876" with the cursor at 2 and digit "5" becomes "98" + "5" + "76" =
                    // "98576", and the cursor moves to 3.
                    String newNumber = initialNumber.substring(0, currentPosition) +
                            number +
                            initialNumber.substring(currentPosition, initialNumber.length());
                    mPhoneNumberEditText.setText(newNumber);
                    mPhoneNumberEditText.setSelection(currentPosition+1);
                } else {
                    // Cursor at the end: the digit is appended and the cursor follows it.
                    initialNumber += number;
                    mPhoneNumberEditText.setText(initialNumber);
                    mPhoneNumberEditText.setSelection(initialNumber.length());
                }
                initialString = mPhoneNumberEditText.getText().toString();
            }
        }
    }

    /**
     * Makes a network request for making a click to call.
     *
     *
     * @param destinationNumber The number of the customer.
     * @param agentNumber       The number of the agent.
     * @param callerId          The source number.
     */
    private void makeCall(String destinationNumber, String agentNumber, String callerId) {
        // Posts destination, agent and caller ID as form parameters, then restores the screen and
        // shows the outcome.
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("api.calldesk.example").setPath("/v1/click_to_call");
        String url = builder.toString();

        Map<String, String> params = new HashMap<>();
        params.put("destination_number", destinationNumber);
        params.put("agent_number", agentNumber);
        params.put("caller_id", callerId);
        // The retry policy below gives a 30-second timeout and zero retries, so one slow or failed
        // attempt goes straight to onError.
        VolleySingletonUtility.makeRequest(url, Request.Method.POST, requireContext(), params, false, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // The answer can arrive after the fragment lost its view or activity; touching the
                // views then would fail, so the callback stops.
                if (getView() == null || getActivity() == null) {
                    return;
                }
                selectedAgentTextView.setClickable(true);
                selectedSourceTextView.setClickable(true);
                mDialerBackspaceButton.setEnabled(true);
                contactButton.setEnabled(true);
                mProgressTextView.setText(R.string.click_to_call_connected);
                mProgressBar.setVisibility(View.INVISIBLE);
                // Leaves the "connected" message up for three seconds before bringing the keypad
                // back. The view is checked again because the fragment may have gone in that time.
                new Handler().postDelayed(() -> {
                    if (getView() == null) {
                        return;
                    }
                    bottomButtons.setVisibility(View.VISIBLE);
                    mDialerLayout.setVisibility(View.VISIBLE);
                    mProgressLinearLayout.setVisibility(View.GONE);
                }, 3000);
            }

            @Override
            public void onError(VolleyError volleyError) {
                if (getView() == null || getActivity() == null) {
                    return;
                }
                selectedAgentTextView.setClickable(true);
                selectedSourceTextView.setClickable(true);
                mDialerBackspaceButton.setEnabled(true);
                contactButton.setEnabled(true);
                // Same restore as a success, but the panel shows the failure text for the three
                // seconds.
                mProgressTextView.setText(R.string.click_to_call_failed);
                mProgressBar.setVisibility(View.INVISIBLE);
                new Handler().postDelayed(() -> {
                    if (getView() == null) {
                        return;
                    }
                    bottomButtons.setVisibility(View.VISIBLE);
                    mDialerLayout.setVisibility(View.VISIBLE);
                    mProgressLinearLayout.setVisibility(View.GONE);
                }, 3000);
            }
        }, new DefaultRetryPolicy(
                30000,
                0,
                0.0F));
    }

    /**
     * Makes a network request for fetching the details of the agents and DIDs which the user can utilize for click to call.
     */
    void fetchClicktoCallDetails() {
        // Loads agents and source numbers in one GET. The selectors stay unclickable until either
        // callback calls showLoader(false).
        showLoader(true);
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https").setHost("api.calldesk.example").setPath("/v1/destinations").setParameter("type", "click_to_call");
        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, requireContext(), new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                if (getView() == null || getActivity() == null) return;
                showLoader(false);
                try {
                    // Agents are parsed first. A JSONException there also skips the numbers, since
                    // both run in one try.
                    setAgentDetails(response);
                    setNumberDetails(response);
                } catch (JSONException e) {
                    Logger.error(TAG, "Error parsing network request.", e, false);
                }
            }

            @Override
            public void onError(VolleyError volleyError) {
                // The selectors open again; makeRequest already toasts a server's answer.
                if (getView() == null || getActivity() == null) return;
                showLoader(false);
                // A null networkResponse means no answer reached the app, such as a timeout or no
                // connection, so a generic network message is shown here.
                if (volleyError.networkResponse == null) {
                    Toast.makeText(getContext(), AlertUtilities.networkErrors(volleyError), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Sets the agent details received from the network response.
     * @param  response The response of the network request to fetch agents.
     */
    void setAgentDetails(String response) throws JSONException {
        // Fills the agent lists and label map from the "agents" array and picks the agent
        // automatically when there is only one. A missing key throws JSONException to the caller.
        JSONObject jsonObject = new JSONObject(response);
        //  storing values from JSON array to agent array
        JSONArray agents = jsonObject.getJSONArray("agents");
        // An empty array leaves every agent field as it was, which on the first load means null
        // and the "No agent added!" path.
        if (agents.length() > 0) {
            agentsArray = new String[agents.length()];
            agentNameArray = new ArrayList<>();
            agentNumberArray = new ArrayList<>();
            agentArrayList = new ArrayList<>();
            for (int i = 0; i < agents.length(); i++) {
                JSONObject current_agent = agents.getJSONObject(i);

                String agentId = current_agent.getString("id");
                String agentName = current_agent.getString("name");
                String agentNumber = current_agent.getString("number");
                agentNumberArray.add(agentNumber);

                //  mapping agent label with agent id
                this.agents.put(agentNumber + " ( " +
                        agentName + " )", agentId);

                //  creating string array which will contain agentNumber followed by agentName
                agentsArray[i] = (agentNumber + " ( " +
                        agentName + " )");

                agentNameArray.add(agentName);

                Agent agent = new Agent();
                agent.setName(agentName);
                agent.setNumber(agentNumber);

                agentArrayList.add(agent);

                selectedAgentTextView.setClickable(true);
            }
            // With one agent there is nothing to choose, so it is selected and shown at once.
            if (agents.length() == 1) {
                String agentName = agentNameArray.get(0);
                selectedAgentExtension = agentNumberArray.get(0);
                selectedAgentTextView.setText(agentName);
            }
        }
    }

    /**
     * Sets the DID details received from the network response.
     * @param  response The response of the network request to fetch agents.
     */
    void setNumberDetails(String response) throws JSONException {
        // Fills the source lists and label map from "my_number"; didList and sourceList are reset
        // even when the array is empty.
        didList = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(response);
        //  storing values from JSON array to an array
        JSONArray sources = jsonObject.getJSONArray("my_number");

        sourceList = new ArrayList<>();
        if (sources.length() > 0) {
            // sourceArray is replaced only when numbers exist, so an empty reply leaves it as
            // before.
            sourceArray = new String[sources.length()];
            for (int i = 0; i < sources.length(); i++) {
                JSONObject current_source = sources.getJSONObject(i);

                String sourceName = current_source.getString("name");
                String sourceNumber = current_source.getString("number");

                // The map is keyed by the "name (number)" label that sourceArray holds at the same
                // index, and gives the number sent as the caller ID.
                this.sourceNumbers.put(sourceName+" ("+sourceNumber+")", sourceNumber);
                sourceArray[i] = (sourceName + " (" + sourceNumber + ")");
                didList.add(sourceNumber);

                Numbers numbers = new Numbers();
                numbers.setName(current_source.getString("name"));
                numbers.setNumber(current_source.getString("number"));

                sourceList.add(numbers);

                selectedSourceTextView.setClickable(true);
            }

            // With one number it is selected right away, through the same label lookup
            // onClickSource uses.
            if (sources.length() == 1) {
                selectedSourceTextView.setText(didList.get(0));
                selectedSourceNumber = this.sourceNumbers.get(sourceArray[0]);
            }
        }
    }

    /**
     * Shows and hides the agent and number loaders.
     * @param show Whether to show the loader or not.
     */
    void showLoader(boolean show) {
        // Shows or hides both loaders and sets both selectors' clickability to match, so a
        // selector cannot be opened mid-fetch.
        if (show) {
            mAgentLoader.setVisibility(View.VISIBLE);
            mSourceLoader.setVisibility(View.VISIBLE);
            selectedAgentTextView.setClickable(false);
            selectedSourceTextView.setClickable(false);
        } else {
            mAgentLoader.setVisibility(View.GONE);
            mSourceLoader.setVisibility(View.GONE);
            selectedAgentTextView.setClickable(true);
            selectedSourceTextView.setClickable(true);
        }
    }

    /**
     * Opens the same contact picker as the contacts button, but without checking permission. The
     * result reaches onActivityResult under code 1.
     */
    public void getContactList() {
        Intent contactPickerIntent = new Intent(Intent.ACTION_PICK ,
                ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(contactPickerIntent, 1);
    }
}
