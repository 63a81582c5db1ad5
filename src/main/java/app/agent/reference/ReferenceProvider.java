package app.agent.reference;

import com.torrator.qingyan.bean.agent.AssistantTTSConfig;

import player.AudioPlayer;
import tts.CustomTTSManager;

/**
 * Makes the read-aloud player of an agent from its TTS settings: the cloud TTS stream of the
 * agent's voice (server "special_assistant_sea" for the sea agents, else "assistant").
 */
public class ReferenceProvider {

    public static final ReferenceProvider INSTANCE = new ReferenceProvider();

    public AudioPlayer create(AssistantTTSConfig config, String agentId) {
        int type = config != null && "special_assistant_sea".equals(config.getServer_type()) ? 1 : 0;
        String voiceId = config != null ? config.getVoice_id() : null;
        CustomTTSManager player = new CustomTTSManager(type, agentId == null ? "" : agentId, voiceId);
        player.initPlayer(null);
        return player;
    }
}
