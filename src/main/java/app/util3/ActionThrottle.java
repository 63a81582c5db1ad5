/*
 * Reports true for calls made within 1000 ms of the last accepted one. Only accepted calls update
 * the shared static timestamp.
 */
package app.util3;

public abstract class ActionThrottle {

    public static long lastActionTime = 0;

    public static boolean isRepeatedTap() {
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastActionTime < 1000) {
            return true;
        }
        lastActionTime = currentTime;
        return false;
    }
}
