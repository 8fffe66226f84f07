/*
 * Throwable.addSuppressed looked up once by reflection; null when the platform lacks it.
 */
package reflect;

import java.lang.reflect.Method;

public final class SuppressedAccess {
    public static final Method addSuppressed;

    static {
        Method method;
        try {
            method = Throwable.class.getMethod("addSuppressed", Throwable.class);
        } catch (NoSuchMethodException e) {
            method = null;
        }
        addSuppressed = method;
    }
}
