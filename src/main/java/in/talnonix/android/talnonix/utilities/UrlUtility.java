/*
 * Builds endpoint URL strings with android.net.Uri.Builder: private helpers start a builder at the
 * scheme, the host and a version path (plus auth or billing), and each public method appends its
 * last segment and returns the string.
 */
package in.talnonix.android.talnonix.utilities;

import android.net.Uri;

public class UrlUtility {

    private static final String SCHEME="https";
    private static final String HOST="api.acmevoice.example";
    private static final String VERSION_1 = "v1";
    private static final String VERSION_2 = "v2";
    private static final String AUTH="auth";
    private static final String LIVECALLS = "live_calls";
    private static final String BILLING = "billing";
    private static final String USER = "user";


    /**
     * A new builder per call matters: appending to a shared one would stack segments, so a second
     * loginUrl would end in /login/login.
     */
    private static Uri.Builder auth_Url(){
        Uri.Builder authUrl=new Uri.Builder();
        authUrl.scheme(SCHEME).authority(HOST).appendPath(VERSION_1).appendPath(AUTH);
        return authUrl;
    }

    private static Uri.Builder v1_Url(){
        Uri.Builder url=new Uri.Builder();
        url.scheme(SCHEME).authority(HOST).appendPath(VERSION_1);
        return url;
    }

    private static Uri.Builder v2_Url(){
        Uri.Builder url=new Uri.Builder();
        url.scheme(SCHEME).authority(HOST).appendPath(VERSION_2);
        return url;
    }

    private static Uri.Builder billing(){
         Uri.Builder url=new Uri.Builder();
        url.scheme(SCHEME).authority(HOST).appendPath(VERSION_1).appendPath(BILLING);
        return url;
    }

    /**
     * Gives the path /v1/auth/login, the same one LoginUtility.loginWithId builds by hand.
     */
    public static String loginUrl(){
        Uri.Builder login=auth_Url();
        login.appendPath("login");
        return login.toString();
    }

    public static String forgotPasswordUrl(){
        Uri.Builder forgot=auth_Url();
        forgot.appendPath("forgot_password");
        return forgot.toString();
    }

    public static String refreshAccessTokenUrl(){
        Uri.Builder refresh=auth_Url();
        refresh.appendPath("refresh");
        return refresh.toString();
    }



}
