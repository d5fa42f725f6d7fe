/*
 * Callback that passes the text of a received message to its implementer as a String.
 */
package in.talnonix.android.talnonix.interfaces;

public interface SmsListener {
    void messageReceived(String messageText);
}
