// Stand-in for the app's backend (not served; tests and runs use it on loopback): the list of handler files.
package server;

/** The handler files, one per API prefix: a part adds its file's register line here. */
final class Apis {

    static void registerAll(StandInServer s) {
        UserApi.register(s);
        MainchatApi.register(s);
        AgentApi.register(s);
        FeedApi.register(s);
        MemoryApi.register(s);
        DrawingApi.register(s);
        VideoApi.register(s);
        ProductivityApi.register(s);
        CameraApi.register(s);
        LoginApi.register(s);
        ChatApi.register(s);
        HomeApi.register(s);
        ActivityApi.register(s);
        FilesApi.register(s);
        SettingsApi.register(s);
        TimbreApi.register(s);
        PayApi.register(s);
        VoiceApi.register(s);
        TeenApi.register(s);
        MqttApi.register(s);
    }
}
