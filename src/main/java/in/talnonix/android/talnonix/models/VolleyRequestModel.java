package in.talnonix.android.talnonix.models;

import android.content.Context;

import com.android.volley.RetryPolicy;

import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;

import java.lang.ref.WeakReference;
import java.util.Map;

/**
 * A request parked by VolleySingletonUtility while the access token is being refreshed, kept so it
 * can be sent again with the new token.
 */
public class VolleyRequestModel {

    private final String url;
    private final int method;
    /**
     * Held weakly so a parked request does not keep its Activity alive. getContext() returns null
     * once the context is gone, and VolleySingletonUtility then skips the request.
     */
    private final WeakReference<Context> context;
    /**
     * The retry policy is kept so a resent request uses the same timeouts as the first attempt.
     */
    private final RetryPolicy retryPolicy;
    private final VolleyResponseListener listener;
    /**
     * Form parameters; null when the request has none.
     */
    private Map<String, String> params;

    public VolleyRequestModel(String url, int method, Context context, RetryPolicy retryPolicy,
                              VolleyResponseListener listener) {
        this.url = url;
        this.method = method;
        // An application context is never collected, so a request parked with one is never
        // dropped.
        this.context = new WeakReference<>(context);
        this.retryPolicy = retryPolicy;
        this.listener = listener;
    }

    public String getUrl() {
        return url;
    }

    public int getMethod() {
        return method;
    }

    public Context getContext() {
        return context.get();
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    public VolleyResponseListener getListener() {
        return listener;
    }

    public Map<String, String> getParams() {
        return params;
    }

    public void setParams(Map<String, String> params) {
        // The map itself is kept, so later changes to it change what is sent again.
        this.params = params;
    }
}
