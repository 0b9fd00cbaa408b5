package com.qualabex.hadoop;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SealedObject;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.LocalFileSystem;
import org.apache.hadoop.security.UserGroupInformation;
import org.apache.log4j.Logger;

public class DFConfiguration {
	private static final Logger logger = Logger.getLogger(DFConfiguration.class);
	public static String HTTP_JT_PROPERTY_KEY = "mapreduce.jobtracker.http.address";
	private static String OLD_HTTP_JT_PROPERTY_KEY = "mapred.job.tracker.http.address";
	public static String HTTP_DFS_KEY = "dfs.namenode.http-address";
	public static String HTTP_DFS_SEC_KEY = "dfs.namenode.secondary.http-address";
	private static String OLD_HTTP_DFS_KEY = "dfs.http.address";
	private static String OLD_HTTP_DFS_SEC_KEY = "dfs.secondary.http.address";
	private static String JT_IPC_ADDRESS = "mapreduce.jobtracker.address";
	private static String OLD_JT_IPC_ADDRESS = "mapred.job.tracker";

	private Configuration _conf;
	private File _tempDirectory;
	private File _configFile;
	private boolean _isSetup;
	private ClassLoader _classLoader;
	private boolean _verbose;
	private FileSystem _hdfs;
	private LocalFileSystem _localFS;
	private String _remoteUserName;
	private SealedObject _remotePassword;
	private SecretKey key;
	private Cipher cipher;
	/**
	 * Create a new configuration object with an empty configuration
	 * 
	 * @throws IOException
	 * @throws InvalidAlgorithmParameterException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeyException 
	 * @throws NoSuchAlgorithmException 
	 */
	public DFConfiguration() throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidAlgorithmParameterException {
		// An empty configuration with a 2048-byte copy buffer; a null stream adds no resource.
		this(null,2048);
	}

	/**
	 * Create a new configuration object based on the contents of the referenced
	 * configuration input stream.
	 * 
	 * @param inputStream
	 *            An input stream representation of configuration XML.
	 * @param buffer_size
	 *            Buffer size of bytes to read from input stream in one read.
	 * @throws IOException
	 *             if the configuration file cannot be written for some reason.
	 * @throws NoSuchAlgorithmException 
	 * @throws NoSuchPaddingException 
	 * @throws InvalidKeyException 
	 * @throws InvalidAlgorithmParameterException 
	 */
	public DFConfiguration(InputStream inputStream,
			int buffer_size) throws IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, InvalidAlgorithmParameterException {
		this._conf = new Configuration();
		this._isSetup = false;
		addResource(inputStream, buffer_size );
		// The cipher is initialised with a random 12-byte IV and 128-bit tag (setRemotePassword
		// takes a fresh IV for each sealing), and its key is kept so getRemotePassword can unseal
		// what setRemotePassword sealed.
		cipher = Cipher.getInstance("AES/GCM/NoPadding");
		final byte[] initVector = new byte[GCM_IV_LENGTH];
    	SecureRandom rnd = new SecureRandom();
    	rnd.nextBytes(initVector );
    	// The tag length is given in bits: 16 bytes times 8 gives 128.
    	GCMParameterSpec spec = new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, initVector );
    	key = generateKey();
		cipher.init(Cipher.ENCRYPT_MODE, key, spec );

	}
	public static SecretKey generateKey() {
		try {
			KeyGenerator kgen = KeyGenerator.getInstance("AES");
	        // A fresh 128-bit AES key per call; a sealed password can only be opened by the
	        // instance whose key sealed it.
	        kgen.init(128);
	        return kgen.generateKey();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/**
	 * 
	 * @return Hadoop HTTP DFS address string
	 */
	public String getDFSHTTPAddress() {
		// The newer property name is checked first, then the older name.
		if (isPropertySet(HTTP_DFS_KEY)) {
			return getValue(HTTP_DFS_KEY);
		} else if (isPropertySet(OLD_HTTP_DFS_KEY)) {
			return getValue(OLD_HTTP_DFS_KEY);
		}
		return null;
	}

	/**
	 * 
	 * @return Hadoop Secondary HTTP DFS address string
	 */
	public String getDFSSecHTTPAddress() {
		if (isPropertySet(HTTP_DFS_SEC_KEY)) {
			return getValue(HTTP_DFS_SEC_KEY);
		} else if (isPropertySet(OLD_HTTP_DFS_SEC_KEY)) {
			return getValue(OLD_HTTP_DFS_SEC_KEY);
		}
		return null;
	}

	/**
	 * 
	 * @return Hadoop Job Tracker HTTP address string
	 */
	public String getJobTrackerHTTPAddress() {
		if (isPropertySet(HTTP_JT_PROPERTY_KEY)) {
			return getValue(HTTP_JT_PROPERTY_KEY);
		} else if (isPropertySet(OLD_HTTP_JT_PROPERTY_KEY)) {
			return getValue(OLD_HTTP_JT_PROPERTY_KEY);
		}
		// With no HTTP address set, the host is taken from the IPC address and port 50030 is used,
		// e.g. "host:9001" becomes "host:50030".
		String jobMachine = "";
		if (isPropertySet(JT_IPC_ADDRESS)) {
			jobMachine = getValue(JT_IPC_ADDRESS);
		} else if (isPropertySet(OLD_JT_IPC_ADDRESS)) {
			jobMachine = getValue(OLD_JT_IPC_ADDRESS);
		}
		if ((jobMachine
				.indexOf(":")) > 0) {
			// An IPC address without a host and colon, such as "local", gives no HTTP address.
			jobMachine = jobMachine.substring(0, jobMachine.indexOf(":"));
			jobMachine = jobMachine + ":50030";
			return jobMachine;
		}
		return null;
	}

	/**
	 * Get configuration file, or null if it doesn't exist.
	 * 
	 * @return
	 */
	public File getConfigFile() {
		return _configFile;
	}

	/**
	 * Get configuration file path, or null if it doesn't exist.
	 * 
	 * @return
	 */
	public String getConfigFilePath() {
		return _configFile != null ? _configFile.getAbsolutePath() : null;
	}

	/**
	 * Adds a value to the internal configuration.
	 * 
	 * @param key
	 * @param value
	 */
	public void setKeyValue(String key, String value) {
		_conf.set(key, value);
		// Any change clears _isSetup so the next setupEnvironment rewrites core-site.xml.
		_isSetup = false;
	}

	/**
	 * Gets a value from the internal configuration.
	 * 
	 * @param key
	 */
	public String getValue(String key) {
		return _conf.get(key);
	}

	/**
	 * Get a value from the internal configuration, or the default value if it
	 * doesn't exist.
	 * 
	 * @param key
	 * @param defaultValue
	 * @return
	 */
	public String getValue(String key, String defaultValue) {
		return _conf.get(key, defaultValue);
	}

	public void setVerbose(boolean verbose) {
		_verbose = verbose;
	}

	public boolean isVerbose() {
		return _verbose;
	}

	/**
	 * Adds a resource file to the internal configuration.
	 * 
	 * @param filename
	 */
	public void addResourceFile(String filename) {
		if (filename != null && filename.length() > 0) {
			_conf.addResource(DFHadoopUtil.getPathFromString(filename));
			_isSetup = false;
		}
	}

	/**
	 * Add the configuration resources from the specified input stream
	 * 
	 * @param inputStream
	 *            XML input stream supplied as XML configuration
	 * @param buffer_size
	 *            Buffer size of bytes to read from input stream in one read.
	 * @throws IOException
	 */
	public void addResource(InputStream inputStream, int buffer_size)
			throws IOException {
		if (inputStream != null) {
			if (_tempDirectory == null) {
				_tempDirectory = DFHadoopUtil.createTempDirectory();
			}
			// The stream is copied to a temp XML file that is deleted on JVM exit and readable and
			// writable by the owner only, because Configuration loads resources by path.
			File configFile = File.createTempFile("dfh_", ".xml",
					_tempDirectory);
			configFile.deleteOnExit();
			configFile.setExecutable(false, false);
			configFile.setReadable(false, false);
			configFile.setWritable(false, false);
			configFile.setReadable(true);
			configFile.setWritable(true);

			// make the stream
			FileOutputStream outputStream = new FileOutputStream(configFile);
			byte[] buffer = new byte[buffer_size];
			int bytesRead = 0;

			// read the stream and write to FileOutputStream via buffer
			while ((bytesRead = inputStream.read(buffer, 0, buffer_size)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}

			outputStream.flush();
			outputStream.close();

			logger.debug("resource file " + configFile.getAbsolutePath()
					+ " created and added to config properties.");
			addResourceFile(configFile.getAbsolutePath());
			_isSetup = false;
		}
	}

	/**
	 * Gets the internal configuration object.
	 * 
	 * @return
	 * @throws IOException
	 */
	public Configuration getHadoopConfiguration() throws IOException {
		return _conf;
	}

	/**
	 * Builds a new Properties from every configuration entry on each call, so isPropertySet costs
	 * a full scan.
	 */
	public Properties getProperties() {
		Properties properties = new Properties();
		Iterator<Map.Entry<String  , String>> iter = _conf.iterator();
		while (iter.hasNext()) {
			Map.Entry<String, String> entry = iter.next();
			properties.put(entry.getKey(), entry.getValue());
		}
		return properties;
	}

	public boolean isPropertySet(String name) {
		return getProperties().containsKey(name);
	}

	public File getTempDirectory() {
		return _tempDirectory;
	}

	/**
	 * Writes the configuration file into the temporary directory.
	 * 
	 * @throws IOException
	 */
	public void setupEnvironment() throws IOException {
		// Skips the rewrite until a setter, resource change or cleanUp clears the flag, or until the
		// thread's loader is no longer the one holding core-site.xml (Pig's registerJar replaces it).
		if (_isSetup && _classLoader == Thread.currentThread().getContextClassLoader()) {
			return;
		}

		// Make the temp directory if it doesn't exist.
		if (_tempDirectory == null) {
			_tempDirectory = DFHadoopUtil.createTempDirectory();
		}
		// Always writes to the fixed name core-site.xml inside the temp directory, overwriting any
		// earlier copy.
		_configFile = new File(_tempDirectory.getAbsolutePath(),
				"core-site.xml");

		// Write the config file to static location
		FileOutputStream fstream = new FileOutputStream(_configFile);

		try {
			ClassLoader currentThreadClassLoader = Thread.currentThread()
					.getContextClassLoader();
			// The temp directory goes on the thread's context class loader so Hadoop code looking
			// up core-site.xml as a classpath resource finds this file; the loader is never reset.
			@SuppressWarnings("resource")
			URLClassLoader urlClassLoader = new URLClassLoader(new URL[] { _tempDirectory
					.toURI().toURL() }, currentThreadClassLoader);
			Thread.currentThread().setContextClassLoader(urlClassLoader);
			_classLoader = urlClassLoader;
			_conf.writeXml(fstream);
		} finally {
			fstream.close();
		}
		_isSetup = true;
		logger.info("Configuration file written to: "
				+ _configFile.getAbsolutePath());
	}

	/**
	 * Gets the internal file system object.
	 * 
	 * @return Internal file system object.
	 * @throws IOException
	 */
	public FileSystem getFileSystem() throws IOException {
		if (_hdfs == null) {
			// Created once and cached; cleanUp closes it and clears the cache so the next call
			// makes a new one.
			_hdfs = FileSystem.get(getHadoopConfiguration());
		}
		return _hdfs;
	}

	/**
	 * Gets the internal local file system object.
	 * 
	 * @return Internal file system object.
	 * @throws IOException
	 */
	public LocalFileSystem getLocalFileSystem() throws IOException {
		if (_localFS == null) {
			_localFS = FileSystem.getLocal(getHadoopConfiguration());
		}
		return _localFS;
	}

	/**
	 * Remove any temporary files we created. Reset internal objects.
	 * 
	 * @throws IOException
	 */
	public void cleanUp() throws IOException {
		if (_hdfs != null) {
			_hdfs.close();
			_hdfs = null;
		}
		if (_localFS != null) {
			_localFS.close();
			_localFS = null;
		}
		// The temp directory is dropped even if deletion fails, so a later call creates a new one.
		if (_tempDirectory != null) {
			boolean success = DFHadoopUtil.deleteDir(_tempDirectory);
			if (success) {
				logger.debug("configuration temporary directory, "
						+ _tempDirectory.getAbsolutePath() + ", deleted.");
			} else {
				logger.error("could not delete configuration temporary directory, "
						+ _tempDirectory.getAbsolutePath() + ".");
			}
			_tempDirectory = null;
		}
		logger.debug("configuration cleaned up");
		_isSetup = false;
	}

	/**
	 * Sets the remote user name.
	 * 
	 * @param remoteUserName
	 */
	public void setRemoteUserName(String remoteUserName)  {
		_remoteUserName = remoteUserName;
	}

	public String getRemoteUserName() {
		return _remoteUserName;
	}

	// Define constants for the authentication tag length and IV length
	public static final int GCM_TAG_LENGTH = 16;
	public static final int GCM_IV_LENGTH = 12;
	
	/**
	 * Sets the remote user's password.
	 * 
	 * @param value
	 * @throws IOException 
	 * @throws IllegalBlockSizeException 
	 */

	public void setRemotePassword(String value) throws IllegalBlockSizeException, IOException, InvalidKeyException, InvalidAlgorithmParameterException {
		// Sealing with the instance cipher under a fresh IV, since GCM refuses to reuse one; value
		// must be serializable, and it is a String here.
		final byte[] initVector = new byte[GCM_IV_LENGTH];
		new SecureRandom().nextBytes(initVector);
		cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(GCM_TAG_LENGTH * Byte.SIZE, initVector));
		_remotePassword = new SealedObject(value, cipher);
	}

	/**
	 * Decrypts the stored remote password.
	 * 
	 * @throws IOException 
	 * @throws NoSuchAlgorithmException 
	 * @throws ClassNotFoundException 
	 * @throws InvalidKeyException 
	 */
	public String getRemotePassword() throws InvalidKeyException, ClassNotFoundException, NoSuchAlgorithmException, IOException {
		// Throws NullPointerException if no password was set.
		return (String) _remotePassword.getObject(key);
	}

	/**
	 * Establish the user connection.
	 * 
	 * @throws IOException
	 */
	public synchronized UserGroupInformation getHadoopUser() throws IOException {
		if ((_remoteUserName != null) && (_remoteUserName.length() > 0)) {
			// A non-empty remote user name takes precedence and bypasses the configuration-based
			// current user.
			return UserGroupInformation.createRemoteUser(_remoteUserName);
		}
		if (null != _conf) {
			// The configuration is applied before the current user is resolved, so its security
			// settings take effect.
			UserGroupInformation.setConfiguration(_conf);
		}
		return UserGroupInformation.getCurrentUser();
	}
}
