/*
 * Holds one due charge for display: its id, payment status, description, amounts and dates, with
 * plain getters and setters and no other logic. Dates are kept as strings exactly as set, with no
 * parsing or formatting.
 */
package in.talnonix.android.talnonix.models;

public class DueCharge {

    private int id;
    private String dueChargeCreateDate;
    private String dueChargeUpdateDate;
    private String paymentStatus;
    /**
     * Amounts are boxed Double, so an amount that was never set reads back as null rather than
     * 0.0.
     */
    private Double toPayAmount;
    private String dueDate;
    private Double dueChargeAmount;
    private String description;
    /**
     * The total is set and read on its own; nothing in this class sums the other amounts into it.
     */
    private Double totalDuecharges;

    public Double getTotalDuecharges() {
        return totalDuecharges;
    }

    public void setTotalDuecharges(Double totalDuecharges) {
        this.totalDuecharges = totalDuecharges;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public Double getToPayAmount() {
        return toPayAmount;
    }

    public void setToPayAmount(Double toPayAmount) {
        this.toPayAmount = toPayAmount;
    }

    public Double getDueChargeAmount() {
        return dueChargeAmount;
    }

    public void setDueChargeAmount(Double dueChargeAmount) {
        this.dueChargeAmount = dueChargeAmount;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getPaymentStatus() {
        return paymentStatus;
    }

    public void setPaymentStatus(String paymentStatus) {
        this.paymentStatus = paymentStatus;
    }

    public String getDueDate() {
        return dueDate;
    }

    public void setDueDate(String dueDate) {
        this.dueDate = dueDate;
    }

    public String getDueChargeCreateDate() {
        return dueChargeCreateDate;
    }

    public void setDueChargeCreateDate(String dueChargeCreateDate) {
        this.dueChargeCreateDate = dueChargeCreateDate;
    }

    public String getDueChargeUpdateDate() {
        return dueChargeUpdateDate;
    }

    public void setDueChargeUpdateDate(String dueChargeUpdateDate) {
        this.dueChargeUpdateDate = dueChargeUpdateDate;
    }
}
