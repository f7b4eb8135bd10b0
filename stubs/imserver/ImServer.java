// Server stand-in for the IM client (plain Java SE, not part of the phone program): one port on
// 127.0.0.1 that serves HTTP POSTs of batched "WV12<OP><id> ..." requests and, on connections that
// start with "HELO <session id>", the push channel (PING -> PONG, "WVCI" lines when there is
// something to fetch). All state and answers come from ImState.
// Start: java -cp <classes> imserver.ImServer <data file> [port]
package imserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class ImServer {
    private final ImState state;

    private ImServer(ImState state) {
        this.state = state;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: ImServer <data file> [port]");
            System.exit(2);
        }
        ImState state = ImState.load(args[0]);
        int port = args.length > 1 ? Integer.parseInt(args[1]) : state.port;
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        System.out.println("imserver listening on 127.0.0.1:" + port);
        new ImServer(state).serve(server);
    }

    private void serve(ServerSocket server) throws IOException {
        Thread sweeper = new Thread(() -> {
            while (true) {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    return;
                }
                state.expireSessions();
            }
        });
        sweeper.setDaemon(true);
        sweeper.start();
        while (true) {
            Socket s = server.accept();
            new Thread(() -> handle(s)).start();
        }
    }

    private void handle(Socket s) {
        try {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            String first = readLine(in);
            if (first == null) {
                s.close();
            } else if (first.startsWith("HELO ")) {
                push(s, in, first.substring(5).trim());
            } else {
                http(s, in, out, first);
            }
        } catch (IOException e) {
            try {
                s.close();
            } catch (IOException ignored) {
            }
        }
    }

    /** The push channel of one session: answers PINGs until the client or the session goes away. */
    private void push(Socket s, InputStream in, String sid) throws IOException {
        if (!state.attachPush(sid, s)) {
            s.close();
            return;
        }
        String line;
        while ((line = readLine(in)) != null) {
            if (line.equals("PING")) {
                state.touch(sid);
                state.write(s, "PONG");
            }
        }
        state.detachPush(sid, s);
        s.close();
    }

    private void http(Socket s, InputStream in, OutputStream out, String requestLine) throws IOException {
        String[] parts = requestLine.split(" ");
        int length = 0;
        String line;
        while ((line = readLine(in)) != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                length = Integer.parseInt(line.substring(colon + 1).trim());
            }
        }
        String status = "200 OK";
        String answer = "";
        if (parts.length < 2 || !parts[0].equals("POST")) {
            status = "405 Method Not Allowed";
        } else {
            byte[] body = new byte[length];
            int n = 0;
            while (n < length) {
                int r = in.read(body, n, length - n);
                if (r < 0) break;
                n += r;
            }
            String sid = parts[1].startsWith("/") ? parts[1].substring(1) : parts[1];
            answer = state.handleBatch(sid, new String(body, 0, n, StandardCharsets.UTF_8));
        }
        byte[] data = answer.getBytes(StandardCharsets.UTF_8);
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: text/plain; charset=UTF-8\r\nContent-Length: "
                + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.write(data);
        out.flush();
        s.close();
    }

    /** One line without CR LF, read byte by byte so that a following body stays unread; null at the end. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != '\n') {
            if (c < 0) {
                return buf.size() == 0 ? null : buf.toString("UTF-8");
            }
            if (c != '\r') buf.write(c);
        }
        return buf.toString("UTF-8");
    }
}
