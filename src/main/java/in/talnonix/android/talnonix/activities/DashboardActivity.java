/*
 * Runs the main signed-in screen: a navigation drawer whose entries are shown or hidden from a
 * stored permissions JSON, and a content frame holding either a call dashboard fragment or a
 * click-to-call fragment, chosen by the dashboard permission. onCreate builds the views, loads or
 * seeds the permissions, and registers this activity with the Permissions and UserDetail models
 * before starting their fetches; their callbacks, permissionFetched and profileFetched, refresh
 * the drawer and swap fragments. For team members, profileFetched connects a socket.io client and
 * fetches a live-calls token that tokenFetched emits. Socket "data" events then drive an agent
 * status switch in the drawer, which is changed through Agent and settled by statusUpdateSuccess
 * or statusUpdateError. The screen also runs a feedback dialog, logout, and a wallet recharge that
 * first asks the server for an order id and then opens Razorpay Checkout. onDestroy unregisters
 * every listener and disconnects the socket.
 */
package in.talnonix.android.talnonix.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.github.nkzawa.socketio.client.IO;
import com.github.nkzawa.socketio.client.Socket;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.material.navigation.NavigationView;
import com.razorpay.Checkout;
import com.razorpay.PaymentResultListener;

import in.talnonix.android.talnonix.R;
import in.talnonix.android.talnonix.fragments.CallDashboardFragment;
import in.talnonix.android.talnonix.fragments.ClickToCallFragment;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.Agent;
import in.talnonix.android.talnonix.models.LiveCallsToken;
import in.talnonix.android.talnonix.models.Permissions;
import in.talnonix.android.talnonix.models.UserDetail;
import in.talnonix.android.talnonix.utilities.DBHandler;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.StorageUtility;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.net.URISyntaxException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppUpdateActivity implements PaymentResultListener, UserDetail.LifeCycleListener,
        LiveCallsToken.LifeCycleListener, Agent.LifeCycleListener, Permissions.LifeCycleListener {

    /**
     * Tag passed to Logger.error in every catch block of this activity.
     */
    private static String TAG = "DashboardActivity";

    /**
     * Panel holding the number and day spinners; the filter icon expands and collapses it, with
     * vis recording which state it is in.
     */
    CardView filterCardView;

    ImageView filter;

    TextView cancelTextView;
    URIBuilder uriBuilder;
    EditText messageEditText;
    Button submitButton;
    Spinner problemActivitySpinner;
    public boolean animationFlag = true;

    RelativeLayout feedbackOverlay;

    TextView dashboardTitle;

    /**
     * Labels for the day-range spinner. The reset button passes "1 Day" and selects index 0, which
     * is that same label, so the fragment and the spinner agree after a reset.
     */
    String[] days = {"1 Day", "2 Days", "4 Days", "7 Days", "14 Days", "30 Days"};
    Spinner numberSpinner;
    Spinner daysSpinner;
    RelativeLayout overlay;
    DrawerLayout drawerLayout;
    NavigationView navigationView;
    /**
     * Position last chosen in the feedback type spinner; submitFeedback sends it as feedback_type,
     * so 0 is the type that also asks for a module name.
     */
    int selectedPosition;
    /**
     * Permissions JSON as last seen by this activity; permissionFetched compares a newly fetched
     * JSON against it to tell whether dashboard access was gained or lost.
     */
    String permissions;
    TextView nameTextView;
    TextView usernameTextView;
    TextView balanceTextView;
    String amount;
    /**
     * Filled by the generateOrderId response just before startPayment reads it into the checkout
     * options.
     */
    String order_id;
    Switch statusSwitch;
    /**
     * Agent id taken from the last socket "data" event; changeStatus sends status changes for this
     * id.
     */
    String associated_agent;
    /**
     * Created by the initializer below but only connected in profileFetched for team members;
     * onDestroy disconnects it in every case.
     */
    private Socket socket;

    {
        // A malformed socket address would surface as a RuntimeException, so constructing the
        // activity itself would fail.
        try {
            //Setup socket connection
            socket = IO.socket("https://customer.voicedesk.example:3100");
        } catch (URISyntaxException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_dashboard);

        // setting the filter Elements
        filterCardView = findViewById(R.id.filterCardView);
        dashboardTitle = findViewById(R.id.dashboardTitle);
        filter = findViewById(R.id.filter_icon);

        numberSpinner = findViewById(R.id.numberSpinner);

        //Fetching intent
        overlay = findViewById(R.id.callDashboardOverlay);
        // A "sign_up" extra equal to "1" shows a one-time notice asking the user to verify the
        // email address.
        Intent sign_upintent = getIntent();
        if (sign_upintent != null) {
            String signUpExtra = sign_upintent.getStringExtra("sign_up");
            if (signUpExtra != null) {
                if (signUpExtra.equals("1")) {
                    AlertDialog alertDialog = new AlertDialog
                            .Builder(this, R.style.AlertDialogStyle)
                            .setTitle("Verify Email")
                            .setMessage("We have sent you a verification link on your E-Mail. " +
                                    "Please click on the link to verify your E-Mail Address.")
                            .setPositiveButton(android.R.string.yes, (dialogInterface, i) -> {

                            })
                            .show();
                    // getButton only returns the button views after show() has run, so the
                    // recoloring has to follow show().
                    alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                }
            }
        }
        //Filling number spinner
        fillnumbers();

        daysSpinner = findViewById(R.id.daySpinner);
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getApplication(), R.layout.spinner_add_campaign_list, days);
        dataAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list);

        daysSpinner.setAdapter(dataAdapter);

        // Permissions come from local storage. On a first run nothing is stored, so a default JSON
        // with every flag set to true is saved, and all drawer entries show until
        // Permissions.fetch delivers the real set.
        permissions = StorageUtility.getString(StorageUtility.PERMISSIONS, getApplicationContext());
        if (permissions == null) {
            permissions = "{\"cdr\": {\"view\": true,\"download_recording\": true,\"listen_recording\": true},\"active_calls\": {\"view\": true},\"services\": {\"call_broadcast\": true,\"agents\": true,\"departments\": true,\"call_broadcast_leads\": true,\"sms\": true,\"ivr\": true,\"recording\": true,\"voicemail\": true,\"auto_attendant\": true,\"time_group\": true,\"api_token\": true,\"webhook_api\": true,\"click_to_call_api\": true},\"did_numbers\": {\"view\": true,\"edit\": true},\"billing\": {\"view\": true},\"dynamic_dialplan\": {\"view\": true,\"add\": true,\"edit\": true,\"delete\": true},\"dashboard\": {\"view\": true}}";
            StorageUtility.setString(StorageUtility.PERMISSIONS, permissions, getApplicationContext());
        }

        // Dashboard access selects the call dashboard with its filter icon; without it the
        // click-to-call fragment is shown and the title changes to match.
        if (getDashboardPermission(permissions)) {
            setFragment(new CallDashboardFragment());
            filter.setVisibility(View.VISIBLE);
        } else {
            setFragment(new ClickToCallFragment());
            dashboardTitle.setText(R.string.click_to_call);
            filter.setVisibility(View.GONE);
        }

        // Hands the selected number alias and day label to the call dashboard fragment;
        // applyFilterFragment ignores the click unless that fragment is on top.
        findViewById(R.id.applyFilterButton).setOnClickListener(view -> applyFilterFragment(numberSpinner.getSelectedItem().toString(), daysSpinner.getSelectedItem().toString()));


        // Reset filters with an empty number and "1 Day", then moves both spinners back to their
        // first entries, "All Numbers" and "1 Day".
        findViewById(R.id.resetFilterButton).setOnClickListener(view -> {
            applyFilterFragment("", "1 Day");
            numberSpinner.setSelection(0);
            daysSpinner.setSelection(0);
        });

        filter.setOnClickListener(view -> {

            // vis 0 means collapsed: expand and show the close icon. Any other value collapses the
            // panel and restores the filter icon.
            if (vis == 0) {
                expand(filterCardView);
                filter.setImageResource(R.mipmap.ic_close);
                vis = 1;
            } else {

                collapse(filterCardView);
                filter.setImageResource(R.mipmap.ic_filter);
                vis = 0;


            }
        });


        // setting the drawer layout Elements
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Turning on the home button gives the toolbar an icon whose press onOptionsItemSelected
        // turns into opening the drawer.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);

        drawerLayout = findViewById(R.id.drawer_layout);

        navigationView = findViewById(R.id.nav_view);
        // Hides the drawer entries the stored permissions do not grant, before the user can open
        // the drawer.
        parsePermissions(permissions);

        navigationView.setNavigationItemSelectedListener(menuItem -> {
            Intent intent;
            switch (menuItem.getItemId()) {
                case R.id.nav_contacts:
                    intent = new Intent(DashboardActivity.this, ContactsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_call_log:
                    intent = new Intent(DashboardActivity.this, CallLogsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_call_broadcast:
                    intent = new Intent(DashboardActivity.this, CallBroadcastActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_active_calls:
                    intent = new Intent(DashboardActivity.this, ActiveCallsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_clicktocall:
                    // Re-reads the stored permissions, because they may have changed since
                    // onCreate. Without dashboard access nothing opens, since this screen already
                    // holds the click-to-call fragment in that case.
                    String permissions = StorageUtility.getString(StorageUtility.PERMISSIONS, getApplicationContext());
                    if (getDashboardPermission(permissions)) {
                        intent = new Intent(DashboardActivity.this, ClickToCallActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.nav_transactions:
                    intent = new Intent(DashboardActivity.this, TransactionsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_online_payments:
                    intent = new Intent(DashboardActivity.this, OnlinePaymentsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_offline_payments:
                    intent = new Intent(DashboardActivity.this, OfflinePaymentsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_time_group:
                    intent = new Intent(DashboardActivity.this, TimeGroupActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_billing_dashboard:
                    intent = new Intent(DashboardActivity.this, BillingDashboardActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_department:
                    intent = new Intent(DashboardActivity.this, DepartmentActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_settings:
                    intent = new Intent(DashboardActivity.this, SettingsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.nav_feedback:
                    feedback();
                    break;
                case R.id.nav_logout:
                    logout(this);
                    break;
                case R.id.nav_agents:
                    intent = new Intent(DashboardActivity.this, AgentsActivity.class);
                    startActivity(intent);
                    break;
                case R.id.status:
                    changeStatus();
                    break;
                default:
                    break;

            }
            // The status entry keeps the drawer open, so the progress bar and switch that
            // changeStatus puts in place stay visible.
            if (menuItem.getItemId() != R.id.status)
                drawerLayout.closeDrawer(GravityCompat.START);
            return true;
        });

        // The drawer's single header carries the name, email and balance views that profileFetched
        // fills.
        View headerView = navigationView.getHeaderView(0);

        nameTextView = headerView.findViewById(R.id.drawerNameTextView);
        usernameTextView = headerView.findViewById(R.id.drawerUsernameTextView);
        balanceTextView = headerView.findViewById(R.id.drawerBalanceTextView);

        // The registration must come first so the fetch result reaches permissionFetched.
        Permissions.registerListener(this);
        Permissions.fetch(getApplicationContext());

        // A cached profile is shown at once without a new fetch. Otherwise this activity registers
        // and fetches, and profileFetched runs when the data arrives.
        if (StorageUtility.getString(StorageUtility.PROFILE, getApplicationContext()) != null) {
            profileFetched();
        } else {
            UserDetail.registerListener(this);
            UserDetail.fetchProfile(this);
        }
    }

    @Override
    protected void onDestroy() {
        // Unregistering stops the static model classes from calling back into a destroyed
        // activity; the Agent and LiveCallsToken registrations may never have been made, which the
        // calls here do not check.
        super.onDestroy();
        Permissions.unregisterListener(this);
        UserDetail.unregisterListener(this);
        LiveCallsToken.unregisterListener(this);
        Agent.unregisterListener(this);
        socket.disconnect();
    }

    /**
     * Validates, then posts the feedback. An empty message turns the border red and returns
     * without a request, leaving the dialog open; a non-empty one resets the border to grey before
     * the request is sent.
     */
    public void submitFeedback(int feedback_type, Dialog alertDialog) {
        String model = Build.MANUFACTURER + " " + Build.MODEL;
        uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.voicedesk.example");
        uriBuilder.setPath("/v1/feedback");
        String URL = uriBuilder.toString();
        String message = messageEditText.getText().toString();
        if (TextUtils.isEmpty(message)) {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setStroke(3, getResources().getColor(R.color.colorError)); // set stroke width and stroke color
            drawable.setCornerRadius(10.0f);
            messageEditText.setBackground(drawable);
            return;
        } else {
            GradientDrawable drawable = new GradientDrawable();
            drawable.setStroke(3, getResources().getColor(R.color.light_grey)); // set stroke width and stroke color
            drawable.setCornerRadius(10.0f);
            messageEditText.setBackground(drawable);
        }
        Map<String, String> params = new HashMap<>();
        // The module name is sent only when the problem spinner is visible, which is when feedback
        // type 0 is selected.
        if (problemActivitySpinner.getVisibility() == View.VISIBLE)
            params.put("module_name", problemActivitySpinner.getSelectedItem().toString());
        params.put("device_model", model);
        params.put("message", message);
        params.put("feedback_type", Integer.toString(feedback_type));

        // The overlay blocks the dialog until either callback hides it again.
        feedbackOverlay.setVisibility(View.VISIBLE);
        VolleySingletonUtility.makeRequest(URL, Request.Method.POST, this, params, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // The response can arrive after the activity is gone; returning early avoids
                // touching views and showing dialogs on a destroyed window.
                if (isDestroyed())
                    return;
                feedbackOverlay.setVisibility(View.GONE);
                alertDialog.cancel();
                new androidx.appcompat.app.AlertDialog.Builder(DashboardActivity.this, R.style.AlertDialogStyle)
                        .setTitle("Success")
                        .setMessage("Feedback Submitted Successfully")
                        .setPositiveButton("OK", null)
                        .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }

            @Override
            public void onError(VolleyError error) {
                if (isDestroyed())
                    return;
                feedbackOverlay.setVisibility(View.GONE);
                alertDialog.cancel();
                new androidx.appcompat.app.AlertDialog.Builder(DashboardActivity.this, R.style.AlertDialogStyle)
                        .setTitle("Error")
                        .setMessage("Unable to Submit feedback")
                        .setPositiveButton("OK", null)
                        .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
            }

        });

    }

    /**
     * Builds the bottom-anchored feedback dialog and wires its controls; the submit button hands
     * the chosen type and this dialog to submitFeedback, which closes the dialog once the server
     * answers.
     */
    public void feedback() {

        final Dialog alertDialog = new Dialog(this, R.style.DialogNoMargin);
        alertDialog.setContentView(R.layout.layout_add_feedback_custom_dialog);

        Window window = alertDialog.getWindow();
        window.setGravity(Gravity.BOTTOM);
        alertDialog.show();
        // Width is set after show(), so the dialog spans the full screen width while its height
        // follows its content.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        final TextView problemTextView = alertDialog.findViewById(R.id.problemTextview1);
        // These fields are replaced on every call, so submitFeedback always reads the controls of
        // the dialog opened most recently.
        problemActivitySpinner = alertDialog.findViewById(R.id.problemActivitySpinner);
        submitButton = alertDialog.findViewById(R.id.submitButton);
        messageEditText = alertDialog.findViewById(R.id.messageEditText);
        cancelTextView = alertDialog.findViewById(R.id.cancelTextView);
        feedbackOverlay = alertDialog.findViewById(R.id.feedbackOverlay);

        final Spinner spinnerOptions = alertDialog.findViewById(R.id.spinnerOptions);
        spinnerOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 asks which part of the app the feedback concerns, so only that type
                // shows the problem label and spinner.
                if (position == 0) {
                    problemTextView.setVisibility(View.VISIBLE);
                    problemActivitySpinner.setVisibility(View.VISIBLE);
                } else {
                    problemTextView.setVisibility(View.GONE);
                    problemActivitySpinner.setVisibility(View.GONE);
                }
                spinnerOptions.setSelection(position);
                selectedPosition = position;
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Focus turns the border blue and blur turns it grey, matching the grey that
        // submitFeedback sets for valid input.
        messageEditText.setOnFocusChangeListener((view, b) -> {
            if (b) {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke(3, getResources().getColor(R.color.sky_blue)); // set stroke width and stroke color
                drawable.setCornerRadius(10.0f);
                messageEditText.setBackground(drawable);
            } else {
                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke(3, getResources().getColor(R.color.light_grey)); // set stroke width and stroke color
                drawable.setCornerRadius(10.0f);
                messageEditText.setBackground(drawable);
            }
        });

        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any edit turns the border blue again, clearing the red error border that
                // submitFeedback sets for an empty message.
                GradientDrawable drawable = new GradientDrawable();
                drawable.setStroke(3, getResources().getColor(R.color.sky_blue)); // set stroke width and stroke color
                drawable.setCornerRadius(10.0f);
                messageEditText.setBackground(drawable);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        submitButton.setOnClickListener(view -> {

            submitFeedback(selectedPosition, alertDialog);
        });

        cancelTextView.setOnClickListener(view -> {

            alertDialog.cancel();
        });

    }


    /**
     * Filter panel state shared by the filter icon, applyFilterFragment and onResume: 0 collapsed,
     * 1 expanded.
     */
    int vis = 0;

    /**
     * Builds the number spinner from the stored "Numbers" JSON array, one entry per object's
     * "alias", always after a leading "All Numbers". With nothing stored only that entry appears;
     * on a parse error the aliases read before the failure are kept and the error is logged.
     */
    private void fillnumbers() {
        List<String> list = new ArrayList<>();
        list.add("All Numbers");
        try {
            if (StorageUtility.getString("Numbers", this.getApplicationContext()) != null) {
                JSONArray jsonArray = new JSONArray(StorageUtility.getString("Numbers", this.getApplicationContext()));
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject numberObject = jsonArray.getJSONObject(i);
                    list.add(numberObject.getString("alias"));

                }
            }
        } catch (JSONException e) {
            Logger.error(TAG, "DashboardActivity.fillnumbers: Error occurred while adding numbers", e, true);
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<>(getApplication(), R.layout.spinner_add_campaign_list, list);
        dataAdapter.setDropDownViewResource(R.layout.spinner_add_campaign_list);

        numberSpinner.setAdapter(dataAdapter);
    }

    /**
     * Back first closes an open drawer. Otherwise it leaves the whole task through finishAffinity,
     * so earlier screens in the same task are not returned to.
     */
    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
            // finishing this activity and all the activities below it in the current task
            finishAffinity();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button opens the drawer instead of navigating up.
        if (item.getItemId() == android.R.id.home) {
            drawerLayout.openDrawer(GravityCompat.START);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Replaces the content frame unless the topmost fragment already has the same class. onResume
     * and the permission callbacks call this repeatedly, and the check keeps an existing dashboard
     * from being rebuilt. commitAllowingStateLoss lets calls from network callbacks go through
     * even after the state has been saved.
     */
    void setFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        if (fragments.size() > 0) {
            Fragment lastFragment = fragments.get(fragments.size() - 1);

            // If the fragment that needs to be set is already the last fragment, then don't replace it
            if (lastFragment.getClass() == fragment.getClass())
                return;
        }

        FragmentTransaction fragmentTransaction = fm.beginTransaction();
        fragmentTransaction.replace(R.id.content_frame, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Grows the view from 1px to its measured height over 150 ms, raising the height linearly with
     * time. For a measured height of 300px, height is 150 at interpolatedTime 0.5. The final frame
     * sets WRAP_CONTENT so later content changes can still resize the view.
     */
    public static void expand(final View v) {
        v.measure(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        final int targetHeight = v.getMeasuredHeight();


        // The view starts at 1px and is made visible, so the animation begins from a collapsed
        // look whatever height collapse left behind.
        v.getLayoutParams().height = 1;
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                v.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (targetHeight * interpolatedTime);
                v.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(150);
        v.startAnimation(a);
    }

    /**
     * Shrinks the view from its current measured height to nothing over 150 ms. For 300px, height
     * is 300 - 75 = 225 at interpolatedTime 0.25. On the final frame the view is set to GONE and
     * its height is left as is, since expand resets it before growing.
     */
    public static void collapse(final View v) {
        final int initialHeight = v.getMeasuredHeight();
        v.setVisibility(View.VISIBLE);
        Animation a = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                if (interpolatedTime == 1) {
                    v.setVisibility(View.GONE);
                } else {
                    v.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    v.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        a.setDuration(150);
        v.startAnimation(a);
    }


    /**
     * Logs out on the server first and clears local state only on success; on error the user stays
     * signed in and sees a toast.
     */
    void logout(final Context context) {
        drawerLayout.closeDrawer(GravityCompat.START);
        overlay.setVisibility(View.VISIBLE);

        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.voicedesk.example");
        builder.setPath("/v1/auth/logout");

        // Calling the logout API
        VolleySingletonUtility.makeRequest(builder.toString(),
                Request.Method.POST, this, true,
                new VolleyResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        overlay.setVisibility(View.GONE);
                        // NEW_TASK with CLEAR_TASK discards every activity in the task, so back
                        // cannot return to signed-in screens.
                        Intent intent = new Intent(DashboardActivity.this, BaseActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                        // Removing access token, profile and permissions from the local storage
                        StorageUtility.removeAccessToken(getApplicationContext());
                        UserDetail.deleteInstance(getApplicationContext());
                        // Clears every key in this preferences file, not just the token and
                        // profile removed above.
                        getSharedPreferences("TalnonixPreferences", Context.MODE_PRIVATE).edit().clear().apply();

                        // Clearing database tables
                        DBHandler.clearDb(context);

                        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(
                                GoogleSignInOptions.DEFAULT_SIGN_IN)
                                .requestEmail()
                                .build();
                        // Build a GoogleSignInClient with the options specified by gso.
                        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, gso);
                        // Signs out of Google Sign-In as well, so the next sign-in can choose an
                        // account again.
                        mGoogleSignInClient.signOut();
                        startActivity(intent);
                    }

                    @Override
                    public void onError(VolleyError error) {
                        overlay.setVisibility(View.GONE);
                        Toast.makeText(context, "Unable to process this request. Please try again later", Toast.LENGTH_SHORT).show();
                    }
                });
    }

    /**
     * Sets drawer entry visibility from the permissions JSON. Dashboard counts as granted when
     * dashboard.view is true, or when an "agent" key is present and either agent or supervisor is
     * true. Every value is read before any entry changes, so a missing key or a bad JSON throws,
     * is logged, and leaves the whole menu unchanged.
     */
    public void parsePermissions(String permissionsString) {
        try {
            JSONObject jsonObject = new JSONObject(permissionsString);
            boolean isCDRLogs = jsonObject.getJSONObject("cdr").getBoolean("view");
            boolean activeCalls = jsonObject.getJSONObject("active_calls").getBoolean("view");
            boolean callBroadcast = jsonObject.getJSONObject("services").getBoolean("call_broadcast");
            boolean timeGroup = jsonObject.getJSONObject("services").getBoolean("time_group");
            boolean department = jsonObject.getJSONObject("services").getBoolean("departments");
            boolean dashboard = jsonObject.getJSONObject("dashboard").getBoolean("view");
            if (jsonObject.getJSONObject("dashboard").has("agent")) {
                if (jsonObject.getJSONObject("dashboard").getBoolean("agent"))
                    dashboard = true;
                else if (jsonObject.getJSONObject("dashboard").getBoolean("supervisor"))
                    dashboard = true;
            }
            boolean billing = jsonObject.getJSONObject("billing").getBoolean("view");

            navigationView.getMenu().findItem(R.id.nav_call_dashboard).setVisible(dashboard);
            navigationView.getMenu().findItem(R.id.nav_call_log).setVisible(isCDRLogs);
            navigationView.getMenu().findItem(R.id.nav_active_calls).setVisible(activeCalls);
            navigationView.getMenu().findItem(R.id.nav_call_broadcast).setVisible(callBroadcast);
            navigationView.getMenu().findItem(R.id.nav_time_group).setVisible(timeGroup);
            navigationView.getMenu().findItem(R.id.nav_billing_dashboard).setVisible(billing);
            navigationView.getMenu().findItem(R.id.nav_department).setVisible(department);

        } catch (JSONException e) {
            Logger.error(TAG, "DashboardActivity.parsePermissions: Error occurred while parsing permissions", e, true);
        }
    }

    /**
     * Applies the same dashboard rule as parsePermissions and returns false for null. For example,
     * view false, agent false and supervisor true gives true. On a JSON error it returns whatever
     * it had found before the failure, so a missing "dashboard" object yields false.
     */
    boolean getDashboardPermission(String permissions) {
        boolean dashboardPermission = false;
        if (permissions == null) {
            return false;
        } else {
            try {
                JSONObject jsonObject = new JSONObject(permissions);
                dashboardPermission = jsonObject.getJSONObject("dashboard").getBoolean("view");
                if (jsonObject.getJSONObject("dashboard").has("agent")) {
                    if (jsonObject.getJSONObject("dashboard").getBoolean("agent"))
                        dashboardPermission = true;
                    else if (jsonObject.getJSONObject("dashboard").getBoolean("supervisor"))
                        dashboardPermission = true;
                }

            } catch (JSONException e) {
                Logger.error(TAG, "DashboardActivity.getDashboardPermission: Error occurred while getting dashboard permission", e, true);
            }
        }
        return dashboardPermission;
    }

    /**
     * Runs on every return to the screen: refreshes the agent state, resets the filter panel to
     * collapsed, and re-applies the stored permissions in case another screen changed them.
     */
    @Override
    protected void onResume() {

        Agent.fetch(getApplicationContext());

        filterCardView.setVisibility(View.GONE);
        filter.setImageResource(R.mipmap.ic_filter);
        vis = 0;
        String permissions = StorageUtility.getString(StorageUtility.PERMISSIONS, getApplicationContext());
        if (permissions != null) {
            parsePermissions(permissions);
            // setFragment skips a replacement when the right fragment is already on top, so this
            // only changes the fragment when access has changed.
            if (getDashboardPermission(permissions)) {
                setFragment(new CallDashboardFragment());
                filter.setVisibility(View.VISIBLE);
            } else {
                setFragment(new ClickToCallFragment());
                dashboardTitle.setText(R.string.click_to_call);
                filter.setVisibility(View.GONE);
            }

        }
        super.onResume();
    }

    /**
     * Passes the filter to the topmost fragment only when it is the call dashboard; with no
     * fragment, or with click-to-call on top, nothing happens and the panel stays open. The
     * fragment takes days first and number second.
     */
    void applyFilterFragment(String did, String days) {

        FragmentManager fm = getSupportFragmentManager();
        List<Fragment> fragments = fm.getFragments();

        if (fragments.size() <= 0)
            return;

        Fragment lastFragment = fragments.get(fragments.size() - 1);
        if (!(lastFragment instanceof CallDashboardFragment))
            return;

        collapse(filterCardView);
        filter.setImageResource(R.mipmap.ic_filter);
        vis = 0;

        CallDashboardFragment callDashboardFragment = (CallDashboardFragment) lastFragment;
        callDashboardFragment.filter(days, did);
    }

    /**
     * Handles a revoked dashboard permission. The title, filter icon and drawer entry change at
     * once, but the fragment is swapped only when the user presses OK on the alert.
     */
    public void setClickToCallFragment() {
        String permissions = StorageUtility.getString(StorageUtility.PERMISSIONS, getApplicationContext());
        parsePermissions(permissions);
        AlertDialog alertDialog = new AlertDialog
                .Builder(this, R.style.AlertDialogStyle)
                .setTitle("Alert")
                .setMessage("Dashboard permission revoked")
                .setPositiveButton("OK", (dialog, which) -> {
                    setFragment(new ClickToCallFragment());
                })
                .show();
        alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
        dashboardTitle.setText(R.string.click_to_call);
        filter.setVisibility(View.GONE);
        navigationView.getMenu().findItem(R.id.nav_call_dashboard).setVisible(false);
    }

    /**
     * Opens Razorpay Checkout for a rupee amount. Appending "00" turns rupees into paise, so "500"
     * becomes "50000", which only holds for whole-rupee input. The phone prefill keeps the last
     * ten characters, so a 13-character number with a country prefix loses its first three; email
     * comes from the stored client id.
     */
    public void startPayment(String amountString) {
        amount = amountString;

        final Activity activity = this;


        final Checkout co = new Checkout();
        co.setImage(R.mipmap.ic_launcher);

        try {
            JSONObject options = new JSONObject();
            options.put("name", "Voicedesk Networks Ltd");
            options.put("description", "Recharge Wallet");
            options.put("currency", "INR");
            String phoneNumber = StorageUtility.getString(StorageUtility.PHONE_NUMBER, this.getApplicationContext());
            String email = StorageUtility.getString(StorageUtility.CLIENT_ID, this.getApplicationContext());
            String name = StorageUtility.getString(StorageUtility.USERNAME, this.getApplicationContext());
            JSONObject preFillObject = new JSONObject();
            if (phoneNumber.length() >= 10)
                preFillObject.put("contact", phoneNumber.substring(phoneNumber.length() - 10));
            if (email.length() > 0) {
                preFillObject.put("email", email);
            }
            if (name.length() > 0) {
                preFillObject.put("name", name);
            }
            options.put("prefill", preFillObject);
            options.put("amount", amountString.concat("00"));
            // Uses the order id set by generateOrderId, which therefore has to run before this
            // method.
            options.put("order_id", order_id);

            // The outcome arrives later through onPaymentSuccess or onPaymentError. Any exception
            // while building the options, for instance a missing stored value, is logged and no
            // checkout opens.
            co.open(activity, options);
        } catch (Exception e) {
            Logger.error(TAG, "DashboardActivity.startPayment: Error occurred while starting payment", e, true);
        }
    }

    @Override
    public void onPaymentSuccess(String s) {
        new androidx.appcompat.app.AlertDialog.Builder(this)
                .setTitle("Success")
                .setMessage("Payment completed successfully. New amount will reflect within 24hrs.")
                .setPositiveButton("OK", null)
                .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);
    }

    @Override
    public void onPaymentError(int errorCode, String errorMessage) {
        // Maps the Checkout error codes to short toasts; unknown codes get a generic retry
        // message.
        switch (errorCode) {
            case Checkout.PAYMENT_CANCELED: {
                Toast.makeText(getApplicationContext(), "Payment cancelled", Toast.LENGTH_SHORT).show();
                break;
            }
            case Checkout.NETWORK_ERROR: {
                Toast.makeText(getApplicationContext(), "Network error occurred", Toast.LENGTH_SHORT).show();
                break;
            }
            case Checkout.INVALID_OPTIONS: {
                Toast.makeText(getApplicationContext(), "Invalid amount entered", Toast.LENGTH_SHORT).show();
                break;
            }
            case Checkout.TLS_ERROR: {
                Toast.makeText(getApplicationContext(), "Device does not support TLS version", Toast.LENGTH_SHORT).show();
                break;
            }
            default: {
                Toast.makeText(getApplicationContext(), "Unable to process this request. Please try again later", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Asks the server for an order id for the entered amount, stores it in order_id and only then
     * calls startPayment. A parse failure is logged and no payment starts; a network error shows
     * an alert.
     */
    public void generateOrderId(final String enteredAmount) {
        overlay.setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("amount", enteredAmount);
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.voicedesk.example");
        uriBuilder.setPath("/v1/billing/razorpay/order");

        // Generating an orderId through API call
        VolleySingletonUtility.makeRequest(uriBuilder.toString(),
                Request.Method.POST, this, params,
                new VolleyResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        if (isDestroyed())
                            return;
                        overlay.setVisibility(View.GONE);
                        JSONObject jsonObject;
                        try {
                            jsonObject = new JSONObject(response);
                            order_id = jsonObject.getString("order_id");
                            startPayment(enteredAmount);
                        } catch (JSONException e) {
                            Logger.error(TAG, "DashboardActivity.generateOrderId.onResponse: Error occurred while generating orderId", e, true);
                        }
                    }

                    @Override
                    public void onError(VolleyError error) {
                        if (isDestroyed())
                            return;
                        overlay.setVisibility(View.GONE);
                        new androidx.appcompat.app.AlertDialog.Builder(DashboardActivity.this)
                                .setTitle("Error")
                                .setMessage("Unable to process payment. Please try after sometime.")
                                .setPositiveButton("OK", null)
                                .show().getButton(DialogInterface.BUTTON_POSITIVE).setTextColor(Color.BLACK);

                    }

                });
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Toolbar up navigation behaves like back: it closes the drawer or leaves the task.
        onBackPressed();
        return true;
    }

    /**
     * Called when Permissions.fetch completes. It redraws the drawer from the stored JSON,
     * compares dashboard access before and after, and swaps to the dashboard or to click-to-call
     * only when access actually changed. If the field was never set, the fragments are left alone.
     */
    @Override
    public void permissionFetched() {
        if (isDestroyed())
            return;
        String permissionsJson = StorageUtility.getString(StorageUtility.PERMISSIONS, getApplicationContext());
        parsePermissions(permissionsJson);
        // The permissions seen before this fetch, kept in the field until now.
        String oldPermissions = permissions;
        permissions = permissionsJson;
        if (oldPermissions != null) {
            boolean previousPermission = getDashboardPermission(oldPermissions);
            if (getDashboardPermission(permissions)) {
                if (!previousPermission) {
                    dashboardTitle.setText(R.string.dashboard);
                    filter.setVisibility(View.VISIBLE);
                    setFragment(new CallDashboardFragment());
                }
            } else {
                if (previousPermission) {
                    setClickToCallFragment();
                }
            }
        }
        // Writes the fetched JSON back to storage so later reads in onResume and the drawer see
        // the same set this method applied.
        StorageUtility.setString(StorageUtility.PERMISSIONS, permissionsJson, getApplicationContext());
    }

    /**
     * Fills the drawer header from the stored profile JSON: name, email and a balance formatted to
     * two decimals after the currency symbol, so 12.5 shows as 12.50. Team members also get the
     * socket link and live-call token. Any failure shows a placeholder name and a username built
     * from the client id.
     */
    @Override
    public void profileFetched() {
        String profileString = StorageUtility.getString(StorageUtility.PROFILE, this);
        if (profileString == null) {
            return;
        }
        try {
            JSONObject jsonObject = new JSONObject(profileString);
            nameTextView.setText(jsonObject.getString("name"));
            usernameTextView.setText(jsonObject.getString("email"));

            String balance = Double.toString(jsonObject.getDouble("user_balance"));
            if (balance == null || balance.equals("null"))
                balance = "0.00";

            DecimalFormat format = new DecimalFormat("##,##,##0.00");

            balance = getString(R.string.currency_symbol) + " " + format.format(Double.parseDouble(balance));

            balanceTextView.setText(balance);

            // The socket connects only for team members, and the token fetch that follows lets
            // tokenFetched register this user on it.
            if (jsonObject.getBoolean("is_team_member")) {
                //Connect to socket
                socket.connect();

                // Socket events arrive on the socket client's own thread, so work is moved to the
                // UI thread before the drawer menu is touched.
                socket.on("data", args -> runOnUiThread(() -> {
                    try {
                        if (args[0] != null) {
                            parseData(args[0].toString());
                        }
                    } catch (JSONException e) {
                        Logger.error(TAG, "DashboardActivity.profileFetched: Error parsing socket data", e, true);
                    }

                }));
                LiveCallsToken.registerListener(this);
                LiveCallsToken.liveCallsToken(this);
            }



        } catch (Exception e) {
            Logger.error(TAG, TAG + "profileFetched: Error occurred while parsing profile", e, true);

            nameTextView.setText(R.string.drawer_name_placeholder);

            usernameTextView.setText(UserDetail.getInstance(getApplicationContext()).getClientId() + ".voicedesk.example");
        }

        // Selecting the view lets it scroll long text when the layout sets marquee ellipsizing.
        usernameTextView.setSelected(true);
    }

    /**
     * Reads a socket "data" payload. An empty associated_agent or a login_based_calling other than
     * 1 hides the status entry. Otherwise the agent id is kept, the switch is shown and set from
     * agent_status, and this activity registers for Agent status callbacks. A missing key throws
     * to the caller, which logs it.
     */
    private void parseData(String data) throws JSONException {
        JSONObject jsonObject = new JSONObject(data);
        if(jsonObject.getString("associated_agent").isEmpty() || jsonObject.getInt("login_based_calling")!=1) {
            navigationView.getMenu().findItem(R.id.status).setVisible(false);
            return;
        }
        associated_agent = jsonObject.getString("associated_agent");

        navigationView.getMenu().findItem(R.id.status).setVisible(true);
        showSwitch();
        statusUpdateSuccess(jsonObject.getInt("agent_status"));

        Agent.registerListener(this);


    }

    /**
     * The live-calls token response carries the auth token under "data"; emitting it as "userData"
     * ties this socket to the user so later "data" events are sent here.
     */
    @Override
    public void tokenFetched(String token) {
        try {
            String authToken = new JSONObject(token).getString("data");
            //Register user for socket
            socket.emit("userData", authToken);
        } catch (JSONException e) {
            Toast.makeText(this, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
            Logger.error(TAG, "DashboardActivity.tokenFetched: Error occurred while parsing live call token details", e, true);
        }

    }

    @Override
    public void tokenFetchedError() {
        Toast.makeText(this, "Some error occurred. Please try again later.", Toast.LENGTH_SHORT).show();
    }


    /**
     * Replaces the status switch with a progress bar and requests the opposite of the current
     * state: a checked switch, meaning available, asks for busy, and an unchecked one asks for
     * available. statusUpdateSuccess or statusUpdateError later puts a switch back.
     */
    private void changeStatus() {

        // A fresh RelativeLayout replaces the menu item's action view, which removes the switch
        // and leaves room for the progress bar.
        navigationView.getMenu().findItem(R.id.status).setActionView(new RelativeLayout(this));
        RelativeLayout relativeLayout = (RelativeLayout) navigationView.getMenu().findItem(R.id.status).getActionView();
        ProgressBar progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleLarge);
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(55, 55);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.blueLight),
                android.graphics.PorterDuff.Mode.SRC_IN);
        progressParams.addRule(RelativeLayout.CENTER_VERTICAL);
        relativeLayout.addView(progressBar, progressParams);
        statusSwitch.setVisibility(View.GONE);
        int agentStatus = Agent.AgentStatus.BUSY.status_value;

        if (!statusSwitch.isChecked()) {
            agentStatus = Agent.AgentStatus.AVAILABLE.status_value;
        }
        Agent.changeStatus(this, associated_agent, agentStatus);

    }

    /**
     * Puts a new tinted switch in the status entry, replacing any progress bar. It is not
     * clickable, so toggling goes through the menu item tap and changeStatus rather than the
     * switch itself.
     */
    private void showSwitch() {
        navigationView.getMenu().findItem(R.id.status).setActionView(new Switch(this));
        statusSwitch = (Switch) navigationView.getMenu().findItem(R.id.status).getActionView();
        statusSwitch.getTrackDrawable().setColorFilter(ContextCompat.getColor(this, R.color.blueLight),
                android.graphics.PorterDuff.Mode.SRC_IN);
        statusSwitch.getThumbDrawable().setColorFilter(ContextCompat.getColor(this, R.color.blueLight),
                android.graphics.PorterDuff.Mode.SRC_IN);
        statusSwitch.setClickable(false);
        statusSwitch.setVisibility(View.VISIBLE);
    }

    /**
     * Tells the base activity that the drawer layout is this screen's main view.
     */
    @Override
    public int getMainViewId() {
        return R.id.drawer_layout;
    }

    /**
     * Rebuilds the switch and shows the confirmed status in both the title and the switch. Any
     * value other than AVAILABLE's is shown as busy.
     */
    @Override
    public void statusUpdateSuccess(int updatedStatus) {
        showSwitch();
        if (updatedStatus == Agent.AgentStatus.AVAILABLE.status_value) {
            navigationView.getMenu().findItem(R.id.status).setTitle("Status: " + Agent.AgentStatus.AVAILABLE.status);
            statusSwitch.setChecked(true);
        } else {
            navigationView.getMenu().findItem(R.id.status).setTitle("Status: " + Agent.AgentStatus.BUSY.status);
            statusSwitch.setChecked(false);
        }
    }

    /**
     * Brings back a switch in place of the progress bar. The title is left as it was, and the new
     * switch is not set from the earlier state.
     */
    @Override
    public void statusUpdateError() {
        showSwitch();
    }
}
