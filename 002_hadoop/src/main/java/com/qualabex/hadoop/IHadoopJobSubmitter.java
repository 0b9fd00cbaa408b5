package com.qualabex.hadoop;

import java.io.IOException;
import java.text.DateFormat;

/**
 *  Submits jobs, reports job status, and stops jobs if requested
 */


public interface IHadoopJobSubmitter {
	/**
	 * DateFormat is not thread-safe, so this shared instance must not be used from several threads
	 * at once.
	 */
	public static final DateFormat DATE_FORMAT = DateFormat.getDateTimeInstance();
	
	/**
	 * @return True if all jobs were successfully run
	 * @throws IOException
	 */
	public boolean isSuccessful() throws IOException;
	/**
	 * Blocks until the jobs finish; the returned flag reports whether they succeeded.
	 */
	public boolean waitForCompletion() throws IOException;
	
	/**
	 * @return status of each job
	 */
	public DFJobStatus[] getJobStatus();
	
	/**
	 * Returned values are message text for display when jobs start and finish.
	 */
	public Object[] getStartupText() throws IOException;
	public Object[] getCompletionText() throws IOException;
	public void stopJob() throws IOException;
	
	public boolean isComplete() throws IOException;
	public String getDefaultJobName();
	public String getDesiredJobName();
	public void setDesiredJobName(String desiredJobName);
	
	public String[] getJobIds();
}
