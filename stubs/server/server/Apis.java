package server;

/** The handler files, one per API prefix: a part adds its file's register line here. */
final class Apis {

    static void registerAll(StandInServer s) {
        UserApi.register(s);
    }
}
