/*
 * The crypto code's check, which hands each key use to the DeviceInfo in force (NoOpKeyListener).
 */
package app.security;

public final class Logging {
    private static final DeviceInfo deviceInfo = new NoOpKeyListener();

    public static void check(KeyDescriptor key) {
        deviceInfo.onKey(key);
    }
}
