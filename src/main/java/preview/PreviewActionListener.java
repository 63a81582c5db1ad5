package preview;

/**
 * What the image viewer's buttons ask of the screen that opened it; each screen handles the ones
 * it offers (the rest do nothing).
 */
public interface PreviewActionListener {
    default void onShareClick(String url) {
    }

    default void onRecreateClick(String prompt) {
    }

    default void onClickAIEdit(String url) {
    }

    default void onClickGenerateVideo(String url, String prompt) {
    }

    default void onBuyVipClick() {
    }

    default void onDismiss() {
    }
}
