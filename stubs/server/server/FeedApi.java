// Stand-in for the app's backend (not served; tests and runs use it on loopback): the app's feed-api endpoints, answered from in-memory state.
package server;

/** feed-api: marking an agent conversation read (the "more" tab's rows). */
final class FeedApi {

    static void register(StandInServer s) {
        s.post("feed-api/welcome/v3/assistant_read/{assistant_id}", call -> AgentApi.markRead(call.user(), call.param("assistant_id")));
    }
}
