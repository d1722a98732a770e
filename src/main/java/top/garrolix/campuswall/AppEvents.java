package top.garrolix.campuswall;

/**
 * Small app-wide flag recording that a post was created, cleared when read.
 */
public final class AppEvents {
    private static volatile boolean postCreated;

    private AppEvents() {}

    public static void markPostCreated() {
        postCreated = true;
    }

    /**
     * Returns whether a post was marked since the last call, then resets the flag.
     */
    public static boolean consumePostCreated() {
        boolean created = postCreated;
        postCreated = false;
        return created;
    }
}
