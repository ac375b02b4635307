/*
 * Filters log calls by the enabled flag, trims tag and message, and starts a LogThread for each
 * entry with a sequence number. The number is read from the counter file at logFilePath,
 * incremented after the thread starts, and written back, so it cycles through 0 to 999. Nothing is
 * logged until both logDirectory and logFilePath are set. writeLog is synchronized, so concurrent
 * callers read and update the counter one at a time.
 */
package app.network;

import app.Storage;

import java.io.FileInputStream;
import java.io.IOException;

public class Logger {
    public static String logFilePath;
    public static String logDirectory;
    /**
     * debug, error and info check this before writing, and writeLog checks it again before saving
     * the counter. Calling writeLog directly skips the first check.
     */
    public static boolean enabled = true;


    public static void debug(String tag, String message){
        if(enabled)
            writeLog(tag, message, "D");
    }
    public static void error(String tag, String message){
        if(enabled)
            writeLog(tag, message, "E");

    }
    public static void info(String tag, String message){
        if(enabled)
        writeLog(tag, message, "I");
    }

    public static synchronized void writeLog(String tag, String message, String level) {
        // Every exception in the body is discarded, so a null tag or message or a storage failure
        // ends the call silently instead of reaching the caller.
        try {
            if (logDirectory == null){
                return;
            }
            if (logFilePath == null){
                return;
            }

            // Tags longer than 70 characters keep their first 70.
            if(tag.length()>70){
                tag = tag.substring(0,  70);
            }
            // Long messages keep their first 400 characters; for example, a 500-character message
            // is cut to 400.
            if (message.length()>400){
                message = message.substring(0, 400);
            }

            // read the running log counter stored in the counter file
            String logNumberText;
            FileInputStream fis;
            try {
                fis = new FileInputStream(Storage.getFile(logFilePath, false));
                byte[] input = new byte[fis.available()];
                fis.read(input);
                fis.close();
                logNumberText = new String(input);
                logNumberText = (logNumberText.isEmpty()) ? null : logNumberText;
            } catch (IOException e) {
                logNumberText = null;
            }
            int logNumber;
            // An empty, missing or non-numeric counter file restarts numbering at 0. For example,
            // the text "12" gives 12, while "x" or "12" followed by a newline gives 0.
            if (logNumberText == null || logNumberText.equalsIgnoreCase("")){
                logNumber = 0;
            } else {
                try {
                    logNumber = Integer.parseInt(logNumberText);
                } catch (Exception ignored){
                    logNumber = 0;
                }
            }

            // The thread gets the number before the increment. With a counter file holding "999",
            // the entry is numbered 999 and the file is then reset to "0".
            new LogThread(tag, message, level, logNumber).start();
            logNumber++;
            if (logFilePath!=null && enabled){
                // the counter wraps around at 1000
                if (logNumber==1000) {
                    logNumber=0;
                }
                Storage.writeFile(logFilePath, logNumber+"");
            }

        } catch (Exception ignored){}
    }
}
