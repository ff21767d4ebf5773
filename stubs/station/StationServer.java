// Stand-in for a Shoutcast station server, for runs and tests here; not the real server.
package station;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * A plain HTTP/1.0 server on 127.0.0.1 that plays one station: "/" and "/;stream.mp3" give an
 * audio stream at about the station's bitrate, "/7.html" gives a browser (User-Agent "Mozilla...")
 * the Shoutcast status line computed from the open streams. "/files/NAME" serves files of an
 * optional directory. Requests may come in proxy form ("GET http://host:port/path HTTP/1.1"),
 * so a JVM whose http.proxyHost and http.proxyPort point here reaches it under the station's
 * own host name.
 */
public class StationServer {

    private final String station;
    private final int bitrate;
    private final int maxListeners;
    private final File filesDir;
    private volatile String title;
    private final Set<Socket> sockets = Collections.synchronizedSet(new HashSet<Socket>());
    private final Set<String> clients = new HashSet<String>();
    private int listeners;
    private int peakListeners;
    private ServerSocket serverSocket;

    /** station is the host:port this server answers for, bitrate in kbps. */
    public StationServer(String station, int bitrate, String title) {
        this(station, bitrate, title, 100, null);
    }

    public StationServer(String station, int bitrate, String title, int maxListeners, File filesDir) {
        this.station = station.toLowerCase(Locale.ROOT);
        this.bitrate = bitrate;
        this.title = title;
        this.maxListeners = maxListeners;
        this.filesDir = filesDir;
    }

    /** Starts on an ephemeral port. */
    public StationServer start() throws IOException {
        return start(0);
    }

    public StationServer start(int port) throws IOException {
        serverSocket = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread acceptor = new Thread(new Runnable() {
            @Override
            public void run() {
                while (!serverSocket.isClosed()) {
                    try {
                        final Socket socket = serverSocket.accept();
                        sockets.add(socket);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                serve(socket);
                            }
                        }, "station-connection").start();
                    } catch (IOException e) {
                        // closed by stop()
                    }
                }
            }
        }, "station-accept");
        acceptor.setDaemon(true);
        acceptor.start();
        return this;
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void stop() {
        try {
            serverSocket.close();
        } catch (IOException e) {
            // nothing to do
        }
        synchronized (sockets) {
            for (Socket socket : sockets) {
                try {
                    socket.close();
                } catch (IOException e) {
                    // nothing to do
                }
            }
        }
    }

    private void serve(Socket socket) {
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] request = String.valueOf(reader.readLine()).split(" ");
            String host = null;
            String userAgent = "";
            String line;
            while (((line = reader.readLine()) != null) && (line.length() > 0)) {
                int colon = line.indexOf(':');
                String name = (colon > 0) ? line.substring(0, colon).trim().toLowerCase(Locale.ROOT) : "";
                String value = (colon > 0) ? line.substring(colon + 1).trim() : "";
                if (name.equals("host")) {
                    host = value;
                } else if (name.equals("user-agent")) {
                    userAgent = value;
                }
            }
            String target = (request.length > 1) ? request[1] : "/";
            if (target.startsWith("http://")) {
                int slash = target.indexOf('/', "http://".length());
                host = target.substring("http://".length(), (slash < 0) ? target.length() : slash);
                target = (slash < 0) ? "/" : target.substring(slash);
            }
            if ((host != null) && (host.indexOf(':') < 0)) {
                host = host + ":80";
            }
            boolean ourStation = station.equalsIgnoreCase(host);
            boolean head = request[0].equals("HEAD");
            OutputStream out = socket.getOutputStream();
            // Like a real server, the page goes to browsers only (a real one streams audio to others).
            if (ourStation && target.equals("/7.html") && userAgent.startsWith("Mozilla")) {
                String body;
                synchronized (this) {
                    body = "<html><body>" + listeners + ",1," + peakListeners + "," + maxListeners + ","
                        + clients.size() + "," + bitrate + "," + title + "</body></html>";
                }
                send(out, "200 OK", "text/html", body.getBytes(StandardCharsets.UTF_8), head);
            } else if (ourStation && (target.equals("/") || target.equals("/;stream.mp3"))) {
                stream(socket, out, socket.getInetAddress().getHostAddress() + " " + userAgent, head);
            } else if (target.startsWith("/files/") && (filesDir != null) && (target.indexOf('/', 7) < 0)
                    && new File(filesDir, target.substring(7)).isFile()) {
                File file = new File(filesDir, target.substring(7));
                String type = file.getName().endsWith(".mp3") ? "audio/mpeg"
                    : file.getName().endsWith(".html") ? "text/html" : "application/octet-stream";
                byte[] data = Files.readAllBytes(file.toPath());
                send(out, "200 OK", type, data, head);
            } else {
                send(out, "404 Not Found", "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8), head);
            }
        } catch (IOException e) {
            // the client went away
        } finally {
            sockets.remove(socket);
            try {
                socket.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }

    private static void send(OutputStream out, String status, String type, byte[] body, boolean head) throws IOException {
        String header = "HTTP/1.0 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
            + "\r\nConnection: close\r\n\r\n";
        out.write(header.getBytes(StandardCharsets.ISO_8859_1));
        if (!head) {
            out.write(body);
        }
        out.flush();
    }

    /** Writes about bitrate kbps until the client disconnects or the server stops; counts the listener meanwhile. */
    private void stream(Socket socket, OutputStream out, String client, boolean head) throws IOException {
        if (head) {
            send(out, "200 OK", "audio/mpeg", new byte[0], true);
            return;
        }
        // Counted before the headers go out, so a client that has read them is already a listener.
        synchronized (this) {
            listeners++;
            peakListeners = Math.max(peakListeners, listeners);
            clients.add(client);
        }
        try {
            out.write(("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg\r\nicy-br: " + bitrate + "\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
            byte[] chunk = new byte[Math.max(1, bitrate * 1000 / 8 / 10)];
            while (!socket.isClosed()) {
                out.write(chunk);
                out.flush();
                Thread.sleep(100);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            synchronized (this) {
                listeners--;
            }
        }
    }

    /** Arguments: port [station-host:port [bitrate [title [files-directory]]]]. */
    public static void main(String[] args) throws IOException, InterruptedException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8000;
        String station = (args.length > 1) ? args[1] : "bigband.example.com:8000";
        int bitrate = (args.length > 2) ? Integer.parseInt(args[2]) : 128;
        String title = (args.length > 3) ? args[3] : "Stand-in station";
        File dir = (args.length > 4) ? new File(args[4]) : null;
        StationServer server = new StationServer(station, bitrate, title, 100, dir).start(port);
        System.out.println("Station stand-in for " + station + " on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
