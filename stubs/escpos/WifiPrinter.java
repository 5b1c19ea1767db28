// Stand-in for a Wi-Fi (raw TCP) receipt printer: listens on 127.0.0.1 and appends every byte it receives to a file.
package escpos;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public final class WifiPrinter implements AutoCloseable {
    private final ServerSocket server;
    private final OutputStream paper;

    /** Listens on 127.0.0.1:port (0 picks a free port) and appends what arrives to file. */
    public WifiPrinter(int port, File file) throws IOException {
        paper = new FileOutputStream(file, true);
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(this::acceptLoop, "wifi-printer");
        accept.setDaemon(true);
        accept.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket client = server.accept();
                Thread t = new Thread(() -> receive(client), "wifi-printer-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    private void receive(Socket client) {
        byte[] buf = new byte[4096];
        try (Socket s = client; InputStream in = s.getInputStream()) {
            int n;
            while ((n = in.read(buf)) > 0) {
                synchronized (paper) {
                    paper.write(buf, 0, n);
                    paper.flush();
                }
            }
        } catch (IOException e) {
            // connection dropped
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
        synchronized (paper) {
            paper.close();
        }
    }

    /** java escpos.WifiPrinter PORT FILE: runs until killed. */
    public static void main(String[] args) throws Exception {
        WifiPrinter printer = new WifiPrinter(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Wi-Fi printer listening on 127.0.0.1:" + printer.getPort() + ", writing to " + args[1]);
        Thread.currentThread().join();
    }
}
