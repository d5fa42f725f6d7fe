/*
 * Plain pair of an id and the text shown for a checkbox, set and read through accessors without
 * any checks.
 */
package in.talnonix.android.talnonix.models;

public class CdrFilter {
    String id;
    String checkboxText;

    public String getCheckboxText() {
        return checkboxText;
    }

    public void setCheckboxText(String checkbox_text) {
        this.checkboxText = checkbox_text;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
