/*
 * Outcome of TunnelManager.rotateKey: DoneState carries the device with its new key, FailedState
 * the server's message; KeyUnchanged means the server no longer knows the device, and KeyRevoked
 * that the server could not be reached.
 */
package app.vpn;

public interface KeyResult {
}
