/*
 * Checks Logger's level methods against a temporary folder. Each call must write a numbered entry
 * file and advance a counter file, the counter must wrap from 999 to 0, and an over-long tag or
 * message must be cut. setUp points Logger's static paths at the folder and tearDown clears them.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class LoggerTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private File counter;

    @Before
    public void setUp() {
        counter = new File(folder.getRoot(), "counter");
        Logger.logDirectory = folder.getRoot().getPath();
        Logger.logFilePath = counter.getPath();
    }

    @After
    public void tearDown() {
        Logger.logDirectory = null;
        Logger.logFilePath = null;
    }

    /**
     * Waits for the entry's thread to write it.
     */
    private String entry(int number) throws Exception {
        File file = new File(folder.getRoot(), number + ".log");
        // Each entry is written on its own thread, so the file may be missing or empty at first;
        // this polls for up to 500 × 10 ms, which is five seconds.
        for (int i = 0; i < 500 && file.length() == 0; i++) {
            Thread.sleep(10);
        }
        return new String(Files.readAllBytes(file.toPath()));
    }

    @Test
    public void eachLevelWritesAnEntryAndAdvancesTheCounter() throws Exception {
        Logger.debug("Tag", "first");
        Logger.info("Tag", "second");
        Logger.error("Tag", "third");

        assertEquals("3", new String(Files.readAllBytes(counter.toPath())));
        assertTrue(entry(0).endsWith(" D/Tag: first\n"));
        assertTrue(entry(1).endsWith(" I/Tag: second\n"));
        assertTrue(entry(2).endsWith(" E/Tag: third\n"));
    }

    @Test
    public void counterWrapsAt1000AndLongTextIsCut() throws Exception {
        // Seeding 999 makes this entry 999.log, and the counter becomes (999 + 1) wrapped at 1000,
        // which is 0.
        Files.write(counter.toPath(), "999".getBytes());
        // The tag has 71 characters and the message 401, each one over the 70 and 400 that the
        // assertion expects to remain.
        Logger.debug("T".repeat(71), "m".repeat(401));

        assertEquals("0", new String(Files.readAllBytes(counter.toPath())));
        assertTrue(entry(999).endsWith(" D/" + "T".repeat(70) + ": " + "m".repeat(400) + "\n"));
    }
}
