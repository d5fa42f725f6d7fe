package in.talnonix.android.talnonix.utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Build;

import java.net.URLEncoder;
import java.util.Iterator;

import org.json.JSONObject;

/**
 * Provides utility functions for use with HTTP requests
 *
 * @see LoginUtility
 */
public class NetworkingUtility
{
    /**
     * Converts the data elements of a JSON object to a valid POST data string
     * @param params        A JSONObject containing the data elements for the POST
     * @return              A string containing the elements separated by '&' as required by POST
     * @throws Exception
     */
    public static String getPostDataString(JSONObject params) throws Exception {

        // Builds an application/x-www-form-urlencoded body. For example, {"a":"x y"} gives
        // "a=x+y", and an empty object gives "".
        StringBuilder result = new StringBuilder();
        boolean first = true;

        Iterator<String> itr = params.keys();

        while (itr.hasNext()) {

            String key = itr.next();
            Object value = params.get(key);

            if (first)
                first = false;
            else
                result.append("&");

            result.append(URLEncoder.encode(key, "UTF-8"));
            result.append("=");
            // A JSON null value becomes the text "null" here and is not dropped.
            result.append(URLEncoder.encode(value.toString(), "UTF-8"));

        }
        return result.toString();
    }

    /**
     * Checks in the device has active and suitable network
     * @param context        The context necessary to access the ConnectivityManager
     * @return               true if the device has suitable active network, else false
     */
    public static boolean checkInternetConnection(Context context)
    {
        ConnectivityManager cm =  (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if(cm == null)
            return false;

        // getActiveNetwork and capability checks exist only from API 23 on; older versions fall
        // back to NetworkInfo.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            Network activeNetwork = cm.getActiveNetwork();
            if(activeNetwork == null)
                return false;

            NetworkCapabilities capabilities = cm.getNetworkCapabilities(activeNetwork);

            if(capabilities == null)
                return false;

            //Verifying that we are connected to a network and the network has internet connectivity
            return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        }

        else
        {
            NetworkInfo activeNetInfo = cm.getActiveNetworkInfo();
            return activeNetInfo != null && activeNetInfo.isConnected();
        }
    }
}
