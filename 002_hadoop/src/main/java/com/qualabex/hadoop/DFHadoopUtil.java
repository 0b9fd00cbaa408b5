/*
 * Holds shared helpers for the Hadoop module. It loads display strings once from a resource bundle
 * when the class loads, then builds tab-separated table headers from them. It also has small file
 * utilities for deleting directory trees, making temp directories, copying files and turning local
 * paths into Hadoop Path objects. The header constants depend on the label fields being
 * initialized first, in declaration order. The static helpers keep no state between calls.
 */
package com.qualabex.hadoop;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.channels.FileChannel;
import java.util.ResourceBundle;

import org.apache.hadoop.fs.Path;
import org.apache.log4j.Logger;

public class DFHadoopUtil {
	private static final Logger logger = Logger.getLogger(DFHadoopUtil.class);
	
	/**
	 * The bundle name is this class's package plus ".Resources", so it loads
	 * com.qualabex.hadoop.Resources; a missing bundle or key fails class initialization.
	 */
	private static ResourceBundle bundle = 
		ResourceBundle.getBundle(DFHadoopUtil.class.getName().substring(0, 
				DFHadoopUtil.class.getName().lastIndexOf('.'))+".Resources");
	
	public static final String TXT_UNKNOWN = bundle.getString("Unknown.txt");
	public static final String TXT_HADOOP_VERSION = bundle.getString("HadoopVersion.txt");
	public static final String TXT_USER = bundle.getString("User.txt");
	public static final String TXT_STARTED_AT = bundle.getString("StartedAt.txt");
	public static final String TXT_FINISHED_AT = bundle.getString("FinishedAt.txt");
	public static final String TXT_FEATURES = bundle.getString("Features.txt");
	public static final String TXT_SUCCESS = bundle.getString("Success.txt");
	public static final String TXT_FAILED = bundle.getString("Failed.txt");
	public static final String TXT_PARTIAL_FAILED = bundle.getString("PartialFailure.txt");
	public static final String TXT_JOB_STAT_HEADER = bundle.getString("JobStatHeader.txt");
	
	public static final String JOB_ID = bundle.getString("JobId.txt");
	public static final String ALIAS  = bundle.getString("Alias.txt");
	public static final String FEATURE = bundle.getString("Feature.txt");
	public static final String OUTPUTS = bundle.getString("Outputs.txt");
	public static final String MESSAGE = bundle.getString("Message.txt");
	public static final String MAPS = bundle.getString("Maps.txt");
	public static final String REDUCES = bundle.getString("Reduces.txt");
	public static final String MAXMAPTIME = bundle.getString("MaxMapTime.txt");
	public static final String AVGMAPTIME = bundle.getString("AvgMapTime.txt");
	public static final String MAXREDUCETIME = bundle.getString("MaxReduceTime.txt");
	public static final String AVGREDUCETIME = bundle.getString("AvgReduceTime.txt");
	public static final String INPUTS_HEADING= bundle.getString("InputsHeading.txt");
	public static final String OUTPUTS_HEADING= bundle.getString("OutputsHeading.txt");
	
	public static final String COUNTERS = bundle.getString("Counters.txt");
	public static final String TOTAL_RECORDS_WRITTEN = bundle.getString("TotalRecordsWritten.txt");
	public static final String TOTAL_BYTES_WRITTEN = bundle.getString("TotalBytesWritten.txt");
	
	
	public static final String SPILLABLE_MEMORY_COUNT = bundle.getString("SpillablesMemoryCount.txt");
	public static final String TOTAL_BAGS_SPILLED = bundle.getString("TotalBagsSpilled.txt");
	public static final String TOTAL_RECORDS_SPILLED = bundle.getString("TotalRecordsSpilled.txt");
	
	/**
	 * These headers concatenate the label fields declared above, which works because static fields
	 * initialize in textual order. The extra tabs after JOB_ID and FEATURE widen those columns in
	 * the success table.
	 */
	public static final String SUCCESS_HEADER = 
		JOB_ID+ "\t\t\t"+MAPS+"\t"+REDUCES+"\t"+MAXMAPTIME+"\t"+AVGMAPTIME
		+ "\t"+MAXREDUCETIME+"\t"+AVGREDUCETIME+"\t"+ALIAS
		+"\t"+FEATURE+"\t\t\t"+OUTPUTS;
	public static final String FAILURE_HEADER = JOB_ID+ "\t"+ALIAS+"\t"
		+FEATURE+"\t"+MESSAGE+"\t"+OUTPUTS;
	
	public static final String SUCCESS_HEADER_LOCAL = JOB_ID+ "\t"+ALIAS+"\t"
		+FEATURE+"\t"+OUTPUTS;
	
	
	public static InputStream fromString(String s){
		// getBytes() uses the platform default charset, so non-ASCII text yields different bytes
		// depending on the JVM's encoding.
		byte[] bytes = s.getBytes();
		return new ByteArrayInputStream(bytes);
	}
	
	/*
	 * Cannot handle symlinks
	 * @see java.io.File
	 */
	public static boolean deleteDir(String directory) {
		return deleteDir(new File(directory));
	}
	
	/*
	 * Cannot handle symlinks
	 * @see java.io.File
	 */
	public static boolean deleteDir(File dir) {
        // Result starts true and is ANDed with every child's deletion and the directory's own
        // delete. Any single failure makes it false, while the walk still tries to delete
        // everything else. For a path that does not exist, isDirectory is false and delete returns
        // false.
        boolean result = true;
        if (dir.isDirectory()) {
            // list() returns null if the directory cannot be read; its delete below then fails.
            String[] children = dir.list();
            for (int i=0; null != children && i<children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                result &= success;
            }
        }
        result &= dir.delete();
        return result;
    }
	
	public static File createTempDirectory() throws IOException{
		// createTempFile reserves a unique name in the default temp folder, with the nanoTime
		// value as its suffix. That file is then deleted so a directory can be made under the same
		// name.
		File temp = File.createTempFile("temp", Long.toString(System.nanoTime()));

        if(!(temp.delete())){
        	logger.error("Could not delete temp file: " +temp.getAbsolutePath());
            throw new IOException("Could not delete temp file: " +temp.getAbsolutePath());
        }

        // If mkdir fails, the failure is logged and raised as an IOException, so callers never
        // receive a path that is not a directory.
        if(!(temp.mkdir())){
        	logger.error("Could not create temp directory: "+temp.getAbsolutePath());
            throw(new IOException("Could not create temp directory: "+temp.getAbsolutePath()));
        }

        return temp;
	}
	
	public static void copyFile(File src, File dest) throws IOException{
		
		// The result of createNewFile is not checked. The FileOutputStream below creates or
		// truncates the destination in any case.
		if(!dest.exists()) {
			dest.createNewFile();
		}
		
		FileChannel source = null;
		FileChannel destination = null;
		try {
			source = new FileInputStream(src).getChannel();
			destination = new FileOutputStream(dest).getChannel();
			// Copies source.size() bytes, starting at position 0 of the destination channel.
			destination.transferFrom(source, 0, source.size());
		}
		finally {
			if(source != null) {
				source.close();
			}
			if(destination != null) {
				destination.close();
			}
		}
	}
	public static Path getPathFromString(String s){
		// A null or empty string gives null instead of a Path. A relative path such as "data/in"
		// is resolved against the working directory by File.toURI, giving an absolute file: URI.
		if( null ==s || s.isEmpty()) return null;
		
		File f= new File(s);
		URI uri = f.toURI();
		return new Path(uri);
	}
	
}
