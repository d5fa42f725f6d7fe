package in.talnonix.android.talnonix.models;

/**
 * One active subscription on the billing dashboard. Dates are "yyyy-MM-dd HH:mm:ss" strings; the
 * billing cycle stays 0 when the server sends no integer billing_months.
 */
public class Subscription {
    private String name;
    private String renewDate;
    private String startDate;
    /**
     * paidAmount is an int while amount is a double, so a fractional paid amount cannot be held
     * here.
     */
    private int paidAmount;
    /**
     * A cycle of 0 also means "not sent", so code that divides by the cycle must check for 0
     * first.
     */
    private int billingCycle = 0;
    private int renew;
    private double amount;

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getRenewDate() { return renewDate; }

    public void setRenewDate(String renewDate) { this.renewDate = renewDate; }

    public String getStartDate() { return startDate; }

    public void setStartDate(String startDate) { this.startDate = startDate; }

    public int getPaidAmount() { return paidAmount; }

    public void setPaidAmount(int paidAmount) { this.paidAmount = paidAmount; }

    /**
     * Billing cycle in months.
     */
    public int getBillingCycle() { return billingCycle; }

    public void setBillingCycle(int billingCycle) { this.billingCycle = billingCycle; }

    /**
     * 1 when the subscription auto-renews.
     */
    public int getRenew() { return renew; }

    public void setRenew(int renew) { this.renew = renew; }

    public double getAmount() { return amount; }

    public void setAmount(double amount) { this.amount = amount; }
}
