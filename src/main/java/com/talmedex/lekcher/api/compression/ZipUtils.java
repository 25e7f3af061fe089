/*
 * Builds zip archives from lists of plain files, either in memory or straight into a file, and
 * extracts an archive into a directory. Both zip methods copy each file through an 8 KB buffer
 * into one entry named by its bare file name, so folder paths are dropped. unzip writes each entry
 * below a target directory and returns the files it created.
 */
package com.talmedex.lekcher.api.compression;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ZipUtils {

    public static ByteArrayOutputStream zipFiles(List<File> files) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        ZipOutputStream zout = new ZipOutputStream(outStream);

        // Compress the files
        for (File file : files) {
            // Directories are rejected rather than walked, so the list must hold only regular
            // files.
            if (file.isDirectory()) {
                throw new Exception("File " + file.getName() + " is a directory");
            }

            int BUFFER_SIZE = 8 * 1024;
            byte buffer[] = new byte[BUFFER_SIZE];
            FileInputStream in = new FileInputStream(file);
            // Entries take only getName(), so two files with the same name in different folders
            // collide, and ZipOutputStream throws a ZipException for the duplicate entry.
            zout.putNextEntry(new ZipEntry(file.getName()));

            int len;
            while (-1 != (len = in.read(buffer))) {
                zout.write(buffer, 0, len);
            }
            in.close();
        }

        // Complete the ZIP file
        zout.close();
        // The returned stream already holds the finished archive, central directory included,
        // because zout was closed above.
        return outStream;
    }

    public static void zipFilesToFile(List<File> files, File outFile) throws Exception {
        ZipOutputStream zout = new ZipOutputStream(new FileOutputStream(outFile));

        try {
            // Compress the files
            for (File file : files) {
                if (file.isDirectory()) {
                    throw new Exception("File " + file.getName() + " is a directory");
                }

                int BUFFER_SIZE = 8 * 1024;
                byte buffer[] = new byte[BUFFER_SIZE];
                FileInputStream in = new FileInputStream(file);
                zout.putNextEntry(new ZipEntry(file.getName()));

                int len;
                while (-1 != (len = in.read(buffer))) {
                    zout.write(buffer, 0, len);
                }
                in.close();
            }
        } finally {
            // Complete the ZIP file, and close it when a file fails too
            zout.close();
        }
    }

    public static List<File> unzip(File zipFile, File dest) throws IOException {
        List<File> out = new ArrayList<>();
        ZipFile zfile = new ZipFile(zipFile);
        // The canonical form resolves '..' and symbolic links, so the prefix test below compares
        // real locations.
        String destPath = dest.getCanonicalPath();
        Enumeration<? extends ZipEntry> entries = zfile.entries();
        while (entries.hasMoreElements()) {
            ZipEntry entry = entries.nextElement();
            File file = new File (dest, entry.getName());
            String filePath = file.getCanonicalPath();
            // An entry must land on dest itself or inside it. For example, "../x.txt" resolves
            // beside dest, so the whole unzip stops with IOException and any files written so far
            // remain on disk.
            if (!filePath.equals(destPath) && !filePath.startsWith(destPath + File.separator)) {
                zfile.close();
                throw new IOException("Entry is outside of the target dir: " + entry.getName());
            }
            // Directory entries are created but not added to the returned list; only extracted
            // files are added.
            if (entry.isDirectory()) {
                if (!file.exists()) {
                    file.mkdirs();
                }
            } else {
                // Parent folders are made first because an archive may list a file before its
                // directory entry, or without one.
                if (!file.getParentFile().exists()) {
                    file.getParentFile().mkdirs();
                }

                InputStream in = zfile.getInputStream(entry);
                BufferedOutputStream fileOut = new BufferedOutputStream(new FileOutputStream(file));
                byte[] buffer = new byte[8192];
                int len;
                while((len = in.read(buffer)) >= 0) {
                    fileOut.write(buffer, 0, len);
                }
                in.close();
                fileOut.close();
                out.add(file);
            }
        }
        zfile.close();
        return out;
    }

}
