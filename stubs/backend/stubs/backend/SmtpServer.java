// Stub backend: a small SMTP server on a loopback port, for the e-mail test (EmailThread), and the
// same server over TLS (SMTPS, with the stub's certificate) on another port for the secure test. It
// reads each session as a mail server does, answers every command, and counts the messages it takes.
package stubs.backend;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Greets, then answers HELO/EHLO, AUTH LOGIN, MAIL FROM, RCPT TO, DATA (reading the message to its
 * lone "." line) and QUIT; anything else gets 502. It takes mail only for its own domain: another
 * recipient gets 550, and DATA without an accepted recipient 554. Only the reply that accepts a
 * message says "Ok", which is what EmailThread waits for.
 */
public final class SmtpServer {
    private static final AtomicInteger MESSAGES = new AtomicInteger();
    private static final String DOMAIN = "@mcccollect.coverage.example";
    private static ServerSocket sSocket;
    private static ServerSocket sSecureSocket;
    private static volatile String sLogin;

    private SmtpServer() {
    }

    /** Opens the server on a free loopback port, unless open, and returns the port. */
    public static synchronized int start() throws IOException {
        if (sSocket == null) {
            sSocket = listen(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        }
        return sSocket.getLocalPort();
    }

    /** Opens the TLS server on a free loopback port, unless open, and returns the port. */
    public static synchronized int startSecure() throws IOException, GeneralSecurityException {
        if (sSecureSocket == null) {
            sSecureSocket = listen(StubBackend.serverContext().getServerSocketFactory()
                    .createServerSocket(0, 50, InetAddress.getLoopbackAddress()));
        }
        return sSecureSocket.getLocalPort();
    }

    /** How many messages the server has taken. */
    public static int messages() {
        return MESSAGES.get();
    }

    /** The user name of the last AUTH LOGIN, or null. */
    public static String login() {
        return sLogin;
    }

    private static ServerSocket listen(ServerSocket server) {
        Thread acceptor = new Thread(() -> accept(server), "stub-smtp");
        acceptor.setDaemon(true);
        acceptor.start();
        return server;
    }

    private static void accept(ServerSocket server) {
        while (true) {
            try {
                Socket socket = server.accept();
                Thread session = new Thread(() -> session(socket), "stub-smtp-session");
                session.setDaemon(true);
                session.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void session(Socket socket) {
        try (Socket client = socket;
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                Writer out = new OutputStreamWriter(client.getOutputStream(), StandardCharsets.ISO_8859_1)) {
            reply(out, "220 mcccollect.coverage.example ESMTP stub");
            boolean recipient = false;
            String line;
            while ((line = in.readLine()) != null) {
                String command = line.toUpperCase(Locale.ROOT);
                if (command.startsWith("HELO") || command.startsWith("EHLO")) {
                    reply(out, "250 mcccollect.coverage.example");
                } else if (command.startsWith("AUTH LOGIN")) {
                    reply(out, "334 VXNlcm5hbWU6");
                    sLogin = new String(Base64.getDecoder().decode(in.readLine().trim()), StandardCharsets.UTF_8);
                    reply(out, "334 UGFzc3dvcmQ6");
                    in.readLine();
                    reply(out, "235 2.7.0 Authentication successful");
                } else if (command.startsWith("MAIL FROM:")) {
                    reply(out, "250 2.1.0 Sender accepted");
                } else if (command.startsWith("RCPT TO:")) {
                    if (command.endsWith(DOMAIN.toUpperCase(Locale.ROOT) + ">")) {
                        recipient = true;
                        reply(out, "250 2.1.5 Recipient accepted");
                    } else {
                        reply(out, "550 5.1.1 Mailbox unavailable");
                    }
                } else if (command.equals("DATA") && !recipient) {
                    reply(out, "554 5.5.1 No valid recipients");
                } else if (command.equals("DATA")) {
                    reply(out, "354 End data with <CR><LF>.<CR><LF>");
                    String data;
                    while ((data = in.readLine()) != null && !data.equals(".")) {
                        // the message itself is not kept
                    }
                    if (data == null) {
                        return;
                    }
                    reply(out, "250 2.0.0 Ok: queued as " + MESSAGES.incrementAndGet());
                } else if (command.equals("QUIT")) {
                    reply(out, "221 2.0.0 Bye");
                    return;
                } else {
                    reply(out, "502 5.5.2 Command not recognized");
                }
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    private static void reply(Writer out, String line) throws IOException {
        out.write(line + "\r\n");
        out.flush();
    }
}
