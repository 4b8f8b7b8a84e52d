/*
 * Stand-in for the Siemens phone's file connection (com.siemens.mp.io.file.FileConnection; no
 * package serves it). The file work is handed on to microemu-jsr-75's FileSystemFileConnection.
 * The phone's drive "0:/" is the folder named by the system property siemens.drive0, by default
 * ${user.home}/.microemulator/siemens/0; other drives are microemu-jsr-75's own roots under
 * ${user.home}/.microemulator/filesystem. What microemu-jsr-75 leaves undone is done here:
 * setFileConnection (move to a file or folder in the current folder, or ".." for the parent), and
 * paths and URLs given in the phone's form (/0:/...).
 */
package org.microemu.cldc.file;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

public class SiemensFileConnection implements com.siemens.mp.io.file.FileConnection {

    public static final String DRIVE0_PROPERTY = "siemens.drive0";

    private static final String DRIVE0 = "0:";

    /** The host part of the URL (empty for file:///). */
    private final String host;
    /** The path in the phone's form, without host: "/0:/Pictures/x.jpg", "/0:/Pictures/". */
    private String path;
    private FileSystemFileConnection files;
    /** The name microemu-jsr-75 knows drive 0:/ by (the folder's name), or null on other drives. */
    private String driveName;

    /** name is the URL without "file://": "/0:/Pictures/x.jpg". */
    public SiemensFileConnection(String name) throws IOException {
        int slash = name.indexOf('/');
        if (slash == -1) {
            throw new IOException("Invalid path " + name);
        }
        host = name.substring(0, slash);
        open(name.substring(slash));
    }

    /**
     * The folder that stands for the phone's drive 0:/, created when missing with the phone's
     * system picture folder (the property com.siemens.mp.systemfolder.pictures, "0:/Pictures").
     */
    public static File drive0() {
        String dir = System.getProperty(DRIVE0_PROPERTY);
        if (dir == null || dir.length() == 0) {
            dir = System.getProperty("user.home") + "/.microemulator/siemens/0";
        }
        File f = new File(dir).getAbsoluteFile();
        String pictures = System.getProperty("com.siemens.mp.systemfolder.pictures");
        if (pictures != null && pictures.startsWith(DRIVE0 + "/")) {
            new File(f, pictures.substring(DRIVE0.length() + 1)).mkdirs();
        } else {
            f.mkdirs();
        }
        return f;
    }

    private void open(String phonePath) throws IOException {
        String root = null;
        String name = phonePath;
        driveName = null;
        if (phonePath.equals("/" + DRIVE0) || phonePath.startsWith("/" + DRIVE0 + "/")) {
            File drive = drive0();
            root = drive.getParent();
            driveName = drive.getName();
            name = "/" + driveName + phonePath.substring(1 + DRIVE0.length());
            if (name.indexOf('/', 1) == -1) {
                name = name + "/";
            }
        }
        files = new FileSystemFileConnection(root, host + name, null);
        path = phonePath;
    }

    /** The phone's form of a path microemu-jsr-75 gives: "/0/Pictures/" is "/0:/Pictures/". */
    private String toPhone(String p) {
        if (driveName != null) {
            String drive = "/" + driveName;
            if (p.startsWith(drive)) {
                return "/" + DRIVE0 + p.substring(drive.length());
            }
        }
        return p;
    }

    public void setFileConnection(String name) throws IOException {
        if (!files.isDirectory()) {
            throw new IOException("not a directory: " + path);
        }
        String dir = getPath() + getName();
        String target;
        if (name.equals("..")) {
            if (files.getName().length() == 0) {
                throw new IOException("no parent of the root " + dir);
            }
            target = getPath();
        } else {
            if (name.indexOf('/') != -1 && name.indexOf('/') != name.length() - 1) {
                throw new IllegalArgumentException("not in the current directory: " + name);
            }
            target = dir + name;
        }
        FileSystemFileConnection old = files;
        String oldPath = path;
        open(target);
        if (!files.exists()) {
            files.close();
            files = old;
            path = oldPath;
            throw new IllegalArgumentException("no such file or directory: " + target);
        }
        old.close();
    }

    public String getPath() {
        return toPhone(files.getPath());
    }

    public String getURL() {
        return "file://" + host + getPath() + getName();
    }

    public String getName() {
        return files.getName();
    }

    public void rename(String newName) throws IOException {
        String dir = getPath();
        files.rename(newName);
        files.close();
        open(dir + newName);
    }

    public boolean isOpen() {
        return files.isOpen();
    }

    public InputStream openInputStream() throws IOException {
        return files.openInputStream();
    }

    public DataInputStream openDataInputStream() throws IOException {
        return files.openDataInputStream();
    }

    public OutputStream openOutputStream() throws IOException {
        return files.openOutputStream();
    }

    public DataOutputStream openDataOutputStream() throws IOException {
        return files.openDataOutputStream();
    }

    public OutputStream openOutputStream(long byteOffset) throws IOException {
        return files.openOutputStream(byteOffset);
    }

    public long totalSize() {
        return files.totalSize();
    }

    public long availableSize() {
        return files.availableSize();
    }

    public long usedSize() {
        return files.usedSize();
    }

    public long directorySize(boolean includeSubDirs) throws IOException {
        return files.directorySize(includeSubDirs);
    }

    public long fileSize() throws IOException {
        return files.fileSize();
    }

    public boolean canRead() {
        return files.canRead();
    }

    public boolean canWrite() {
        return files.canWrite();
    }

    public boolean isHidden() {
        return files.isHidden();
    }

    public void setReadable(boolean readable) throws IOException {
        files.setReadable(readable);
    }

    public void setWritable(boolean writable) throws IOException {
        files.setWritable(writable);
    }

    public void setHidden(boolean hidden) throws IOException {
        files.setHidden(hidden);
    }

    public Enumeration list() throws IOException {
        return files.list();
    }

    public Enumeration list(String filter, boolean includeHidden) throws IOException {
        return files.list(filter, includeHidden);
    }

    public void create() throws IOException {
        files.create();
    }

    public void mkdir() throws IOException {
        files.mkdir();
    }

    public boolean exists() {
        return files.exists();
    }

    public boolean isDirectory() {
        return files.isDirectory();
    }

    public void delete() throws IOException {
        files.delete();
    }

    public void truncate(long byteOffset) throws IOException {
        files.truncate(byteOffset);
    }

    public long lastModified() {
        return files.lastModified();
    }

    public void close() throws IOException {
        files.close();
    }
}
