package slot;

import android.text.Editable;
import android.text.TextWatcher;

import com.torrator.qingyan.core.widget.PromptSlotEditText;

/**
 * Text watcher of PromptSlotEditText: after each change the cursor goes to the offset asked for
 * with setSelectionFromOut (once, when it lies inside the text), and the view redraws so the slot
 * boxes follow the new text.
 */
public class PromptTextWatcher implements TextWatcher {
    private final PromptSlotEditText editText;

    public PromptTextWatcher(PromptSlotEditText editText) {
        this.editText = editText;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        int offset = editText.selectionOffset;
        if (offset > 0 && offset <= s.length()) {
            editText.selectionOffset = 0;
            editText.setSelection(offset);
        }
        editText.invalidate();
    }
}
