package in.talnonix.android.talnonix.utilities;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Accepts an edit only when the resulting text is a whole number from min to max, both inclusive.
 * Edits that leave the field empty are let through.
 */
public class InputFilterMinMax implements InputFilter {
    private final int min;
    private final int max;

    /**
     * Both bounds must be whole numbers in int range; anything else throws NumberFormatException
     * here, not while typing.
     */
    public InputFilterMinMax(String min, String max) {
        this.min = Integer.parseInt(min);
        this.max = Integer.parseInt(max);
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // The text the field would hold after this edit.
        String result = dest.subSequence(0, dstart).toString()
                + source.subSequence(start, end)
                + dest.subSequence(dend, dest.length());
        // An empty field is accepted even when min is above 0, so callers must check for empty
        // themselves.
        if (result.isEmpty()) {
            return null;
        }
        try {
            // With min 1 and max 100, typing 0 after "10" gives 100 and is kept; a further 0 gives
            // 1000 and is refused. "007" is read as 7.
            int value = Integer.parseInt(result);
            if (value >= min && value <= max) {
                return null;
            }
        } catch (NumberFormatException e) {
            // Not a whole number, or too long for an int: rejected below.
        }
        // Keep the original text of the replaced range, so the edit does not happen.
        return dest.subSequence(dstart, dend);
    }
}
