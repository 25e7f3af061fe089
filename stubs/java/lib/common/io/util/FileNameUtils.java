package lib.common.io.util;

/**
 * Replacement for an outside file-name helper that no registry serves. Only the members the app calls.
 */
public class FileNameUtils {

    /** The text after the last dot of the name, or "" when there is none. */
    public static String getExtension(String name) {
        if (name == null) return "";
        int dot = name.lastIndexOf('.');
        return dot < 0 || dot < name.lastIndexOf('/') ? "" : name.substring(dot + 1);
    }
}
