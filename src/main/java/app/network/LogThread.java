/*
 * Builds one log line when constructed, from a millisecond timestamp, the level, the tag and the
 * message. It then writes that line on its own thread to "<number>.log" in the directory that was
 * current at construction, replacing that file's earlier content.
 */
package app.network;

import app.Storage;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes one log entry to its own file in Logger.logDirectory, named by the entry's number. The
 * number wraps at 1000, so the newest 1000 entries stay.
 */
public class LogThread extends Thread {
    private final String directory;
    private final String entry;
    private final int logNumber;

    public LogThread(String tag, String message, String level, int logNumber) {
        this.directory = Logger.logDirectory;
        // The time is taken in the constructor, so it records when the entry was made, not when
        // the thread gets to run.
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        this.entry = time + " " + level + "/" + tag + ": " + message + "\n";
        this.logNumber = logNumber;
    }

    @Override
    public void run() {
        try {
            Storage.writeFile(new File(directory, logNumber + ".log").getPath(), entry);
        } catch (Exception ignored) {
        }
    }
}
