package distribution;

import android.content.Context;

/**
 * Stand-in for the APK channel reader (a library that reads the distribution channel written into
 * the signed APK). A build made here carries no channel, so there is none to read.
 */
public final class ChannelProvider {
    private ChannelProvider() {
    }

    public static String readChannel(Context context) {
        return null;
    }
}
