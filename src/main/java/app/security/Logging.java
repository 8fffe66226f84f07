/*
 * The crypto code's logger, and check, which hands each key use to the DeviceInfo in force
 * (NoOpKeyListener).
 */
package app.security;

import java.util.logging.Logger;

public final class Logging {
    public static final Logger logger = Logger.getLogger(Logging.class.getName());

    private static final DeviceInfo deviceInfo = new NoOpKeyListener();

    public static void check(KeyDescriptor key) {
        deviceInfo.onKey(key);
    }
}
