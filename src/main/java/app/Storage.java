/*
 * Keeps the api key in a static field and writes small text files: writeFile calls getFile with
 * create set, so any missing folders and an empty file exist before FileWriter replaces the whole
 * content.
 */
package app;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * The api key that Najva.initialize keeps, and the small files the library reads and writes.
 */
public class Storage {
    public static String apiKey;

    /**
     * The file at path; with create, missing folders and the file itself are made.
     */
    public static File getFile(String path, boolean create) throws IOException {
        File file = new File(path);
        if (create && !file.exists()) {
            File parent = file.getParentFile();
            // A bare file name such as "counter" has no parent, so no folders are made for it.
            if (parent != null) {
                parent.mkdirs();
            }
            file.createNewFile();
        }
        return file;
    }

    /**
     * Replaces the file's content with text.
     */
    public static void writeFile(String path, String text) throws IOException {
        try (FileWriter writer = new FileWriter(getFile(path, true))) {
            writer.write(text);
        }
    }
}
