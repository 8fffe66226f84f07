/*
 * Receives every key use that Logging.check reports.
 */
package app.security;

public interface DeviceInfo {
    void onKey(KeyDescriptor key);
}
