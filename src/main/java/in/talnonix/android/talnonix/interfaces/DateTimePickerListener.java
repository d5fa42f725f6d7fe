/*
 * Callback that hands a date-time value to its implementer as one string.
 */
package in.talnonix.android.talnonix.interfaces;

public interface DateTimePickerListener {
    void setDateTime(String dateTime);
}
