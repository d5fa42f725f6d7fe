/*
 * Holds one billing plan snapshot that fromJson parses from a JSON object and the getters read
 * back. Counts and amounts are stored as ints, while the per-minute rate and the minute balance
 * are doubles. Start and end dates stay as raw strings. The formatted getters reparse them from
 * "yyyy-MM-dd HH:mm:ss" into "dd MMM yyyy" each time they are called. When parsing fails, they log
 * and return null.
 */
package in.talnonix.android.talnonix.models;

import in.talnonix.android.talnonix.utilities.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing {

    private final String TAG = "Billing";

    private String callToNumber;
    private String planName;
    private int extraDepartments;
    private int extraAgents;
    private int planMinutesFree;
    private int planAgentsMax;

    private int planDepartmentsMax;
    private int planRentalAmount;
    private int mMinuteThreshold;
    private double planCallRatePerMinute;
    private double mMinuteBalance;
    private String startDate;
    private String endDate;
    private String mNextInvoiceDay;
    private String lastUpdatedDate;

    /**
     * Populates this billing instance by parsing the JSON object.
     * @param jsonBilling JSON object to parse.
     */
    public void fromJson(JSONObject jsonBilling) throws JSONException {

        // Every key is read with a throwing getter, so a missing or unconvertible key raises
        // JSONException partway through. Fields assigned before that key keep their new values,
        // and later fields keep their old ones.
        this.callToNumber = jsonBilling.getString("call_to_number");
        this.planName = jsonBilling.getString("plan_name_display");
        // getInt converts a decimal JSON number by truncating it toward zero, so 2.9 would be
        // stored as 2.
        this.extraDepartments = jsonBilling.getInt("extra_departments");
        this.extraAgents = jsonBilling.getInt("extra_agents");
        this.planMinutesFree = jsonBilling.getInt("plan_minutes_free");
        this.planAgentsMax = jsonBilling.getInt("plan_agents_max");
        this.planDepartmentsMax = jsonBilling.getInt("plan_departments_max");
        this.planRentalAmount = jsonBilling.getInt("plan_rental_amount");
        this.mMinuteThreshold = jsonBilling.getInt("minute_threshold");
        // Read as doubles so fractional rates and balances keep their decimals, unlike the int
        // fields above.
        this.planCallRatePerMinute = jsonBilling.getDouble("call_rate_per_minute");
        this.mMinuteBalance = jsonBilling.getDouble("minute_balance");
        this.startDate = jsonBilling.getString("start_date");
        this.endDate = jsonBilling.getString("end_date");
        this.mNextInvoiceDay = jsonBilling.getString("next_invoice_day");
    }

    public String getCallToNumber() { return callToNumber; }
    public String getPlanName() { return planName; }
    public int getExtraDepartments() { return extraDepartments; }
    public int getExtraAgents() { return extraAgents; }

    public int getPlanMinutesFree() { return planMinutesFree; }
    public int getPlanAgentsMax() { return planAgentsMax; }

    public int getPlanDepartmentsMax() { return planDepartmentsMax; }
    public int getPlanRentalAmount() { return planRentalAmount; }
    public int getMinuteThreshold() { return mMinuteThreshold; }
    public double getPlanCallRatePerMinute() { return planCallRatePerMinute; }
    public double getMinuteBalance() { return mMinuteBalance;  }
    public String getStartDate() { return startDate;  }

    public String getStartDateFormatted() {
        // The input pattern must match the stored text from its start; text after the seconds is
        // ignored. Both formatters use the default time zone, so the day is not shifted. The month
        // abbreviation follows the default locale, and the time of day is dropped.
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = inputFormat.parse(getStartDate());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
            return outputFormat.format(date);
        } catch (ParseException e) {
            Logger.error(TAG, "getStartDateFormatted: " + e.getMessage(), null, false);
            return null;
        }
    }

    public String getEndDate() { return endDate;  }

    /**
     * Same parse-and-reformat steps as getStartDateFormatted, applied to the end date, with the
     * same null result on failure.
     */
    public String getEndDateFormatted() {
        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Date date;
        try {
            date = inputFormat.parse(getEndDate());
            SimpleDateFormat outputFormat = new SimpleDateFormat("dd MMM yyyy");
            return outputFormat.format(date);
        } catch (ParseException e) {
            Logger.error(TAG, "getEndDateFormatted: " + e.getMessage(), null, false);
            return null;
        }
    }

    public String getNextInvoiceDay() { return mNextInvoiceDay;  }
    public String getLastUpdatedDate() { return lastUpdatedDate; }
}
