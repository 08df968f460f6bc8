// Registers the platform stand-ins (services and adapters) in the mock OSGi registry.
package host;

final class StandIns {

    private StandIns() {
    }

    static void register(Platform platform) {
    }
}
