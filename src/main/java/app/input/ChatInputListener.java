/*
 * Callbacks a chat input component uses for images, sending, file options, unfolding and
 * input-manager access.
 */
package app.input;

import android.view.inputmethod.InputMethodManager;

public interface ChatInputListener {
    void onImageDelete();

    void reUploadImage();

    void onSelectImageClick();

    void onSendClick(String msgPayload);

    void hideFileOptLayout();

    InputMethodManager getInputManager();

    void onClickUnfold(String url, int position);
}
