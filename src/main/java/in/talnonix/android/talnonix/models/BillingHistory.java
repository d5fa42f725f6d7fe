/*
 * Holds one billing history entry parsed from JSON by fromJson. Every field is stored as a string,
 * including amount and balance, so no numeric checks happen here. getAction capitalises only the
 * first character. getAddedDateText rewrites the stored "yyyy-MM-dd HH:mm:ss" timestamp as a
 * 12-hour time followed by the date, giving an empty string if parsing fails.
 */
package in.talnonix.android.talnonix.models;

import in.talnonix.android.talnonix.utilities.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingHistory {

    private final String TAG = "BillingHistory";

    private String mTicketId;
    private String mComment;
    private String mAction;
    private String mAddedDate;
    private String mAmount;
    private String mBalance;

    /**
     * Populates this billing history entry by parsing the JSON object.
     * @param jsonHistory JSON object to parse.
     */
    public void fromJson(JSONObject jsonHistory) throws JSONException {
        // getString converts a numeric JSON value to its text, so amount and balance arrive as
        // strings either way. A missing key throws JSONException and leaves earlier fields already
        // set.
        this.mTicketId = jsonHistory.getString("ticket_id");
        this.mComment = jsonHistory.getString("visible_comment");
        this.mAction = jsonHistory.getString("action");
        this.mAddedDate = jsonHistory.getString("added_date");
        this.mAmount = jsonHistory.getString("amount");
        this.mBalance = jsonHistory.getString("balance");
    }

    public String getTicketId() { return mTicketId; }
    public String getComment() { return mComment; }
    public String getAction() {
        // Expects a non-empty action, because charAt(0) needs at least one character. Only the
        // first letter changes, so "credit" becomes "Credit" and "DEBIT" stays "DEBIT".
        return (Character.toUpperCase(mAction.charAt(0)) + mAction.substring(1));
    }
    public String getAddedDate() { return mAddedDate; }

    public String getAddedDateText() {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = inputFormat.parse(getAddedDate());
            // Hour without a leading zero, then seconds, AM/PM marker, day without a leading zero,
            // short month and year. A stored time of 14:05:09 shows as "2:05:09 PM" before the
            // date.
            SimpleDateFormat outputFormat = new SimpleDateFormat("h:mm:ss a d MMM yyyy");
            return outputFormat.format(date);
        } catch (ParseException e) {
            Logger.error(TAG, "getAddedDateText: " + e.getMessage(), null, false);
            // Returns an empty string rather than null, unlike the Billing date getters, so
            // callers can display the result directly.
            return "";
        }
    }
    public String getAmount() { return mAmount; }
    public String getBalance() { return mBalance; }
}
