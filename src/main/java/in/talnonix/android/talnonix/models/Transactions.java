/*
 * Holds one transaction history entry as plain fields, each with its own getter and setter. No
 * values are checked or computed, so amounts and the type code are stored exactly as set.
 */
package in.talnonix.android.talnonix.models;

/**
 * One entry of the customer's transaction history.
 */
public class Transactions {
    /**
     * Payment and balance are binary floating point, so a decimal amount such as 0.1 is held only
     * approximately.
     */
    private double payment;
    private double balance;
    private int type;
    private String description;
    private String comment;
    private String time;

    public double getPayment() { return payment; }

    public void setPayment(double payment) { this.payment = payment; }

    public double getBalance() { return balance; }

    public void setBalance(double balance) { this.balance = balance; }

    /**
     * Transaction type code: 1 product, 2 subscription, 3 online payment, 4 manual payment,
     * 5 manual charge, 20 tax.
     */
    public int getType() { return type; }

    /**
     * Any int is accepted, including codes outside the listed ones.
     */
    public void setType(int type) { this.type = type; }

    public String getDescription() { return description; }

    public void setDescription(String description) { this.description = description; }

    public String getComment() { return comment; }

    public void setComment(String comment) { this.comment = comment; }

    public String getTime() { return time; }

    public void setTime(String time) { this.time = time; }
}
