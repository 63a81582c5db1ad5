package app.popup;

/**
 * An x/y offset in pixels used to place a tip popup against its anchor (see PopupPositionHelper).
 */
public class PopupOffset {
    private int x;
    private int y;

    public PopupOffset() {
    }

    public PopupOffset(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public int x() {
        return x;
    }

    public int y() {
        return y;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }
}
