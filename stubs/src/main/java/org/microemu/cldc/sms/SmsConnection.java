/*
 * Stand-in for the phone's JSR-120 sms:// MessageConnection and the network behind it (no package
 * serves them). Text messages travel between emulator instances on this machine, by TCP on
 * 127.0.0.1 only:
 * - this phone's number is the system property sms.number (default +1000), read when a connection
 *   is opened, so two MIDlets in one JVM get two numbers if it is set before each one opens;
 * - sms://:<port> (server mode) listens on a free loopback TCP port and registers it in the folder
 *   sms.dir (default <java.io.tmpdir>/seabattle-sms) as the file <number's digits>_<port>;
 * - sms://<number>:<port> (client mode) sends to the phone registered under that number and port;
 *   a message nobody listens for is lost, as on the network (a line on stdout says so);
 * - a received message's address is sms://+<the sender's number>.
 */
package org.microemu.cldc.sms;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public class SmsConnection implements MessageConnection, Runnable {

    /** The digits of this phone's number. */
    private final String number;
    /** Client mode: the address the connection was opened with. */
    private String url;
    /** Server mode: the receiving socket and its registry entry. */
    private ServerSocket server;
    private String key;
    private File entry;
    private final Vector inbox = new Vector();
    private MessageListener listener;
    private boolean closed;

    SmsConnection(String name) throws IOException {
        number = digits(System.getProperty("sms.number", "+1000"));
        String rest = name.substring(name.indexOf("://") + 3);
        if (!rest.startsWith(":")) {
            url = name;
            return;
        }
        key = number + "_" + Integer.parseInt(rest.substring(1));
        entry = new File(dir(), key);
        if (deliver(key, null, null)) {
            throw new IOException("sms port " + rest + " of +" + number + " is in use");
        }
        server = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        File tmp = new File(entry.getPath() + "." + server.getLocalPort());
        Files.write(tmp.toPath(), String.valueOf(server.getLocalPort()).getBytes("US-ASCII"));
        Files.move(tmp.toPath(), entry.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.ATOMIC_MOVE);
        Thread t = new Thread(this, "sms receiver " + key);
        t.setDaemon(true);
        t.start();
    }

    private static File dir() {
        File d = new File(System.getProperty("sms.dir",
                new File(System.getProperty("java.io.tmpdir"), "seabattle-sms").getPath()));
        d.mkdirs();
        return d;
    }

    private static String digits(String s) {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (Character.isDigit(s.charAt(i))) {
                b.append(s.charAt(i));
            }
        }
        return b.toString();
    }

    private static int registeredPort(File f) {
        try {
            return Integer.parseInt(new String(Files.readAllBytes(f.toPath()), "US-ASCII").trim());
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Hands the text to the phone registered under key (number_port). Without a text it only asks
     * whether that phone listens. False when nobody listens there (also for a stale entry).
     */
    private static boolean deliver(String key, String from, String text) throws IOException {
        int port = registeredPort(new File(dir(), key));
        if (port <= 0) {
            return false;
        }
        Socket s = new Socket();
        try {
            DataInputStream in;
            DataOutputStream out;
            try {
                s.connect(new InetSocketAddress("127.0.0.1", port), 2000);
                s.setSoTimeout(5000);
                in = new DataInputStream(s.getInputStream());
                out = new DataOutputStream(s.getOutputStream());
                out.writeUTF(key);
                out.flush();
                if (in.read() != 1) {
                    return false;
                }
            } catch (IOException e) {
                return false;
            }
            if (text != null) {
                out.writeUTF(from);
                out.writeUTF(text);
                out.flush();
                if (in.read() != 1) {
                    throw new IOException("the message to " + key + " was not taken");
                }
            }
            return true;
        } finally {
            s.close();
        }
    }

    /** Server mode: takes the messages sent to this number and port. */
    public void run() {
        while (true) {
            Socket s;
            try {
                s = server.accept();
            } catch (IOException e) {
                return;
            }
            try {
                s.setSoTimeout(5000);
                DataInputStream in = new DataInputStream(s.getInputStream());
                DataOutputStream out = new DataOutputStream(s.getOutputStream());
                boolean mine = key.equals(in.readUTF());
                out.write(mine ? 1 : 0);
                out.flush();
                if (mine) {
                    String from = in.readUTF();
                    Message m = new SmsMessage("sms://+" + from, in.readUTF());
                    MessageListener l;
                    synchronized (inbox) {
                        inbox.addElement(m);
                        inbox.notifyAll();
                        l = listener;
                    }
                    out.write(1);
                    out.flush();
                    if (l != null) {
                        l.notifyIncomingMessage(this);
                    }
                }
            } catch (IOException e) {
                // a probe that asked only whether this phone listens, or a sender that went away
            } finally {
                try {
                    s.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("only text messages: " + type);
        }
        return new SmsMessage(url, null);
    }

    public void send(Message message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        String address = message.getAddress();
        if (address == null) {
            throw new IllegalArgumentException("the message has no address");
        }
        String rest = address.substring(address.indexOf("://") + 3);
        int colon = rest.lastIndexOf(':');
        String to = digits(colon < 0 ? rest : rest.substring(0, colon));
        if (to.length() == 0) {
            throw new IllegalArgumentException("no phone number in " + address);
        }
        String text = ((TextMessage) message).getPayloadText();
        if (colon < 0 || !deliver(to + "_" + Integer.parseInt(rest.substring(colon + 1)), number,
                text == null ? "" : text)) {
            System.out.println("sms: no phone listens on " + address + ", the message is lost");
        }
    }

    public Message receive() throws IOException {
        if (server == null) {
            throw new IOException("a client connection cannot receive");
        }
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                if (closed) {
                    throw new InterruptedIOException("connection closed");
                }
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message m = (Message) inbox.elementAt(0);
            inbox.removeElementAt(0);
            return m;
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (closed || server == null) {
            throw new IOException("not an open server connection");
        }
        int waiting;
        synchronized (inbox) {
            listener = l;
            waiting = inbox.size();
        }
        // messages that came before the listener are announced to it now, one call each
        for (int i = 0; l != null && i < waiting; i++) {
            l.notifyIncomingMessage(this);
        }
    }

    public void close() throws IOException {
        synchronized (inbox) {
            if (closed) {
                return;
            }
            closed = true;
            inbox.notifyAll();
        }
        if (server != null) {
            if (registeredPort(entry) == server.getLocalPort()) {
                entry.delete();
            }
            server.close();
        }
    }
}
