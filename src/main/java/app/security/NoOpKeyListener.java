/*
 * DeviceInfo that ignores every key passed to onKey.
 */
package app.security;

public final class NoOpKeyListener implements DeviceInfo {
    @Override // app.security.DeviceInfo
    public final void onKey(KeyDescriptor key) {
    }
}
