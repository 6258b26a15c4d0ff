// Stand-in for ftp4j's FTPClient: hands the calls the app makes on to Apache commons-net's
// FTPClient/FTPSClient (passive mode, binary type). One lock guards every call, as the sync
// threads share a single client.
package it.sauronsoftware.ftp4j;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;
import org.apache.commons.net.util.TrustManagerUtils;

public class FTPClient
{
    public static final int TYPE_BINARY = 2;

    private static final int SECURITY_FTP = 0;
    private static final int SECURITY_FTPS = 1;
    private static final int SECURITY_FTPES = 2;

    private final Object lock = new Object();
    private org.apache.commons.net.ftp.FTPClient client;
    private int security = SECURITY_FTP;
    private SSLSocketFactory sslSocketFactory;

    public void setSecurity(int security)
    {
        synchronized (lock) {
            this.security = security;
        }
    }

    public void setSSLSocketFactory(SSLSocketFactory sslSocketFactory)
    {
        synchronized (lock) {
            this.sslSocketFactory = sslSocketFactory;
        }
    }

    public boolean isConnected()
    {
        synchronized (lock) {
            return client != null && client.isConnected();
        }
    }

    public String[] connect(String host, int port) throws IOException, FTPException
    {
        synchronized (lock) {
            if (isConnected()) {
                throw new IllegalStateException("Client already connected");
            }
            if (security == SECURITY_FTPS || security == SECURITY_FTPES) {
                // The factory handed to setSSLSocketFactory is never itself used here: any
                // non-null one only switches on an accept-all trust manager, while ftp4j opens its
                // secure sockets through that factory.
                if (sslSocketFactory != null) {
                    // The app passes a factory only to accept every certificate.
                    FTPSClient ftps = new FTPSClient(security == SECURITY_FTPS);
                    ftps.setTrustManager(TrustManagerUtils.getAcceptAllTrustManager());
                    client = ftps;
                } else {
                    // The platform's trust store checks the server's certificate chain.
                    try {
                        client = new FTPSClient(security == SECURITY_FTPS, SSLContext.getDefault());
                    } catch (NoSuchAlgorithmException e) {
                        throw new IOException(e);
                    }
                }
            } else {
                client = new org.apache.commons.net.ftp.FTPClient();
            }
            client.setControlEncoding("UTF-8");
            client.connect(host, port);
            int code = client.getReplyCode();
            if (!FTPReply.isPositiveCompletion(code)) {
                String reply = client.getReplyString();
                client.disconnect();
                throw new FTPException(code, reply);
            }
            client.enterLocalPassiveMode();
            return client.getReplyStrings();
        }
    }

    public void login(String username, String password) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            if (!client.login(username, password)) {
                throw new FTPException(client.getReplyCode(), client.getReplyString());
            }
            if (client instanceof FTPSClient) {
                FTPSClient ftps = (FTPSClient) client;
                ftps.execPBSZ(0);
                ftps.execPROT("P");
            }
            // This stub makes every transfer binary, while ftp4j by default picks text or binary
            // per file name extension.
            setBinary();
        }
    }

    public void setType(int type) throws IOException, FTPException
    {
        synchronized (lock) {
            // Any type other than binary is ignored here, and a type set before connecting is not
            // kept; ftp4j keeps and applies every type it is given.
            if (type == TYPE_BINARY && isConnected()) {
                setBinary();
            }
        }
    }

    public void changeDirectory(String path) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            if (!client.changeWorkingDirectory(path)) {
                throw new FTPException(client.getReplyCode(), client.getReplyString());
            }
        }
    }

    public FTPFile[] list() throws IOException, FTPException
    {
        return list(null);
    }

    public FTPFile[] list(String fileSpec) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            boolean noSpec = fileSpec == null || fileSpec.length() == 0;
            org.apache.commons.net.ftp.FTPFile[] entries;
            if (client.hasFeature("MLST")) {
                entries = noSpec ? client.mlistDir() : client.mlistDir(fileSpec);
            } else {
                entries = noSpec ? client.listFiles() : client.listFiles(fileSpec);
            }
            if (entries == null) {
                throw new FTPException(client.getReplyCode(), client.getReplyString());
            }
            List<FTPFile> result = new ArrayList<FTPFile>();
            for (org.apache.commons.net.ftp.FTPFile entry : entries) {
                if (entry == null || entry.getName() == null) {
                    continue;
                }
                String raw = entry.getRawListing() == null ? "" : entry.getRawListing().toLowerCase();
                if (raw.contains("type=cdir;") || raw.contains("type=pdir;")) {
                    continue;
                }
                String name = entry.getName();
                if (name.endsWith("/") && name.length() > 1) {
                    name = name.substring(0, name.length() - 1);
                }
                name = name.substring(name.lastIndexOf('/') + 1);
                if (name.length() == 0 || name.equals(".") || name.equals("..")) {
                    continue;
                }
                int type = entry.isDirectory() ? FTPFile.TYPE_DIRECTORY : FTPFile.TYPE_FILE;
                Date modified;
                if (entry.getTimestamp() != null) {
                    modified = entry.getTimestamp().getTime();
                } else {
                    org.apache.commons.net.ftp.FTPFile mdtm = client.mdtmFile(noSpec ? name : fileSpec + "/" + name);
                    // If neither the listing nor MDTM gives a time, this stub uses the epoch,
                    // where ftp4j leaves the date null.
                    modified = mdtm != null && mdtm.getTimestamp() != null ? mdtm.getTimestamp().getTime() : new Date(0);
                }
                result.add(new FTPFile(name, type, modified));
            }
            return result.toArray(new FTPFile[result.size()]);
        }
    }

    public Date modifiedDate(String path) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            org.apache.commons.net.ftp.FTPFile file = client.mdtmFile(path);
            if (file == null || file.getTimestamp() == null) {
                throw new FTPException(client.getReplyCode(), client.getReplyString());
            }
            return file.getTimestamp().getTime();
        }
    }

    public void createDirectory(String path) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            if (!client.makeDirectory(path)) {
                throw new FTPException(client.getReplyCode(), client.getReplyString());
            }
        }
    }

    public void deleteFile(String path) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            if (!client.deleteFile(path)) {
                throw new FTPException(client.getReplyCode(), client.getReplyString());
            }
        }
    }

    public void deleteDirectory(String path) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            if (!client.removeDirectory(path)) {
                throw new FTPException(client.getReplyCode(), client.getReplyString());
            }
        }
    }

    public void upload(String fileName, InputStream in, long restartAt, long streamOffset,
            FTPDataTransferListener listener) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            long skipped = 0;
            while (skipped < streamOffset) {
                long n = in.skip(streamOffset - skipped);
                if (n <= 0) {
                    break;
                }
                skipped += n;
            }
            if (restartAt > 0) {
                client.setRestartOffset(restartAt);
            }
            if (listener != null) {
                listener.started();
            }
            OutputStream os = client.storeFileStream(fileName);
            transfer(in, os, os, listener);
        }
    }

    public void download(String remoteFileName, OutputStream out, long restartAt,
            FTPDataTransferListener listener) throws IOException, FTPException
    {
        synchronized (lock) {
            checkConnected();
            if (restartAt > 0) {
                client.setRestartOffset(restartAt);
            }
            if (listener != null) {
                listener.started();
            }
            InputStream is = client.retrieveFileStream(remoteFileName);
            transfer(is, out, is, listener);
        }
    }

    /**
     * Copies the bytes of one data connection (null when the server refused it), ends its
     * command and tells the listener.
     */
    private void transfer(InputStream in, OutputStream out, Closeable data,
            FTPDataTransferListener listener) throws IOException, FTPException
    {
        if (data == null) {
            if (listener != null) {
                listener.failed();
            }
            throw new FTPException(client.getReplyCode(), client.getReplyString());
        }
        try {
            byte[] buffer = new byte[8192];
            int n;
            try {
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    if (listener != null) {
                        listener.transferred(n);
                    }
                }
            } finally {
                data.close();
            }
        } catch (IOException e) {
            try {
                client.completePendingCommand();
            } catch (IOException ignored) {}
            // Every error here reports failed(); this stub never calls aborted(), which ftp4j
            // reports when a transfer is aborted.
            if (listener != null) {
                listener.failed();
            }
            throw e;
        }
        if (!client.completePendingCommand()) {
            if (listener != null) {
                listener.failed();
            }
            throw new FTPException(client.getReplyCode(), client.getReplyString());
        }
        if (listener != null) {
            listener.completed();
        }
    }

    public void download(String remoteFileName, File localFile) throws IOException, FTPException
    {
        synchronized (lock) {
            FileOutputStream fos = new FileOutputStream(localFile);
            try {
                download(remoteFileName, fos, 0, null);
            } finally {
                fos.close();
            }
        }
    }

    public void disconnect(boolean sendQuitCommand) throws IOException
    {
        synchronized (lock) {
            checkConnected();
            try {
                if (sendQuitCommand) {
                    client.logout();
                }
            } finally {
                client.disconnect();
            }
        }
    }

    private void setBinary() throws IOException, FTPException
    {
        if (!client.setFileType(FTP.BINARY_FILE_TYPE)) {
            throw new FTPException(client.getReplyCode(), client.getReplyString());
        }
    }

    private void checkConnected()
    {
        if (client == null || !client.isConnected()) {
            throw new IllegalStateException("Client not connected");
        }
    }
}
