/*
 * Stands in for the network receipt and kitchen printers (raw ESC/POS over TCP on port 9100): a listener on
 * port 9100 of a loopback address (e.g. 127.0.0.1 for the receipt printer, 127.0.0.2 for the kitchen printer)
 * that keeps each job's bytes in target/printed/<address>-<time>-<n>.bin with its printable text beside it (.txt).
 * Run by itself: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.PrinterStub -Dexec.args="127.0.0.1 127.0.0.2"
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public class PrinterStub {
    public static final int PORT = 9100;
    private static final File DIR = new File("target/printed");
    private static final AtomicInteger JOBS = new AtomicInteger();

    private final String host;
    private final ServerSocket socket;
    private final StringBuilder text = new StringBuilder();

    private PrinterStub(String host) throws IOException {
        this.host = host;
        socket = new ServerSocket();
        socket.setReuseAddress(true);
        socket.bind(new InetSocketAddress(InetAddress.getByName(host), PORT));
        Thread thread = new Thread(this::accept, "printer " + host);
        thread.setDaemon(true);
        thread.start();
    }

    /** Listens on host:9100. */
    public static PrinterStub start(String host) throws IOException {
        return new PrinterStub(host);
    }

    /** The printable text of every job received so far. */
    public synchronized String text() {
        return text.toString();
    }

    public void stop() {
        try {
            socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void accept() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                client.setSoTimeout(10000);
                ByteArrayOutputStream job = new ByteArrayOutputStream();
                InputStream in = client.getInputStream();
                byte[] buffer = new byte[4096];
                try {
                    for (int n; (n = in.read(buffer)) != -1; ) job.write(buffer, 0, n);
                } catch (SocketTimeoutException e) {
                    // The app never reads; a job it leaves open ends here.
                }
                keep(job.toByteArray());
            } catch (IOException e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
        }
    }

    private void keep(byte[] job) throws IOException {
        String printable = printable(job);
        DIR.mkdirs();
        String name = host + "-" + System.currentTimeMillis() + "-" + JOBS.incrementAndGet();
        Files.write(new File(DIR, name + ".bin").toPath(), job);
        Files.write(new File(DIR, name + ".txt").toPath(), printable.getBytes(StandardCharsets.UTF_8));
        synchronized (this) {
            text.append(printable);
        }
    }

    /** The job's text without its ESC/POS commands, decoded as the app encodes it (WINDOWS-1252). */
    static String printable(byte[] b) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < b.length; i++) {
            int c = b[i] & 0xFF;
            if (c == 0x1B) {
                int cmd = at(b, i + 1);
                if (cmd == '*') {
                    // ESC * m nL nH, then nL + 256 nH columns of 3 bytes (m 32, 33) or 1 byte
                    i += 4 + (at(b, i + 3) + 256 * at(b, i + 4)) * (at(b, i + 2) >= 32 ? 3 : 1);
                } else if (cmd == 'p') {
                    i += 4;     // ESC p m t1 t2: cash drawer
                } else if (cmd == '@') {
                    i += 1;     // ESC @: reset
                } else {
                    i += 2;     // ESC t n, ESC a n, ESC ! n, ESC 3 n ...
                }
            } else if (c == 0x1D) {
                i += at(b, i + 1) == 'V' && at(b, i + 2) >= 65 ? 3 : 2;     // GS V A n: cut; GS V m; GS ! n
            } else if (c == 0x1C) {
                i += 3;         // FS p n m: stored logo
            } else if (c == '\n' || c >= 0x20) {
                out.write(c);
            }
        }
        return new String(out.toByteArray(), Charset.forName("windows-1252"));
    }

    private static int at(byte[] b, int i) {
        return i < b.length ? b[i] & 0xFF : 0;
    }

    public static void main(String[] args) throws Exception {
        for (String host : args.length > 0 ? args : new String[]{"127.0.0.1", "127.0.0.2"}) {
            start(host);
            System.out.println("Printer at " + host + ":" + PORT + ", jobs in " + DIR.getAbsolutePath());
        }
        Thread.currentThread().join();
    }
}
