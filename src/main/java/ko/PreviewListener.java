package ko;

/** Handed to PreviewDialogFragment.showPreview by the screen that opens the viewer (no callbacks are made on it). */
public interface PreviewListener {
}
