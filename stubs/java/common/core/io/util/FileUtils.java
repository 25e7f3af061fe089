package common.core.io.util;

import java.io.File;

/**
 * Replacement for an outside file helper that no registry serves. Only the members the app calls.
 */
public class FileUtils {

    /** Deletes a folder with everything in it; true when it is gone. */
    public static boolean deleteDirectory(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) deleteDirectory(child);
                else child.delete();
            }
        }
        return dir.delete() || !dir.exists();
    }
}
