package com.brivolor.distributed;

import com.brivolor.data.StringValue;
import com.brivolor.engine.Engine;
import com.brivolor.engine.EngineInitializer;
import com.brivolor.exception.BaseException;
import com.brivolor.exception.DataResourceException;
import com.brivolor.exception.InitializeException;
import com.brivolor.io.ArrayUtility;
import com.brivolor.io.FileUtility;
import com.brivolor.io.Log;
import com.brivolor.io.xml.XMLUtility;
import com.brivolor.security.EncryptionUtility;
import com.brivolor.security.LicenseEngine;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpATTRS;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

/**
 * Hooks into ProtocolEngine through initializeCallback, reinitializePropertiesCallback and
 * shutDownCallback. Settings live in a FileTransferProtocolEngineInitializer, and every accessor
 * casts getProperties() to that type, so a properties object of another type throws
 * ClassCastException.
 */
public class FileTransferProtocolEngine extends ProtocolEngine
implements ClientProtocolEngineInterface {

	/**
	 * Created lazily by connectSFTP, which also loads the user's known_hosts file at that point,
	 * and kept for the life of the engine.
	 */
	private JSch jsch = null;
	/**
	 * The one SFTP session that every SFTP operation opens its channels on. It is set and cleared
	 * only inside criticalSection. When any call fails, it drops the session through
	 * disconnectSFTP, so other threads get a new session on their next connectSFTP.
	 */
	private Session session = null;

	/**
	 * The same key both encrypts the stored password in checkForPasswordUpdate and decrypts it in
	 * getDecryptedPassword, so both must agree for a stored password to be read back.
	 */
	private static final String encryptionPassword = "ENCRYPTION_KEY_PLACEHOLDER";

	/**
	 * Monitor held by connectSFTP and disconnectSFTP so that jsch and session are created, used
	 * and cleared by one thread at a time.
	 */
	private Object criticalSection = new Object();

	/**
	 * Maps a key of host and port run together to an FTPClient. It is only read or written in
	 * getFTPClient while ftpLock is held.
	 */
	private HashMap ftpClients = new HashMap();

	/**
	 * Held from getFTPClient to releaseFTPClient, so one thread at a time uses the FTP clients.
	 */
	private ReentrantLock ftpLock = new ReentrantLock();

	/**
	 * Builds an engine with no name; getStaticInitializer and getStaticInitializerString use it
	 * only to reach getDefaultEngineInitializer.
	 */
	public FileTransferProtocolEngine() {
		super();
	}


	public FileTransferProtocolEngine(String name) throws InitializeException {
		super(name);
	}

	public FileTransferProtocolEngine(String name, String xmlString) throws InitializeException {
		super(name, xmlString);
	}

	public FileTransferProtocolEngine(String name, ProtocolEngineInitializer dei)
	throws InitializeException {
		super(name, dei);
	}

	/**
	 * Any failure of the password check, checked or not, is turned into an InitializeException
	 * that keeps the cause, so startup fails instead of running on with an unusable password.
	 */
	protected void initializeCallback() throws InitializeException {
		try {

			checkForPasswordUpdate();

		} catch (Throwable t) {
			throw new InitializeException(t.getMessage(), t);
		}
	}

	/**
	 * Repeats the check after the properties are reloaded, so a plain-text password entered while
	 * the engine runs is encrypted and saved too.
	 */
	protected void reinitializePropertiesCallback(EngineInitializer oldInitializer) throws DataResourceException {
		checkForPasswordUpdate();
	}


	/**
	 * A null password stays null. If decryption throws for any reason, the stored text is returned
	 * unchanged, so a password still held in plain text keeps working for connections.
	 */
	private String getDecryptedPassword() throws DataResourceException {
		String pass = this.getPassword();

		if (pass != null) {
			try {
				pass = EncryptionUtility.decryptString(pass,
						encryptionPassword);
			} catch (Throwable t) {
				// just use as is
			}
		}

		return pass;
	}


	/**
	 * Uses a failed decryption as the sign that the stored value is plain text. For example, a
	 * stored "secret" fails to decrypt, is encrypted and saved, and on the next call it decrypts,
	 * so nothing more happens. Failures while encrypting or saving are only logged, which leaves
	 * the plain-text value in place.
	 */
	private void checkForPasswordUpdate() throws DataResourceException {

		String pass = this.getPassword();

		if (pass != null) {
			// if the password can't be decrypted it is stored as plain text,
			// so encrypt it and store it encrypted
			String decryptedSystemAdministratorPassword = null;
			try {
				decryptedSystemAdministratorPassword = EncryptionUtility
						.decryptString(pass, encryptionPassword);
			} catch (Throwable t) {
				decryptedSystemAdministratorPassword = pass;
				try {
					String enc = EncryptionUtility.encryptString(
							decryptedSystemAdministratorPassword,
							encryptionPassword);
					this.setPassword(enc);
					saveProperties();
				} catch (Throwable ex2) {
					Log.put(ex2);
				}
			}

		}

	}





	protected EngineInitializer getDefaultEngineInitializer(String name) throws InitializeException {

		FileTransferProtocolEngineInitializer nei = new FileTransferProtocolEngineInitializer(name);

		// The panel class is looked up once and cached in the static guiPanelClass. If the class
		// is missing, classForName throws NoClassDefFoundError, unchecked, out of this method.
		nei.setGUIClassName((guiPanelClass == null ? guiPanelClass = classForName("com.brivolor.distributed.FileTransferProtocolEnginePanel") : guiPanelClass).toString());
		return nei;

	}

	/**
	 * Like the other property accessors below, this writes through to the initializer object
	 * without saving it. Only checkForPasswordUpdate calls saveProperties.
	 */
	public void setRemotePort(short value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setRemotePort(value);
	}

	public short getRemotePort() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getRemotePort();
	}
	public void setLocalNetworkEngineName(String value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setLocalNetworkEngineName(value);
	}
	public String getLocalNetworkEngineName() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getLocalNetworkEngineName();
	}

	public void setRemoteHostName(String value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setRemoteHostName(value);
	}

	public String getRemoteHostName() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getRemoteHostName();
	}

	public void setRemoteFileName(String value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setRemoteFileName(value);
	}
	
	public String getRemoteFileName() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getRemoteFileName();
	}

	public void setRemoteDirectory(String value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setRemoteDirectory(value);
	}

	public boolean getUseRemoteFileName() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getUseRemoteFileName();
	}

	public void setUseRemoteFileName(boolean value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setUseRemoteFileName(value);
	}

	public boolean getUseSFTP() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getUseSFTP();
	}

	public void setUseSFTP(boolean value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setUseSFTP(value);
	}

	public String getRemoteDirectory() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getRemoteDirectory();
	}

	public boolean getDetectExistingRemoteFileNames() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getDetectExistingRemoteFileNames();
	}

	public void setDetectExistingRemoteFileNames(boolean value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setDetectExistingRemoteFileNames(value);
	}

	/**
	 * Encodes a fresh default initializer as XML, and returns null instead of throwing when
	 * building it raises a BaseException.
	 */
	public static String getStaticInitializerString() {
		try {
			EngineInitializer ei = null;

			ei = new FileTransferProtocolEngine().getDefaultEngineInitializer();

			return XMLUtility.encode(ei);
		} catch (BaseException ie) {
			return null;
		}
	}

	public String getLocalURL() throws DataResourceException {
		String fullURL = null;
		String hostName = this.getLocalHostName();
		fullURL = "lbp://" + hostName + ":" + this.getRemotePort();
		return fullURL;
	}

	private final void startListening() throws InitializeException {
		try {

			bind();
		} catch (Throwable t) {
			throw new InitializeException(t.getMessage(), t);
		}
	}

	/**
	 * Any failure to resolve the local host, including an unknown host name, comes back as
	 * DataResourceException with the original cause.
	 */
	public static final String getLocalHostName() throws DataResourceException {
		try {

			InetAddress ia = InetAddress.getLocalHost();
			String hostName = ia.getHostName();
			return hostName;

		} catch (Throwable t) {
			throw new DataResourceException(t.getMessage(), t);
		}

	}

	/**
	 * Closes the shared SFTP session when the engine shuts down.
	 */
	protected void shutDownCallback() throws DataResourceException {
		disconnectSFTP();
	}




	public String getLoginId() {
		return ((FileTransferProtocolEngineInitializer) this.getProperties()).getLoginId();
	}

	public void setLoginId(String value) {
		((FileTransferProtocolEngineInitializer) this.getProperties()).setLoginId(value);
	}

	/**
	 * Returns the stored form, which is encrypted once checkForPasswordUpdate has run. Connections
	 * use getDecryptedPassword instead.
	 */
	public String getPassword() {
		String enc = ((FileTransferProtocolEngineInitializer) this.getProperties()).getPassword();

		return enc;
	}

	/**
	 * A failure to store the value is logged and not thrown, so the caller cannot tell whether the
	 * password was changed.
	 */
	public void setPassword(String value) {
		try {
			((FileTransferProtocolEngineInitializer) this.getProperties()).setPassword(value);
		} catch (Throwable t) {
			Engine.log(t);
		}
	}

	public DispatchPacket callRemote(DispatchPacket dp) throws DataResourceException {

		DispatchPacket res = null;

		String url = null;
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();
		String remoteFileName = this.getRemoteFileName();

		// The file name is required. The host and directory may be absent, and an absent directory
		// is treated as empty.
		if (remoteFileName == null) {
			throw new DataResourceException("A valid filename must be supplied to call the remote FTP host.");
		}

		remoteFileName = StringValue.expandString(remoteFileName);

		int remotePort = this.getRemotePort();

		if (remoteDirectory == null) {
			remoteDirectory = "";
		}

		// A trailing slash is added before expansion. For example, "out" becomes "out/" and is
		// then expanded.
		if (remoteDirectory.length() > 0) {
			if (remoteDirectory.charAt(remoteDirectory.length() - 1) != '/') {
				remoteDirectory = remoteDirectory + "/";
			}

			remoteDirectory = StringValue.expandString(remoteDirectory);
		}

		String lidpw = "";
		String lid = this.getLoginId();


		if (lid != null && lid.length() > 0) {
			lidpw = lid;
			String encpw = this.getDecryptedPassword();
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}
		url = "ftp://" + (lidpw) + "@" + remoteHost + ":" + String.valueOf(remotePort) + "/" + remoteDirectory+remoteFileName;


		FileTransferProtocol clientSocket = new FileTransferProtocol("FTP Call Remote", url);

		try {
			clientSocket.sendObject(dp);
		} catch (DataResourceException des) {
			throw new DataResourceException("An error occurred while sending to remote protocol engine: " + des.getMessage(), des);
		}


		res = dp;

		return res;
	}

	private final void bind() throws InitializeException {
	}





	/**
	 * Same as getStaticInitializerString, but returns the initializer object instead of its XML.
	 */
	public static EngineInitializer getStaticInitializer() {
		try {
			EngineInitializer ei = null;

			ei = new FileTransferProtocolEngine().getDefaultEngineInitializer();

			return ei;
		} catch (BaseException ie) {
			return null;
		}
	}


	/**
	 * Clears session under the monitor, so the next connectSFTP opens a new one. ThreadDeath is
	 * rethrown so a stopped thread still stops; any other disconnect error is ignored.
	 */
	private void disconnectSFTP() {
		synchronized (criticalSection) {
			if (session != null) {
				try {
					session.disconnect();
					session = null;
				}
				catch (ThreadDeath tdd) {
					throw tdd;
				}
				catch (Throwable t2) {
				}


			}
		}

	}


	/**
	 * Returns a newly connected "sftp" channel on the shared session, creating the JSch instance
	 * and the session first when they are absent. The caller owns the channel and must disconnect
	 * it, while the session stays open for later calls. Every failure except ThreadDeath becomes a
	 * DataResourceException.
	 */
	private ChannelSftp connectSFTP(String lid, String encpw, String remoteHost, int remotePort) throws DataResourceException {

		synchronized (criticalSection) {
			try {
				if (jsch == null) {
					jsch = new JSch();
					// The known_hosts file under the user's home .ssh directory is loaded only if
					// it exists as a regular file; otherwise JSch starts with no known hosts.
					File knownHosts = new File(System.getProperty("user.home"), ".ssh" + File.separator + "known_hosts");
					if (knownHosts.isFile()) {
						jsch.setKnownHosts(knownHosts.getAbsolutePath());
					}
				}

				if (session == null) {

					// The password must be set before connect, because connect performs the login.
					session = jsch.getSession(lid, remoteHost, remotePort);

					session.setPassword(encpw);

					// A daemon thread lets the JVM exit even while the session stays open.
					session.setDaemonThread(true);

					session.connect();
					
					// Sets a keepalive interval of 2000 ms, once the session is connected.
					session.setServerAliveInterval(2000);
				}

				Channel channel = null;
				channel = session.openChannel("sftp");

				channel.connect();
				return (ChannelSftp) channel;
			}
			catch (ThreadDeath tdd) {
				throw tdd;
			}
			catch (Throwable t) {
				throw new DataResourceException("An error occurred with connecting via SFTP: " + t.getMessage(), t);
			}
		}

	}


	public byte[] getFile(String remoteFileName) throws DataResourceException {
		return this.getFile(remoteFileName, 0); //unlimited
	}

	/**
	 * Collects the whole download in memory through a byte-array stream and returns its contents.
	 */
	public byte[] getFile(String remoteFileName, int maxBytesToRead) throws DataResourceException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		BufferedOutputStream bos = new BufferedOutputStream(baos);

		getFileInternal(remoteFileName, maxBytesToRead, bos);

		return baos.toByteArray();
	}

	/**
	 * Streams the file at remoteDirectory plus remoteFileName into os. Under SFTP it makes two
	 * attempts, and the first failure drops the shared session so the second reconnects. Under FTP
	 * it first looks the name up in its parent directory, so a missing file gets a clear error
	 * before any retrieve.
	 */
	public void getFileInternal(String remoteFileName, int maxBytesToRead, OutputStream os)
	throws DataResourceException {

		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;


		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		// The password is decrypted once and used by both branches.
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}

		if (this.getUseSFTP()) {

			for (int i = 0; i < 2; i++) {


				// The directory is joined as is, so it needs its own trailing slash; "in" and
				// "a.txt" give "ina.txt".
				String dst = remoteDirectory + remoteFileName;

				try {

					ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);
					boolean received = false;

					try {
						// If get hands back no stream, received stays false, the loop makes a
						// second attempt, and after two such attempts the method ends in the "FTP
						// download failed." error below.
						InputStream is = c.get(dst);
						// no stream means another attempt is made
						if (is != null) {
							try {
								// maxBytesToRead caps the copy; the single-argument getFile passes
								// 0 for no limit.
								ArrayUtility.copyInputStream(is, os, null, maxBytesToRead);
							} finally {
								is.close();
							}
							received = true;
						}

					} finally {
						try {
							// The channel is closed on every path, while the session is kept for
							// the next call.
							c.disconnect();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t2) {
						}
					}

					if (received) {
						return;
					}

				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {

					// i is 0 on the first attempt, so the first failure only disconnects the
					// session and loops. A failure on the second attempt throws with its cause.
					if (i > 0) {
						throw new DataResourceException("SFTP failed when trying to download '" + dst + "': " + t.getMessage(), t);
					}
					disconnectSFTP();

				}

			}

			throw new DataResourceException("FTP download failed.");

		} else {

			String dst = remoteDirectory + remoteFileName;
			byte[] bytes = null;

			try {

				FTPClient ftpc = getFTPClient(remoteHost, remotePort, lid, encpw);

				try {
					// java.io.File is used only to split the remote path into parent and name. On
					// a platform whose separator is a backslash, the parent comes back with
					// backslashes, so they are turned into "/".
					File f = new File(dst);
					String pn = f.getParent();
					pn = StringValue.replaceAll(pn, "\\", "/");
					String n = f.getName();

					ftpc.setFileType(FTP.BINARY_FILE_TYPE);
					// The names listed for the parent are compared exactly with the file's name;
					// for example, dst "/in/a.txt" lists "/in" and looks for "a.txt".
					String[] names = ftpc.listNames(pn);
					boolean found = false;
					if (names != null && names.length > 0) {

						for (int i = 0; i < names.length; i++) {
							if (names[i].equals(n)) {
								found = true;
								break;
							}
						}

					}

					ftpc.setFileType(FTP.BINARY_FILE_TYPE);

					if (!found) {
						throw new DataResourceException("No such file called '" + dst + "' exists, or it couldn't be read.");
					}

					// Only reached after the name was found in the listing.
					InputStream isz = ftpc.retrieveFileStream(dst);

					try {
						ArrayUtility.copyInputStream(isz, os, null, maxBytesToRead);
					} finally {
						isz.close();
					}

				} finally {
					// The forced release disconnects the client after a download. The next
					// getFTPClient then finds it not connected and logs in again, which gives
					// every download a fresh connection.
					releaseFTPClient(ftpc, true);
				}
				return;

			} catch (IOException t) {

				throw new DataResourceException("FTP failed when trying to download '" + dst + "': " + t.getMessage(), t);

			}

		}

	}

	/**
	 * Returns a logged-in client in passive mode, connecting again when the cached one is no
	 * longer connected or no longer answers (a server closes an idle one). The key is host and
	 * port run together, so host "files" on port 21 gives "files21". The thread holds ftpLock
	 * until it calls releaseFTPClient.
	 */
	private FTPClient getFTPClient(String remoteHost, int remotePort, String loginId, String password)
	throws IOException {

		// Taken before the map lookup, so the map and the client it returns are used by one thread
		// at a time. On success the lock stays held and is released only by releaseFTPClient.
		ftpLock.lock();
		try {
		String key = remoteHost + String.valueOf(remotePort);


		FTPClient ftpc = (FTPClient) ftpClients.get(key);

		if (ftpc == null) {
			ftpc = new FTPClient();
			// The connect timeout is 20000 ms, that is 20 seconds.
			ftpc.setConnectTimeout(20000);
			ftpc.connect(remoteHost, remotePort);
			ftpc.login(loginId, password);
			ftpClients.put(key, ftpc);

		} else {
			// The same FTPClient object is disconnected and reconnected, so the map entry stays
			// valid.
			if (!ftpc.isConnected() || !answers(ftpc)) {
				ftpc.disconnect();
				ftpc.setConnectTimeout(20000);
				ftpc.connect(remoteHost, remotePort);
				ftpc.login(loginId, password);
			}

		}
		// Passive mode is set on every borrow, whether the client was reused or newly connected.
		ftpc.enterLocalPassiveMode();
		return ftpc;
		} catch (IOException | RuntimeException e) {
			// The caller never receives a client on failure and so cannot release one, which means
			// the lock has to be released here before the exception is rethrown.
			ftpLock.unlock();
			throw e;
		}

	}

	/**
	 * Sends a NOOP: a client whose connection the server closed still says it is connected.
	 */
	private static boolean answers(FTPClient ftpc) {
		try {
			// sendNoOp returns false for a reply that is not positive, and the catch turns a
			// closed connection into false as well.
			return ftpc.sendNoOp();
		} catch (IOException closed) {
			return false;
		}
	}

	/**
	 * Releases the lock but leaves the client connected and cached for the next borrower.
	 */
	private void releaseFTPClient(FTPClient ftpc) throws IOException {
		releaseFTPClient(ftpc, false);
	}

	/**
	 * With forceRelease the client is disconnected first. The unlock in finally still runs if
	 * disconnect throws, so a failed release cannot leave ftpLock held.
	 */
	private void releaseFTPClient(FTPClient ftpc, boolean forceRelease) throws IOException {

		try {
		if (forceRelease) {
			ftpc.disconnect();
		}
		} finally {
			ftpLock.unlock();
		}

	}


	/**
	 * Reads the remote file's modification time through the FTP MDTM command and returns it as
	 * epoch milliseconds. This method always uses FTP and does not consult UseSFTP.
	 */
	public long getFileDate(String remoteFileName)
	throws DataResourceException {

		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;


		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}



		String dst = remoteDirectory + remoteFileName;

		try {

			FTPClient ftpc = getFTPClient(remoteHost, remotePort, lid, encpw);

			try {

				String md = ftpc.getModificationTime(dst);

				System.out.println(md);

				// skip the reply code where the client leaves it in (commons-net 3 gives the time
				// alone), then read the time as yyyyMMddHHmmss
				int sp = md.indexOf(" ");
				
				if(sp == 0)
					throw new DataResourceException("The time returned '"+md+"' was not in a parsable format.");

				// The digits after any reply code are read by position: year 0-3, month 4-5, day
				// 6-7, hour 8-9, minute 10-11, and seconds from 12 to the end, which keeps any
				// fractional part. Fewer than 12 digits throws StringIndexOutOfBoundsException.
				md = md.substring(sp+1);
				
				
				String year = md.substring(0,4);
				String month = md.substring(4,6);
				String day = md.substring(6,8);
				
				String hr = md.substring(8,10);
				String m = md.substring(10,12);
				String s = md.substring(12);
				
				// MDTM gives the time in UTC, so the fields are read back as UTC, not in the JVM's
				// default time zone.
				Timestamp ts = Timestamp.valueOf(year+"-"+month+"-"+day+" "+hr+":"+m+":"+s);
				
				return ts.toLocalDateTime().toInstant(java.time.ZoneOffset.UTC).toEpochMilli();

			} finally {
				// Released without disconnecting, so the connection stays cached.
				releaseFTPClient(ftpc);
			}


		} catch (IOException t) {

			throw new DataResourceException("FTP failed when trying to download '" + dst + "': " + t.getMessage(), t);

		}

	}


	/**
	 * Returns the size listed for the file in its parent directory, and 0 when no entry has that
	 * name, so a missing file and an empty one give the same result. This method always uses FTP.
	 */
	public long getFileLength(String remoteFileName)
	throws DataResourceException {

		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;


		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}



		String dst = remoteDirectory + remoteFileName;

		try {

			FTPClient ftpc = getFTPClient(remoteHost, remotePort, lid, encpw);

			try {
				File f = new File(dst);
				String pn = f.getParent();
				String n = f.getName();
				pn = StringValue.replaceAll(pn, "\\", "/");

				Engine.log("^%%%%%%1:" + pn);

				// The parent is listed with full entries, which carry sizes, rather than with
				// names only.
				FTPFile[] names = ftpc.listFiles(pn);

				Engine.log("^%%%%%%2:" + names.length);
				if (names != null && names.length > 0) {
					boolean found = false;


					for (int i = 0; i < names.length; i++) {
						// Entries are matched by name only, and the first match returns at once.
						if (names[i].getName().equals(n)) {
							found = true;
							return names[i].getSize();
						}

					}

				}
				return 0;

			} finally {
				releaseFTPClient(ftpc);
			}


		} catch (IOException t) {

			throw new DataResourceException("FTP failed when trying to download '" + dst + "': " + t.getMessage(), t);

		}

	}
	/**
	 * Under SFTP it makes two attempts at rm, dropping the session after the first failure. Under
	 * FTP, when the delete is refused, a listing of the parent decides whether the error reports a
	 * missing file or a plain failed delete.
	 */
	public void deleteFile(String remoteFileName)
	throws DataResourceException {

		String url = null;
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;


		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}

		if (this.getUseSFTP()) {


			for (int mode = ChannelSftp.OVERWRITE, i = 0; i < 2; i++) {


				String dst = remoteDirectory + remoteFileName;

				try {

					ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);

					try {
						c.rm(dst);
					} finally {
						try {
							c.disconnect();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t2) {
						};
					}

					return;

				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {

					if (i >= 1) {
						throw new DataResourceException("SFTP failed when trying to delete '" + dst + "': " + t.getMessage(), t);
					}
					disconnectSFTP();
				}

			}

			throw new DataResourceException("FTP failed when trying to delete '" + remoteFileName + "' from '" + remoteHost + "'.");


		} else {

			String dst = remoteDirectory + remoteFileName;

			try {

				FTPClient ftpc = getFTPClient(remoteHost, remotePort, lid, encpw);

				try {

					// deleteFile returns false instead of throwing when the server refuses the
					// delete.
					boolean res = ftpc.deleteFile(dst);

					if (!res) {

						boolean exists = false;

						File f = new File(dst);
						String pn = f.getParent();
						pn = StringValue.replaceAll(pn, "\\", "/");
						String n = f.getName();

						// Only used to choose the error message. For example, "/in/a.txt" lists
						// "/in" and looks for "a.txt".
						String[] names = ftpc.listNames(pn);

						if (names != null && names.length > 0) {


							for (int i = 0; i < names.length; i++) {
								if (names[i].equals(n)) {
									exists = true;
									break;
								}

							}

						}

						if (!exists) {
							throw new DataResourceException("No such file called '" + dst + "' exists.");
						}

						throw new DataResourceException("FTP delete failed.");
					}
				} finally {
					releaseFTPClient(ftpc);
				}
				return;

			}catch (DataResourceException des) {
				throw new DataResourceException("FTP failed when trying to delete '" + dst + "' from '" + remoteHost + "': " + des.getMessage(), des);

			}catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable des) {
				throw new DataResourceException("FTP failed when trying to delete '" + remoteFileName + "' from '" + remoteHost + "': " + des.getMessage(), des);

			}

		}

	}



	/**
	 * Adds the full path of every non-directory entry under dst to al, descending into
	 * subdirectories when recurse is set. already records visited paths, which also keeps entries
	 * collected before a retry from being added twice. The outer loop retries the cd and ls up to
	 * five times, and the inner loop retries one entry up to ten times. A message containing "no
	 * such file" ends that step quietly.
	 */
	private void listFiles(ChannelSftp c, String dst, ArrayList al, HashMap already, String lid, String encpw, String remoteHost, int remotePort, boolean recurse) throws Throwable {

		for (int z = 0; z < 5; z++) {
			try {
				// ls is run on "*" after cd, so the names come back relative to dst.
				c.cd(dst);

				@SuppressWarnings("rawtypes")
				Vector v = c.ls("*");
				for (int i = 0; i < v.size(); i++) {

					for (int b = 0; b < 10; b++) {
						ChannelSftp.LsEntry le = (ChannelSftp.LsEntry) v.get(i);

						String n = le.getFilename();
						// "." and ".." are skipped, which also keeps the recursion from revisiting
						// dst or its parent.
						if (n != null && (n.equals(".") || n.equals(".."))) {
							break;
						}

						if (n != null) {
							// For example, dst "/in" and entry "a.txt" give "/in/a.txt".
							String fullName = dst + "/" + le.getFilename();

							try {

								if (already.containsKey(fullName)) {
									break;
								}
								already.put(fullName, fullName);
								// Directories are never added to al; they are only entered when
								// recurse is set.
								if (le.getAttrs().isDir()) {

									if (recurse) {
										listFiles(c, fullName, al, already, lid, encpw, remoteHost, remotePort, recurse);

									}
									break;


								}
								al.add(fullName);
								break;
							}
							catch (ThreadDeath tdd) {
								throw tdd;
							}
							catch (Throwable t) {
								// An entry that failed before being added is dropped from already
								// again, so the visited check does not skip the retry of that same
								// entry.
								if (already.containsKey(fullName) && !al.contains(fullName)) {
									already.remove(fullName);
								}

								String m = t.getMessage();
								if (m != null && m.toLowerCase().indexOf("no such file") >= 0) {
									break;
								}

								boolean reconnect = false;
								// The error text is matched in lower case. "session is down" waits
								// 5000 ms and forces a reconnect, and the fifth and later tries of
								// the same entry, where b is 4 or more, reconnect as well.
								if (m != null && m.toLowerCase().indexOf("session is down") >= 0) {
									Thread.sleep(5000);
									reconnect = true;
								}

								if (b >= 4) {
									reconnect = true;
								}

								if (reconnect) {
									try {
										c.disconnect();
									} catch (ThreadDeath tdd) {
										throw tdd;
									} catch (Throwable t2) {
									};

									try {
										disconnectSFTP();
									} catch (ThreadDeath tdd) {
										throw tdd;
									} catch (Throwable t2) {
									};

									// Makes up to ten connection attempts, pausing 2000 ms after
									// each failed one. If all ten fail, c is left null.
									for (int x = 0; x < 10; x++) {
										try {

											c = connectSFTP(lid, encpw, remoteHost, remotePort);
											break;

										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable t2) {
											c = null;

										}

										Thread.sleep(2000);
									}
								}

								if (z >= 9) {
									log("Failed 9 times. Continuing on. Original error: " + t.getMessage(), "error");
									break;

								}

							}

						}
					}
				}
				// Every entry was handled, so no further pass over dst is needed.
				break;
			} catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable t) {

				String m = t.getMessage();

				// A directory that cannot be found ends this listing without error, leaving al as
				// it stands.
				if (m != null && m.toLowerCase().indexOf("no such file") >= 0) {
					break;
				}

				if (m != null && m.toLowerCase().indexOf("session is down") >= 0) {
					Thread.sleep(5000);
				}


				// The fifth failed pass ends the listing with its error.
				if (z >= 4) {
					throw t;
				}

				// The first failed pass retries on the same channel. From the second failed pass
				// onward, both the channel and the session are reopened before trying again.
				if (z >= 1) {

					try {
						c.disconnect();
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable t2) {
					};

					disconnectSFTP();
					c = connectSFTP(lid, encpw, remoteHost, remotePort); //just try again later
				}

			}

		}

	}

	/**
	 * Collects the full paths of directories under dst into al. A directory is added before its
	 * children are visited, so a parent always precedes its subdirectories in the result. mask
	 * defaults to "*" and is passed unchanged to every level.
	 */
	private void listDirectories(ChannelSftp c, String dst, ArrayList al, HashMap already, String lid, String encpw, String remoteHost, int remotePort, boolean recurse, String mask) throws Throwable {

		for (int z = 0; z < 5; z++) {
			try {
				// The listing below is taken relative to dst, as in listFiles.
				c.cd(dst);

				if (mask == null) {
					mask = "*";
				}
				@SuppressWarnings("rawtypes")
				Vector v = c.ls(mask);
				for (int i = 0; i < v.size(); i++) {

					for (int b = 0; b < 10; b++) {
						ChannelSftp.LsEntry le = (ChannelSftp.LsEntry) v.get(i);

						String n = le.getFilename();
						if (n != null && (n.equals(".") || n.equals(".."))) {
							break;
						}

						if (n != null) {
							String fullName = dst + "/" + le.getFilename();

							try {

								if (already.containsKey(fullName)) {
									break;
								}

								already.put(fullName, fullName);
								if (le.getAttrs().isDir()) {
									al.add(fullName);

									if (recurse) {
										listDirectories(c, fullName, al, already, lid, encpw, remoteHost, remotePort, recurse, mask);
									}

								}

								break;
							}
							catch (ThreadDeath tdd) {
								throw tdd;
							}
							catch (Throwable t) {
								// As in listFiles, an entry that failed before being recorded is
								// forgotten again, so the retry of it is not skipped.
								if (already.containsKey(fullName) && !al.contains(fullName)) {
									already.remove(fullName);
								}

								String m = t.getMessage();
								if (m != null && m.toLowerCase().indexOf("no such file") >= 0) {
									break;
								}

								boolean reconnect = false;
								// "session is down" waits 5000 ms and reconnects, and so does any
								// entry failing a fifth time or more.
								if (m != null && m.toLowerCase().indexOf("session is down") >= 0) {
									Thread.sleep(5000);
									reconnect = true;
								}

								if (b >= 4) {
									reconnect = true;
								}

								if (reconnect) {
									try {
										c.disconnect();
									} catch (ThreadDeath tdd) {
										throw tdd;
									} catch (Throwable t2) {
									};

									try {
										disconnectSFTP();
									} catch (ThreadDeath tdd) {
										throw tdd;
									} catch (Throwable t2) {
									};

									for (int x = 0; x < 10; x++) {
										try {

											c = connectSFTP(lid, encpw, remoteHost, remotePort);
											break;

										} catch (ThreadDeath tdd) {
											throw tdd;
										} catch (Throwable t2) {
											c = null;

										}

										Thread.sleep(2000);
									}
								}

								if (z >= 9) {
									log("Failed 9 times. Continuing on. Original error: " + t.getMessage(), "error");
									break;

								}

							}

						}
					}
				}
				// Every entry was handled, so the outer retry loop ends.
				break;
			} catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable t) {

				String m = t.getMessage();

				if (m != null && m.toLowerCase().indexOf("no such file") >= 0) {
					break;
				}

				if (m != null && m.toLowerCase().indexOf("session is down") >= 0) {
					Thread.sleep(5000);
				}

				// The fifth failed pass over dst rethrows the error to getDirectoryNames.
				if (z >= 4) {
					throw t;
				}

				if (z >= 1) {

					try {
						c.disconnect();
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable t2) {
					};

					disconnectSFTP();
					c = connectSFTP(lid, encpw, remoteHost, remotePort); //just try again later
				}

			}

		}

	}

	public String[] getPathNames(String remoteDirName)
	throws DataResourceException {
		// Defaults to a recursive listing.
		return getPathNames(remoteDirName, true);
	}


	/**
	 * Lists file paths under remoteDirectory plus remoteDirName, and only under SFTP; with UseSFTP
	 * off it throws. The paths returned are full paths built from dst, as listFiles builds them.
	 */
	public String[] getPathNames(String remoteDirName, boolean recurse)
	throws DataResourceException {

		String url = null;
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;


		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}

		if (this.getUseSFTP()) {

			int mode = ChannelSftp.OVERWRITE;
			ArrayList al = new ArrayList();
			HashMap already = new HashMap();

			// The separators in remoteDirName are normalized with StringValue.replaceAll before it
			// is joined to the remote directory.
			remoteDirName = StringValue.replaceAll(remoteDirName, "\\", "/");
			remoteDirName = StringValue.replaceAll(remoteDirName, "//", "/");

			// Makes up to five attempts. al and already are created once, outside the loop, so
			// paths gathered by a failed attempt are kept and not listed again by the next one.
			for (int i = 0; i < 5; i++) {

				String dst = remoteDirectory + remoteDirName;

				// A leading "/" is added when missing. This check runs outside the try, so an
				// empty dst throws StringIndexOutOfBoundsException straight to the caller without
				// a retry.
				if (dst.charAt(0) != '/') {
					dst = "/" + dst;
				}

				try {

					ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);

					try {

						listFiles(c, dst, al, already, lid, encpw, remoteHost, remotePort, recurse);

					} finally {
						try {
							c.disconnect();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t2) {
						};
					}

					return (String[]) al.toArray(new String[0]);

				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {

					if (i >= 4) {
						throw new DataResourceException("SFTP failed when trying to get a list of files in remote directory '" + dst + "': " + t.getMessage(), t);
					}
					disconnectSFTP();
				}

			}

		}

		// Reached only when UseSFTP is off.
		throw new DataResourceException("Only SFTP is supported for deleting files.");

	}


	//only returns directory names
	public String[] getDirectoryNames(String remoteDirName)
	throws DataResourceException {
		return getDirectoryNames(remoteDirName, null, true);

	}

	/**
	 * Under SFTP it returns full directory paths, recursing and applying mask as asked. Under FTP
	 * it lists only remoteDirName itself, without the configured remote directory, and returns
	 * bare entry names, ignoring mask and recurse.
	 */
	public String[] getDirectoryNames(String remoteDirName, String mask, boolean recurse)
	throws DataResourceException {

		String url = null;
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;


		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}

		if (this.getUseSFTP()) {

			int mode = ChannelSftp.OVERWRITE;
			ArrayList al = new ArrayList();
			HashMap already = new HashMap();

			remoteDirName = StringValue.replaceAll(remoteDirName, "\\", "/");
			remoteDirName = StringValue.replaceAll(remoteDirName, "//", "/");

			// Five attempts share one al and one already, as in getPathNames.
			for (int i = 0; i < 5; i++) {

				String dst = remoteDirectory + remoteDirName;

				if (dst.charAt(0) != '/') {
					dst = "/" + dst;
				}

				try {

					ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);

					try {

						listDirectories(c, dst, al, already, lid, encpw, remoteHost, remotePort, recurse, mask);

					} finally {
						try {
							c.disconnect();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t2) {
						};
					}

					return (String[]) al.toArray(new String[0]);

				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {

					if (i >= 4) {
						throw new DataResourceException("SFTP failed when trying to get a list of files in remote directory '" + dst + "': " + t.getMessage(), t);
					}
					disconnectSFTP();
				}

			}

			return null;

		} else {

			String dst = remoteDirName;

			try {

				FTPClient ftpc = getFTPClient(remoteHost, remotePort, lid, encpw);

				try {

					// FTPClient.listDirectories keeps only the entries that are directories.
					FTPFile[] names = ftpc.listDirectories(dst);

					Engine.log("*******2:" + names.length);

					ArrayList al = new ArrayList();

					if (names != null && names.length > 0) {
						boolean found = false;


						for (int i = 0; i < names.length; i++) {

							al.add(names[i].getName());

						}

					}

					return (String[]) al.toArray(new String[0]);

				} finally {
					releaseFTPClient(ftpc);
				}

			} catch (IOException t) {

				throw new DataResourceException("FTP failed when trying to download '" + dst + "': " + t.getMessage(), t);

			}

		}

	}



	/**
	 * Removes remoteDirectory + remoteDirName. A directory that still has entries is left in place
	 * without error; under SFTP one already gone only logs a warning. Under plain FTP a
	 * refused removal is followed by a listing, so the error says whether the directory existed.
	 */
	public void removeDirectory(String remoteDirName)
	throws DataResourceException {

		String url = null;
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();

		int remoteTryCount = 1;
		boolean breakOut = false;


		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}

		if (this.getUseSFTP()) {


			// Makes two attempts: the first failure drops the shared session, and the second
			// throws.
			for (int mode = ChannelSftp.OVERWRITE, i = 0; i < 2; i++) {


				String dst = remoteDirectory + remoteDirName;

				try {

					ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);

					try {
						@SuppressWarnings("rawtypes")
						Vector v = c.ls(dst);
						// only remove the directory when it holds nothing beyond "." and ".."
						if (v == null || v.size() <= 2) {
							c.rmdir(dst);
						}

					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable t) {
						String m = t.getMessage();
						if (m != null && m.toLowerCase().indexOf("no such file") >= 0) {
							log(t, "warning");
						} else {
							throw t;
						}
					} finally {
						try {
							c.disconnect();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t2) {
						};
					}

					return;

				} catch (ThreadDeath tdd) {
					throw tdd;
				} catch (Throwable t) {

					if (i > 0) {
						throw new DataResourceException("SFTP failed when trying to delete remote directory '" + dst + "': " + t.getMessage(), t);
					}
					disconnectSFTP();
				}


			}

			return;


		} else {

			String dst = remoteDirectory + remoteDirName;

			try {

				FTPClient ftpc = getFTPClient(remoteHost, remotePort, lid, encpw);

				try {

					// only remove the directory when it holds nothing
					String[] entries = ftpc.listNames(dst);
					// A non-empty listing makes res true without calling removeDirectory, so for
					// example three names listed means nothing is removed and no error is raised.
					boolean res = (entries != null && entries.length > 0) || ftpc.removeDirectory(dst);

					if (!res) {

						boolean exists = false;

						File f = new File(dst);
						String pn = f.getParent();
						pn = StringValue.replaceAll(pn, "\\", "/");
						String n = f.getName();

						// Directories rather than names are listed here, so a file with the same
						// name does not count as the directory existing.
						FTPFile[] names = ftpc.listDirectories(pn);

						if (names != null && names.length > 0) {


							for (int i = 0; i < names.length; i++) {
								if (names[i].getName().equals(n)) {
									exists = true;
									break;
								}

							}

						}

						if (!exists) {
							throw new DataResourceException("No such directory called '" + dst + "' exists.");
						}

						throw new DataResourceException("FTP delete failed.");
					}
				} finally {
					releaseFTPClient(ftpc);
				}
				return;

			}catch (DataResourceException des) {
				throw new DataResourceException("FTP failed when trying to delete '" + dst + "' from '" + remoteHost + "': " + des.getMessage(), des);

			}catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable des) {
				throw new DataResourceException("FTP failed when trying to delete '" + remoteDirName + "' from '" + remoteHost + "': " + des.getMessage(), des);

			}

		}

	}



	/**
	 * Under SFTP it renames up to four times, creating the destination's parent first. The fourth
	 * failure falls back to downloading the file, uploading it, deleting the source and removing
	 * the source's parent directory. If that fallback also fails, its error is dropped and the
	 * rename error is thrown. Under FTP the copy path is always used.
	 */
	public void moveFile(String source, String destination)
	throws DataResourceException {

		if (source == null || source.length() <= 0) {
			throw new DataResourceException("The file to move with FTP must have a file name supplied.");
		}

		if (destination == null || destination.length() <= 0) {
			throw new DataResourceException("The file to move with FTP must have a file name supplied.");
		}

		String remoteFileName = new File(source).getName();
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String url = null;

		String lid = this.getLoginId();

		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();
		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}
		url = "ftp://";
		if (lidpw != null && lidpw.length() > 0) {
			url = url + lidpw + "@";
		}

		url = url + remoteHost + ":" + String.valueOf(remotePort) + remoteFileName;


		if (this.getUseSFTP()) {
			for (int z = 0; z < 4; z++) {
				String dst = destination;
				try {

					File f = new File(dst);
					String par = f.getParent();
					par = StringValue.replaceAll(par, "\\", "/");

					ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);

					try {

						// The destination's parent must exist before rename can put the file
						// there.
						mkdir(par, c);

						c.rename(source, dst);
					} finally {
						try {
							c.disconnect();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t2) {
						}

					}

					return; //assume it worked if there's no exception


				} catch (ThreadDeath tdd) {
					throw tdd;
				}catch (Throwable t) {
					// on the last try, fall back to copying the file and deleting the source
					if (z >= 3) {
						try {
							byte[] bs = getFile(source);
							moveFile(bs, source, destination);
							return;

						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t2) {
						}

						throw new DataResourceException("SFTP failed when trying to rename '" + source + "' to '" + dst + "' on '" + remoteHost + "': " + t.getMessage(), t);
					}

					// The shared session is dropped before the next rename attempt, so the retry
					// reconnects.
					disconnectSFTP();

				}
			}
		} else {
			byte[] bs = getFile(source);
			moveFile(bs, source, destination);

		}



	}



	/**
	 *
	 * @param bytes - the bytes for the file.
	 * @param source - the original source file name
	 * @param destination - the destination filename.
	 * @throws DataResourceException
	 */
	public void moveFile(byte[] bytes, String source, String destination)
	throws DataResourceException {
		byte[] bs = bytes;

		sendFile(destination, bs);

		deleteFile(source);

		// clean up empty directories too
		File sf = new File(source);
		String par = sf.getParent();

		if (par != null && par.length() > 0) {
			removeDirectory(par);
		}

	}




	//this is the simple one that just takes a file and sends it to the remote host.
	public void sendFile(String file)
	throws DataResourceException {
		// Passes a single-element array to sendFiles, so the remote name follows sendFiles' naming
		// rules.
		String[] files = new String[1];
		files[0] = file;

		sendFiles(files);
	}

	/**
	 * Writes bytes to fileName on the remote host. Under SFTP it makes up to four attempts,
	 * creating the parent directories first. Under FTP it creates each parent level top-down on a
	 * borrowed client and stores the file in binary mode, throwing when storeFile reports failure.
	 */
	public void sendFile(String fileName, byte[] bytes)
	throws DataResourceException {

		if (fileName == null || fileName.length() <= 0) {
			throw new DataResourceException("The file to send with FTP must have a file name supplied.");
		}

		if (bytes == null) {
			throw new DataResourceException("The file to send with FTP must have some bytes set.");
		}

		String remoteFileName = new File(fileName).getName();
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String url = null;

		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			try {
				// The login and password are URL-encoded as UTF-8 here, so characters such as "@"
				// or ":" stay inside the credentials part of the URL.
				lidpw = URLEncoder.encode(lid, "UTF-8");
				if (encpw != null) {
					lidpw = lidpw + ":" + URLEncoder.encode(encpw, "UTF-8");
				}
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}
		}

		url = "ftp://";
		if (lidpw != null && lidpw.length() > 0) {
			url = url + lidpw + "@";
		}

		url = url + remoteHost + ":" + String.valueOf(remotePort) + remoteFileName;


		if (this.getUseSFTP()) {

			for (int z = 0; z < 4; z++) {

				int mode = ChannelSftp.OVERWRITE;

				// A new stream is built on each attempt, so a retry resends from the first byte
				// instead of from where a failed put stopped.
				ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
				BufferedInputStream bis = new BufferedInputStream(bais);

				try {
					String dst = fileName;
					try {


						File f = new File(dst);
						String par = f.getParent();
						par = StringValue.replaceAll(par, "\\", "/");

						ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);

						try {

							mkdir(par, c);
							// OVERWRITE replaces a remote file that already exists.
							c.put(bis, dst, mode);
						} finally {
							try {
								c.disconnect();
							} catch (ThreadDeath tdd) {
								throw tdd;
							} catch (Throwable t2) {
							}
						}

						return; //assume it worked if there's no exception

					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable t) {

						// The fourth failure, at z equal to 3, throws; earlier ones drop the
						// session and retry.
						if (z >= 3) {
							throw new DataResourceException("SFTP failed when trying to upload '" + dst + "' to '" + remoteHost + "': " + t.getMessage(), t);
						}
						disconnectSFTP();

					}

				} finally {


					try {
						bis.close();
						bais.close();
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable t) {
					}
				}

			}
		} else {


			try {
				FTPClient ftpc = getFTPClient(remoteHost, remotePort, lid, encpw);

				try {

					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					BufferedInputStream bis = new BufferedInputStream(bais);

					// For example, "a/b/c.txt" gives "/a" and then "/a/b", so each parent is made
					// before its child.
					String[] dirs = getFlattenedDirs(fileName);

					if (dirs != null && dirs.length > 0) {

						for (int i = 0; i < dirs.length; i++) {

							// The result is only logged, so a directory that already exists, and
							// so cannot be made, does not stop the upload.
							boolean made = ftpc.makeDirectory(dirs[i]);
							Engine.log("!@@@@@@@@@2a:"+dirs[i]);
							Engine.log("!@@@@@@@@@2:"+made);

						}
					}

					// Binary mode keeps the bytes unchanged; ASCII mode could convert line endings
					// in transit.
					ftpc.setFileType(FTP.BINARY_FILE_TYPE);
					boolean res = ftpc.storeFile(fileName, bis);
					bis.close();
					bais.close();
					Engine.log("!@@@@@@@@@3a:"+fileName);
					Engine.log("!@@@@@@@@@3:"+res);
					if (!res) {
						throw new DataResourceException("FTP upload failed.");
					}
				} finally {
					// Released without disconnecting, so the client stays cached for reuse.
					releaseFTPClient(ftpc);
				}

				return;

			} catch (DataResourceException des) {
				throw new DataResourceException("FTP failed when trying to upload '" + fileName + "' to '" + remoteHost + "': " + des.getMessage(), des);

			}catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable des) {
				throw new DataResourceException("FTP failed when trying to upload '" + fileName + "' to '" + remoteHost + "': " + des.getMessage(), des);

			}

		}
	}

	// returns every parent directory path of the file, from the top down
	public String[] getFlattenedDirs(String fileName) {
		{
			// The path gets a leading "/" and its separators are normalized. Every prefix that
			// ends just before a "/" after position 0 is then collected: "a/b/c.txt" becomes
			// "/a/b/c.txt", with slashes at 2 and 4, giving "/a" and "/a/b". A name with no parent
			// gives an empty array, and an empty name throws on charAt(0).
			ArrayList al = new ArrayList();
			int count = 0;

			fileName = StringValue.replaceAll(fileName, "\\", "/");
			fileName = StringValue.replaceAll(fileName, "//", "/");

			int last = 0;

			if (fileName.charAt(0) != '/') {
				fileName = '/' + fileName;
			}

			for (int x = 0; x < fileName.length(); x++) {
				if (fileName.charAt(x) == '/' && x > 0) {
					String sub = fileName.substring(0, x);

					al.add(sub);
					last = x + 1;
				}
			}
			return (String[]) al.toArray(new String[0]);

		}

	}

	/**
	 * Under SFTP it makes one attempt, since the stream is read once. Under FTP it reads the whole
	 * stream into memory and sends it through FileTransferProtocol to the built URL.
	 */
	public void sendFile(String fileName, InputStream is)
	throws DataResourceException {

		if (fileName == null || fileName.length() <= 0) {
			throw new DataResourceException("The file to send with FTP must have a file name supplied.");
		}

		if (is == null) {
			throw new DataResourceException("The file to send with FTP must have an InputStream provided.");
		}

		String remoteFileName = new File(fileName).getName();
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}


		String url = null;

		String lid = this.getLoginId();

		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();
		String lidpw = "";

		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}
		url = "ftp://";
		if (lidpw != null && lidpw.length() > 0) {
			url = url + lidpw + "@";
		}

		url = url + remoteHost + ":" + String.valueOf(remotePort) + "/" + fileName;


		if (this.getUseSFTP()) {
			int mode = ChannelSftp.OVERWRITE;

			String dst = fileName;
			try {

				File f = new File(dst);
				String par = f.getParent();
				par = StringValue.replaceAll(par, "\\", "/");

				ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);

				try {

					mkdir(par, c);
					c.put(is, dst, mode);
				} finally {
					try {
						c.disconnect();
					} catch (ThreadDeath tdd) {
						throw tdd;
					} catch (Throwable t2) {
					}

				}


			} catch (ThreadDeath tdd) {
				throw tdd;
			} catch (Throwable t) {
				throw new DataResourceException("SFTP failed when trying to upload '" + dst + "' to '" + remoteHost + "': " + t.getMessage(), t);
			}
		} else {

			FileTransferProtocol clientSocket = new FileTransferProtocol("FTP Call Remote", url);

			byte[] bytes = null;

			try {
				bytes = ArrayUtility.inputStreamToByteArray(is);
			} catch (IOException ioe) {
				throw new DataResourceException(ioe.getMessage(), ioe);
			}

			try {
				clientSocket.sendObject(bytes);
			} catch(DataResourceException des) {
				throw new DataResourceException("FTP failed when trying to upload '" + fileName + "' to '" + remoteHost + "': " + des.getMessage(), des);
			} catch(ThreadDeath tdd) {
				throw tdd;
			} catch(Throwable des) {
				throw new DataResourceException("FTP failed when trying to upload '" + fileName + "' to '" + remoteHost + "': " + des.getMessage(), des);
			}


		}

	}







	/**
	 * Makes sure the whole path exists on the remote side by starting the walk from the full path
	 * itself.
	 */
	public void mkdir(String remoteDirectory, ChannelSftp c)
	throws DataResourceException {

		mkdirRecursively(remoteDirectory, remoteDirectory, c);

	}

	private boolean exists(String path, ChannelSftp c) {

		try {
			// lstat does not follow links, so a symbolic link counts as existing even when its
			// target does not. Any error is read as "does not exist".
			SftpATTRS s = c.lstat(path); //doesn't follow links.
			if (s == null) {
				return false;
			} else {
				return true;
			}
		} catch (ThreadDeath tdd) {
			throw tdd;
		} catch (Throwable t) {

			return false;
		}
	}

	/**
	 * Walks up from currentPath, cutting off its last "/" segment each time, until an existing
	 * ancestor is found, then creates each missing level down to fullPath. For example, with
	 * fullPath "/a/b/c" and only "/a" present, it checks "/a/b/c", then "/a/b", then finds "/a".
	 * "/b/c" is left over, and it makes "/a/b/" and then "/a/b/c/". A failure to make one of these
	 * levels is logged and the rest are still tried.
	 */
	private void mkdirRecursively(String currentPath, String fullPath,
			ChannelSftp c)
	throws DataResourceException {


		String remoteFileSeparator = "/";


		if (this.exists(currentPath, c)) {


			String missingDirectoryPath = fullPath.substring(currentPath.length());
			String[] directories = missingDirectoryPath.split(remoteFileSeparator);
			String directory = currentPath + remoteFileSeparator;
			for (int i = 0; i < directories.length; i++) {

				if (directories[i] != null && directories[i].length() > 0) {

					directory = directory + directories[i] + remoteFileSeparator;

					try {
						c.mkdir(directory);
					} catch (ThreadDeath tdd) {
						throw tdd;
					}catch (Throwable t) {
						DataResourceException dre = new DataResourceException("Error creating remote ftp directory: '" + directory + "': " + t.getMessage(), t);
						Engine.log(dre);
					}
				}
			}

		} else {

			int nextSeparatorIndex = currentPath.lastIndexOf(remoteFileSeparator);

			// With no ancestor found and no "/" left after position 0, as in "/a" or "a", the top
			// level is created directly and the walk restarts from fullPath. A failure here throws
			// instead of being logged.
			if (nextSeparatorIndex <= 0) {
				try {
					c.mkdir(currentPath);
					mkdirRecursively(fullPath, fullPath, c); //now create the other dirs
				} catch (ThreadDeath tdd) {
					throw tdd;
				}catch (Throwable t) {
					DataResourceException dre = new DataResourceException("Error creating remote ftp directory: '" + currentPath + "': " + t.getMessage(), t);
					Engine.log(dre);

					throw new DataResourceException("Failed to auto-create directory '" + fullPath + "'");
				}
			} else {
				currentPath = currentPath.substring(0, nextSeparatorIndex);
				mkdirRecursively(currentPath, fullPath, c);
			}
		}
	}


	/**
	 * Uploads each local file in turn. A null array does nothing, but a null element throws. The
	 * remote name is the local file's base name unless UseRemoteFileName is on and RemoteFileName
	 * is set; then it is that name with a counter prefix, bumped while a file of that name already
	 * exists.
	 */
	public void sendFiles(String[] files)
	throws DataResourceException {

		if (files == null) {
			return; //do nothing
		}



		String url = null;
		String remoteHost = this.getRemoteHostName();

		if (remoteHost != null) {
			remoteHost = StringValue.expandString(remoteHost);
		}

		String remoteDirectory = this.getRemoteDirectory();

		// numbers the remote file name when it has to be unique
		int remoteTryCount = 1;
		boolean breakOut = false;


		String lid = this.getLoginId();
		int remotePort = this.getRemotePort();
		String encpw = this.getDecryptedPassword();

		String lidpw = "";
		if (lid != null && lid.length() > 0) {
			lid = StringValue.expandString(lid);
			lidpw = lid;
			if (encpw != null) {
				lidpw = lidpw + ":" + encpw;
			}

		}


		for (int s = 0; s < files.length; s++) {
			String remoteFileName = files[s];

			for (int i = 0; i < Integer.MAX_VALUE; i++) { //loop until a remote file name without a conflict is found

				// Each pass starts again from the local path, so the counter prefix is never
				// stacked on an earlier pass's name.
				remoteFileName = files[s];

				if (!getDetectExistingRemoteFileNames()) {
					breakOut = true; //if we aren't checking for conflicts then we should break out immediately.
				}

				if (remoteFileName == null) {
					throw new DataResourceException("A valid filename must be supplied to call the remote FTP host.");
				}
				if (!this.getUseRemoteFileName()) {
					remoteFileName = FileUtility.getFileName(remoteFileName);
					breakOut = true;
				} else {
					if (getRemoteFileName() != null && getRemoteFileName().length() > 0) {
						// Example: with the counter at 1 and RemoteFileName "rpt.csv" the name is
						// "1_rpt.csv", and when that exists the next pass tries "2_rpt.csv".
						remoteFileName = String.valueOf(remoteTryCount) + "_" + this.getRemoteFileName();
						remoteFileName = StringValue.expandString(remoteFileName);
					} else {
						remoteFileName = FileUtility.getFileName(remoteFileName);
						breakOut = true;

					}
				}



				if (remoteDirectory == null) {
					remoteDirectory = "";
				}

				// remoteDirectory is reassigned and kept across passes and files, so the separator
				// is added only once. The separator is the local platform's File.separatorChar.
				if (remoteDirectory.length() > 0) {
					if (remoteDirectory.charAt(remoteDirectory.length() - 1) != '/' &&
							remoteDirectory.charAt(remoteDirectory.length() - 1) != '\\') {
						remoteDirectory = remoteDirectory + File.separatorChar;
					}

					remoteDirectory = StringValue.expandString(remoteDirectory);
				}

				url = "ftp://";
				if (lidpw != null && lidpw.length() > 0) {
					url = url + lidpw + "@";
				}
				boolean leadingSlash = false;

				// A leading backslash is dropped, and a leading "/" is kept and marked so that the
				// URL below does not double it.
				if (remoteDirectory.length() > 0 && (remoteDirectory.charAt(0) == '\\' || remoteDirectory.charAt(0) == '/')) {
					if (remoteDirectory.charAt(0) == '\\') {
						remoteDirectory = remoteDirectory.substring(1); } //get rid of the first slash
					else {
						leadingSlash = true;
					}

				}

				// For both "/out/" and "out/", with host "h" and port 21, the URL ends in
				// "h:21/out/1_rpt.csv".
				if (leadingSlash) { //note the lack of slash!
					url = url + remoteHost + ":" + String.valueOf(remotePort) + remoteDirectory + remoteFileName;
				} else {
					url = url + remoteHost + ":" + String.valueOf(remotePort) + "/" + remoteDirectory + remoteFileName;
				}


				if (!breakOut) {
					// a negative size means no remote file has this name yet
					int avail = FileTransferProtocol.getAvailableSize(url);


					if (avail < 0) {
						break;
					} else {
						remoteTryCount++;
					}
				} else {
					break;
				}
			}

			// The counter carries on across files, so after the first file took "1_", the next one
			// starts at "2_".
			remoteTryCount++;

			byte[] bytes = null;
			try {
				bytes = FileUtility.read(files[s]);
			} catch (ThreadDeath tdd) {
				throw tdd;
			}catch (Throwable t) {
				throw new DataResourceException("The file named '" + files[s] + "' could not be read.");
			}

			// Under SFTP it makes two attempts, putting the bytes at remoteDirectory plus the
			// remote name with OVERWRITE. No directories are created, so the remote directory must
			// already exist.
			if (this.getUseSFTP()) {
				for (int z = 0; z < 2; z++) {

					int mode = ChannelSftp.OVERWRITE;

					ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
					BufferedInputStream bis = new BufferedInputStream(bais);

					try {
						String dst = remoteDirectory + remoteFileName;
						try {

							ChannelSftp c = connectSFTP(lid, encpw, remoteHost, remotePort);

							try {
								c.put(bis, dst, mode);
							} finally {
								try {
									c.disconnect();
								} catch (ThreadDeath tdd) {
									throw tdd;
								} catch (Throwable t2) {
								}
							}

							break; //assume it worked if there's no exception

						} catch (ThreadDeath tdd) {
							throw tdd;
						}catch (Throwable t) {

							if (z > 0) {
								throw new DataResourceException("SFTP failed when trying to upload '" + files[s] + "' to '" + remoteHost + "': " + t.getMessage(), t);
							}
							disconnectSFTP();

						}

					} finally {


						try {
							bis.close();
							bais.close();
						} catch (ThreadDeath tdd) {
							throw tdd;
						} catch (Throwable t) {
						}
					}

				}



			} else {




				// Under FTP the bytes go to the URL built during naming.
				FileTransferProtocol clientSocket = new FileTransferProtocol("FTP Call Remote", url);

				try {
					clientSocket.sendObject(bytes);
				} catch(DataResourceException des) {
					throw new DataResourceException("FTP failed when trying to upload '" + files[s] + "' to '" + remoteHost + "': " + des.getMessage(), des);
				} catch(ThreadDeath tdd) {
					throw tdd;
				}catch(Throwable des) {
					throw new DataResourceException("FTP failed when trying to upload '" + files[s] + "' to '" + remoteHost + "': " + des.getMessage(), des);
				}


			}

		}



	}





	public static String getVersion() {
		return "1.1.1";
	}

	public String getLicenseName() {
		return "File Transfer Protocol Engine";
	}

	/**
	 * The arguments are an engine name, an option and one or more file names. "send" uploads the
	 * files with sendFiles; any other option downloads each name and writes it to the working
	 * directory under its base name. With fewer than three arguments the engine is only
	 * constructed and shut down.
	 */
	public static void main(String[] args) {

		/* Sample commands:
		 *
		 * FTPEngine ftpe1 send c:\temp\1.gif
		 *
		 * FTPEngine ftpe1 receive c:\temp\foo.gif
		 *
		 *
		 */

		if (args.length < 1) {
			System.out.println("Usage: FTPEngine <engineName> %option% <file1> <file2> ...");
			System.out.println("%option%=send or receive");
			return;
		}

		try {

			LicenseEngine.mp = "ftpe";

			FileTransferProtocolEngine ne = new FileTransferProtocolEngine(args[0]);

			if (args.length > 2) {

				// The engine name and then the option are removed, leaving only the file names.
				args = (String[]) ArrayUtility.removeFromArray(args, 0);
				String option = args[0];
				args = (String[]) ArrayUtility.removeFromArray(args, 0);

				if (args.length > 0) {
					if (option.equalsIgnoreCase("send")) {
						ne.sendFiles(args);
					} else {

						for (int i = 0; i < args.length; i++) {
							String remoteFileName = args[i];
							byte[] bs = ne.getFile(remoteFileName);
							FileUtility.write(new File(remoteFileName).getName(), bs);
							System.out.println("Downloaded " + bs.length + " bytes.");

						}

					}

				}
			}




			// Shutting down closes the shared SFTP session.
			ne.shutDown();

		} catch (Throwable t) {
			Engine.log(t);
		}

	}

	// PRIVATE



	static Class guiPanelClass;


	/**
	 * ClassNotFoundException becomes a NoClassDefFoundError whose cause is the original exception.
	 * rethrow then throws it without wrapping, so callers need no throws clause.
	 */
	static Class classForName(String className){
		try {
			try {
				return Class.forName(className);
			}catch (ClassNotFoundException class1) {
				throw (new NoClassDefFoundError()).initCause(class1);
			}
		}catch (Throwable t) {
			throw rethrow(t);
		}
	}

	// throws the given throwable without wrapping it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable ex) throws T {
		// The cast to T is erased at runtime, so the original throwable, checked or not, is thrown
		// without being declared. The RuntimeException return type exists only so callers can
		// write "throw rethrow(t)".
		throw (T) ex;
	}

}
