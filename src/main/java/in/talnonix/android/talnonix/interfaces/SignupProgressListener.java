/*
 * Callback with three no-argument calls: move to the next screen, disable a view and enable it
 * again.
 */
package in.talnonix.android.talnonix.interfaces;

public interface SignupProgressListener {
    void nextScreen();
    void disableView();
    void enableView();
}
