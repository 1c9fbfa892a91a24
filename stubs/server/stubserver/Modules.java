// Part of the stand-in for the app's backend server (stubs/server), which cannot be had here.
package stubserver;

/** Stand-in server: registers every group of endpoints. */
final class Modules {
    static void register(StubServer server) {
        Accounts.register(server);
        Profile.register(server);
        Catalogue.register(server);
        Messages.register(server);
        Oss.register(server);
        Addresses.register(server);
        Tariff.register(server);
        Orders.register(server);
        OrderActions.register(server);
        Payments.register(server);
        Wallet.register(server);
        Coupons.register(server);
        Discounts.register(server);
        TakeAways.register(server);
        Feedbacks.register(server);
        Couriers.register(server);
    }
}
