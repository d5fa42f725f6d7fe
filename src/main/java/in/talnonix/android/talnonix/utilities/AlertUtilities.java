package in.talnonix.android.talnonix.utilities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.ClientError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;

import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Turns request failures into text for the user, and shows simple one-button alerts.
 */
public class AlertUtilities
{
    /**
     * Gives a readable message for a failed Volley request. When the server answered with a JSON
     * body holding a non-empty "message", that text is returned; otherwise the message depends on
     * the kind of error. Nothing is shown here; callers toast or display the result.
     * @param error     The error Volley passed to the error listener
     * @return          The message to show
     */
    public static String networkErrors(VolleyError error)
    {
        // Errors that got no answer, such as a lost connection or a timeout, have no
        // networkResponse and go straight to the kind-based message below.
        if (error.networkResponse != null && error.networkResponse.data != null) {
            try {
                // The body is read as UTF-8 whatever charset the response declares; an HTML error
                // page fails to parse and falls through.
                JSONObject body = new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8));
                // optString gives "" for a missing key, so a JSON body without "message" also
                // falls back to the kind of error.
                String message = body.optString("message");
                if (!message.isEmpty()) {
                    return message;
                }
            } catch (JSONException ignored) {
                // Not a JSON body: fall back to the message for the error kind.
            }
        }

        // NoConnectionError is a NetworkError and ClientError is a ServerError, so the more
        // specific kinds are tested first.
        if (error instanceof NoConnectionError) {
            return "No internet connection. Please check your connection and try again.";
        } else if (error instanceof TimeoutError) {
            return "The server took too long to respond. Please try again.";
        } else if (error instanceof AuthFailureError) {
            return "Authentication failed. Please log in again.";
        } else if (error instanceof ClientError) {
            return "The request could not be completed. Please try again.";
        } else if (error instanceof ServerError) {
            return "Server error. Please try again later.";
        } else if (error instanceof NetworkError) {
            return "Network error. Please check your connection and try again.";
        } else if (error instanceof ParseError) {
            return "Unexpected response from the server. Please try again later.";
        }
        // Any other VolleyError, including the plain base class, ends here.
        return "Some error occurred. Please try again later.";
    }

    /**
     * Shows an alert with a title, a message and one button that dismisses it.
     * @param titleRes              String resource of the title
     * @param messageRes            String resource of the message
     * @param buttonRes             String resource of the button text
     * @param context               Where to show it; nothing is shown when null (the fragment
     *                              callers pass getActivity() from async callbacks)
     * @param finishOnDismiss       true to finish the activity once the alert is dismissed, for
     *                              screens that have nothing to show after the failure
     */
    public static void showDismissableDialog(int titleRes, int messageRes, int buttonRes, Context context, boolean finishOnDismiss)
    {
        if (context == null) {
            return;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setTitle(titleRes)
                .setMessage(messageRes)
                .setPositiveButton(buttonRes, (dialog, which) -> dialog.dismiss());

        // A Context that is not an Activity, such as the application context, cannot be finished,
        // so the flag is then ignored.
        if (finishOnDismiss && context instanceof Activity) {
            final Activity activity = (Activity) context;
            // Runs for the button and for Back alike.
            builder.setOnDismissListener(dialog -> activity.finish());
        }

        builder.show();
    }
}
