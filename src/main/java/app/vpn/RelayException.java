/*
 * Checked exception that carries an integer code beside its message.
 */
package app.vpn;

public final class RelayException extends Exception {
    public final int code;

    public RelayException(String message, int code) {
        super(message);
        this.code = code;
    }
}
