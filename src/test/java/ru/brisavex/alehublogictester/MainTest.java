/*
 * Drives the console program end to end. Each test swaps System.in for a pipe and System.out and
 * System.err for buffers, runs Main.main on its own thread, and types lines into the pipe. It
 * reads the captured output once the pipe is closed. One wallet server stub, started for the whole
 * class on a free port, answers the program, and ids carry the class start time. Tests share
 * static state such as Config fields, Main.debug and Main.wallets, and endProgram restores the
 * console streams after each test.
 */
package ru.brisavex.alehublogictester;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import ru.brisavex.alehublogictester.network.Config;
import ru.brisavex.alehublogictester.network.ServerRequestWorker;
import walletstub.WalletServerStub;

/**
 * Each command of the program as a user runs it: Main.main reads typed lines from a pipe, against the
 * stub wallet server. Surefire runs in target/, where the program writes its files.
 */
public class MainTest
{
    /**
     * The real console streams, kept so end can restore them after each redirection.
     */
    private static final PrintStream console = System.out;
    private static final PrintStream consoleErr = System.err;
    /**
     * Start time of the test class, added to every id so files left in the directory by earlier
     * runs don't clash with this one.
     */
    private static final long run = System.currentTimeMillis();
    private static HttpServer stub;

    private PipedOutputStream keys;
    private ByteArrayOutputStream out;
    private ByteArrayOutputStream err;
    /**
     * Null when no program is running; endProgram checks it.
     */
    private Thread program;

    @BeforeClass
    public static void startStub() throws Exception
    {
        // Port 0 lets the system pick a free port, which the startup lines read back from the
        // server.
        stub = WalletServerStub.start(0, null, null);
    }

    @AfterClass
    public static void stopStub()
    {
        stub.stop(0);
    }

    @Before
    public void debugOn()
    {
        // Every test starts with debug on; debugOffHidesTheHandlersStackTraces relies on this to
        // get one stack trace before dn turns debug off.
        Main.debug = true;
    }

    @After
    public void endProgram() throws Exception
    {
        // Ends a program left running by a failed assertion, so its thread and the stream
        // redirection don't carry into the next test.
        if (program != null) end();
    }

    private static String id(String name)
    {
        // For example, id("code") gives "code" followed by the start time in milliseconds.
        return name + run;
    }

    /** The url, port and id typed at start-up, and Enter to start the wallet. */
    private static String startup(String id)
    {
        return "http://localhost\n" + stub.getAddress().getPort() + "\n" + id + "\n\n";
    }

    private void start(String input) throws Exception
    {
        keys = new PipedOutputStream();
        // Main's reads block until a line is typed, and they see end of input once the pipe is
        // closed.
        System.setIn(new PipedInputStream(keys));
        out = new ByteArrayOutputStream();
        err = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
        // Main blocks on its reads, so it runs on its own thread while the test thread types.
        program = new Thread(() -> Main.main(new String[0]));
        program.start();
        type(input);
    }

    private void type(String input) throws Exception
    {
        keys.write(input.getBytes());
        keys.flush();
    }

    /** Ends the input; Main then stops at its next read. */
    private String end() throws Exception
    {
        keys.close();
        // Waits at most 10 seconds; after that the test goes on with whatever output was written.
        program.join(10000);
        program = null;
        System.setOut(console);
        System.setErr(consoleErr);
        return out.toString();
    }

    private static int count(String output, String text)
    {
        // Limit -1 keeps trailing empty pieces, so n matches always give n + 1 pieces: "a,b,"
        // split on "," gives 3 pieces, so the count is 2.
        return output.split(Pattern.quote(text), -1).length - 1;
    }

    private void waitFor(String text, int times) throws Exception
    {
        // Polls up to 200 times, 50 ms apart, for about 10 seconds, then fails and shows the
        // output so far.
        for (int i = 0; i < 200 && count(out.toString(), text) < times; i++) Thread.sleep(50);
        assertTrue("no " + text + " in:\n" + out, count(out.toString(), text) >= times);
    }

    /** The key that the n-th "createwallet" printed, from 0. */
    private static String created(String output, int n)
    {
        Matcher m = Pattern.compile("you create wallet=(\\S+)").matcher(output);
        // Each find moves to the next match, so the assertion fails if fewer than n + 1 wallets
        // were created.
        for (int i = 0; i <= n; i++) assertTrue(m.find());
        return m.group(1);
    }

    private static void keytool(String... args) throws Exception
    {
        String[] command = new String[args.length + 1];
        // Uses the keytool of the JVM that runs the tests, so nothing depends on PATH.
        command[0] = System.getProperty("java.home") + "/bin/keytool";
        System.arraycopy(args, 0, command, 1, args.length);
        // Exit code 0 means keytool succeeded; inheritIO sends its messages to the test log.
        assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
    }

    @Test
    public void settingsKeepDefaultsOnEmptyLinesAndANonNumericPortEndsTheProgram() throws Exception
    {
        // Config is set beforehand because the empty lines are expected to keep these values.
        Config.BASE_URL = "http://localhost";
        Config.BASE_PORT = stub.getAddress().getPort();
        Config.id = id("defaults");
        start("\n\n\n\n");
        assertTrue(end().contains("connect to http://localhost:" + stub.getAddress().getPort() + "\n"));

        // Here "abc" is the port. The program is expected to print NumberFormatException on stderr
        // and never ask for the id.
        start("http://localhost\nabc\n");
        assertFalse(end().contains("write id"));
        assertTrue(err.toString().contains("NumberFormatException"));
    }

    @Test
    public void httpsTrustsTheCertificateInCertCsr() throws Exception
    {
        // Files from an earlier run are removed, because -genkeypair fails on an alias that
        // already exists and the first start must find no cert.csr.
        new File("stub.p12").delete();
        new File("cert.csr").delete();
        // The SAN entries let hostname checking pass for both localhost and 127.0.0.1.
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
                "-keystore", "stub.p12", "-storetype", "PKCS12", "-storepass", "changeit");
        HttpServer https = WalletServerStub.start(0, "stub.p12", "changeit");
        try {
            String startup = "https://localhost\n" + https.getAddress().getPort() + "\n" + id("https") + "\n\n";
            // without cert.csr the JVM's default trust refuses the self-signed key
            start(startup);
            // If "q - exit" is missing, the menu was never reached.
            assertFalse(end().contains("q - exit"));
            assertTrue(err.toString().contains("SSLHandshakeException"));

            // The -rfc option writes the certificate as PEM text, which the X.509 certificate
            // factory reads.
            keytool("-exportcert", "-rfc", "-alias", "stub", "-keystore", "stub.p12", "-storepass", "changeit", "-file", "cert.csr");
            start(startup + "createwallet\n");
            assertTrue(end().contains("you create wallet="));
        } finally {
            https.stop(0);
            // Removed so that later starts in this directory don't pick up the certificate.
            new File("cert.csr").delete();
        }
    }

    @Test
    public void codeIsStoredAndSentAgainOnTheNextStart() throws Exception
    {
        String id = id("code");
        start(startup(id));
        end();
        // The program is expected to store its code in the file named id + "code".
        String code = Files.readString(Path.of(id + "code"));

        start(startup(id));
        // The second start is expected to send the stored code and print the same code back.
        assertTrue(end().contains("{\"code\":\"" + code + "\"}\n" + code + "\n"));
        assertEquals(code, Files.readString(Path.of(id + "code")));

        // a fresh start whose code request fails keeps the stored code
        HttpServer gone = WalletServerStub.start(0, null, null);
        // A server that is started and stopped at once leaves a port with nothing listening, so
        // the code request fails.
        gone.stop(0);
        // Clears the code that earlier starts left in the static Config, so this start can't take
        // it from memory.
        Config.code = null;
        start("http://localhost\n" + gone.getAddress().getPort() + "\n" + id + "\n\n");
        end();
        assertEquals(code, Files.readString(Path.of(id + "code")));
    }

    @Test
    public void backupFolderIsUploadedAndAMissingOneOnlyPrinted() throws Exception
    {
        String id = id("upload");
        Files.createDirectories(Path.of(id + "_bk"));
        Files.writeString(Path.of(id + "_bk", "a.txt"), "A");
        // Counts the files whose names are all digits, the request bodies, before the upload.
        int bodies = new File(".").list((dir, name) -> name.matches("\\d+")).length;
        start(startup(id));
        assertTrue(end().contains("upload backup: true"));
        // the request body file is gone once it is sent
        assertEquals(bodies, new File(".").list((dir, name) -> name.matches("\\d+")).length);

        // This id has no _bk folder.
        start(startup(id("nobackup")));
        String output = end();
        assertFalse(output.contains("upload backup:"));
        assertTrue(output.contains("q - exit"));
    }

    @Test
    public void walletIsStartedAfterEnter() throws Exception
    {
        start(startup(id("start")));
        assertTrue(end().contains("prass any key to start wallet \n\n{\"status\":true}\ntrue\n"));
    }

    @Test
    public void pingIsAnswered() throws Exception
    {
        start(startup(id("ping")) + "ping\n");
        // The (?s) flag lets .* cross newlines; the ping answer is a number inside a JSON string.
        assertTrue(end().matches("(?s).*Start ping\n\\{\"response\":\"\\d+\"}\n.*"));
    }

    @Test
    public void createWallet() throws Exception
    {
        start(startup(id("create")) + "createwallet\n");
        String key = created(end(), 0);
        assertTrue(Main.wallets.contains(key));
    }

    @Test
    public void walletsListNumbersTheWalletsOfThisCode() throws Exception
    {
        start(startup(id("list")) + "createwallet\ncreatewallet\nwalletslist\n");
        String output = end();
        // Wallets are listed from 0, in the order they were created.
        assertTrue(output.contains("you wallets:\n0) " + created(output, 0) + "\n1) " + created(output, 1) + "\n"));
    }

    @Test
    public void balancePrintsTheTokenAmounts() throws Exception
    {
        start(startup(id("balance")) + "createwallet\nbalance\n0\n");
        String output = end();
        // In the stub, a new wallet opens with 1000 of the token "$@".
        assertTrue(output.contains("balance={$@=1000} of " + created(output, 0)));
    }

    @Test
    public void balanceTPrintsTheTokenBalance() throws Exception
    {
        start(startup(id("balancet")) + "createwallet\nbalancet\n0\n");
        String output = end();
        assertTrue(output.contains("balance=1000 of " + created(output, 0)));
    }

    @Test
    public void sendMoneySendsOnceAndRefusesMoreThanTheBalance() throws Exception
    {
        // The second transfer of 5000 is more than the 990 left, so only the first 10 may leave
        // the balance.
        start(startup(id("send")) + "createwallet\nsendmoney\n0\nfriend\n10\nsendmoney\n0\nfriend\n5000\nbalancet\n0\n");
        String output = end();
        String key = created(output, 0);
        assertTrue(output.contains("{\"tSender\":\"" + key.replace("=", "\\u003d") + "\",\"tReceiver\":\"friend\",\"tAmount\":10}\n"
                + "you success send 10 to friend from " + key));
        assertTrue(output.contains("error send money"));
        assertTrue(output.contains("balance=990 of " + key));
    }

    @Test
    public void transactionsListsTheTransfersOfAWallet() throws Exception
    {
        // The first wallet gets one transfer and the second none, so both answers are checked.
        start(startup(id("transactions")) + "createwallet\ncreatewallet\nsendmoney\n0\nfriend\n10\ntransactions\n0\ntransactions\n1\n");
        String output = end();
        assertTrue(output.contains("you haven`t transactions"));
        assertTrue(output.contains("you transactions:\n0) from=" + created(output, 0) + " to=friend count=10\n"));
    }

    @Test
    public void loopSendsUntilLoopStop() throws Exception
    {
        start(startup(id("loop")) + "createwallet\nloop\n0\nfriend\n1\n");
        // Three sends show that the loop is running before it is stopped.
        waitFor("you success send 1 to friend", 3);
        type("loopstop\n");
        // The first pause lets a send already in flight finish; the count must then stay the same
        // for another 500 ms.
        Thread.sleep(500);
        int sent = count(out.toString(), "you success send");
        Thread.sleep(500);
        assertEquals(sent, count(out.toString(), "you success send"));
    }

    @Test
    public void importAddsTheWalletAndRefusesAnEmptyKey() throws Exception
    {
        // The first import adds a wallet; the second, with an empty key, is expected to fail.
        start(startup(id("import")) + "import\nmy private key\nwalletslist\nimport\n\n");
        String output = end();
        assertTrue(output.contains("error import wallet"));
        assertTrue(output.contains("wallet import done wallet=my private key"));
        assertTrue(output.contains("you wallets:\n0) "));
    }

    @Test
    public void debugOffHidesTheHandlersStackTraces() throws Exception
    {
        HttpServer gone = WalletServerStub.start(0, null, null);
        start("http://localhost\n" + gone.getAddress().getPort() + "\n" + id("debug") + "\n\n");
        waitFor("q - exit", 1);
        // The stub stops only after the menu appears, so start-up works but both imports fail.
        // With debug on, the first failure prints its exception; after dn the second must print
        // none, hence exactly one.
        gone.stop(0);
        type("import\nkey\ndn\nimport\nkey\n");
        assertTrue(end().contains("debug=false"));
        assertEquals(1, count(err.toString(), "JsonSyntaxException"));
    }

    @Test
    public void helpIsPrintedAgain() throws Exception
    {
        start(startup(id("help")) + "h\n");
        // Help is printed once at start-up and again after h.
        assertEquals(2, count(end(), "dn - turn on/off debug network"));
    }

    @Test
    public void quitDownloadsTheBackupAndMergesIt() throws Exception
    {
        String id = id("download");
        Path backup = Path.of(id + "_bk");
        Files.createDirectories(backup);
        Files.writeString(backup.resolve("a.txt"), "A");
        Files.writeString(backup.resolve("b.txt"), "B");
        start(startup(id));
        assertTrue(end().contains("upload backup: true"));

        Files.writeString(backup.resolve("a.txt"), "changed");
        Files.delete(backup.resolve("b.txt"));
        Files.writeString(backup.resolve("c.txt"), "C");
        // Called directly, so the download and merge run without typing the quit command.
        ServerRequestWorker.downloadBackup();
        // The changed file is restored, the deleted one comes back, and a file unknown to the
        // backup is removed.
        assertEquals("A", Files.readString(backup.resolve("a.txt")));
        assertEquals("B", Files.readString(backup.resolve("b.txt")));
        assertFalse(Files.exists(backup.resolve("c.txt")));

        // a file that the first download brought is not merged again by the next one
        Files.writeString(backup.resolve("a.txt"), "newer");
        // The upload makes the stored a.txt equal the local one, so by MD5 the download has
        // nothing to send for it.
        assertTrue(ServerRequestWorker.uploadBackup());
        ServerRequestWorker.downloadBackup();
        assertEquals("newer", Files.readString(backup.resolve("a.txt")));
    }

    @Test
    public void mergeDeletesBeforeTheCopyAndSkipsNamesOutsideTheBackup() throws Exception
    {
        Config.id = id("merge");
        Path backup = Files.createDirectories(Path.of(Config.id + "_bk"));
        Path fresh = Files.createDirectories(Path.of(Config.id + "_bk1"));
        Path outside = Files.writeString(Path.of(Config.id + "_x"), "keep");
        Files.writeString(backup.resolve("a"), "old");
        Files.writeString(fresh.resolve("a"), "new");
        Files.writeString(backup.resolve("gone"), "old");
        // The method is private, so it is reached through reflection.
        Method merge = ServerRequestWorker.class.getDeclaredMethod("mergeBackups", String[].class);
        merge.setAccessible(true);
        // The cast makes invoke take the array as the one String[] argument instead of spreading
        // it as varargs. The names cover a replaced file, a deleted one, a path out of the folder
        // and an empty name.
        merge.invoke(null, (Object) new String[]{"a", "gone", "../" + outside, ""});
        assertEquals("new", Files.readString(backup.resolve("a")));
        assertFalse(Files.exists(backup.resolve("gone")));
        assertTrue(Files.exists(outside));
    }

    @Test
    public void walletIsPickedByNumberOrTypedKeyWithPlusSlashAndEquals() throws Exception
    {
        // The key holds +, / and =, which must reach the server unchanged inside a URL path.
        String key = "/Z+Cb5q39bySjkXSDROXK6aEzU+0TzWJo/NRZ+gpHCc=";
        start(startup(id("keys")) + "createwallet\nsendmoney\n0\n" + key + "\n7\nbalancet\n" + key + "\nbalancet\n5\n");
        // the typed key goes as one path segment; a number past the list is sent as typed
        String output = end();
        assertTrue(output.contains("balance=7 of " + key));
        assertTrue(output.contains("balance=0 of 5"));
    }
}
