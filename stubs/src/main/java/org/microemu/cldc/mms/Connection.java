/*
 * Stand-in for the phone's MMS sending (no package serves it): MicroEmulator's Connector opens a
 * scheme through the class org.microemu.cldc.<scheme>.Connection, so Connector.open("mms://<number>")
 * gives a Siemens com.siemens.mp.wireless.messaging.MessageConnection. Nothing leaves the machine:
 * each sent message goes to the outbox folder, one numbered folder per message holding
 * message.txt (address, subject, one line per part) and each part's bytes under its content
 * location. The outbox is the system property siemens.mms.outbox, by default
 * ${user.home}/.microemulator/siemens/mms-outbox.
 * The connection is made by the current MIDlet's class loader's copy of this class, so that it is
 * of the type the MIDlet casts it to (see org.microemu.cldc.file.Connection).
 */
package org.microemu.cldc.mms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import org.microemu.microedition.io.ConnectionImplementation;

import com.siemens.mp.wireless.messaging.MessageConnection;
import com.siemens.mp.wireless.messaging.MessagePart;
import com.siemens.mp.wireless.messaging.MultipartMessage;

public class Connection implements ConnectionImplementation, MessageConnection {

    public static final String OUTBOX_PROPERTY = "siemens.mms.outbox";

    private String url;
    private boolean closed;

    public Connection() {
    }

    public Connection(String url) {
        this.url = url;
    }

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        return org.microemu.cldc.file.Connection.inMIDletLoader(Connection.class, name);
    }

    public static File outbox() {
        String dir = System.getProperty(OUTBOX_PROPERTY);
        if (dir == null || dir.length() == 0) {
            dir = System.getProperty("user.home") + "/.microemulator/siemens/mms-outbox";
        }
        return new File(dir);
    }

    public MultipartMessage newMessage(String type) {
        if (!"multipart".equals(type)) {
            throw new IllegalArgumentException("only multipart messages: " + type);
        }
        Message m = new Message();
        m.address = url.length() > "mms://".length() ? url : null;
        return m;
    }

    public synchronized void send(MultipartMessage message) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (message == null) {
            throw new NullPointerException();
        }
        String to = message.getAddress();
        if (to == null || !to.startsWith("mms://") || to.length() == "mms://".length()) {
            throw new IllegalArgumentException("no address: " + to);
        }
        File dir;
        synchronized (Connection.class) {
            File box = outbox();
            if (!box.isDirectory() && !box.mkdirs()) {
                throw new IOException("cannot create the outbox " + box);
            }
            int n = 1;
            while (new File(box, String.valueOf(n)).exists()) {
                n++;
            }
            dir = new File(box, String.valueOf(n));
            if (!dir.mkdir()) {
                throw new IOException("cannot create " + dir);
            }
        }
        StringBuffer text = new StringBuffer();
        text.append("To: ").append(to).append('\n');
        text.append("Subject: ").append(message.getSubject()).append('\n');
        MessagePart[] parts = message.getMessageParts();
        for (int i = 0; i < parts.length; i++) {
            String file = parts[i].getContentLocation();
            if (file == null || file.length() == 0) {
                file = parts[i].getContentID();
            }
            file = new File(file).getName();
            if (new File(dir, file).exists() || "message.txt".equals(file)) {
                file = (i + 1) + "-" + file;
            }
            write(new File(dir, file), parts[i].getContent());
            text.append("Part: ").append(file).append("; ").append(parts[i].getMIMEType())
                    .append("; id=").append(parts[i].getContentID())
                    .append("; encoding=").append(parts[i].getEncoding())
                    .append("; ").append(parts[i].getLength()).append(" bytes\n");
        }
        write(new File(dir, "message.txt"), text.toString().getBytes("UTF-8"));
    }

    private static void write(File file, byte[] data) throws IOException {
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(data);
        } finally {
            out.close();
        }
    }

    public void close() throws IOException {
        closed = true;
    }

    /** A multipart message as newMessage("multipart") makes it. */
    static class Message implements MultipartMessage {

        String address;
        private String subject;
        private final Vector parts = new Vector();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public String getSubject() {
            return subject;
        }

        public void setSubject(String subject) {
            this.subject = subject;
        }

        public void addMessagePart(MessagePart part) {
            if (part == null) {
                throw new NullPointerException();
            }
            parts.addElement(part);
        }

        public MessagePart[] getMessageParts() {
            MessagePart[] a = new MessagePart[parts.size()];
            parts.copyInto(a);
            return a;
        }
    }
}
