package stubserver;

/** Stand-in server: registers every group of endpoints. */
final class Modules {
    static void register(StubServer server) {
        Accounts.register(server);
        Profile.register(server);
        Catalogue.register(server);
        Messages.register(server);
        Oss.register(server);
    }
}
