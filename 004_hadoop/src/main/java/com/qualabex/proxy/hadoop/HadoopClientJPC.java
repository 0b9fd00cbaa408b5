package com.qualabex.proxy.hadoop;

import com.qualabex.hadoop.DFConfiguration;
import com.qualabex.hadoop.DFHDFS;
import com.qualabex.hadoop.DFHadoopMapReduce;
import com.qualabex.java.proxy.JavaProxyClass;
import com.qualabex.java.proxy.JavaProxyClientCallbacks;
import com.qualabex.java.proxy.JavaProxyMethod;
import com.qualabex.java.proxy.JavaProxyVM;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

/**
 * This class is the Hadoop version of the JPC class. This is an object factory. It simply creates and
 * destroys Hadoop connection objects (DFHDFS and DFHadoopMapReduce) on request.
 */
public class HadoopClientJPC extends JavaProxyClass {
   public HadoopClientJPC(JavaProxyVM javaProxyVM) {
      super(javaProxyVM);
      mClassName = "HadoopClient";
      // Each handler instance is created once here and shared by every call. Their only fields are
      // the final signature arrays, so execute() keeps all per-call state in locals.
      insert("CreateConfig", new CreateConfig());
      insert("CreateHDFS", new CreateHDFS());
      insert("CreateMapReduce", new CreateMapReduce());
      insert("GetVersion", new GetVersion());
      insert("CfgAddResourceFiles", new CfgAddResourceFiles());
      insert("CfgRelease", new CfgRelease());
      insert("CfgSetKeyValues", new CfgSetKeyValues());
      insert("CfgSetUser", new CfgSetUser());
      insert("HDFSCopyFile", new HDFSCopyFile());
      insert("HDFSDelete", new HDFSDelete());
      insert("HDFSExists", new HDFSExists());
      insert("HDFSFileClose", new HDFSFileClose());
      insert("HDFSFileRead", new HDFSFileRead());
      insert("HDFSFileWrite", new HDFSFileWrite());
      insert("HDFSListDir", new HDFSListDir());
      insert("HDFSMKDIR", new HDFSMKDIR());
      insert("HDFSOpenFile", new HDFSOpenFile());
      insert("HDFSRelease", new HDFSRelease());
      insert("HDFSRename", new HDFSRename());
      insert("MapReduceRelease", new MapReduceRelease());
      insert("MapReduceRun", new MapReduceRun());
      insert("MapReduceStop", new MapReduceStop());
      insert("MapReduceWait", new MapReduceWait());
   }

   /**
    * This method is used to create a RowSet containing statistics about a file on the cluster or, if
    * the input file parameter is null, return a header RowSet. Once the header is supplied, the method
    * can be called repeatedly to format a set of file statistics.
    *
    * @param inRowSet Null for first call to create empty RowSet
    * @param props Null for first call to create RowSet Key=Value for String metadata items
    * @return RowSet containing properties as Key=Value pairs
    */
   private RowSet statsToRowSet(RowSet inRowSet, Object[] props) {
      // props is read by position: 0 is the path, 2 the size (Long), 3 the modification time in
      // milliseconds (Double), 4 the directory marker and 5 the permissions (Integer).
      final Class<?>[] columnTypes = { String.class, String.class };
      RowSet rowSet = null;
      Date modDate;
      SimpleDateFormat dateFormat = null;
      String value = null;

      try {
         if (null == inRowSet) {
            if (null == props) {
               mLogger.debug("Entered statsToRowSet({}, {})", "null", "null");
            } else {
               mLogger.debug("Entered statsToRowSet({}, {})", "null", props);
            }
         } else {
            if (null == props) {
               mLogger.debug("Entered statsToRowSet({}, {})", inRowSet, "null");
            } else {
               mLogger.debug("Entered statsToRowSet({}, {})", inRowSet, props);
            }
         }
         // A null inRowSet gives a new expanding row set with two String columns. With null props
         // nothing is added, so (null, null) yields a header-only row set with no rows.
         rowSet = inRowSet;
         if (null == inRowSet) {

            // We need to create the result metadata to send in the response.
            rowSet = WLPBase.newExpandingRowSet(columnTypes);
         }

         // Add the result data
         if (null != props) {
            // Rows are appended after whatever the row set already holds, which lets repeated
            // calls build one flat listing.
            int index = rowSet.getRowCount();
            // Each file starts with a row whose column 1 holds the path and whose column 0 is left
            // unset. The rows after it belong to that file until the next such row. A directory
            // takes five rows and a plain file four, so a directory followed by a file fills rows
            // 0 to 4 and 5 to 8.
            rowSet.setObject(index++, 1, (String) props[0]);   // File Path

            rowSet.setObject(index, 0, "Size");
            // props[2] must be a Long and props[5] an Integer, or the cast throws
            // ClassCastException.
            rowSet.setObject(index++, 1, ((Long) props[2]).toString());   // File Size

            // Oddly... File dates are coming back as a Double. Converting it to a long millisecond value for the
            // Date constructor.
            modDate = new Date(((Double) props[3]).longValue());
            // The double is truncated to whole milliseconds before formatting. For example, 1500.9
            // becomes 1500, which formats in UTC as "01/01/1970 00:00:01.500".
            dateFormat = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss.SSS");
            dateFormat.setLenient(true);
            dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));  // Pin the time at UTC to avoid issues with other servers in different time zones.
            value = dateFormat.format(modDate);
            rowSet.setObject(index, 0, "ModDate");
            rowSet.setObject(index++, 1, value);   // File Modification Date

            // Check if this is a directory. No entry means it isn't a directory. If there is an entry, then it is
            // set to the value DFHDFS.IDENTIFIER_DIRECTORY.
            if (props[4].toString().equals(DFHDFS.IDENTIFIER_DIRECTORY)) {
               // This row has only column 0 set; its presence alone marks a directory. The test
               // above needs props[4] to be non-null, because its string form is compared with
               // DFHDFS.IDENTIFIER_DIRECTORY.
               rowSet.setObject(index++, 0, "IsDir");
            }

            rowSet.setObject(index, 0, "Permissions");
            rowSet.setObject(index++, 1, ((Integer) props[5]).toString());   // Permissions
         }

         if (null != rowSet) {
            mLogger.debug("Exiting {}=statsToRowSet()", rowSet);
         } else {
            mLogger.debug("Exiting null=statsToRowSet()");
         }

         return (rowSet);
      } finally {
         // Clearing rowSet here does not change the result, because the return value is taken
         // before the finally block runs.
         rowSet = null;
         modDate = null;
         dateFormat = null;
         value = null;
      }
   }

   /**
    * This class is used to handle HDFS file access.
    */
   private class HDFSFile {
      /**
       * Holds at most one open stream: an input stream after mode 0, or an output stream after
       * modes 1 and 2. read() therefore needs mode 0 and write() needs mode 1 or 2, since the
       * other stream field stays null.
       */
      private String mErrorMessage = null,
            mPath;
      private InputStream mInputStream = null;
      private OutputStream mOutputStream = null;

      /**
       * Constructor
       *
       * @param hdfs DFHDFS object to use to access the HDFS connection
       * @param path Path to file that is to be opened
       * @param mode Open mode
       * @param flags Open flags
       * @param bufSz Requested buffer size
       * @exception IOException
       * @exception InterruptedException
       */
      public HDFSFile(DFHDFS hdfs, String path, int mode, int flags, int bufSz)
      throws IOException, InterruptedException {
         mPath = path;
         // Mode 0 reads, 1 creates for writing and 2 appends. Any other value throws before
         // anything is opened. bufSz is passed through unchanged.
         switch (mode) {
            case 0:
               // Open a file for read-only operation.
               mInputStream = hdfs.readHDFSFile(mPath, bufSz);
               break;

            case 1:
               // Open/create the file for write-only operation.
               mOutputStream = hdfs.createFile(mPath, bufSz);
               break;

            case 2:
               // Open a file for append operations.
               mOutputStream = hdfs.append(mPath, bufSz);
               break;

            default:
               // Process invalid open mode.
               throw new IOException("Open mode '" + mode + "' is unsupported.");
         }

         // Check to see if the flags indicate that the file is to be deleted when closed.
         if (0 != (1 & flags)) {
            // Flag bit 0 (value 1) closes the file at once, whatever the mode, and only in mode 1
            // is the new file then deleted. Flags 3 has this bit set; flags 2 does not. The close
            // comes before the delete, so the output stream is closed first.
            close();
            if (1 == mode) {
               // Write mode file must be deleted. This is the same as a write-only open, followed by an immediate
               // close.
               hdfs.delete(path);
            }
         }
      }

      /**
       * Method used to close the HDFS file.<BR>
       *
       * @exception IOException
       */
      public void close() throws IOException {
         try {
            // Only one stream is ever set, so the else-if covers both kinds.
            if (null != mInputStream) {
               mInputStream.close();
            } else if (null != mOutputStream) {
               mOutputStream.close();
            }
         }
         finally {
            // The fields are cleared even when a stream's close() throws, so a second close() does
            // nothing.
            mInputStream = null;
            mOutputStream = null;
            mPath = null;
         }
      }

      /**
       * This method returns an error message for a Hadoop operation.
       * @return Current error message for the HDFS object. A null value is returned if there isn't an error.
       */
      public String getErrorMessage() {
         return (mErrorMessage);
      }

      /**
       * Method used to read data from an HDFS file.<BR>
       *
       * @param maxL Maximum bytes to read
       * @return Data read
       * @exception IOException
       */
      public byte[] read(int maxL) throws IOException {
         byte [] bytes,
               finalBytes = null;
         int readL;

         try {
            // A negative length is rejected. Zero is allowed and yields an empty array, since
            // reading into a zero-length buffer returns 0.
            if (0 > maxL) {
               throw new IOException("Read length '" + maxL + "' is invalid.");
            }

            // Allocate a buffer for the read, no larger than the data that can be read, and attempt it.
            bytes = new byte[Math.min(maxL, Math.max(mInputStream.available(), 1))];
            // The buffer is min(maxL, max(available, 1)) bytes. With maxL 4096 and 100 bytes
            // available it is 100. With maxL 10 and 100 available it is 10. With nothing reported
            // available it is 1, so the read can still wait for data or report end of stream.
            readL = mInputStream.read(bytes);
            // At end of stream read() returns -1 and this method returns null, which HDFSFileRead
            // passes on to the client as is.
            if (0 <= readL) {
               // A short read is trimmed to size; for example, 100 requested and 60 read gives a
               // 60-byte array.
               if (readL != bytes.length) {
                  // Reset the buffer array to be the exact size needed.
                  finalBytes = Arrays.copyOf(bytes, readL);
               } else {
                  finalBytes = bytes;
               }
            }
         }
         finally {
            bytes = null;
         }

         return (finalBytes);
      }

      /**
       * Method used to write data to an HDFS file.
       *
       * @param blob Data to be written.
       * @exception IOException
       */
      public void write(byte[] blob) throws IOException {
         // The whole array is written; an empty array writes nothing.
         mOutputStream.write(blob);
      }
   }

   /**
    * This method will generate a configuration, store it in a new object and create an object key
    * to reference it.
    */
   private class CreateConfig extends JavaProxyMethod {
      private final Class<?>[] CREATECONFIG_SIG = new Class[0];

      /**
       * Constructor
       */
      public CreateConfig() {
         mSig = CREATECONFIG_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFConfiguration configuration = null;
         long objectKey;

         try {
            // Each call makes a new, independent configuration. The returned key is the client's
            // only handle to it, and CfgRelease removes it.
            configuration = new DFConfiguration();

            // Store our JPC class under an object key.
            objectKey = me.mJavaProxyVM.insertObject(configuration);

            // Send the object key in the response.
            //
            request.respond(new Object[]{objectKey});
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            configuration = null;
         }
      }
   }

   /**
    * This method will create a proxy HDFS object, store it in a new object and create an object key
    * to reference it.
    */
   private class CreateHDFS extends JavaProxyMethod {
      private final Class<?>[] CREATEHDFS_SIG = { Long.class };

      /**
       * Constructor
       */
      public CreateHDFS() {
         mSig = CREATEHDFS_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFConfiguration configuration = null;
         DFHDFS hdfs = null;
         Long objectKey;
         Object object;

         try {
            // Check to see if we have a configuration specified.
            object = request.getParameter(0);
            // The configuration key is optional. A null parameter, or a key that finds nothing,
            // leaves configuration null, and the connection is built from null.
            if (null != object) {
               objectKey = (Long) object;
               // A key naming some other kind of object throws ClassCastException, which is
               // reported through sendException.
               configuration = (DFConfiguration) me.mJavaProxyVM.findObject(objectKey.longValue());
               if (null != configuration) {
                  // setupEnvironment() runs before the DFHDFS is constructed.
                  configuration.setupEnvironment();
               }
            }
            hdfs = new DFHDFS(configuration);

            // Store our JPC class under an object key.
            objectKey = me.mJavaProxyVM.insertObject(hdfs);

            // Send the object key in the response.
            //
            request.respond(new Object[]{objectKey});
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            configuration = null;
            hdfs = null;
            object = null;
         }
      }
   }

   /**
    * This method will create a proxy map reduce object, store it in a new object and create an
    * object key to reference it.
    */
   private class CreateMapReduce extends JavaProxyMethod {
      private final Class<?>[] CREATEMAPREDUCE_SIG = { Long.class };

      /**
       * Constructor
       */
      public CreateMapReduce() {
         mSig = CREATEMAPREDUCE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFConfiguration configuration = null;
         DFHadoopMapReduce job = null;
         Long objectKey;
         Object object;

         try {
            // Check to see if we have a configuration specified.
            object = request.getParameter(0);
            // The same optional-configuration rule applies as in CreateHDFS, with
            // setupEnvironment() run before the job is constructed.
            if (null != object) {
               objectKey = (Long) object;
               configuration = (DFConfiguration) me.mJavaProxyVM.findObject(objectKey.longValue());
               if (null != configuration) {
                  configuration.setupEnvironment();
               }
            }
            job = new DFHadoopMapReduce(configuration);

            // Store our JPC class under an object key.
            objectKey = me.mJavaProxyVM.insertObject(job);

            // Send the object key in the response.
            //
            request.respond(new Object[]{objectKey});
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            configuration = null;
            job = null;
            object = null;
         }
      }
   }


   /**
    * This method is used to get the version of the proxies.
    */
   private class GetVersion extends JavaProxyMethod {
      private final Class<?>[] GETVERSION_SIG = new Class[0];

      /**
       * Constructor
       */
      public GetVersion() {
         mSig = GETVERSION_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         final Class<?>[] columnTypes = { String.class, String.class };
         RowSet rowSet = null;

         // Nothing is caught here, so any exception leaves execute() instead of going through
         // callbacks.sendException.
         try {
            rowSet = WLPBase.newFixedRowSet(1, columnTypes);
            rowSet.setObject(0, 0, "Proxies");
            rowSet.setObject(0, 1, BuildInfo.getFullVersion());

            // Send the response.
            //
            request.respond(new Object[]{rowSet});
         } finally {
            rowSet = null;
         }
      }
   }

   /**
    * This method is used to add additional files to the resource list.
    */
   private class CfgAddResourceFiles extends JavaProxyMethod {
      private final Class<?>[] CFGADDRESOURCEFILES_SIG = { Long.class, RowSet.class };

      /**
       * Constructor
       */
      public CfgAddResourceFiles() {
         mSig = CFGADDRESOURCEFILES_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFConfiguration configuration = null;
         RowSet files = null;
         Object object;
         Long objectKey;
         String file = null;
         int fileCt;

         try {
            // Unlike CreateHDFS, the key is required here: a null parameter throws on longValue().
            // A key that finds nothing throws on the first addResourceFile call, but only when
            // files has rows. There is no catch, so these leave execute() directly.
            object = request.getParameter(0);
            objectKey = (Long) object;
            configuration = (DFConfiguration) me.mJavaProxyVM.findObject(objectKey.longValue());

            // Add the files.
            files = (RowSet) request.getParameter(1);
            if (null != files) {
               if (0 != (fileCt = files.getRowCount())) {
                  for (int i = 0; i < fileCt; i++) {
                     // Only column 0 of each row is read, and files are added in row order.
                     file = (String) files.getObject(i, 0);
                     configuration.addResourceFile(file);
                  }
               }
            }

            // Send an empty response.
            //
            request.respond(new Object[0]);
         } finally {
            configuration = null;
            files = null;
            object = null;
            file = null;
         }
      }
   }

   /**
    * This method will release a configuration object.
    */
   private class CfgRelease extends JavaProxyMethod {
      private final Class<?>[] CFGRELEASE_SIG = { Long.class };

      /**
       * Constructor
       */
      public CfgRelease() {
         mSig = CFGRELEASE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         Object object;
         DFConfiguration configuration = null;

         try {
            object = request.getParameter(0);
            // A null key, or one already removed, is a no-op that still gets an empty response.
            // Removal comes before cleanUp(), so the key is gone even if cleanUp() throws. Only
            // IOException goes to sendException.
            if (null != object) {
               long objectKey = (Long) object;
               configuration = (DFConfiguration) me.mJavaProxyVM.removeObject(objectKey);
               if (null != configuration) {
                  configuration.cleanUp();
               }
            }

            // Return a response.
            request.respond(new Object[0]);
         } catch (IOException ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            configuration = null;
            object = null;
         }
      }
   }

   /**
    * This method is used to set configuration key/value pairs.
    */
   private class CfgSetKeyValues extends JavaProxyMethod {
      private final Class<?>[] CFGSETKEYVALUES_SIG = { Long.class, RowSet.class };

      /**
       * Constructor
       */
      public CfgSetKeyValues() {
         mSig = CFGSETKEYVALUES_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFConfiguration configuration = null;
         RowSet props = null;
         Object object;
         Long objectKey;
         String key = null;
         String value = null;
         int propCt;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            // As in CfgAddResourceFiles, the key is required and nothing is caught here.
            configuration = (DFConfiguration) me.mJavaProxyVM.findObject(objectKey.longValue());

            // Process the props.
            props = (RowSet) request.getParameter(1);
            if (null != props) {
               if (0 != (propCt = props.getRowCount())) {
                  for (int i = 0; i < propCt; i++) {
                     // Column 0 holds the key and column 1 the value, applied in row order.
                     key = (String) props.getObject(i, 0);
                     value = (String) props.getObject(i, 1);
                     configuration.setKeyValue(key, value);
                  }
               }
            }

            // Return a response.
            request.respond(new Object[0]);
         } finally {
            configuration = null;
            object = null;
            key = null;
            props = null;
            value = null;
         }
      }
   }

   /**
    * This method is used to set the user name and optional password to override the default
    * settings.
    */
   private class CfgSetUser extends JavaProxyMethod {
      private final Class<?>[] CFGSETUSER_SIG = { Long.class, String.class, String.class };

      /**
       * Constructor
       */
      public CfgSetUser() {
         mSig = CFGSETUSER_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFConfiguration configuration = null;
         Object object;
         Long objectKey;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            configuration = (DFConfiguration) me.mJavaProxyVM.findObject(objectKey.longValue());
            // Parameter 1 is passed on even when it is null.
            configuration.setRemoteUserName((String) request.getParameter(1));

            // Check for the password parameter.
            if (null != request.getParameter(2)) {
               // The password is changed only when one is given, so a null parameter leaves
               // setRemotePassword uncalled.
               configuration.setRemotePassword((String) request.getParameter(2));
            }

            // Send an empty response.
            //
            request.respond(new Object[0]);
         } catch (Exception ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            configuration = null;
            object = null;
         }
      }
   }

   /**
    * This method is used to perform HDFS file copy operations.
    */
   private class HDFSCopyFile extends JavaProxyMethod {
      private final Class<?>[] HDFSCOPYFILE_SIG = { Long.class,       // HDFS object key
                                                    Boolean.class,    // Copy from local to HDFS, otherwise to local
                                                    String.class,     // Source file path (local or HDFS)
                                                    Boolean.class,    // Delete the source file
                                                    String.class,     // Target file path (local or HDFS)
                                                    Boolean.class };  // Overwrite target

      /**
       * Constructor
       */
      public HDFSCopyFile() {
         mSig = HDFSCOPYFILE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHDFS hdfs = null;
         Object object;
         Long objectKey;
         String source = null,
               target = null;
         boolean deleteSource,
               overwrite,
               toHDFS;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            hdfs = (DFHDFS) me.mJavaProxyVM.findObject(objectKey.longValue());
            // The three Boolean parameters are unboxed, so a null one throws NullPointerException.
            // That goes to sendException rather than to the copy-failure error.
            toHDFS = (Boolean) request.getParameter(1);
            source = (String) request.getParameter(2);
            deleteSource = (Boolean) request.getParameter(3);
            target = (String) request.getParameter(4);
            overwrite = (Boolean) request.getParameter(5);

            if (toHDFS) {
               // The arguments go in the order deleteSource, overwrite, source, target, which is
               // not the request order.
               hdfs.copyFromLocal(deleteSource, overwrite, source, target);
            } else {
               hdfs.copyToLocal(deleteSource, overwrite, source, target);
            }

            // Send an empty response.
            //
            request.respond(new Object[0]);
         } catch (IOException ex) {
            // An IOException from the copy becomes error code 2 with both paths in the message;
            // any other failure goes through sendException.
            request.respondWithError(2, "Failed to copy '" + source + "' to '" +
                  target + "' (" + ex.getMessage() + ")");
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            hdfs = null;
            object = null;
            source = null;
            target = null;
         }
      }
   }

   /**
    * This method is used to remove an HDFS file.
    */
   private class HDFSDelete extends JavaProxyMethod {
      private final Class<?>[] HDFSDELETE_SIG = { Long.class,       // HDFS object key
            String.class };   // Path of file that is to be deleted

      /**
       * Constructor
       */
      public HDFSDelete() {
         mSig = HDFSDELETE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHDFS hdfs = null;
         Object object;
         Long objectKey;
         String target = null;
         boolean deleted;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            hdfs = (DFHDFS) me.mJavaProxyVM.findObject(objectKey.longValue());
            target = (String) request.getParameter(1);

            deleted = hdfs.delete(target);

            // Send the delete status in the response.
            //
            request.respond(new Object[]{Boolean.valueOf(deleted)});
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            hdfs = null;
            object = null;
            target = null;
         }
      }
   }

   /**
    * This method is used to determine if an HDFS file exists.
    */
   private class HDFSExists extends JavaProxyMethod {
      private final Class<?>[] HDFSEXISTS_SIG = { Long.class,        // HDFS object key
            String.class };    // File path that is to be checked

      /**
       * Constructor
       */
      public HDFSExists() {
         mSig = HDFSEXISTS_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHDFS hdfs = null;
         Object object;
         Long objectKey;
         String target = null;
         boolean exists;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            hdfs = (DFHDFS) me.mJavaProxyVM.findObject(objectKey.longValue());
            target = (String) request.getParameter(1);

            exists = hdfs.exists(target);

            // Send the existence status in the response.
            //
            request.respond(new Object[]{Boolean.valueOf(exists)});
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            hdfs = null;
            object = null;
            target = null;
         }
      }
   }

   /**
    * This method will close an HDFS file.
    */
   private class HDFSFileClose extends JavaProxyMethod {
      private final Class<?>[] HDFSFILECLOSE_SIG = { Long.class };

      /**
       * Constructor
       */
      public HDFSFileClose() {
         mSig = HDFSFILECLOSE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         Object object;
         HDFSFile file = null;

         try {
            object = request.getParameter(0);
            long objectKey = (Long) object;
            // Removal comes before close(), so the key is invalid afterwards even if close()
            // throws. A key that finds nothing still gets an empty response. The cast requires the
            // key to name an HDFSFile.
            file = (HDFSFile) me.mJavaProxyVM.removeObject(objectKey);
            if (null != file) {
               file.close();
            }

            // Return a response.
            request.respond(new Object[0]);
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            file = null;
            object = null;
         }
      }
   }

   /**
    * This method will read from an open HDFS file.
    */
   private class HDFSFileRead extends JavaProxyMethod {
      private final Class<?>[] HDFSFILEREAD_SIG = { Long.class, Integer.class };

      /**
       * Constructor
       */
      public HDFSFileRead() {
         mSig = HDFSFILEREAD_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         Object object;
         Long objectKey;
         HDFSFile file = null;
         byte[] bytes = null;

         // The response is created before the try block, so it exists even when reading fails.
         Response response = request.createResponse();
         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            // The key must name an HDFSFile opened in mode 0; any other object makes the cast or
            // the read throw, which goes to sendException.
            file = (HDFSFile) me.mJavaProxyVM.findObject(objectKey);

            object = request.getParameter(1);
            int readL = (Integer) object; //the max amount of bytes to read in
            // A null result means end of file and is sent as the single response parameter.
            bytes = file.read(readL);

            // Return a response.
            response.addParameter(bytes);
            request.respond(response);
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            bytes = null;
            file = null;
            object = null;
            response = null;
         }
      }
   }

   /**
    * The method will write to an open HDFS file.
    */
   private class HDFSFileWrite extends JavaProxyMethod {
      private final Class<?>[] HDFSFILEWRITE_SIG = { Long.class,
            byte[].class };

      /**
       * Constructor
       */
      public HDFSFileWrite() {
         mSig = HDFSFILEWRITE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         Object object;
         Long objectKey;
         HDFSFile file = null;
         byte[] blob = null;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            // The key must name an HDFSFile opened in mode 1 or 2.
            file = (HDFSFile) me.mJavaProxyVM.findObject(objectKey);

            blob = (byte[]) request.getParameter(1);
            file.write(blob);

            // Return a response.
            request.respond(new Object[0]);
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            blob = null;
            file = null;
            object = null;

         }
      }
   }

   /**
    * This method is used to list files in a directory.
    */
   private class HDFSListDir extends JavaProxyMethod {
      private final Class<?>[] HDFSLISTDIR_SIG = { Long.class, String.class };   // HDFS object key, Directory path

      /**
       * Constructor
       */
      public HDFSListDir() {
         mSig = HDFSLISTDIR_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         RowSet rowSet = null;
         Object object;
         Long objectKey;
         DFHDFS hdfs = null;
         String path = null;
         Object[] listing = null;
         Response response = null;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            hdfs = (DFHDFS) me.mJavaProxyVM.findObject(objectKey.longValue());
            path = (String) request.getParameter(1);
            listing = hdfs.listDirectoryFiles(path);

            // A null listing leaves rowSet null, so the client gets a null parameter. An empty
            // listing gives a header-only row set with no rows.
            if (null != listing) {
               if (0 == listing.length) {
                  rowSet = me.statsToRowSet(rowSet, null);
               } else {
                  for (Object entry : listing) {
                     // Each entry must be an Object[] in the layout statsToRowSet reads. All
                     // entries land in one flat row set.
                     rowSet = me.statsToRowSet(rowSet, (Object[]) entry);
                  }
               }
            }

            if (null != rowSet) {
               me.mLogger.debug("{}=HDFSListDir() - count={}", rowSet, rowSet.getRowCount());
            } else {
               me.mLogger.debug("null=HDFSListDir()");
            }

            // Send the response.
            //
            response = request.createResponse();
            response.addParameter(rowSet);
            request.respond(response);
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            rowSet = null;
            hdfs = null;
            object = null;
            path = null;
            listing = null;
            response = null;
         }
      }
   }

   /**
    * This method is used to create a directory.
    */
   private class HDFSMKDIR extends JavaProxyMethod {
      private final Class<?>[] HDFSMKDIR_SIG = { Long.class, String.class };

      /**
       * Constructor
       */
      public HDFSMKDIR() {
         mSig = HDFSMKDIR_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHDFS hdfs = null;
         Object object;
         Long objectKey;
         String target = null;
         boolean created;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            hdfs = (DFHDFS) me.mJavaProxyVM.findObject(objectKey.longValue());
            target = (String) request.getParameter(1);

            created = hdfs.mkdir(target);

            // Send the creation status in the response.
            //
            request.respond(new Object[]{Boolean.valueOf(created)});
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            hdfs = null;
            object = null;
            target = null;
         }
      }
   }


   /**
    * This method will open an HDFS file.
    */
   private class HDFSOpenFile extends JavaProxyMethod {
      private final Class<?>[] HDFSOPENFILE_SIG = { Long.class,       // Connection reference key.
            String.class,     // Path to file that is to be opened  
            Integer.class,    // Open mode
            Integer.class,    // Open flags 
            Integer.class };   // Requested buffer size

      /**
       * Constructor
       */
      public HDFSOpenFile() {
         mSig = HDFSOPENFILE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHDFS hdfs = null;
         HDFSFile file = null;
         Object object;
         long objectKey;
         String path = null;
         int mode,
               flags,
               bufSz;
         Object[] props;
         Response response = null;
         RowSet rowSet = null;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            hdfs = (DFHDFS) me.mJavaProxyVM.findObject(objectKey);
            path = (String) request.getParameter(1);
            object = request.getParameter(2);
            mode = ((Integer) object).intValue();
            object = request.getParameter(3);
            flags = ((Integer) object).intValue();
            object = request.getParameter(4);
            bufSz = ((Integer) object).intValue();

            // Build a HDFS File object and associate it with a meta data object.
            file = new HDFSFile(hdfs, path, mode, flags, bufSz);

            // Flag bit 1 means delete on finish; the file is already closed so no key is stored.
            if (0 != (1 & flags)) {
               // The client gets 0 in place of a key, along with a null row set.
               objectKey = 0L;
            } else {
               // Retrieve the metadata and associate it with the file object.
               //
               props = hdfs.getFileStat(path);
               // The stats are fetched before the file is stored, so a key is issued only after
               // getFileStat and statsToRowSet succeed. The row set holds just this file's rows.
               rowSet = me.statsToRowSet(null, props);
               objectKey = me.mJavaProxyVM.insertObject(file);
            }

            // Acknowledge the open
            //
            response = request.createResponse();
            response.addParameter(objectKey);
            response.addParameter(rowSet);
            request.respond(response);
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            file = null;
            hdfs = null;
            object = null;
            path = null;
            props = null;
            response = null;
            rowSet = null;
         }
      }
   }

   /**
    * This method will release an HDFS connection object.
    */
   private class HDFSRelease extends JavaProxyMethod {
      private final Class<?>[] HDFSRELEASE_SIG = { Long.class };

      /**
       * Constructor
       */
      public HDFSRelease() {
         mSig = HDFSRELEASE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         Object object;
         DFHDFS hdfs = null;

         try {
            object = request.getParameter(0);
            // A null key, or one already removed, is a no-op that still gets an empty response.
            // Removal comes before close(), so the key is gone even if close() throws. Only
            // IOException goes to sendException.
            if (null != object) {
               long objectKey = (Long) object;
               hdfs = (DFHDFS) me.mJavaProxyVM.removeObject(objectKey);
               if (null != hdfs) {
                  hdfs.close();
               }
            }

            // Return a response.
            request.respond(new Object[0]);
         } catch (IOException ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            hdfs = null;
            object = null;
         }
      }
   }

   /**
    * This method is used to rename an HDFS file.
    */
   private class HDFSRename extends JavaProxyMethod {
      private final Class<?>[] HDFSRENAME_SIG = { Long.class,    // HDFS object key
            String.class,    // Path of current file name
            String.class };   // Path of new file name

      /**
       * Constructor
       */
      public HDFSRename() {
         mSig = HDFSRENAME_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHDFS hdfs = null;
         Object object;
         Long objectKey;
         String source,
               target;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            hdfs = (DFHDFS) me.mJavaProxyVM.findObject(objectKey.longValue());
            source = (String) request.getParameter(1);
            target = (String) request.getParameter(2);

            // There is no return status; a failure arrives only as an exception through
            // sendException.
            hdfs.rename(source, target);

            // Send an empty response.
            //
            request.respond(new Object[0]);
         } catch (Throwable ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            hdfs = null;
            object = null;
            source = null;
            target = null;
         }
      }
   }

   /**
    * This method will release a map reducer connection object.
    */
   private class MapReduceRelease extends JavaProxyMethod {
      private final Class<?>[] MAPREDUCERELEASE_SIG = { Long.class };

      /**
       * Constructor
       */
      public MapReduceRelease() {
         mSig = MAPREDUCERELEASE_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         Object object;
         DFHadoopMapReduce job = null;

         try {
            object = request.getParameter(0);
            if (null != object) {
               long objectKey = (Long) object;
               // The job is only taken out of the VM's store; nothing is closed, and nothing is
               // caught here.
               job = (DFHadoopMapReduce) me.mJavaProxyVM.removeObject(objectKey);

               // There isn't anything to deallocate for this class.
            }

            // Return a response.
            request.respond(new Object[0]);
         } finally {
            job = null;
            object = null;
         }
      }
   }

   /**
    * This method starts a Hadoop map reduce job.
    */
   private class MapReduceRun extends JavaProxyMethod {
      private final Class<?>[] MAPREDUCERUN_SIG = { Long.class,       // Connection reference key
                                                    RowSet.class };   // Option RowSet

      /**
       * Constructor
       */
      public MapReduceRun() {
         mSig = MAPREDUCERUN_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         final Class<?>[] columnTypes = { String.class };
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHadoopMapReduce job = null;
         Object object;
         Long objectKey;
         boolean deleteOutput = false;
         RowSet props, rowSet = null;
         String key,
               value;
         int propCt,
               i = 0;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            job = (DFHadoopMapReduce) me.mJavaProxyVM.findObject(objectKey.longValue());

            // Process the props.
            props = (RowSet) request.getParameter(1);
            if (null != props) {
               if (0 < (propCt = props.getRowCount())) {
                  for (i = 0; i < propCt; i++) {
                     key = (String) props.getObject(i, 0);
                     value = (String) props.getObject(i, 1);

                     // Rows with a null key are skipped. The rows are applied in order to the
                     // stored job object, so options set before a row that throws stay on that
                     // job, while runMapReduce is not reached.
                     if (null != key) {
                        if (key.equals("HADOOP_MAPREDUCE_CLASS_COMBINER")) {
                           job.setCombineClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_DELETE_OUTPUT")) {
                           // Only the presence of this key counts; its value is ignored.
                           // deleteOutput starts false on every call.
                           deleteOutput = true;
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_GROUPING")) {
                           job.setGroupingComparatorClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_INPUTFORMAT")) {
                           job.setInputFormatClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_MAP")) {
                           job.setMapClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_OUTPUTFORMAT")) {
                           job.setOutputFormatClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_OUTPUTKEY")) {
                           job.setMapOutputKeyClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_OUTPUTVALUE")) {
                           job.setMapOutputValueClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_PARTITIONER")) {
                           job.setPartitionerClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_REDUCER")) {
                           job.setReduceClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_CLASS_SORT")) {
                           job.setSortComparatorClass(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_JAR")) {
                           job.addMapReduceJar(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_NUM_REDUCERS")) {
                           try {
                              // "4" gives 4. "four", "" or a null value throw
                              // NumberFormatException, which is reported as an IOException naming
                              // the value.
                              int numReducers = Integer.parseInt(value);
                              job.setNumberOfReduceTasks(numReducers);
                           } catch (NumberFormatException ex) {
                              throw new IOException("The HADOOP_MAPREDUCE_NUM_REDUCERS option value'" +
                                    value + "' must be an integer.");
                           }
                        } else if (key.equals("HADOOP_MAPREDUCE_PATH_INPUT")) {
                           job.addInputPath(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_PATH_OUTPUT")) {
                           job.setOutputPath(value);
                        } else if (key.equals("HADOOP_MAPREDUCE_WORKING_DIRECTORY")) {
                           job.setWorkingDirectory(value);
                        } else {
                           // An unrecognised key aborts the whole call before the job runs.
                           throw new IOException("Unsupported option '" + key + "'.");
                        }
                     }
                  }
               }
            }

            // Run the job.
            job.runMapReduce(deleteOutput);

            // Build the return text
            //
            i = 0;
            // i is reset because the option loop left it at propCt, so the startup text starts at
            // row 0, one line per row in column 0.
            rowSet = WLPBase.newExpandingRowSet(columnTypes);
            for (Object text : job.getStartupText()) {
               rowSet.setObject(i++, 0, text);
            }

            // Send the response
            //
            request.respond(new Object[]{rowSet});
         } catch (Exception ex) {
            // Only Exception is caught here, so an Error leaves execute() without going through
            // sendException.
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            job = null;
            object = null;
            rowSet = null;
         }
      }
   }

   /**
    * This method stops a running Hadoop map reduce job.
    */
   private class MapReduceStop extends JavaProxyMethod {
      private final Class<?>[] MAPREDUCESTOP_SIG = { Long.class };   // Connection reference key

      /**
       * Constructor
       */
      public MapReduceStop() {
         mSig = MAPREDUCESTOP_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHadoopMapReduce job = null;
         Object object;
         Long objectKey;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            job = (DFHadoopMapReduce) me.mJavaProxyVM.findObject(objectKey.longValue());
            // Only IOException goes to sendException. Any other exception, such as one from a key
            // that finds nothing, leaves execute().
            job.stopJob();

            // Send an empty response.
            //
            request.respond(new Object[0]);
         } catch (IOException ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            job = null;
            object = null;
         }
      }
   }

   /**
    * This method returns a RowSet containing the results from a Hadoop map reduce job.
    */
   private class MapReduceWait extends JavaProxyMethod {
      private final Class<?>[] MAPREDUCEWAIT_SIG = { Long.class };   // Connection reference key

      /**
       * Constructor
       */
      public MapReduceWait() {
         mSig = MAPREDUCEWAIT_SIG;
      }

      /**
       * This method is used to execute the query method.<BR>
       *
       * @param jpc      Java proxy class
       * @param request  Request received from WLP client
       * @param callbacks Java proxy client callbacks
       */
      public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
         final Class<?>[] columnTypes = { String.class };
         HadoopClientJPC me = (HadoopClientJPC) jpc;
         DFHadoopMapReduce job = null;
         Object object;
         Long objectKey;
         boolean jobOK;
         RowSet rowSet = null;
         int i = 0;

         try {
            object = request.getParameter(0);
            objectKey = (Long) object;
            job = (DFHadoopMapReduce) me.mJavaProxyVM.findObject(objectKey.longValue());

            // Wait for the job to complete. The job may have completed with an error so the return status should
            // be checked.
            jobOK = job.waitForCompletion();

            // Obtain the text but write it into a RowSet
            rowSet = WLPBase.newExpandingRowSet(columnTypes);
            // The completion text is sent even when jobOK is false. The response carries the
            // status first and the row set second.
            for (Object text : job.getCompletionText()) {
               rowSet.setObject(i++, 0, text);
            }

            // Send the response
            //
            request.respond(new Object[]{Boolean.valueOf(jobOK), rowSet});
         } catch (IOException ex) {
            callbacks.sendException(request, mLogger, null, ex);
         } finally {
            job = null;
            object = null;
            rowSet = null;
         }
      }
   }
}
