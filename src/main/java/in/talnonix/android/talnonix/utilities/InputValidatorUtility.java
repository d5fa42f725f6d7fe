package in.talnonix.android.talnonix.utilities;

import android.util.Patterns;

/**
 * Checks for text typed into forms.
 */
public class InputValidatorUtility
{
    public static boolean isNullOrEmpty(String text)
    {
        return text == null || text.isEmpty();
    }

    /**
     * @return true when the text is non-empty and holds only the digits 0-9
     */
    public static boolean isNumeric(String text)
    {
        if (isNullOrEmpty(text)) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            // Only ASCII digits count; "-5", "1.5" and digits of other scripts make this false.
            if (text.charAt(i) < '0' || text.charAt(i) > '9') {
                return false;
            }
        }
        return true;
    }

    public static boolean isValidEmail(String email)
    {
        // matches must cover the whole string, so surrounding spaces fail.
        return !isNullOrEmpty(email) && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * A 10 digit Indian mobile number, without country code, starting with 6, 7, 8 or 9; the same
     * rule AddContactActivity applies. For example "9876543210" passes, "+919876543210" and
     * "1234567890" do not.
     */
    public static boolean isValidMobileNumber(String number)
    {
        // matches covers the whole string, so spaces, dashes or a leading 0 fail.
        return number != null && number.matches("[6-9][0-9]{9}");
    }

    /**
     * @return true when the password's length is between min and max, both included
     */
    public static boolean isValidPassword(String password, int min, int max)
    {
        // length counts UTF-16 units, so an emoji made of a surrogate pair adds 2.
        return password != null && password.length() >= min && password.length() <= max;
    }
}
