package in.talnonix.android.talnonix.models;

/**
 * One agent of a department being added or edited: the agent's id and name, and how long (in
 * seconds) the agent's phone rings before the call moves on.
 */
public class AddDepartmentAgent {

    private String id;
    private String name;
    /**
     * Zero until set, the default of an int field.
     */
    private int timeout;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }
}
