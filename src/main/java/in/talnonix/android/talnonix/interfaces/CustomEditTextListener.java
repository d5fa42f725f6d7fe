/*
 * Callback with a single onUpdate notification that carries no data.
 */
package in.talnonix.android.talnonix.interfaces;

public interface CustomEditTextListener {
    void onUpdate();
}
