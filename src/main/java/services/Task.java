/*
 * A named key use handed to Logging.check: the key material or variant and what it is used for.
 */
package services;

import app.security.KeyDescriptor;
import app.security.KeyPurpose;

public final class Task implements KeyDescriptor {
    private final String name;
    private final Object value;
    private final KeyPurpose purpose;

    public Task(String name, Object value, KeyPurpose purpose) {
        this.name = name;
        this.value = value;
        this.purpose = purpose;
    }

    @Override // app.security.KeyDescriptor
    public String getName() {
        return name;
    }

    @Override // app.security.KeyDescriptor
    public Object getValue() {
        return value;
    }

    @Override // app.security.KeyDescriptor
    public KeyPurpose getPurpose() {
        return purpose;
    }
}
