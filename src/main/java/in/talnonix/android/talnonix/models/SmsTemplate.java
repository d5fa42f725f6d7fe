package in.talnonix.android.talnonix.models;

/**
 * One SMS template from /v1/sms_templates. The type names the call event the template is sent
 * on, e.g. "agent_sms_missed_call".
 */
public class SmsTemplate {

    /**
     * id, status and default_sms are ints, while name, type and message are kept as the server's
     * text.
     */
    private int id;
    private String name;
    private String type;
    private int status;
    private int default_sms;
    private String message;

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

    public String getType() {
        return type;
    }

    /**
     * The type is not checked against a known set of events; any name is kept.
     */
    public void setType(String type) {
        this.type = type;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public void setDefault_sms(int default_sms) {
        this.default_sms = default_sms;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
