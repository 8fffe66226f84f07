/*
 * Lists the uses a key can be meant for, including the ANY and INTERNAL categories.
 */
package app.security;

public enum KeyPurpose {
    AGREEMENT,
    ENCRYPTION,
    DECRYPTION,
    KEYGEN,
    SIGNING,
    VERIFYING,
    AUTHENTICATION,
    VERIFICATION,
    PRF,
    ANY,
    INTERNAL;

    private KeyPurpose() {
    }
}
