package ru.pelraro.mrgservice;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * The SDK's files, kept in a folder of the app's files.
 */
public class MRGSFileManager {

    /**
     * The folder, with a trailing separator, so a file name can be appended.
     */
    public static String getPastboardPath() {
        File folder = new File(MRGService.instance().getAppContext().getFilesDir(), "MRGSPastboard");
        folder.mkdirs();
        return folder.getPath() + File.separator;
    }

    /**
     * Gives null when the file is missing or cannot be read.
     */
    public static byte[] readFile(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            MRGSLog.error("MRGSFileManager writeFile " + path + ": " + e);
            return false;
        }
    }
}
