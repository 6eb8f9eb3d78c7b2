package kd.bos.dataentity.resource;

/** Host platform stand-in: localised strings; the text in the code is the only language. */
public class ResManager {
    /**
     * The resource id and system type are ignored; the platform looks the text up by them for the
     * user's language.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
