/*
 * Key-encapsulation variant; level is the ML-KEM rank, 4 for ML-KEM-1024.
 */
package keys;

public enum KemVariant {
    ML_KEM(4);

    public final int level;

    KemVariant(int level) {
        this.level = level;
    }
}
