/*
 * Callback pair for a Volley request: onResponse gets the response body as a string, and onError
 * gets the VolleyError.
 */
package in.talnonix.android.talnonix.interfaces;

import com.android.volley.VolleyError;

public interface VolleyResponseListener {
    void onResponse(String response);
    void onError(VolleyError volleyError);
}
