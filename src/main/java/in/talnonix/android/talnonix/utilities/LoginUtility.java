/*
 * Signs the user in against the app's API and, once an access token is stored, loads account data
 * and opens DashboardActivity. Each of the four public entry points saves its Context and progress
 * view in static fields. From a successful reply it stores access_token and the exp value from the
 * token's decoded payload, then starts a fixed chain: getnumbers, then getPermissions, then
 * getprofile, each queued only from the previous step's success callback. Every later callback
 * reads those static fields rather than parameters, so a second login started mid-chain redirects
 * the first chain's dialogs and progress view. A network error at a chain step hides the progress
 * view and ends the chain, while a body that fails to parse in getnumbers or getprofile is only
 * logged and the chain moves on.
 */
package in.talnonix.android.talnonix.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import in.talnonix.android.talnonix.activities.DashboardActivity;
import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.models.UserDetail;

import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

public class LoginUtility
{
    static String TAG = "LoginUtility";

    /**
     * Copied from each public entry point and read by every later callback and by
     * checkInternetConnection; it has to be able to host the AlertDialogs shown here.
     */
    static Context context;
    /**
     * Hidden on the failure paths that end a login; on success it stays visible until
     * DashboardActivity opens. getnumbers, getprofile and checkInternetConnection call it without
     * a null check.
     */
    static View progressView;
    /**
     * True only after signUpLogin; every other entry point resets it to false so an earlier
     * sign-up run does not put the sign_up extra on getprofile's Intent.
     */
    static boolean signUpFlag;
    /**
     * Set when an id is tapped in the Google login-id chooser and read by that dialog's dismiss
     * listener; being static, it keeps its value across calls.
     */
    static boolean idSelectedFlag;

    /**
     * Takes a signup response that already holds "access_token" and runs the same chain as a login
     * without a network call of its own. Any parse failure is logged and shown, the progress view
     * hidden and the chain stopped.
     */
    public static void signUpLogin(final String res, final View progressBar, final Context para){

        // These assignments come first because the catch block below and every chain step read the
        // static fields, not the parameters.
        context=para;
        progressView=progressBar;
        signUpFlag=true;

        String token;
        try
        {
            JSONObject jsonObject = new JSONObject(res);
            // Unlike loginWithGoogle, the key is required here: getString throws JSONException
            // when it is absent, which lands in the catch.
            token = jsonObject.getString("access_token");
            StorageUtility.setAccessToken(token, context);

            // The decoded token must be a JSON object with an exp member; getString stores it as
            // text, so a numeric exp of 1234 is saved under expire_at as "1234".
            JSONObject jsonToken =new JSONObject(JwtUtilities.decoded(token));
            String exp = jsonToken.getString("exp");
            StorageUtility.setString("expire_at",exp,context);
            // Starts the chain without making the progress view visible, unlike the other entry
            // points, so the view stays in whatever state the caller left it.
            getnumbers();
        }

        catch (Exception e)
        {
            Logger.error(TAG,"LoginUtility.signUpLogin: Error occurred while parsing access token",e,true);
            progressView.setVisibility(View.GONE);
            Toast.makeText(context, AlertUtilities.networkErrors(new ParseError(e)),Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts a Google ID token to the sign-in endpoint. The reply either carries access_token,
     * which starts the chain directly, or login_ids, which opens a chooser whose pick is resent
     * through googleSelectedId. Any error signs the Google client out.
     */
    public static void loginWithGoogle(final String idToken, final Context para, final View progressBar)
    {

        context=para;
        progressView=progressBar;
        signUpFlag=false;

        checkInternetConnection();

        progressBar.setVisibility(View.VISIBLE);

        //Uri Builder to create the URL for the HTTP request to login
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.acmevoice.example");
        builder.setPath("/v1/auth/google_sign_in");

        String url = builder.toString();

        //Executing the network request through the library Volley
        StringRequest request = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res)
                    {
                        try
                        {
                            String token;
                            JSONObject jsonObject= new JSONObject(res);

                            // The two keys are tested independently, so a reply with both starts
                            // the chain and still shows the chooser; a reply with neither does
                            // nothing and leaves the progress view visible.
                            if(jsonObject.has("access_token"))
                            {
                                token=jsonObject.getString("access_token");
                                StorageUtility.setAccessToken(token, context);

                                JSONObject jsonToken =new JSONObject(JwtUtilities.decoded(token));
                                String exp = jsonToken.getString("exp");
                                StorageUtility.setString("expire_at",exp,context);
                                getnumbers();
                            }

                            if(jsonObject.has("login_ids"))
                            {
                                // A value of "a1,b2" offers two choices, "a1" and "b2"; split does
                                // not trim, so "a1, b2" would offer and later send " b2" with its
                                // leading space.
                                final String[] ids = jsonObject.getString("login_ids").split(",");

                                TextView myMsg = new TextView(context);
                                myMsg.setText("Select Login ID");
                                myMsg.setPadding(40,40,20,0);
                                myMsg.setTextSize(20);
                                myMsg.setTextColor(Color.BLACK);
                                myMsg.setTypeface(Typeface.DEFAULT_BOLD);

                                new AlertDialog.Builder(context).setCustomTitle(myMsg)
                                        .setItems(ids,new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                // The list dialog dismisses itself after an item
                                                // click, so the dismiss listener runs after this and
                                                // finds the flag set.
                                                idSelectedFlag=true;
                                                googleSelectedId(ids[which],idToken);
                                            }
                                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialogInterface) {
                                        // Runs on any dismissal (pick, back press or outside tap),
                                        // so after a pick the progress view is already hidden
                                        // while googleSelectedId's request is still pending.
                                        progressView.setVisibility(View.GONE);
                                        if(idSelectedFlag){
                                        }
                                    }
                                }).show();
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.debug(TAG,e.getMessage());
                            progressView.setVisibility(View.GONE);
                            Toast.makeText(context, AlertUtilities.networkErrors(new ParseError(e)),Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressView.setVisibility(View.GONE);

                        //signout google account
                        GoogleSignInOptions gso=new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).requestEmail().build();
                        // Signing out on every error, timeouts included, means the user has to
                        // sign in to Google again before another try.
                        GoogleSignIn.getClient(context,gso).signOut();

                        // Volley leaves networkResponse null when no HTTP reply arrived, e.g. a
                        // timeout or no connection; then only the progress view is hidden and no
                        // message appears.
                        if(error.networkResponse != null)
                        {
                            // Only 401 gets the fixed text; every other status takes its text from
                            // AlertUtilities.networkErrors.
                            if (error.networkResponse.statusCode == 401)
                                new AlertDialog.Builder(context)
                                        .setTitle("Error")
                                        .setMessage("Email Id not registered with Acme Voice")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                progressView.setVisibility(View.GONE);
                                            }
                                        })
                                        .show();
                            else
                            {
                                new AlertDialog.Builder(context)
                                        .setTitle("Error")
                                        .setMessage(AlertUtilities.networkErrors(error))
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                progressView.setVisibility(View.GONE);
                                            }
                                        })
                                        .show();
                            }
                        }
                    }
                }) {
            // Volley form-encodes this map as UTF-8 into the POST body, which is why
            // getBodyContentType declares x-www-form-urlencoded.
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> p = new HashMap<>();
                p.put("platform", "android");
                p.put("id_token", idToken);
                return p;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };
        // A 10 s timeout with maxRetries 1: Volley retries once on timeout, then reports it.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        // Volley delivers both listeners on the main thread, so they can touch views and show
        // dialogs directly.
        VolleySingletonUtility.getRequestQueue(context).add(request);
    }

    /**
     * Second Google request carrying the chosen login_id. It relies on context and progressView already set
     * by loginWithGoogle and never shows the progress view itself.
     */
    static void googleSelectedId(final String loginId,final String idToken)
    {
        signUpFlag=false;

        checkInternetConnection();

        //Uri Builder to create the URL for the HTTP request to login
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.acmevoice.example");
        builder.setPath("/v1/auth/google_sign_in");

        String url = builder.toString();

        //Executing the network request through the library Volley
        StringRequest request = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res)
                    {
                        try
                        {
                            String token;
                            JSONObject jsonObject= new JSONObject(res);

                            // Without access_token nothing happens: no chain, no toast, and the
                            // progress view stays hidden as the chooser's dismiss left it.
                            if(jsonObject.has("access_token"))
                            {
                                token=jsonObject.getString("access_token");
                                StorageUtility.setAccessToken(token, context);

                                JSONObject jsonToken =new JSONObject(JwtUtilities.decoded(token));
                                String exp = jsonToken.getString("exp");
                                StorageUtility.setString("expire_at",exp,context);
                                getnumbers();
                            }
                        }
                        catch (Exception e)
                        {
                            Logger.debug(TAG,e.getMessage());
                            progressView.setVisibility(View.GONE);
                            Toast.makeText(context, AlertUtilities.networkErrors(new ParseError(e)),Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        // Unlike loginWithGoogle, this only toasts: the Google client stays signed
                        // in, and a missing networkResponse shows nothing at all.
                        if(error.networkResponse != null)
                        {
                            if (error.networkResponse.statusCode == 401)
                                Toast.makeText(context,"Invalid credentials",Toast.LENGTH_SHORT).show();
                            else
                            {
                                Toast.makeText(context, AlertUtilities.networkErrors(error),Toast.LENGTH_SHORT).show();
                            }
                        }
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> p = new HashMap<>();
                p.put("platform", "android");
                p.put("id_token", idToken);
                // Same body as the first Google call plus the entry picked from login_ids.
                p.put("login_id", loginId);
                return p;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };
        // With backoff multiplier 1f the single retry waits longer: Volley adds timeout ×
        // multiplier, so 10000 ms becomes 10000 + 10000 × 1 = 20000 ms for the second attempt.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        VolleySingletonUtility.getRequestQueue(context).add(request);
    }

    /**
     * Email and password login. The reply must hold access_token; a 401 is toasted as invalid
     * credentials, and other HTTP statuses are toasted through AlertUtilities.networkErrors.
     */
    public static void  loginWithId(final String email, final String password, final Context para, final View progressBar)
    {
        context=para;
        progressView=progressBar;
        signUpFlag=false;

        checkInternetConnection();

        progressBar.setVisibility(View.VISIBLE);

        //Uri Builder to create the URL for the HTTP request to login
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.acmevoice.example");
        builder.setPath("/v1/auth/login");

        String url=builder.toString();
        Logger.debug(TAG,url);
        //Executing the network request through the library Volley
        StringRequest request = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res)
                    {
                        String token;
                        try
                        {
                            JSONObject jsonObject = new JSONObject(res);
                            token = jsonObject.getString("access_token");
                            StorageUtility.setAccessToken(token, context);

                            JSONObject jsonToken =new JSONObject(JwtUtilities.decoded(token));
                            String exp = jsonToken.getString("exp");
                            StorageUtility.setString("expire_at",exp,context);
                            getnumbers();
                        }

                        catch (Exception e)
                        {
                            progressView.setVisibility(View.GONE);
                            Toast.makeText(context, AlertUtilities.networkErrors(new ParseError(e)),Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressView.setVisibility(View.GONE);
                        if(error.networkResponse != null)
                        {
                            if (error.networkResponse.statusCode == 401)
                                Toast.makeText(context,"Invalid credentials",Toast.LENGTH_SHORT).show();
                            else
                            {
                                Toast.makeText(context, AlertUtilities.networkErrors(error),Toast.LENGTH_SHORT).show();
                            }
                        }
                        return;
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> p = new HashMap<>();
                p.put("email", email);
                p.put("password", password);
                return p;
            }

            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> p = new HashMap<>();

                // Sends maker and model joined by one space, e.g. maker "X" and model "Y1" give "X
                // Y1".
                p.put("user-agent", Build.MANUFACTURER + " " + Build.MODEL);

                return p;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        VolleySingletonUtility.getRequestQueue(context).add(request);
    }

    /**
     * OTP login: posts the id and the code, then handles the reply as loginWithId does. Its error
     * listener only hides the progress view, so a failure shows no message.
     */
    public static void loginWithOtp(final String Id, final String otp, final Context para, final View progressBar)
    {
         context=para;
         progressView=progressBar;
         signUpFlag=false;

        checkInternetConnection();
        //Uri Builder to create the URL for the HTTP request to login
        progressBar.setVisibility(View.VISIBLE);
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.acmevoice.example");
        builder.setPath("/v1/auth/otp/login");

        String url=builder.toString();
        //Executing the network request through the library Volley
        StringRequest request = new StringRequest
                (Request.Method.POST, url, new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res)
                    {
                        String token;
                        try
                        {
                            JSONObject jsonObject = new JSONObject(res);
                            token = jsonObject.getString("access_token");
                            StorageUtility.setAccessToken(token, context);

                            JSONObject jsonToken =new JSONObject(JwtUtilities.decoded(token));
                            String exp = jsonToken.getString("exp");
                            StorageUtility.setString("expire_at",exp,context);
                            getnumbers();
                        }

                        catch (Exception e)
                        {
                            Logger.error(TAG,"LoginUtility.loginWithOtp.onResponse: Error occurred while parsing access token",e,true);
                            progressView.setVisibility(View.GONE);
                            Toast.makeText(context, AlertUtilities.networkErrors(new ParseError(e)),Toast.LENGTH_SHORT).show();
                        }
                    }
                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error)
                    {
                        progressView.setVisibility(View.GONE);
                    }
                }) {
            @Override
            protected Map<String, String> getParams()
            {
                Map<String, String> p = new HashMap<>();
                p.put("id", Id);
                p.put("login_id",otp);
                return p;
            }

            @Override
            public String getBodyContentType() {
                return "application/x-www-form-urlencoded; charset=utf-8";
            }
        };

        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        VolleySingletonUtility.getRequestQueue(context).add(request);
    }

    /**
     * First chain step: GETs a JSON array from /v1/my_number and stores it under "Numbers". It
     * moves on to getPermissions whether or not the body parsed, so a bad body only skips the
     * write.
     */
    private static void getnumbers()
    {
        checkInternetConnection();

        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.acmevoice.example");
        builder.setPath("/v1/my_number");

        StringRequest request = new StringRequest
                (Request.Method.GET, builder.toString(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res)
                    {
                        try
                        {
                            // Parsing and then re-serialising stores only a valid array, in
                            // compact form: a body of [1, 2] is saved as "[1,2]".
                            JSONArray number = new JSONArray(res);
                            StorageUtility.setString("Numbers",number.toString(),context);
                        }

                        catch (Exception e)
                        {
                            Logger.error(TAG,"LoginUtility.getnumbers.onResponse: Error occurred while parsing numbers",e,true);
                        }

                        // Outside the try so the chain continues even after a parse failure.
                        getPermissions();

                    }

                }, new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // An HTTP or network error ends the chain here: getPermissions is never
                        // queued and only the progress view is hidden.
                        AlertUtilities.networkErrors(error);
                        progressView.setVisibility(View.GONE);
                    }
                }){
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String>  params = new HashMap<String, String>();

                // Read when Volley builds the headers; setAccessToken's apply() has already
                // updated the in-memory preferences, so the freshly saved token is sent.
                params.put("Authorization", "Bearer " + StorageUtility.getAccessToken(context));
                return params;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        VolleySingletonUtility.getRequestQueue(context).add(request);
    }

    /**
     * Goes through VolleySingletonUtility.makeRequest; the raw body is stored as it is, under the
     * same key as StorageUtility.PERMISSIONS.
     */
    private static void getPermissions()
    {
        checkInternetConnection();
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.acmevoice.example");
        builder.setPath("/v2/permissions");

        VolleySingletonUtility.makeRequest(builder.toString(), Request.Method.GET, context, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                StorageUtility.setString("permissions_v2",response,context);
                // Only a successful reply queues the profile call; onError stops the chain.
                getprofile();
            }

            @Override
            public void onError(VolleyError error) {
                // The only callback here that guards against a null progressView; signUpLogin never sets a
                // visible progress state, so progressView may be whatever the caller passed.
                if(progressView != null)
                    progressView.setVisibility(View.GONE);
                Logger.debug(TAG,"Error in Volley Request(Permission)"+error.getMessage());
            }
        });
    }

    /**
     * Last step: reads name, email, balance and phone from the profile, passes them to
     * UserDetail.setUserDetails, stores the raw body under PROFILE and opens DashboardActivity.
     * The Intent is built after the catch, so the dashboard opens even when the profile does not
     * parse.
     */
    private static void getprofile()
    {
        checkInternetConnection();
        URIBuilder builder = new URIBuilder();
        builder.setScheme("https");
        builder.setHost("api.acmevoice.example");
        builder.setPath("/v1/profile");

        StringRequest request = new StringRequest
                (Request.Method.GET, builder.toString(), new Response.Listener<String>() {
                    @Override
                    public void onResponse(String res)
                    {
                        try
                        {
                            JSONObject profileJson = new JSONObject(res);
                            String mName=profileJson.getString("name");
                            String mEmail=profileJson.getString("email");
                            // getDouble takes a number or a numeric string; String.valueOf then
                            // gives "12.0" for 12 and "12.5" for 12.5.
                            String mBalance=String.valueOf(profileJson.getDouble("user_balance"));
                            String mPhone=profileJson.getString("contact_number");
                            // A missing key makes its getter throw before this line, so one absent
                            // field skips both the user-detail update and the PROFILE write.
                            UserDetail.setUserDetails(mName,mEmail,mBalance,mPhone,context);
                            StorageUtility.setString(StorageUtility.PROFILE,res,context);
                        }

                        catch (Exception e)
                        {
                            Logger.error(TAG,"LoginUtility.getprofile.onResponse: Error occurred while parsing profile details",e,true);
                        }
                        Intent intent=new Intent(context, DashboardActivity.class);
                        // Only signUpLogin sets the flag, so only that path adds sign_up = "1".
                        if(signUpFlag)
                            intent.putExtra("sign_up","1");
                        // No FLAG_ACTIVITY_NEW_TASK is added, which Android requires when starting
                        // from outside an Activity, so the stored context must be an Activity
                        // here.
                        context.startActivity(intent);

                    }

                },  new Response.ErrorListener()
                {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        AlertUtilities.networkErrors(error);
                        // As in getnumbers, a failed profile call ends the chain with the progress
                        // view hidden and no dashboard.
                        progressView.setVisibility(View.GONE);
                        String message=error.getMessage();
                        // Volley errors such as timeouts may carry no message; those are not
                        // logged.
                        if(message!=null)
                            Logger.error(TAG,message,error.getCause(),true);
                    }
                }){
            @Override
            public Map<String, String> getHeaders(){
                Map<String, String>  params = new HashMap<String, String>();

                params.put("Authorization", "Bearer " + StorageUtility.getAccessToken(context));
                return params;
            }
        };
        // A 10 s timeout, as for the other calls.
        request.setRetryPolicy(new DefaultRetryPolicy(10000, 1, 1f));
        VolleySingletonUtility.getRequestQueue(context).add(request);
    }

    /**
     * Asks NetworkingUtility and, when it reports no usable connection, shows an alert whose
     * button hides progressView. It returns nothing, so every caller goes on to queue its request
     * either way.
     */
    static void checkInternetConnection()
    {
        // On API 23 and above a network counts only when it has both the internet and validated
        // capabilities, so Wi-Fi that has not passed validation brings up the alert.
        if(NetworkingUtility.checkInternetConnection(context))
            return;
        new AlertDialog.Builder(context)
                .setTitle("No internet connection")
                .setMessage("Please check your internet connection.")
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Needs progressView set by an entry point; it is called without a null
                        // check.
                        progressView.setVisibility(View.GONE);
                    }
                })
                .show();
    }
}
