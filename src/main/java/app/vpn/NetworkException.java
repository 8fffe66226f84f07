/*
 * Wraps an IOException, putting "Network error: " before its message and keeping it as the cause.
 */
package app.vpn;

import java.io.IOException;

public final class NetworkException extends Exception {
    public NetworkException(IOException e) {
        super("Network error: " + e.getMessage(), e);
    }
}
