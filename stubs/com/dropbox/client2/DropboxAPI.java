// Stand-in for the Dropbox Android SDK v1: keeps the cloud in a local folder (system property
// "datasync.dropbox.dir", default <java.io.tmpdir>/dropbox-cloud); the path "/a/b" is <folder>/a/b.
package com.dropbox.client2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.Session;
import org.apache.commons.io.FileUtils;

public class DropboxAPI<SESS_T extends Session>
{
    /** Every client works on the same folder, so they share one lock. */
    private static final Object LOCK = new Object();

    private final SESS_T session;

    public DropboxAPI(SESS_T session)
    {
        this.session = session;
    }

    public SESS_T getSession()
    {
        return session;
    }

    /**
     * fileLimit, hash and rev are ignored and every child is listed. The SDK instead throws a
     * DropboxServerException with 304 for an unchanged hash, and 406 when a folder holds more than
     * fileLimit entries.
     */
    public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException
    {
        synchronized (LOCK) {
            File file = existing(path);
            Entry entry = entry(file);
            if (list && file.isDirectory()) {
                entry.contents = new ArrayList<Entry>();
                File[] children = file.listFiles();
                if (children != null) {
                    for (File child : children) {
                        entry.contents.add(entry(child));
                    }
                }
            }
            return entry;
        }
    }

    /**
     * rev is ignored and the current content is always returned, whereas the SDK fetches the named
     * revision.
     */
    public DropboxInputStream getFileStream(String path, String rev) throws DropboxException
    {
        synchronized (LOCK) {
            File file = existing(path);
            if (file.isDirectory()) {
                throw new DropboxServerException(404);
            }
            try {
                return new DropboxInputStream(new FileInputStream(file));
            } catch (FileNotFoundException e) {
                throw new DropboxServerException(404);
            }
        }
    }

    public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException
    {
        // The upload is staged outside the lock so that slow streams do not hold up other workers.
        File temp = null;
        try {
            temp = File.createTempFile("dropbox-upload", ".tmp");
            OutputStream out = new FileOutputStream(temp);
            try {
                byte[] buffer = new byte[8192];
                long left = length;
                while (left > 0) {
                    int read = is.read(buffer, 0, (int) Math.min(buffer.length, left));
                    if (read < 0) {
                        throw new DropboxException("Stream ended " + left + " bytes early: " + path);
                    }
                    out.write(buffer, 0, read);
                    left -= read;
                }
            } finally {
                out.close();
            }
            synchronized (LOCK) {
                File file = file(path);
                if (file.isDirectory()) {
                    throw new DropboxServerException(403);
                }
                File parent = file.getParentFile();
                if (!parent.isDirectory() && !parent.mkdirs()) {
                    throw new DropboxException("Cannot create folder for " + path);
                }
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return entry(file);
            }
        } catch (IOException e) {
            throw new DropboxException(e);
        } finally {
            if (temp != null) {
                temp.delete();
            }
        }
    }

    public Entry createFolder(String path) throws DropboxException
    {
        synchronized (LOCK) {
            File file = file(path);
            if (file.exists()) {
                throw new DropboxServerException(403);
            }
            if (!file.mkdirs()) {
                throw new DropboxException("Cannot create folder " + path);
            }
            return entry(file);
        }
    }

    public void delete(String path) throws DropboxException
    {
        synchronized (LOCK) {
            File file = existing(path);
            if (file.equals(root())) {
                throw new DropboxServerException(403);
            }
            FileUtils.deleteQuietly(file);
            if (file.exists()) {
                throw new DropboxException("Cannot delete " + path);
            }
        }
    }

    private static File root()
    {
        String dir = System.getProperty("datasync.dropbox.dir");
        File root = dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "dropbox-cloud");
        root.mkdirs();
        return root.getAbsoluteFile();
    }

    private static File file(String path)
    {
        String relative = path.replaceAll("^/+", "").replaceAll("/+$", "");
        return relative.isEmpty() ? root() : new File(root(), relative);
    }

    private static File existing(String path) throws DropboxServerException
    {
        File file = file(path);
        if (!file.exists()) {
            throw new DropboxServerException(404);
        }
        return file;
    }

    private static Entry entry(File file)
    {
        Entry entry = new Entry();
        String relative = root().toPath().relativize(file.getAbsoluteFile().toPath()).toString();
        entry.path = "/" + relative.replace(File.separatorChar, '/');
        entry.isDir = file.isDirectory();
        entry.modified = RESTUtility.formatDate(new Date(file.lastModified()));
        entry.isDeleted = false;
        return entry;
    }

    /** Metadata of one path. */
    public static class Entry
    {
        /** Full path from the root, with a leading '/'. */
        public String path;
        public boolean isDir;
        /** Direct children of a folder listed with list = true, null otherwise. */
        public List<Entry> contents;
        /** Last-modified time, readable by RESTUtility.parseDate. */
        public String modified;
        public boolean isDeleted;

        public String fileName()
        {
            return path.substring(path.lastIndexOf('/') + 1);
        }
    }

    /** The bytes of a stored file. */
    public static class DropboxInputStream extends java.io.FilterInputStream
    {
        DropboxInputStream(InputStream in)
        {
            super(in);
        }
    }
}
