/*
 * Holds one online payment record: amounts paid and added, tax, gateway, status and creation time,
 * with getters and setters only.
 */
package in.talnonix.android.talnonix.models;

public class OnlinePayments {
    private String createdAt;
    /**
     * Amounts are primitive double, so unset values read as 0.0, unlike the boxed amounts in
     * DueCharge.
     */
    private double amountPaid;
    private double amountAdded;
    private double tax;
    private String gateway;
    private String status;

    public double getAmountAdded() { return amountAdded; }

    public double getAmountPaid() { return amountPaid; }

    public double getTax() { return tax; }

    public String getCreatedAt() { return createdAt; }

    public String getGateway() { return gateway; }

    public String getStatus() { return status; }

    public void setAmountAdded(double amountAdded) { this.amountAdded = amountAdded; }

    public void setAmountPaid(double amountPaid) { this.amountPaid = amountPaid; }

    public void setCreatedAt(String createdAt) { this.createdAt = createdAt; }

    public void setGateway(String gateway) { this.gateway = gateway; }

    public void setStatus(String status) { this.status = status; }

    public void setTax(double tax) { this.tax = tax; }
}
