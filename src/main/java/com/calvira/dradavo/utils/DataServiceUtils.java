package com.calvira.dradavo.utils;

import com.calvira.dradavo.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** File copy and zip helpers of the data service. */
public class DataServiceUtils {

    /** Copies a file, making the target's folder; false when it failed. */
    public static boolean copyFile(String source, String target) {
        File to = new File(target);
        if (to.getParentFile() != null) {
            to.getParentFile().mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(to)) {
            copy(in, out);
            return true;
        } catch (IOException e) {
            Logger.log("copyFile " + source + " -> " + target + " failed: " + e);
            return false;
        }
    }

    /** Zips a file or a folder (its content, with relative paths) into zipPath; false when it failed. */
    public static boolean Zip(String sourcePath, String zipPath) {
        File source = new File(sourcePath);
        if (!source.exists()) {
            return false;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            if (source.isDirectory()) {
                addFolder(zip, source, "");
            } else {
                addFile(zip, source, source.getName());
            }
            return true;
        } catch (IOException e) {
            Logger.log("Zip " + sourcePath + " failed: " + e);
            return false;
        }
    }

    private static void addFolder(ZipOutputStream zip, File folder, String prefix) throws IOException {
        File[] files = folder.listFiles();
        if (files == null) {
            return;
        }
        for (File f : files) {
            if (f.isDirectory()) {
                addFolder(zip, f, prefix + f.getName() + "/");
            } else {
                addFile(zip, f, prefix + f.getName());
            }
        }
    }

    private static void addFile(ZipOutputStream zip, File file, String name) throws IOException {
        zip.putNextEntry(new ZipEntry(name));
        try (InputStream in = new FileInputStream(file)) {
            copy(in, zip);
        }
        zip.closeEntry();
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }
}
