package software.amazon.codeguruprofilerjavaagent;

/**
 * Reads environment variables; the program's own reader is {@code System::getenv}.
 */
@FunctionalInterface
public interface EnvironmentReader {
    /**
     * @return the variable's value, or null when it is not set
     */
    String get(String name);
}
