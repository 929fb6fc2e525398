package com.brivolor.distributed;

import com.brivolor.exception.DataResourceException;
import com.brivolor.io.SerialUtility;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * FileTransferProtocol stores data in one remote file named by an FTP URL,
 * ftp://loginId:password@host:port/directory/file (the path after the host is taken from the
 * login directory, the login and port may be left out). Each call logs in, works in binary
 * passive mode, and logs out.
 */
public class FileTransferProtocol
{
    private String name = null;         //the name of the connection, for the messages
    private String host = null;
    private int port = 21;
    private String loginId = "anonymous";
    private String password = "";
    private String path = null;         //the remote file, from the login directory

    /**
     * Constructs the connection to the remote file of a URL.
     *
     * @param name the name of the connection
     * @param url the FTP URL of the remote file
     */
    public FileTransferProtocol(String name, String url)
    {
        this.name = name;
        String s = url;
        if (s.toLowerCase().startsWith("ftp://"))
        {
            s = s.substring("ftp://".length());
        }
        int at = s.lastIndexOf('@');
        if (at >= 0)
        {
            String lidpw = s.substring(0, at);
            s = s.substring(at + 1);
            int c = lidpw.indexOf(':');
            loginId = c >= 0 ? lidpw.substring(0, c) : lidpw;
            password = c >= 0 ? lidpw.substring(c + 1) : "";
        }
        int slash = s.indexOf('/');
        path = slash >= 0 ? s.substring(slash + 1) : "";
        String hostPort = slash >= 0 ? s.substring(0, slash) : s;
        int c = hostPort.lastIndexOf(':');
        host = c >= 0 ? hostPort.substring(0, c) : hostPort;
        if (c >= 0)
        {
            try
            {
                port = Integer.parseInt(hostPort.substring(c + 1));
            }
            catch (NumberFormatException nfe)
            {
                port = -1;  //connect reports it
            }
        }
    }

    /**
     * Stores a packet, serialized, in the remote file.
     *
     * @param dp the packet
     * @throws DataResourceException if the packet cannot be stored
     */
    public void sendObject(DispatchPacket dp) throws DataResourceException
    {
        try
        {
            sendObject(SerialUtility.serialize(dp));
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
    }

    /**
     * Stores bytes in the remote file, creating the directories above it that are missing.
     *
     * @param bytes the bytes
     * @throws DataResourceException if the bytes cannot be stored
     */
    public void sendObject(byte[] bytes) throws DataResourceException
    {
        FTPClient ftpc = connect();
        try
        {
            for (int i = path.indexOf('/'); i > 0; i = path.indexOf('/', i + 1))
            {
                ftpc.makeDirectory(path.substring(0, i));   //false when it already exists
            }
            if (!ftpc.storeFile(path, new ByteArrayInputStream(bytes)))
            {
                throw new DataResourceException("'" + name + "' could not store '" + path + "' on '" + host + "': " + ftpc.getReplyString().trim());
            }
        }
        catch (IOException ioe)
        {
            throw new DataResourceException(ioe.getMessage(), ioe);
        }
        finally
        {
            disconnect(ftpc);
        }
    }

    /**
     * Returns the size of the remote file of a URL.
     *
     * @param url the FTP URL of the remote file
     * @return the size in bytes, or -1 when there is no such file or it cannot be reached
     */
    public static int getAvailableSize(String url)
    {
        FileTransferProtocol ftp = new FileTransferProtocol("FTP Size", url);
        FTPClient ftpc = null;
        try
        {
            ftpc = ftp.connect();
            FTPFile[] files = ftpc.listFiles(ftp.path);
            if (files != null && files.length == 1 && files[0] != null && files[0].isFile())
            {
                return (int) files[0].getSize();
            }
            return -1;
        }
        catch (Exception e)
        {
            return -1;
        }
        finally
        {
            if (ftpc != null)
            {
                disconnect(ftpc);
            }
        }
    }

    /**
     * Connects and logs in, in binary passive mode.
     */
    private FTPClient connect() throws DataResourceException
    {
        FTPClient ftpc = new FTPClient();
        ftpc.setConnectTimeout(20000);
        ftpc.setDefaultTimeout(60000);
        try
        {
            ftpc.connect(host, port);
            if (!ftpc.login(loginId, password))
            {
                String reply = ftpc.getReplyString();
                disconnect(ftpc);
                throw new DataResourceException("The login '" + loginId + "' to '" + host + ":" + port + "' failed: " + (reply == null ? "" : reply.trim()));
            }
            ftpc.enterLocalPassiveMode();
            ftpc.setFileType(FTP.BINARY_FILE_TYPE);
            return ftpc;
        }
        catch (IOException ioe)
        {
            disconnect(ftpc);
            throw new DataResourceException("'" + name + "' could not connect to '" + host + ":" + port + "': " + ioe.getMessage(), ioe);
        }
    }

    /**
     * Logs out and closes the connection, ignoring errors.
     */
    private static void disconnect(FTPClient ftpc)
    {
        try
        {
            if (ftpc.isConnected())
            {
                ftpc.logout();
                ftpc.disconnect();
            }
        }
        catch (IOException ioe)
        {
            //already closed
        }
    }
}
