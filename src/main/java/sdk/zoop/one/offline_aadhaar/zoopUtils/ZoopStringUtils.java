/*
 * True only for a non-null string with at least one character.
 */
package sdk.zoop.one.offline_aadhaar.zoopUtils;

public class ZoopStringUtils {
    public static boolean isNotNullOrEmpty(String value) {
        return value != null && !value.isEmpty();
    }
}
