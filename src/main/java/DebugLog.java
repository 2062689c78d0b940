/**
 * Prints any object with System.out.println unless the static enabled flag is false.
 */
public final class DebugLog {
    private static boolean enabled = true;

    public static void log(Object obj) {
        if(!enabled)
            return;
        System.out.println(obj);
    }
}
