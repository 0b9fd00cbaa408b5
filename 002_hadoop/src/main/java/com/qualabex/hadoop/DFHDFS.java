package com.qualabex.hadoop;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.hadoop.fs.FileStatus;
import org.apache.hadoop.fs.FileSystem;
import org.apache.hadoop.fs.FileUtil;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.fs.permission.FsAction;
import org.apache.hadoop.fs.permission.FsPermission;
import org.apache.hadoop.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Wraps each HDFS call in the configured Hadoop user's doAs, so every filesystem access runs as
 * that user rather than as the calling process.
 */
public class DFHDFS {

	/**
	 * The bundle name is built from this class's package, so Resources must sit in the same
	 * package; a missing bundle fails class initialisation.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(DFHDFS.class.getName()
			.substring(0, DFHDFS.class.getName().lastIndexOf('.'))
			+ ".Resources");
	/**
	 * Logger for this class.
	 */
	private static final Logger logger = Logger.getLogger(DFHDFS.class);

	/**
	 * Class identifier for directory results.
	 */
	public static String IDENTIFIER_DIRECTORY = "DIR";
	/**
	 * Class identifier for file results.
	 */
	public static String IDENTIFIER_FILE = "FILE";
	/**
	 * No permission.
	 */
	public static int NONE = 0;
	/**
	 * Permission to execute.
	 */
	public static int EXECUTE = 1;
	/**
	 * Permission to write.
	 */
	public static int WRITE = 2;
	/**
	 * Permission to read.
	 */
	public static int READ = 4;

	/**
	 * DFHDFS configuration provider.
	 */
	private DFConfiguration conf;

	/**
	 * Sets the DFHDFS configuration provider.
	 * 
	 * @param conf
	 */
	public DFHDFS(final DFConfiguration conf) {
		this.conf = conf;
	}

	/**
	 * Deletes an HDFS file or directory.
	 * 
	 * @param filename
	 *            the HDFS path to remove
	 * @return true or false depending on the delete operations success
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean delete(String filename) throws IOException,
			InterruptedException {
		return deletePath(new Path(filename));
	}

	/**
	 * Deletes an HDFS file or directory.
	 * 
	 * @param file
	 *            the HDFS path to remove
	 * @return true or false depending on the delete operations success
	 * @throws IOException
	 * @throws InterruptedException
	 */
	protected boolean deletePath(final Path file) throws IOException,
			InterruptedException {
		return conf.getHadoopUser()
				.doAs(new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() throws IOException {
						// The second argument makes the delete recursive, so a directory is
						// removed together with everything under it.
						return conf.getFileSystem().delete(file, true);
					}
				});
	}

	/**
	 * Gets the current value of the Hadoop Connectors Working Directory.
	 * 
	 * @return String path of the working directory
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public String getWorkingDirectory() throws IOException,
			InterruptedException {
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<String>() {
					public String run() throws IOException {
						return conf.getFileSystem().getWorkingDirectory()
								.toString();
					}
				});
	}

	/**
	 * Lists all the files in an HDFS directory.
	 * 
	 * @param directory
	 *            the HDFS directory
	 * @return An array with one entry per file, each as produced by
	 *         convertHDFSFileStatus; empty if the path is not a directory.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public Object[] listDirectoryFiles(final String directory)
			throws IOException, InterruptedException {
		List<Object[]> files = conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<List<Object[]>>() {
					public List<Object[]> run() throws IOException {
						Path path = new Path(directory);
						FileStatus dirStatus = conf.getFileSystem().getFileStatus(
								path);
						// Returning null for a non-directory is turned into an empty array by the
						// caller, so a plain file lists as no entries rather than an error.
						if (!dirStatus.isDir()) {
							return null;
						}
						List<Object[]> files = new ArrayList<Object[]>();
						FileStatus[] contents = conf.getFileSystem().listStatus(
								path);
						for (int i = 0; i < contents.length; i++) {
							FileStatus status = contents[i];
							files.add(convertHDFSFileStatus(status));
						}
						return files;
					}
				});
		// Null means the path was a file; an empty list means an empty directory; both give a
		// zero-length array.
		return files != null ? files.toArray(new Object[files.size()])
				: new Object[0];
	}

	/**
	 * Gets the stats of a particular path in HDFS
	 * 
	 * @param filePath
	 *            the file to get stats for
	 * @return Object array for the file, as produced by convertHDFSFileStatus.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public Object[] getFileStat(final String filePath) throws IOException,
			InterruptedException {
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<Object[]>() {
					public Object[] run() throws IOException {
						Path path = new Path(filePath);
						FileStatus status = conf.getFileSystem().getFileStatus(
								path);
						return convertHDFSFileStatus(status);
					}
				});

	}

	/**
	 * Converts the HDFS FileStatus object parameter to an Object array
	 * containing the relevant data.
	 * 
	 * @param status
	 *            the FileStatus to extract data from
	 * @return Object array with: file name, length of the file name, size in
	 *         bytes, last modified, directory/file identifier and permission
	 *         flags.
	 */
	private Object[] convertHDFSFileStatus(FileStatus status) {
		List<Object> fileInfo = new ArrayList<Object>();
		fileInfo.add(status.getPath().getName());
		fileInfo.add(status.getPath().getName().length());
		fileInfo.add(Long.valueOf(status.getLen()));
		// The modification time goes in as a Double, not a Long, so callers reading slot 3 must
		// expect a floating-point millisecond value.
		fileInfo.add(Long.valueOf(status.getModificationTime()).doubleValue());
		fileInfo.add(status.isDir() ? IDENTIFIER_DIRECTORY : IDENTIFIER_FILE);
		// The three flags are ORed into one mask; for example read and execute but not write gives
		// 4 | 0 | 1 = 5, and full access gives 7.
		int read = hasPermission(status.getPermission(), FsAction.READ) ? READ
				: NONE;
		int write = hasPermission(status.getPermission(), FsAction.WRITE) ? WRITE
				: NONE;
		int execute = hasPermission(status.getPermission(), FsAction.EXECUTE) ? EXECUTE
				: NONE;
		// The mask is the last of six slots: name, name length, size, modification time, DIR/FILE
		// identifier, permissions.
		fileInfo.add(read | write | execute);
		return fileInfo.toArray(new Object[fileInfo.size()]);
	}

	/**
	 * Convenience method to check whether an action is allowed by the user,
	 * group or other permissions.
	 * 
	 * @param permission
	 *            the permission set for the file
	 * @param action
	 *            the action to check with
	 * @return true if any of the user, group or other permissions implies the
	 *         action
	 */
	private boolean hasPermission(FsPermission permission, FsAction action) {
		// Any one of group, user or other granting the action counts, so the mask shows whether
		// someone may act, not whether the current user may.
		return permission.getGroupAction().implies(action)
				|| permission.getUserAction().implies(action)
				|| permission.getOtherAction().implies(action);
	}

	/**
	 * Closes the FileSystem in use by this connector.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException {
		// Closing the shared FileSystem ends it for every later call on this object.
		conf.getFileSystem().close();
	}

	/**
	 * Creates a file with the given name and returns the corresponding
	 * OutputStream.
	 * 
	 * @param fileName
	 *            the file name to be created
	 * @param bufferSize
	 *            The size of the buffer to be used.
	 * @return the OutputStream for writing to the new file
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public OutputStream createFile(final String fileName, final int bufferSize)
			throws IOException, InterruptedException {
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<OutputStream>() {
					public OutputStream run() throws IOException {
						// The false flag refuses to overwrite, so creating over an existing file
						// fails with an IOException instead of truncating it.
						return conf.getFileSystem().create(new Path(fileName),
								false, bufferSize);
					}
				});
	}

	/**
	 * Writes the contents of the given InputStream object to the specified file
	 * in HDFS.
	 * 
	 * @param in
	 *            The InputStream to be read in.
	 * @param destination
	 *            The HDFS directory to write the file (as well as the name of
	 *            the file to be written)
	 * @param bufferSize
	 *            The size of the buffer to be used.
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void writeFile(final InputStream in, final String destination, final int bufferSize)
			throws IOException, InterruptedException {
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException {
				// Like createFile, this never overwrites an existing destination.
				OutputStream out = conf.getFileSystem().create(
						new Path(destination), false, bufferSize);
				if (out != null) {
					// The final true closes both the input and the HDFS output after copying, so
					// the caller's stream is no longer usable afterwards.
					IOUtils.copyBytes(in, out, bufferSize, true);
				}
				return null;
			}
		});
	}

	/**
	 * Gets the specified file from HDFS and returns a Java InputStream object
	 * for it.
	 * 
	 * @param hdfsFile
	 *            the HDFS file to read
	 * @param bufferSize
	 *            The size of the buffer to be used.
	 * @return the InputStream corresponding to the given HDFS file
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public InputStream readHDFSFile(final String hdfsFile, final int bufferSize)
			throws IOException, InterruptedException {
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<InputStream>() {
					public InputStream run() throws IOException {
						return conf.getFileSystem().open(new Path(hdfsFile),
								bufferSize);
					}
				});
	}

	/**
	 * Copies files from a local filesystem to the HDFS file system
	 * 
	 * @param deleteSource
	 *            whether or not to delete the source file
	 * @param overwrite
	 *            whether or not to overwrite the destination file
	 * @param source
	 *            the local file system source including path and filename
	 * @param destination
	 *            the HDFS destination including path and filename
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void copyFromLocal(final boolean deleteSource, final boolean overwrite,
			final String source, final String destination) throws IOException,
			InterruptedException {
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException {
				conf.getFileSystem().copyFromLocalFile(deleteSource,
						overwrite, DFHadoopUtil.getPathFromString(source),
						new Path(destination));
				return null;
			}
		});
	}

	/**
	 * Copies files from the HDFS file system to a local filesystem
	 * 
	 * @param deleteSource
	 *            whether or not to delete the source file
	 * @param overwrite
	 *            whether or not to overwrite the destination file
	 * @param source
	 *            the HDFS source including path and filename
	 * @param destination
	 *            the local destination including path and filename
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void copyToLocal(boolean deleteSource, boolean overwrite,
			String source, String destination) throws IOException,
			InterruptedException {
		copyToLocal(deleteSource, overwrite, source, destination, false);
	}

	/**
	 * Copies files from the HDFS file system to a local filesystem
	 * 
	 * @param deleteSource
	 *            whether or not to delete the source file
	 * @param overwrite
	 *            whether or not to overwrite the destination file
	 * @param source
	 *            the HDFS source including path and filename
	 * @param destination
	 *            the local destination including path and filename
	 * @param copyCRC
	 *            whether or not to copy a corresponding CRC file
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void copyToLocal(final boolean deleteSource, final boolean overwrite,
			final String source, final String destination, final boolean copyCRC)
			throws IOException, InterruptedException {
		conf.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>() {
			public Object run() throws IOException {
				if (copyCRC) {
					FileUtil.copy(conf.getFileSystem(), new Path(source), conf.getLocalFileSystem(),
							DFHadoopUtil.getPathFromString(destination), deleteSource, overwrite,
							conf.getHadoopConfiguration());
				} else {
					// Copying through the raw local filesystem skips writing the checksum side
					// file; the checksummed path above is only taken when copyCRC is set.
					FileSystem crcSys = conf.getLocalFileSystem().getRawFileSystem();
					FileUtil.copy(conf.getFileSystem(), new Path(source), crcSys,
							new Path(destination), deleteSource, overwrite,
							conf.getHadoopConfiguration());

				}
				return null;
			}
		});
	}

	/**
	 * Takes the specified HDFS directory and returns the files within one
	 * single InputStream for processing.
	 * 
	 * @param hdfsDirectory
	 *            the directory to read
	 * @param bufferSize
	 *            The size of the buffer to be used.
	 * @return the InputStream corresponding to the given HDFS directory
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public InputStream readHDFSDirectory(final String hdfsDirectory, final int bufferSize)
			throws IOException, InterruptedException {
		List<InputStream> streams = conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<List<InputStream>>() {
					public List<InputStream> run() throws IOException {
						List<InputStream> streams = new ArrayList<InputStream>();
						FileSystem fileSystem = conf.getFileSystem();
						Path hdfsPath = new Path(hdfsDirectory);
						// A Path constructor never returns null, so only the existence test can
						// trigger this.
						if (hdfsPath == null || !fileSystem.exists(hdfsPath)) {
							throw new FileNotFoundException(MessageFormat.format(
									bundle.getString("DFHDFS.DirectoryDoesNotExist.fmt.txt"),
									hdfsDirectory));
						}
						FileStatus[] contents = fileSystem.listStatus(hdfsPath);
						if (contents != null) {
							for (int i = 0; i < contents.length; i++) {
								// Subdirectories are skipped and not descended into; only files
								// directly in the directory are concatenated.
								if (!contents[i].isDir()) {
									// All files are opened up front and stay open until the
									// returned stream reaches them; an empty directory yields a
									// stream that ends at once.
									streams.add(conf.getFileSystem().open(
											contents[i].getPath(), bufferSize));
								}
							}
						}
						return streams;
					}
				});
		// Files are read in the order listStatus returned them, with no separator between one
		// file's bytes and the next.
		return new SequenceInputStream(Collections.enumeration(streams));
	}

	/**
	 * Checks for the existence of a given file or directory
	 * 
	 * @param path
	 *            path to test for existence
	 * @return true or false depending on its existence in the HDFS
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean exists(final String path) throws IOException,
			InterruptedException {
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() throws IOException {
						return conf.getFileSystem().exists(new Path(path));
					}
				});
	}

	/**
	 * Checks for the existence of a given path
	 * 
	 * @param path
	 *            path to test for existence
	 * @return true or false depending on its existence in the HDFS
	 * @throws IOException
	 * @throws InterruptedException
	 */
	boolean doesPathExist(final Path path) throws IOException,
			InterruptedException {
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() throws IOException {
						return conf.getFileSystem().exists(path);
					}
				});
	}

	/**
	 * Renames the file or directory from the first parameter to the second
	 * 
	 * @param oldName
	 *            name of the old file
	 * @param newName
	 *            name of the new file
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws Exception
	 */
	public void rename(final String oldName, final String newName)
			throws IOException, InterruptedException, Exception {
		try {
			conf.getHadoopUser().doAs(
					new PrivilegedExceptionAction<Object>() {
						public Object run() throws IOException,
								DFHDFSException {
							Path oldPath = new Path(oldName);
							// Checking the source first gives a specific message, since rename
							// itself only reports false.
							if (!conf.getFileSystem().exists(oldPath)) {
								throw new DFHDFSException(
										MessageFormat
												.format(bundle
														.getString("DFHDFS.RenameSourceDoesNotExist.fmt.txt"),
														oldName));
							}
							Path newPath = new Path(newName);
							boolean success = conf.getFileSystem().rename(
									oldPath, newPath);
							// rename reports failure as false with no reason, so the likely causes
							// are probed afterwards: an existing target, then a missing parent
							// directory.
							if (!success) {
								if (conf.getFileSystem().exists(newPath)) {
									throw new IOException(
											MessageFormat
													.format(bundle
															.getString("DFHDFS.RenameTargetExists.fmt.txt"),
															newName));
								} else if (newPath.getParent() != null
										&& !conf.getFileSystem().exists(
												newPath.getParent())) {
									throw new IOException(
											MessageFormat
													.format(bundle
															.getString("DFHDFS.RenameTargetDirectoryDoesNotExist.fmt.txt"),
															newPath.getParent()
																	.toString()));
								} else {
									throw new IOException(
											MessageFormat
													.format(bundle
															.getString("DFHDFS.RenameFailed.fmt.txt"),
															newName));
								}
							}
							return null;
						}
					});
		} catch (UndeclaredThrowableException e) {
			// A checked DFHDFSException thrown inside run can arrive wrapped this way; it is
			// unwrapped, logged and rethrown as itself. Any other UndeclaredThrowableException is
			// swallowed and the method returns normally.
			if (e.getUndeclaredThrowable() != null
					&& e.getUndeclaredThrowable() instanceof PrivilegedActionException
					&& ((PrivilegedActionException) e.getUndeclaredThrowable())
							.getException() != null) {
				logger.error(((PrivilegedActionException) e
						.getUndeclaredThrowable()).getException());
				throw ((PrivilegedActionException) e
						.getUndeclaredThrowable()).getException();
			}
		}
	}

	/**
	 * Opens the given HDFS file for appending and returns the OutputStream to
	 * write to.
	 * 
	 * @param fileName
	 *            the file to be written to (concatenated)
	 * @param bufferSize
	 *            the size of the buffer to use
	 * @return the OutputStream to write the data to
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public OutputStream append(final String fileName, final int bufferSize)
			throws IOException, InterruptedException {
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<OutputStream>() {
					public OutputStream run() throws IOException {
						// Appending needs an existing file and a filesystem that supports append;
						// otherwise the call throws.
						return conf.getFileSystem().append(new Path(fileName),
								bufferSize);
					}
				});
	}

	/**
	 * Creates the directory specified if not already present.
	 * 
	 * @param directoryName
	 *            the name of the directory to be created
	 * @return true or false depending upon successful completion
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public boolean mkdir(final String directoryName) throws IOException,
			InterruptedException {
		return conf.getHadoopUser().doAs(
				new PrivilegedExceptionAction<Boolean>() {
					public Boolean run() throws IOException {
						// mkdirs also creates any missing parents and reports true when the
						// directory already exists.
						return conf.getFileSystem().mkdirs(new Path(directoryName));
					}
				});
	}
}
