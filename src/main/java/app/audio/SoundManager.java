/*
 * Process-wide holder of one lazily built SoundPlayer, forwarding play and stop to it.
 */
package app.audio;

public final class SoundManager {
    public SoundPlayer player;

    public SoundManager() {
    }

    public static SoundManager getSharedManager() {
        return InstanceHolder.getInstance();
    }

    /**
     * Builds a player on the first call and returns the same one afterwards.
     */
    public SoundPlayer ensurePlayer() {
        if (player == null)
            player = AndroidSoundPlayer.create();
        return player;
    }

    public void stop() {
        if (player == null)
            return;
        player.stop();
    }

    public void play(String url) {
        if (player == null)
            return;
        player.play(url);
    }

    public static abstract class InstanceHolder {
        /**
         * Built when InstanceHolder is first initialized, which getSharedManager triggers on its
         * first call.
         */
        public static final SoundManager instance = new SoundManager();

        public static SoundManager getInstance() {
            return instance;
        }
    }
}
