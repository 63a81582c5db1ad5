/*
 * Shows one letter in a small untitled dialog without dimming. The constructor builds a centred
 * TextView as the whole content and sizes the window to width by height. show(letter) swaps the
 * text and opens the dialog only when it is not already up, so repeated calls while a finger moves
 * just change the letter. dismiss from Dialog hides it.
 */
package dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

/**
 * The letter shown large in the middle of the screen while a finger is on DLSideBar: show(letter)
 * puts it up (or changes it), dismiss takes it away.
 */
public class LetterDialog extends Dialog {

    private final TextView mLetterView;

    public LetterDialog(Context context, int width, int height, int textColor, float textSize, Drawable background) {
        super(context);
        // Must come before setContentView; window features cannot be requested once content is
        // set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        mLetterView = new TextView(context);
        mLetterView.setGravity(Gravity.CENTER);
        mLetterView.setTextColor(textColor);
        // textSize is taken in pixels, not sp, so callers pass an already scaled size.
        mLetterView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        mLetterView.setBackground(background);
        setContentView(mLetterView);
        Window window = getWindow();
        if (window != null) {
            // A transparent window background leaves only the letter view's own background
            // visible; clearing the dim keeps the screen behind at full brightness.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setLayout(width, height);
        }
    }

    public void show(String letter) {
        mLetterView.setText(letter);
        // Calling show() only when hidden avoids re-showing the dialog on every letter change.
        if (!isShowing()) {
            show();
        }
    }
}
