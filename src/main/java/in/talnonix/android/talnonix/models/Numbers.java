package in.talnonix.android.talnonix.models;

import java.io.Serializable;

/**
 * One of the account's numbers. Serializable because it travels as the "value" extra to
 * EditNumberActivity and from there as the "value" argument of EditNumberFragment.
 * The dashboard fills every field from "user_numbers"; click-to-call fills only name and number.
 */
public class Numbers implements Serializable {

    /**
     * No serialVersionUID is declared, so the default one follows the field list, and every field
     * added must itself be Serializable.
     */
    private int id;
    /**
     * The number itself (the "alias" field of the dashboard response).
     */
    private String number;
    /**
     * Name of the destination the number is assigned to ("assigned_to"); click-to-call stores the
     * source name here.
     */
    private String name;
    /**
     * Type of the assigned destination ("assigned_type").
     */
    private String service;
    /**
     * serviceId is kept as text, unlike id.
     */
    private String serviceId;
    /**
     * The number's own name and description. The server's JSON null arrives as the text "null".
     */
    private String didName;
    private String didDescription;
    /**
     * Comma-separated ids of the SMS templates assigned to the number.
     */
    private String sms;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    /**
     * Click-to-call instances leave every field except number and name at null or 0.
     */
    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }

    public String getDidName() {
        return didName;
    }

    /**
     * The text "null" is stored as given; it is not turned into a Java null here.
     */
    public void setDidName(String didName) {
        this.didName = didName;
    }

    public String getDidDescription() {
        return didDescription;
    }

    public void setDidDescription(String didDescription) {
        this.didDescription = didDescription;
    }

    public String getSms() {
        return sms;
    }

    /**
     * Ids are joined with commas, as in "3,7"; nothing here splits or checks them.
     */
    public void setSms(String sms) {
        this.sms = sms;
    }
}
