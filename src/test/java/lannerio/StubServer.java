package lannerio;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import lannerio.communication.ApiAuthenticationLogin;
import lannerio.communication.ApiUserGet;

/**
 * For the tests: the API stand-in of stubs/ started on a free 127.0.0.1 port with its own data
 * folder, and the program's static state set up for one test.
 */
public class StubServer {
    public final Path data;
    public final String url;
    private final List<String> output = Collections.synchronizedList(new ArrayList<String>());

    public StubServer() throws Exception {
        // The folder is made under the working directory, and each StubServer gets its own, so
        // transfers added by one test class never show up in another.
        data = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "stubdata");
        Files.createDirectories(data.resolve("transfers"));
        // Two accounts as "email=password"; the ",admin" suffix marks boss, which ApiTest expects
        // to come back as an admin while anna does not.
        Files.write(data.resolve("users.properties"), "anna@receiver.example=anna-secret\nboss@receiver.example=boss-secret,admin\n".getBytes(UTF_8));
        // Runs the single-file source with the JVM that runs the tests, with port "0" so any free
        // port is taken. It needs the basedir system property; without it the path begins with
        // "null".
        final Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                System.getProperty("basedir") + "/stubs/FilemailServer.java", "0", data.toString()).redirectErrorStream(true).start();
        final BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), UTF_8));
        String first = in.readLine();
        url = first.substring(first.indexOf("http://"));
        // Keeps draining the merged output so the child never blocks on a full pipe, and so
        // printed() can search every line.
        Thread reader = new Thread(() -> {
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    output.add(line);
                }
            } catch (IOException e) {
            }
        });
        // A daemon thread, so this reader never keeps the test JVM alive.
        reader.setDaemon(true);
        reader.start();
        // The process is only destroyed when the JVM shuts down, so every StubServer of a run
        // lives until then.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Points the program's API calls here; a later StubServer replaces the address.
        ConfigAndSettings.server = url;
    }

    /** Adds a transfer sent now by carl@sender.example; files are pairs of name and content. */
    public void addTransfer(String id, String to, String extraProperties, String... files) throws IOException {
        Path dir = data.resolve("transfers").resolve(id);
        Files.createDirectories(dir.resolve("files"));
        // extraProperties is appended as given, so it must consist of whole "key=value" lines.
        // "to" may list several addresses separated by commas.
        Files.write(dir.resolve("transfer.properties"), ("from=carl@sender.example\nto=" + to + "\nsubject=Subject " + id
                + "\nmessage=Message " + id + "\n" + extraProperties).getBytes(UTF_8));
        // files must hold an even number of entries; an odd count throws on files[i + 1].
        for (int i = 0; i < files.length; i += 2) {
            Path f = dir.resolve("files").resolve(files[i]);
            // Names may hold "/", so subfolders are created first.
            Files.createDirectories(f.getParent());
            Files.write(f, files[i + 1].getBytes(UTF_8));
        }
    }

    /** The first line the stand-in printed that holds text, waiting for it a while; null when none. */
    public String printed(String text) throws Exception {
        return waitFor(() -> {
            // Iterating a synchronized list still needs its lock while the reader thread keeps
            // adding lines.
            synchronized (output) {
                return output.stream().filter(l -> l.contains(text)).findFirst().orElse(null);
            }
        });
    }

    /** Clears the program's static state: a fresh save folder, no transfers, not logged in. */
    public static void reset() throws IOException {
        ConfigAndSettings.allTransfers.clear();
        ConfigAndSettings.successTransfers.clear();
        ConfigAndSettings.skippedTransfers.clear();
        // Ninety days back: 60 * 60 * 24 * 90 * 1000 = 7,776,000,000 ms. The L keeps this from
        // overflowing int.
        ConfigAndSettings.lastUpdated = System.currentTimeMillis() - 60L * 60 * 24 * 90 * 1000;
        ConfigAndSettings.strSaveFolder = Files.createTempDirectory(Paths.get("").toAbsolutePath(), "save").toString();
        ConfigAndSettings.strSaveFormat = "<id>";
        ConfigAndSettings.boolGetall = false;
        ConfigAndSettings.strLoginToken = null;
        // Makes sure the log file's folder exists.
        new File(ConfigAndSettings.getLogFilePathAndFilename()).getParentFile().mkdirs();
        // Removes the home settings file written by an earlier test, so assertions on it see only
        // what this test saves.
        new File(System.getProperty("user.home") + "/Filemail/Receiver/settings.ini").delete();
    }

    /**
     * A failed login throws before the username is set. The server used is
     * ConfigAndSettings.server at call time.
     */
    public static void login(String strUser, String strPassword) {
        ApiAuthenticationLogin.execute(strUser, strPassword);
        ApiUserGet.execute();
        ConfigAndSettings.strUsername = strUser;
    }

    /** True once the transfer is downloaded and the download thread has ended. */
    public static boolean downloaded(String strId) {
        // The success list alone is not enough, because the download thread may still be running
        // after it records the id.
        return ConfigAndSettings.successTransfers.contains(strId) && !lannerio.gui.FMDownloader.getInstance().getBoolDownloaderThreadRunning();
    }

    /** Calls until the answer is neither null nor false, for at most ten seconds. */
    public static <T> T waitFor(Callable<T> call) throws Exception {
        // 100 tries with 100 ms pauses, about ten seconds plus the calls' own time. On timeout it
        // returns null, and callers that unbox it get a NullPointerException.
        for (int i = 0; i < 100; i++) {
            T t = call.call();
            // Only Boolean.FALSE and null count as not yet; any other value ends the wait.
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
            Thread.sleep(100);
        }
        return null;
    }

    public static <T> T onEdt(Callable<T> call) throws Exception {
        // The list carries the value out, because the lambda can only capture effectively final
        // locals. invokeAndWait throws an Error if called on the event thread itself.
        List<T> result = new ArrayList<T>();
        EventQueue.invokeAndWait(() -> {
            try {
                result.add(call.call());
            } catch (Exception e) {
                // invokeAndWait rethrows this wrapped in an InvocationTargetException, so get(0)
                // is never reached.
                throw new RuntimeException(e);
            }
        });
        return result.get(0);
    }

    /** A mouse click at x, y of c, as the event thread delivers it. */
    public static void click(Component c, int x, int y, int button) throws Exception {
        // Only MOUSE_CLICKED is sent, with click count 1, no modifiers and time 0. Listeners for
        // press or release never see it.
        EventQueue.invokeAndWait(() -> c.dispatchEvent(new java.awt.event.MouseEvent(c, java.awt.event.MouseEvent.MOUSE_CLICKED, 0, 0, x, y, 1, false, button)));
    }

    /** Puts an xdg-open first on the tests' PATH that writes what it is asked to open to the returned file. */
    public static Path fakeXdgOpen() throws IOException {
        Path bin = Paths.get(System.getProperty("basedir"), "target", "bin");
        Files.createDirectories(bin);
        Path opened = bin.resolve("opened.txt");
        // The script appends only its first argument, one line per call.
        Files.write(bin.resolve("xdg-open"), ("#!/bin/sh\necho \"$1\" >> '" + opened + "'\n").getBytes(UTF_8));
        bin.resolve("xdg-open").toFile().setExecutable(true);
        // Empties the record so URLs opened by earlier tests cannot match.
        Files.write(opened, new byte[0]);
        return opened;
    }

    public static String read(String strPath) throws IOException {
        return new String(Files.readAllBytes(Paths.get(strPath)), UTF_8);
    }

    /** The first component under c that matches, looked up on the event thread. */
    public static <T extends Component> T find(Container c, Class<T> type, Predicate<T> match) throws Exception {
        List<T> found = new ArrayList<T>();
        EventQueue.invokeAndWait(() -> collect(c, type, match, found));
        // Returns null when nothing matches. Otherwise it gives the first match in depth-first
        // order, with a parent before its children.
        return found.isEmpty() ? null : found.get(0);
    }

    private static <T extends Component> void collect(Container c, Class<T> type, Predicate<T> match, List<T> found) {
        // Every match is collected, and a matching container is searched as well.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child) && match.test(type.cast(child))) {
                found.add(type.cast(child));
            }
            if (child instanceof Container) {
                collect((Container) child, type, match, found);
            }
        }
    }
}
