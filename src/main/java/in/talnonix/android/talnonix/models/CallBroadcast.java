/*
 * Carries the settings of one call broadcast campaign as private fields that are filled through
 * setters, with some of them read back through getters. Nothing is checked or derived here, so any
 * int, including zero or a negative, and any null string is stored exactly as given.
 */
package in.talnonix.android.talnonix.models;

/**
 * One call broadcast campaign.
 */
public class CallBroadcast {
    private int id;
    private String name;
    private String description;
    private int concurrentLimit;
    /**
     * 0 not started, 1 running, any other value paused.
     */
    private int status;
    private int timeout;
    /**
     * The list is held both by name and by id, and the two setters update them independently, so a
     * caller that changes the list must set both to keep them matching.
     */
    private String listName;
    private int listId;
    /**
     * The destination is likewise held by name and id, and the two are set separately.
     */
    private String destinationName;
    private int destinationId;
    private String callerIdNumber;
    /**
     * Start and end are plain strings; no format or order is checked, so an end before the start
     * is stored as given.
     */
    private String startDateTime;
    private String endDateTime;
    /**
     * The retry count and the minutes between retries have no range check, so zero or negative
     * values pass through unchanged.
     */
    private int numberRetries;
    private int retryAfterMinutes;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getConcurrentLimit() {
        return concurrentLimit;
    }

    public void setConcurrentLimit(int concurrentLimit) {
        this.concurrentLimit = concurrentLimit;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public String getListName() {
        return listName;
    }

    public void setListName(String listName) {
        this.listName = listName;
    }

    public int getListId() {
        return listId;
    }

    public void setListId(int listId) {
        this.listId = listId;
    }

    public void setDestinationName(String destinationName) {
        this.destinationName = destinationName;
    }

    public void setDestinationId(int destinationId) {
        this.destinationId = destinationId;
    }

    public void setCallerIdNumber(String callerIdNumber) {
        this.callerIdNumber = callerIdNumber;
    }

    public void setStartDateTime(String startDateTime) {
        this.startDateTime = startDateTime;
    }

    public void setEndDateTime(String endDateTime) {
        this.endDateTime = endDateTime;
    }

    public void setNumberRetries(int numberRetries) {
        this.numberRetries = numberRetries;
    }

    public void setRetryAfterMinutes(int retryAfterMinutes) {
        this.retryAfterMinutes = retryAfterMinutes;
    }
}
