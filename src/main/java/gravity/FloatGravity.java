package gravity;

/**
 * Side of the screen a floatwindow.FloatWindowManager window starts at; its x position is
 * measured from that side.
 */
public enum FloatGravity {
    LEFT
}
