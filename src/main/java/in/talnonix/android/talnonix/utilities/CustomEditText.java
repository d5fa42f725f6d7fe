package in.talnonix.android.talnonix.utilities;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import in.talnonix.android.talnonix.interfaces.CustomEditTextListener;

import java.util.ArrayList;

/**
 * An EditText that tells its listeners when text has been pasted into it from the context menu
 * (Paste or Paste as plain text).
 * The paste itself is done first, so listeners see (and may replace) the pasted text.
 */
public class CustomEditText extends AppCompatEditText {

    /**
     * Listeners are never removed, and each one lives as long as the view.
     */
    private final ArrayList<CustomEditTextListener> listeners = new ArrayList<>();

    public CustomEditText(Context context) {
        super(context);
    }

    public CustomEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Adding the same listener twice makes it run twice per paste.
     */
    public void addListener(CustomEditTextListener listener) {
        listeners.add(listener);
    }

    @Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed = super.onTextContextMenuItem(id);
        // Only the two paste items notify; cut, copy and every other item go to super alone.
        if (id == android.R.id.paste || id == android.R.id.pasteAsPlainText) {
            for (CustomEditTextListener listener : listeners) {
                listener.onUpdate();
            }
        }
        // The result of super is returned unchanged, whatever the listeners do.
        return consumed;
    }
}
