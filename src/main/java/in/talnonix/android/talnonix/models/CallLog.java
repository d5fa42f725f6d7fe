/*
 * Holds one call-detail record, filled through setters and shown through formatting getters.
 * getStartStampText turns the stored start stamp into day, month and 12-hour time. getDuration
 * renders the stored seconds as hours, minutes and seconds. The static blockNumber and
 * unblockNumber send POST and DELETE requests through VolleySingletonUtility. On success, each
 * calls fetch on the one registered FetchLogsListener so the shown logs can be reloaded. That
 * listener lives in a static field, so it is shared by all instances and callers, and only the
 * latest registration is kept.
 */
package in.talnonix.android.talnonix.models;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.VolleyError;

import in.talnonix.android.talnonix.interfaces.VolleyResponseListener;
import in.talnonix.android.talnonix.utilities.Logger;
import in.talnonix.android.talnonix.utilities.VolleySingletonUtility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.utils.URIBuilder;

public class CallLog {

    private final String TAG = "CallLog";
    private String cdrId;
    private int blocked_number_id;
    private String services;
    private String notes;
    private String mCallerIdNumber;
    private String mAgentName;
    private String mDepartmentName;
    private String mStartStamp;
    private String mAnswerStamp;
    private String mHangupCause;
    /**
     * Starts at zero, which getDuration renders as "Duration: 0s" until setDurationInSeconds is
     * called.
     */
    private int mDurationInSeconds=0;
    private String direction;
    private int answeredSeconds;
    private String callText;
    private int mBillSec;
    private String mStatus;
    private String recordingUrl;
    private String contactName;
    private String contactNumber;

    /**
     * Returns the CDR id.
     */
    public String getCdrId() {
        return cdrId;
    }

    /**
     * Sets the CDR id.
     * @param cdrId CDR id to set.
     */
    public void setCdrId(String cdrId) {
        this.cdrId = cdrId;
    }

    /**
     * Gets the blocked number id.
     * @return Blocked number id.
     */
    public int getBlocked_number_id() {
        return blocked_number_id;
    }

    /**
     * Sets the blocked number id.
     * @param blocked_number_id Blocked number id to set.
     */
    public void setBlocked_number_id(int blocked_number_id) {
        this.blocked_number_id = blocked_number_id;
    }

    /**
     * Gets the services of call.
     * @return Services to get.
     */
    public String getServices() {
        return services;
    }

    /**
     * Sets services of call.
     * @param services Services to set.
     */
    public void setServices(String services) {
        this.services = services;
    }

    /**
     * Gets notes of the call.
     * @return Notes to get.
     */
    public String getNotes() {
        return notes;
    }

    /**
     * Sets notes of call.
     * @param notes Notes to set.
     */
    public void setNotes(String notes) {
        this.notes = notes;
    }

    public String getCallerIdNumber() { return mCallerIdNumber; }
    public void setCallerIdNumber(String number) { mCallerIdNumber = number; }

    public String getAgentName() { return mAgentName; }
    public void setAgentName(String name) { mAgentName = name; }

    public String getDepartmentName() { return mDepartmentName; }
    public void setDepartmentName(String name) { mDepartmentName = name; }

    public String getAnswerStamp() { return mAnswerStamp; }
    public void setAnswerStamp(String stamp) { mAnswerStamp = stamp; }

    public String getHangupCause() { return mHangupCause; }

    public void setHangupCause(String hangupCause) { mHangupCause = hangupCause; }

    /**
     * The only writer of the seconds value that both getDuration and durationInSec read.
     */
    public void setDurationInSeconds(int durationInSeconds) { mDurationInSeconds = durationInSeconds; }
    public String getDirection() {
        return direction;
    }
    public void setDirection(String direction) {
        this.direction = direction;
    }
    public String getCallText() {
        return callText;
    }
    public void setCallText(String callText) {
        this.callText = callText;
    }

    public void setStartStamp(String startStamp) {
        this.mStartStamp = startStamp;
    }
    public String getStartStamp() {
        return mStartStamp;
    }
    public int getBillSec() { return mBillSec; }
    public void setBillSec(int billSec) { mBillSec = billSec; }
    public String getStatus() { return mStatus; }
    public void setStatus(String status) { mStatus = status; }

    public String getStartStampText() {
        // Parses the stored stamp as "yyyy-MM-dd HH:mm:ss" and formats it as day, short month and
        // 12-hour time without leading zeros. A 14:05 start shows "2:05 PM" after the day and
        // month. A parse failure is logged and yields null.
        String timestrip = getStartStamp();
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
       try {
            date = inputFormat.parse(timestrip);
            SimpleDateFormat outputFormat = new SimpleDateFormat("d MMM h:mm a");
            return outputFormat.format(date);
       } catch (ParseException e) {
           Logger.error(TAG, "getStartStampText: " + e.getMessage(), null, false);
            return null;
        }
     }

    /**
     * Works on a local copy, so the stored seconds are never changed. Values under 60, including
     * negative ones, skip the minute branch and print only seconds, so 45 gives "Duration: 45s".
     */
    public String getDuration() {
        int totalSeconds = mDurationInSeconds;
        StringBuilder stringBuilder = new StringBuilder("Duration: ");

        if (totalSeconds == 0) {
            return stringBuilder.append("0s").toString();
        } else {
            // Exactly 60 seconds shows as "1m 0s", and 3600 seconds as "1h 0m 0s". Example: 3725
            // gives 62 minutes and 5 seconds, then 1h 2m, so "Duration: 1h 2m 5s".
            if (totalSeconds >= 60) {
                int mins = totalSeconds/60;
                totalSeconds = totalSeconds%60;
                if (mins >= 60) {
                    int hours = mins/60;
                    mins = mins%60;
                    stringBuilder.append(hours + "h ");
                }
                stringBuilder.append(mins + "m ");
            }
            stringBuilder.append(totalSeconds + "s");
            return stringBuilder.toString();
        }
    }

    public String getRecordingUrl() { return recordingUrl; }
    public void setRecordingUrl(String recordingUrl) { this.recordingUrl = recordingUrl; }
    /**
     * Raw seconds, the same number getDuration formats, for callers that need arithmetic rather
     * than text.
     */
    public int durationInSec() { return mDurationInSeconds; }

    public void setAnsweredSeconds(int answeredSeconds) {this.answeredSeconds = answeredSeconds; }
    public int getAnsweredSeconds() { return answeredSeconds; }

    public String getContactName() { return contactName; }
    public void setContactName(String contactName) { this.contactName = contactName; }

    public String getContactNumber() { return contactNumber; }
    public void setContactNumber(String number) { this.contactNumber = number; }
    /**
     * Interface to fetch the logs again.
     */
    public interface FetchLogsListener {
        void fetch();
    }

    /**
     * Static, so one listener serves every CallLog instance. A second registerListener call
     * replaces the first without notifying it.
     */
    private static FetchLogsListener listener;

    /**
     * Registers the listener.
     * @param fetchLogsListener
     */
    public static void registerListener(FetchLogsListener fetchLogsListener) {
        // Overwrites any earlier listener; passing null clears it.
        listener = fetchLogsListener;
    }

    /**
     * Unregisters the listener.
     * @param fetchLogsListener
     */
    public static void unregisterListener(FetchLogsListener fetchLogsListener) {
        // Clears the field only if the caller still owns it, so a late unregister from an older
        // owner cannot remove a newer registration.
        if (listener == fetchLogsListener) {
            listener = null;
        }
    }

    /**
     * Blocks the given phone number.
     * @param context Current context
     * @param src_number  Source number to be blocked.
     */
    public static void blockNumber(Context context,String src_number) {
        // Builds the fixed https endpoint. The number travels in the POST form data, not in the
        // URL.
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.voiceapp.example");
        uriBuilder.setPath("/v1/blocked_number");
        String url = uriBuilder.toString();

        final Map<String, String> data = new HashMap<>();
        data.put("block_key","account");

        // Strips one leading plus sign before sending, so "+123" is sent as "123" and "123" is
        // sent unchanged. substring(0, 1) needs a non-empty number.
        if(src_number.substring(0, 1).equals("+"))
        {
            data.put("src_number",src_number.substring(1));
        }
        else
        {
            data.put("src_number",src_number);
        }

        // POSTs the two-entry form map. Only a successful response triggers a refresh; onError
        // does nothing, so after a failure no refresh runs.
        VolleySingletonUtility.makeRequest(url, Request.Method.POST, context, data, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // Fetch the logs again.
                if (listener != null) {
                    listener.fetch();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }
    /**
     * Unblocks any given phone number.
     * @param context Current context
     * @param blockedNumberId  BlockedNumber id to be unblocked.
     */
    public static void unblockNumber(Context context,int blockedNumberId) {
        // The blocked-number id becomes the last path segment, so an id of 42 targets
        // "/v1/blocked_number/42".
        URIBuilder uriBuilder = new URIBuilder();
        uriBuilder.setScheme("https");
        uriBuilder.setHost("api.voiceapp.example");
        uriBuilder.setPath("/v1/blocked_number/" + blockedNumberId);

        String url = uriBuilder.toString();

        // Uses the request overload without a data map, so no body is sent. As in blockNumber,
        // only success refreshes through the shared listener.
        VolleySingletonUtility.makeRequest(url, Request.Method.DELETE, context, new VolleyResponseListener() {
            @Override
            public void onResponse(String response) {
                // Fetch the logs again.
                if (listener != null) {
                    listener.fetch();
                }
            }

            @Override
            public void onError(VolleyError volleyError) {

            }
        });
    }
}
