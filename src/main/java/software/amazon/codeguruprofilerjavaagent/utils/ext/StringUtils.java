/*
 * Tells whether a string is non-null and holds a non-whitespace character.
 */
package software.amazon.codeguruprofilerjavaagent.utils.ext;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isNotBlank(final String value) {
        return value != null && !value.isBlank();
    }
}
