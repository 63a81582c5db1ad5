package app.text;

import android.widget.TextView;

import io.noties.markwon.Markwon;

/** Renders Markdown into a TextView (the code reader's fenced code) with Markwon, made on first use. */
public final class MarkdownRenderer {
    private static final MarkdownRenderer INSTANCE = new MarkdownRenderer();
    private Markwon markwon;

    private MarkdownRenderer() {
    }

    public static MarkdownRenderer getInstance() {
        return INSTANCE;
    }

    public void render(TextView textView, String markdown) {
        if (markwon == null) {
            markwon = Markwon.create(textView.getContext().getApplicationContext());
        }
        markwon.setMarkdown(textView, markdown);
    }
}
