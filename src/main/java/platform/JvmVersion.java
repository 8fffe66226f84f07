/*
 * The platform's SDK version (android.os.Build.VERSION.SDK_INT), read once; null when it cannot be
 * read, as on a plain JVM.
 */
package platform;

public final class JvmVersion {
    public static final Integer version;

    static {
        Integer sdkInt;
        try {
            sdkInt = Class.forName("android.os.Build$VERSION").getField("SDK_INT").getInt(null);
        } catch (Throwable e) {
            sdkInt = null;
        }
        version = sdkInt;
    }
}
