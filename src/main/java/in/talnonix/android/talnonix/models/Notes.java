package in.talnonix.android.talnonix.models;

/**
 * One call note as listed on the notes screen.
 */
public class Notes {
    /**
     * The id is kept as text, as are all the other fields.
     */
    private String id;
    /**
     * Epoch milliseconds of the call, as text.
     */
    private String date;
    /**
     * The call hint: "inbound", "clicktocall" or anything else for broadcast.
     */
    private String calltype;
    private String message;
    /**
     * Contact name, or the text "null" when the note has no contact.
     */
    private String name;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDate() {
        return date;
    }

    /**
     * This is expected to parse as a long; nothing here checks it.
     */
    public void setDate(String date) {
        this.date = date;
    }

    public String getCalltype() {
        return calltype;
    }

    public void setCalltype(String calltype) {
        this.calltype = calltype;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getName() {
        return name;
    }

    /**
     * The text "null" is stored as it is and stays distinct from a Java null.
     */
    public void setName(String name) {
        this.name = name;
    }
}
