// Stand-in for the Box Android library v1: keeps the cloud in a local folder (system property
// "datasync.box.dir", default <java.io.tmpdir>/box-cloud). Numeric ids stay stable across runs
// through an id <-> relative path index file in that folder; folder 0 is the folder itself.
package com.box.androidlib;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Properties;

import android.os.Handler;

import com.box.androidlib.DAO.BoxFile;
import com.box.androidlib.DAO.BoxFolder;
import com.box.androidlib.DAO.SearchResult;
import com.box.androidlib.ResponseListeners.FileDownloadListener;
import com.box.androidlib.ResponseListeners.FileUploadListener;
import com.box.androidlib.ResponseListeners.ResponseListener;
import com.box.androidlib.ResponseParsers.AccountTreeResponseParser;
import com.box.androidlib.ResponseParsers.DefaultResponseParser;
import com.box.androidlib.ResponseParsers.FileResponseParser;
import com.box.androidlib.ResponseParsers.FolderResponseParser;
import com.box.androidlib.ResponseParsers.SearchResponseParser;
import org.apache.commons.io.FileUtils;

/**
 * All calls here work on a local folder and never use authToken, so they succeed without a network
 * and with any token, unlike the Box service, which needs a connection and rejects an invalid
 * token.
 */
public class BoxSynchronous
{
    /** Names of the index files kept in the cloud folder and hidden from listings. */
    private static final String INDEX_PREFIX = ".box-index";

    /** Guards the index within this JVM; a file lock guards it against other JVMs. */
    private static final Object LOCK = new Object();

    private static BoxSynchronous instance;

    /**
     * The apiKey argument is never read; every call returns the same single instance.
     */
    public static synchronized BoxSynchronous getInstance(String apiKey)
    {
        if (instance == null) {
            instance = new BoxSynchronous();
        }
        return instance;
    }

    /** The folder with the whole tree below it, or a null folder if there is no such folder. */
    public AccountTreeResponseParser getAccountTree(String authToken, long folderId, String[] params) throws IOException
    {
        return locked(index -> {
            File dir = index.file(folderId);
            if (dir == null || !dir.isDirectory()) {
                return new AccountTreeResponseParser("e_folder_id", null);
            }
            return new AccountTreeResponseParser("listing_ok", index.folder(dir));
        });
    }

    /** Creates the folder, or returns the existing one of that name. */
    public FolderResponseParser createFolder(String authToken, long parentFolderId, String folderName, boolean share) throws IOException
    {
        return locked(index -> {
            File parent = index.file(parentFolderId);
            if (parent == null || !parent.isDirectory()) {
                throw new IOException("No Box folder with id " + parentFolderId);
            }
            File dir = new File(parent, folderName);
            if (dir.isDirectory()) {
                return new FolderResponseParser("s_folder_exists", index.folder(dir));
            }
            if (!dir.mkdir()) {
                throw new IOException("Cannot create Box folder " + folderName);
            }
            return new FolderResponseParser("create_ok", index.folder(dir));
        });
    }

    /** Finds files named exactly query below the given folders (all of them when null). */
    public SearchResponseParser search(String authToken, String query, String sort, int page, int perPage, String direction, String[] params, long[] subfolderIds) throws IOException
    {
        return locked(index -> {
            ArrayList<BoxFile> found = new ArrayList<BoxFile>();
            LinkedList<BoxFolder> queue = new LinkedList<BoxFolder>();
            for (long id : subfolderIds != null ? subfolderIds : new long[] {0}) {
                File dir = index.file(id);
                if (dir != null && dir.isDirectory()) {
                    queue.add(index.folder(dir));
                }
            }
            while (!queue.isEmpty()) {
                BoxFolder folder = queue.removeFirst();
                for (BoxFile file : folder.getFilesInFolder()) {
                    if (file.getFileName().equals(query)) {
                        found.add(file);
                    }
                }
                queue.addAll(folder.getFoldersInFolder());
            }
            if (perPage > 0) {
                int from = Math.min(found.size(), Math.max(0, (page - 1) * perPage));
                found = new ArrayList<BoxFile>(found.subList(from, Math.min(found.size(), from + perPage)));
            }
            return new SearchResponseParser("search_ok", new SearchResult(found));
        });
    }

    public FileResponseParser getFileInfo(String authToken, long fileId) throws IOException
    {
        return locked(index -> {
            File file = index.file(fileId);
            if (file == null || !file.isFile()) {
                return new FileResponseParser("e_access_denied", null);
            }
            return new FileResponseParser("s_get_file_info", index.boxFile(file));
        });
    }

    /** Reads source to its end and stores it as filename in the folder, replacing a file of that name. */
    public FileResponseParser upload(String authToken, String action, InputStream source, String filename, long destinationFolderId, FileUploadListener listener, Handler handler) throws IOException
    {
        // The upload is staged outside the lock so that slow streams do not hold up other workers.
        File temp = File.createTempFile("box-upload", ".tmp");
        try {
            OutputStream out = new FileOutputStream(temp);
            try {
                copy(source, out, listener);
            } finally {
                out.close();
            }
            return locked(index -> {
                File dir = index.file(destinationFolderId);
                if (dir == null || !dir.isDirectory()) {
                    throw new IOException("No Box folder with id " + destinationFolderId);
                }
                File file = new File(dir, filename);
                if (file.isDirectory()) {
                    throw new IOException("A Box folder is named " + filename);
                }
                Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return new FileResponseParser("upload_ok", index.boxFile(file));
            });
        } finally {
            temp.delete();
        }
    }

    public FileResponseParser upload(String authToken, String action, File file, String filename, long destinationFolderId, FileUploadListener listener, Handler handler) throws IOException
    {
        InputStream in = new FileInputStream(file);
        try {
            return upload(authToken, action, in, filename, destinationFolderId, listener, handler);
        } finally {
            in.close();
        }
    }

    /** Writes the file to destination and flushes it, without closing it; "download_fail" for an unknown id. */
    public DefaultResponseParser download(String authToken, long fileId, OutputStream destination, Long versionId, FileDownloadListener listener, Handler handler) throws IOException
    {
        InputStream in = locked(index -> {
            File file = index.file(fileId);
            return file != null && file.isFile() ? new FileInputStream(file) : null;
        });
        if (in == null) {
            return new DefaultResponseParser("download_fail");
        }
        try {
            copy(in, destination, listener);
            destination.flush();
        } finally {
            in.close();
        }
        return new DefaultResponseParser("download_ok");
    }

    /** Deletes a file, or a folder with everything in it; type is "file" or "folder". */
    public String delete(String authToken, String type, long targetId) throws IOException
    {
        return locked(index -> {
            File target = index.file(targetId);
            if (targetId == 0 || target == null || target.isDirectory() != "folder".equals(type)) {
                return "e_delete_node";
            }
            FileUtils.deleteQuietly(target);
            if (target.exists()) {
                throw new IOException("Cannot delete Box " + type + " " + targetId);
            }
            index.forget(target);
            return "s_delete_node";
        });
    }

    private interface Task<T>
    {
        T run(Index index) throws IOException;
    }

    /** Runs task on the index, held locked for it, and saves the index after. */
    private static <T> T locked(Task<T> task) throws IOException
    {
        synchronized (LOCK) {
            Index index = new Index();
            try {
                return task.run(index);
            } finally {
                index.close();
            }
        }
    }

    private static void copy(InputStream in, OutputStream out, ResponseListener listener) throws IOException
    {
        byte[] buffer = new byte[8192];
        long total = 0;
        int read;
        try {
            while ((read = in.read(buffer)) >= 0) {
                out.write(buffer, 0, read);
                total += read;
                if (listener instanceof FileUploadListener) {
                    ((FileUploadListener) listener).onProgress(total);
                } else if (listener instanceof FileDownloadListener) {
                    ((FileDownloadListener) listener).onProgress(total);
                }
            }
        } catch (IOException e) {
            if (listener != null) {
                listener.onIOException(e);
            }
            throw e;
        }
    }

    /** The id index, locked against other JVMs and read afresh while an instance is open. */
    private static class Index
    {
        private final File root;
        private final File indexFile;
        private final FileChannel lockChannel;
        private final Properties ids = new Properties();
        private final Map<String, Long> paths = new HashMap<String, Long>();
        private long next = 1;
        private boolean dirty;

        Index() throws IOException
        {
            String dir = System.getProperty("datasync.box.dir");
            root = (dir != null ? new File(dir) : new File(System.getProperty("java.io.tmpdir"), "box-cloud")).getAbsoluteFile();
            root.mkdirs();
            indexFile = new File(root, INDEX_PREFIX + ".properties");
            lockChannel = new RandomAccessFile(new File(root, INDEX_PREFIX + ".lock"), "rw").getChannel();
            try {
                lockChannel.lock();
                if (indexFile.exists()) {
                    InputStream in = new FileInputStream(indexFile);
                    try {
                        ids.load(in);
                    } finally {
                        in.close();
                    }
                }
                for (String key : ids.stringPropertyNames()) {
                    if (key.equals("next")) {
                        next = Long.parseLong(ids.getProperty(key));
                    } else {
                        paths.put(ids.getProperty(key), Long.valueOf(key));
                    }
                }
            } catch (IOException e) {
                lockChannel.close();
                throw e;
            }
        }

        /** Saves the index if it changed and releases the lock. */
        void close() throws IOException
        {
            try {
                if (dirty) {
                    ids.setProperty("next", Long.toString(next));
                    File temp = new File(root, INDEX_PREFIX + ".tmp");
                    OutputStream out = new FileOutputStream(temp);
                    try {
                        ids.store(out, "Box stand-in: id = path relative to this folder");
                    } finally {
                        out.close();
                    }
                    Files.move(temp.toPath(), indexFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                }
            } finally {
                lockChannel.close();
            }
        }

        /** The existing file or folder with that id, or null. */
        File file(long id)
        {
            if (id == 0) {
                return root;
            }
            String path = ids.getProperty(Long.toString(id));
            if (path == null) {
                return null;
            }
            File file = new File(root, path);
            return file.exists() ? file : null;
        }

        /** The id of a file or folder, given a new one if it has none yet. */
        long id(File file)
        {
            if (file.equals(root)) {
                return 0;
            }
            String path = path(file);
            Long id = paths.get(path);
            if (id == null) {
                id = next++;
                ids.setProperty(Long.toString(id), path);
                paths.put(path, id);
                dirty = true;
            }
            return id;
        }

        /** Drops the ids of a deleted file or folder and of everything that was in it. */
        void forget(File file)
        {
            String path = path(file);
            for (String key : ids.stringPropertyNames()) {
                String value = ids.getProperty(key);
                if (!key.equals("next") && (value.equals(path) || value.startsWith(path + "/"))) {
                    ids.remove(key);
                    paths.remove(value);
                    dirty = true;
                }
            }
        }

        BoxFolder folder(File dir)
        {
            long id = id(dir);
            BoxFolder folder = new BoxFolder(id, dir.equals(root) ? "" : dir.getName());
            File[] children = dir.listFiles();
            if (children != null) {
                Arrays.sort(children);
                for (File child : children) {
                    if (dir.equals(root) && child.getName().startsWith(INDEX_PREFIX)) {
                        continue;
                    }
                    if (child.isDirectory()) {
                        folder.getFoldersInFolder().add(folder(child));
                    } else if (child.isFile()) {
                        folder.getFilesInFolder().add(new BoxFile(id(child), child.getName(), id, child.lastModified() / 1000L));
                    }
                }
            }
            return folder;
        }

        BoxFile boxFile(File file)
        {
            return new BoxFile(id(file), file.getName(), id(file.getParentFile()), file.lastModified() / 1000L);
        }

        private String path(File file)
        {
            return root.toPath().relativize(file.getAbsoluteFile().toPath()).toString().replace(File.separatorChar, '/');
        }
    }
}
