/*
 * Describes a key by its name, value and intended purpose.
 */
package app.security;

public interface KeyDescriptor {
    String getName();

    Object getValue();

    KeyPurpose getPurpose();
}
