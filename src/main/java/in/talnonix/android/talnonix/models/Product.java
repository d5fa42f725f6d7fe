package in.talnonix.android.talnonix.models;

/**
 * One active product on the billing dashboard, as listed in the "products" array of the billing
 * details.
 */
public class Product {
    private int id;
    private String name;
    /**
     * The balance is kept as the server's text; nothing here parses it as a number.
     */
    private String minutesBalance;
    private String renewalDate;
    /**
     * With 1 the end date is also the renewal date; with any other value it is only an end date.
     */
    private int autoRenew;

    public int getId() { return id; }

    public void setId(int id) { this.id = id; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    public String getMinutesBalance() { return minutesBalance; }

    public void setMinutesBalance(String minutesBalance) { this.minutesBalance = minutesBalance; }

    /**
     * The product end date as "yyyy-MM-dd HH:mm:ss"; a renewal date when auto renew is 1.
     */
    public String getRenewalDate() { return renewalDate; }

    public void setRenewalDate(String renewalDate) { this.renewalDate = renewalDate; }

    public int getAutoRenew() { return autoRenew; }

    public void setAutoRenew(int autoRenew) { this.autoRenew = autoRenew; }
}
