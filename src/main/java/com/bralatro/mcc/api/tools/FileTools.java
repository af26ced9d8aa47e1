package com.bralatro.mcc.api.tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Files in the app's private storage (Context.getFilesDir()), assets, and debug files on
 * external storage.
 */
public class FileTools {

    private FileTools() {
    }

    public static boolean privateFileExists(Context context, String filename) {
        try {
            return context.getFileStreamPath(filename).exists();
        } catch (Exception e) {
            BralatroTools.logException("FileTools.privateFileExists", e);
            return false;
        }
    }

    public static void deletePrivateFile(Context context, String filename) {
        try {
            context.deleteFile(filename);
        } catch (Exception e) {
            BralatroTools.logException("FileTools.deletePrivateFile", e);
        }
    }

    /**
     * Serialises the object into a private file, replacing any earlier one.
     *
     * @param atomic when true the object is first written to a temporary file that then replaces
     *               the old one, so a failed write leaves the old file intact
     */
    public static void saveObjectToPrivateFile(Context context, String filename, Object object, boolean atomic)
            throws IOException {
        File target = context.getFileStreamPath(filename);
        File file = atomic ? new File(target.getPath() + ".tmp") : target;
        ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file));
        try {
            out.writeObject(object);
        } finally {
            out.close();
        }
        if (atomic && !file.renameTo(target)) {
            file.delete();
            throw new IOException("Could not replace " + target);
        }
    }

    /**
     * Reads back an object written by saveObjectToPrivateFile, or null when the file does not
     * exist.
     */
    public static Object loadObjectFromPrivateFile(Context context, String filename)
            throws IOException, ClassNotFoundException {
        File file = context.getFileStreamPath(filename);
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream in = new ObjectInputStream(new FileInputStream(file));
        try {
            return in.readObject();
        } finally {
            in.close();
        }
    }

    /**
     * The text (UTF-8) of an asset, or null when it is missing or unreadable.
     */
    public static String loadAsset(Context context, String assetName) {
        try {
            InputStream in = context.getAssets().open(assetName);
            try {
                return new String(readFully(in), StandardCharsets.UTF_8);
            } finally {
                in.close();
            }
        } catch (Exception e) {
            BralatroTools.logWarning("FileTools.loadAsset", "Could not load asset " + assetName + ": " + e);
            return null;
        }
    }

    /**
     * Reads the stream to its end; the caller closes it.
     */
    static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toByteArray();
    }

    /**
     * Writes the bytes to path/filename on external storage and makes the file visible to the
     * media scanner.
     *
     * @return absolute path of the file | null (on error)
     */
    public static String saveBytesToFile(Context context, String path, String filename, byte[] data) {
        String absolutePath = SdCardTools.saveBytesToFile(path, filename, data);
        if (absolutePath != null && context != null) {
            SdCardTools.registerFile(context, absolutePath);
        }
        return absolutePath;
    }
}
