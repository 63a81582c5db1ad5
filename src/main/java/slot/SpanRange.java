package slot;

/**
 * One prompt slot in PromptSlotEditText's text: from its opening U+00A0 (start, inclusive) to just
 * past its closing U+2006 (end, exclusive).
 */
public class SpanRange {
    public final int start;
    public final int end;

    public SpanRange(int start, int end) {
        this.start = start;
        this.end = end;
    }

    @Override
    public String toString() {
        return "SpanRange(" + start + ", " + end + ")";
    }
}
