/*
 * Runs a Pig script on its own thread through a PigServer and tracks the jobs it launches, so
 * other threads can poll progress and results. run() registers an inner listener with the
 * ScriptState and then calls registerScript with the file name and parameters. The listener's
 * callbacks fill a synchronized list of DFJobStatus entries, record start and end times and
 * capture the PigStats. Callers poll isComplete, isJobIdSet, getJobStatus and isSuccessful; once
 * the run is complete, getStatistics turns the captured PigStats into display lines in which null
 * entries mark blank lines.
 */
package com.qualabex.hadoop.pig;

import com.qualabex.hadoop.DFConfiguration;
import com.qualabex.hadoop.DFHadoopUtil;
import com.qualabex.hadoop.DFJobStatus;
import com.qualabex.hadoop.IHadoopJobSubmitter;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.log4j.Logger;
import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.impl.PigContext;
import org.apache.pig.tools.pigstats.InputStats;
import org.apache.pig.tools.pigstats.JobStats;
import org.apache.pig.tools.pigstats.OutputStats;
import org.apache.pig.tools.pigstats.PigProgressNotificationListener;
import org.apache.pig.tools.pigstats.PigStats;
import org.apache.pig.tools.pigstats.ScriptState;

public class RunPigThread extends Thread{

	/**
	 * The bundle name is built from the package of this class, so
	 * com.qualabex.hadoop.pig.RunPigThread loads com.qualabex.hadoop.pig.Resources.
	 */
	private static ResourceBundle bundle = 
		ResourceBundle.getBundle(RunPigThread.class.getName().substring(0, RunPigThread.class.getName().lastIndexOf('.'))+".Resources");
	private static final Logger logger = Logger.getLogger(RunPigThread.class);
	
	/**
	 * Fields marked volatile are written by run() and the listener callbacks and read by threads
	 * that poll this object.
	 */
	private volatile PigServer mJob;
	private volatile PigStats mPigStats;
	private String _fileName;
	private List<String> _parameters;
	private cPigNotificationListener _listener;
	private volatile long m_startTime;
	private volatile long m_endTime;
	private volatile String _errorMessage;
	private DFConfiguration _configuration;
	private volatile String _features;
	/**
	 * Holds one entry per job announced at launch; entries start with no id and receive ids in
	 * start order. Every iteration locks the list itself, because a synchronized list does not
	 * guard iteration.
	 */
	private volatile List<DFJobStatus> m_lstStatus;
	
	/**
	 * These two flags are guarded by this object's monitor rather than being volatile.
	 */
	private boolean m_bLaunched;
	private boolean m_bComplete;
	
	RunPigThread(PigServer job, String fileName, List<String> parameters, DFConfiguration dfConfig){
		super();
		setName("RunPigThread");
		m_lstStatus = Collections.synchronizedList(new ArrayList<DFJobStatus>());
		_configuration = dfConfig;
		mJob = job;
		_fileName = fileName;
		_parameters = parameters;
		_listener = new cPigNotificationListener();
		// Stays as unknown text until a failure or launch-complete notification replaces it.
		setFeatures(DFHadoopUtil.TXT_UNKNOWN);
	}

	public DFJobStatus[] getJobStatus(){
		
		DFJobStatus[] curStatus;
		// Copying under the list lock gives callers a snapshot that later notifications cannot
		// change.
		synchronized(m_lstStatus){
			curStatus = m_lstStatus.toArray(new DFJobStatus[m_lstStatus.size()]);
		}
		return curStatus;
	}

	/**
	 * Shuts the PigServer down before the normal thread interrupt, so the running script is told
	 * to stop as well.
	 */
	public void interrupt() {
		if (mJob!=null){
			mJob.shutdown();
		}
		super.interrupt();
	}
	
	/**
	 * True only after launch and once every placeholder has its id; after launch with an empty
	 * list it is also true.
	 */
	public boolean isJobIdSet(){
		boolean ret = isLaunched();
		if (ret){
			synchronized(m_lstStatus){
				for (DFJobStatus status : m_lstStatus){
					if (!status.isJobIdSet()){
						ret = false;
						break;
					}
				}
			}
		}
		return ret;

	}
	public void run() {
		
		// The listener must be registered before registerScript so that the launch notifications
		// reach it.
		ScriptState.get().registerListener(_listener);
		try {
			// The flags and error message are reset before the script starts, so polls do not see
			// stale results.
			setComplete(false);
			setLaunched(false);
			setErrorMessage(null);
			
			mJob.registerScript(_fileName, _parameters);
		} catch (Throwable e) {
			setErrorMessage(e.getLocalizedMessage());
			logger.error(e);
		}
		// Set even when registerScript throws, so polling loops end; the error message then
		// carries the failure.
		setLaunched(true);
		setComplete(true);
	}

	public long getStartTime() {
		return m_startTime;
	}

	public long getEndTime() {
		return m_endTime;
	}

	protected PigStats getPigStats() {
		return mPigStats;
	}

	
	/**
	 * Returns null for a null or empty id, or when no entry has that id.
	 */
	protected DFJobStatus findJobStatus(String jobId){
		
		DFJobStatus retStatus = null;
		if (jobId != null && jobId.length()!=0){
			synchronized(m_lstStatus){
				for (DFJobStatus status : m_lstStatus){
					
					if (jobId.equals(status.getJobId())){
						retStatus = status;
						break;
					}
				}
			}
		}
		return retStatus;
	}

	/**
	 * Returns the first entry still without an id, which pairs job start notifications with
	 * placeholders in order; null when all are assigned.
	 */
	protected DFJobStatus getNextJobStatus(){
		
		DFJobStatus retStatus = null;
		synchronized(m_lstStatus){
			for (DFJobStatus status : m_lstStatus){
				
				if (!status.isJobIdSet()){
					retStatus = status;
					break;
				}
			}
		}
		return retStatus;
	}

	private void setLaunched(boolean launched) {
		synchronized(this){
			m_bLaunched = launched;
		}
	}
	
	private boolean isLaunched(){
		
		synchronized(this){
			return m_bLaunched;
		}
	}
	
	public boolean isComplete(){
		synchronized(this){
			return m_bComplete;
		}
	}
	
	private void setComplete(boolean complete){
		synchronized(this){
			m_bComplete = complete;
		}
	}
	
	/**
	 * An error message decides failure at once; otherwise every entry must report success, so an
	 * empty list counts as successful.
	 */
	public boolean isSuccessful() {
		boolean successful = true;
		if (_errorMessage != null){
			successful = false;
		}
		else {
			synchronized(m_lstStatus){
				for (DFJobStatus status : m_lstStatus){
					if (!status.isSuccessful()){
						successful = false;
						break;
					}
				}
			}
		}
		return successful;
	}

	void setErrorMessage(String errMessage){
		_errorMessage = errMessage;
	}
	
	public String getErrorMessage() {
		return _errorMessage;
	}

	protected void setFeatures(String features) {
		_features = features;
	}

	/**
	 * Gives an empty list until the run is complete and PigStats are captured; a return code of -1
	 * or a missing context yields a single explanatory line.
	 */
	protected List<String> getStatistics() throws IOException{
		
		List<String> lines = new ArrayList<String>();
		if (!isComplete()){
			return lines;
		}
		
		PigStats pigStats = getPigStats();
		if (mJob == null || pigStats == null) {
			return lines;
		}

		if (pigStats.getReturnCode()==-1) {
			lines.add(bundle.getString("RunPigThread.Unknown.ReturnCode.txt"));
			return lines;
		}

		if(mJob.getPigContext() == null){
			lines.add(bundle.getString("RunPigThread.Unknown.ExecutionType.txt"));
			return lines;
		}
		
		PigContext pigContext = mJob.getPigContext();
		
		int returnCode = pigStats.getReturnCode();
		ExecType execType = pigContext.getExecType();
		
		// Local mode gets an extra heading line, then a blank line.
		if (execType==ExecType.LOCAL) {
			lines.add(bundle.getString("RunPigThread.LocalMode.Stats.txt"));
			lines.add(null);
		}
		
		lines.add(
				DFHadoopUtil.TXT_HADOOP_VERSION
				+"\t"
				+bundle.getString("RunPigThread.PigVersion.txt")
				+"\t"
				+DFHadoopUtil.TXT_USER);
		
		lines.add(
				pigStats.getHadoopVersion()
				+"\t"
				+pigStats.getPigVersion()
				+"\t\t"
				+_configuration.getHadoopUser().getUserName()
				+"\t");
		lines.add(null);
		lines.add(
				DFHadoopUtil.TXT_STARTED_AT
				+"\t\t\t"
				+DFHadoopUtil.TXT_FINISHED_AT
				+"\t\t\t"
				+DFHadoopUtil.TXT_FEATURES);
		lines.add(
				IHadoopJobSubmitter.DATE_FORMAT.format(new Date(getStartTime()))
				+"\t"
				+IHadoopJobSubmitter.DATE_FORMAT.format(new Date(getEndTime()))
				+"\t\t"
				+_features);
		
		lines.add(null);
		// Return code 0 means success and 3 partial failure; any other value is shown as failed.
		if (returnCode == 0) {
			lines.add(DFHadoopUtil.TXT_SUCCESS);
		} else if (returnCode == 3) {
			lines.add(DFHadoopUtil.TXT_PARTIAL_FAILED);
		} else {
			lines.add(DFHadoopUtil.TXT_FAILED);
		}
		
		lines.add(null);
		// Code 3 lists both tables: successful jobs here and failed jobs below, each drawn from
		// the same job graph.
		if (returnCode == 0 || returnCode == 3) {
			lines.add(DFHadoopUtil.TXT_JOB_STAT_HEADER);
			
			if (execType==ExecType.LOCAL) {
				
				lines.add(DFHadoopUtil.SUCCESS_HEADER_LOCAL);
			} 
			else {
				lines.add(DFHadoopUtil.SUCCESS_HEADER);
			}
			
			Iterator<JobStats> iter = pigStats.getJobGraph().iterator();
			while (iter.hasNext()) {
				JobStats js = iter.next();
				if (js.isSuccessful())
					lines.add(getDisplayString(execType==ExecType.LOCAL, js));
			}
			lines.add(null);
		}

		if (returnCode == 2 || returnCode == 3) {
			lines.add(bundle.getString("RunPigThread.FailedJobs.txt"));
			lines.add(DFHadoopUtil.FAILURE_HEADER);
			
			Iterator<JobStats> iter = pigStats.getJobGraph().iterator();
			while (iter.hasNext()) {
				JobStats js = iter.next();
				if (!js.isSuccessful())
					lines.add(getDisplayString(execType==ExecType.LOCAL, js));
			}
			lines.add(null);
		}

		lines.add(DFHadoopUtil.INPUTS_HEADING);
		for (InputStats is : pigStats.getInputStats()) {
			lines.add(getDisplayString(execType==ExecType.LOCAL, is));
		}

		lines.add(null);
		lines.add(DFHadoopUtil.OUTPUTS_HEADING);
		for (OutputStats ds : pigStats.getOutputStats()) {
			lines.add(getDisplayString(execType==ExecType.LOCAL, ds));
		}
		
		// Counters are shown only outside local mode.
		if (execType!=ExecType.LOCAL) {
			lines.add(null);
			lines.add(DFHadoopUtil.COUNTERS);
			lines.add(DFHadoopUtil.TOTAL_RECORDS_WRITTEN+" "+pigStats.getRecordWritten());
			lines.add(DFHadoopUtil.TOTAL_BYTES_WRITTEN+" "+pigStats.getBytesWritten());
			lines.add(DFHadoopUtil.SPILLABLE_MEMORY_COUNT+" "+pigStats.getSMMSpillCount());
			lines.add(DFHadoopUtil.TOTAL_BAGS_SPILLED+" "+pigStats.getProactiveSpillCountObjects());
			lines.add(DFHadoopUtil.TOTAL_RECORDS_SPILLED+" "+pigStats.getProactiveSpillCountRecords());
		}
		
		return lines;
	}

	/**
	 * Builds one tab-separated job row. A successful non-local job gets counts and task times;
	 * failed jobs and local runs get id, alias and feature, plus the message when failed. Any
	 * other non-local state gets only the output locations.
	 */
	String getDisplayString(boolean local, JobStats jobStat) {
		StringBuilder sb = new StringBuilder();
		String id = (jobStat.getJobId()==null) ? DFHadoopUtil.TXT_UNKNOWN : jobStat.getJobId().toString();
		JobStats.JobState state = jobStat.getState();

		if (jobStat.getState() != JobStats.JobState.FAILED && !local) {
			if (state == JobStats.JobState.SUCCESS) {

				// Times are divided by 1000, so a max map time of 12500 shows as 12; a negative
				// max prints three unknown columns instead.
				long maxMapTime = jobStat.getMaxMapTime();
				long maxReduceTime = jobStat.getMaxReduceTime();
				long minReduceTime = jobStat.getMinReduceTime();
				long avgMapTime = jobStat.getAvgMapTime();
				long minMapTime = jobStat.getMinMapTime();
				long avgReduceTime = jobStat.getAvgREduceTime();
				
				sb.append(id)
				.append("\t")
				.append(jobStat.getNumberMaps())
				.append("\t")
				.append(jobStat.getNumberReduces())
				.append("\t");
				
				if (maxMapTime < 0)
					sb.append(DFHadoopUtil.TXT_UNKNOWN)
					.append("\t")
					.append(DFHadoopUtil.TXT_UNKNOWN)
					.append("\t")
					.append(DFHadoopUtil.TXT_UNKNOWN)
					.append("\t");
				else
					sb.append(maxMapTime/1000)
					.append("/")
					.append(minMapTime/1000)
					.append("\t\t")
					.append(avgMapTime/1000)
					.append("\t\t");
				if (maxReduceTime < 0)
					sb.append(DFHadoopUtil.TXT_UNKNOWN)
					.append("\t")
					.append(DFHadoopUtil.TXT_UNKNOWN)
					.append("\t")
					.append(DFHadoopUtil.TXT_UNKNOWN)
					.append("\t");
				else
					sb.append(maxReduceTime/1000)
					.append("/")
					.append(minReduceTime/1000)
					.append("\t\t\t")
					.append(avgReduceTime/1000)
					.append("\t\t");

					// Runs for every successful job whichever reduce branch was taken, since the
					// else above covers only the single statement before it.
					sb.append(jobStat.getAlias())
					.append("\t")
					.append(jobStat.getFeature())
					.append("\t");
			}
		} else { // show job failures and errors
			sb.append(id)
			.append("\t")
			.append(jobStat.getAlias())
			.append("\t")
			.append(jobStat.getFeature())
			.append("\t");
			if (state == JobStats.JobState.FAILED) 
				sb.append(DFHadoopUtil.MESSAGE)
				.append(" ")
				.append(jobStat.getErrorMessage())
				.append("\t");
		}
		
		// Output locations are joined by commas with none after the last, so outputs a, b and c
		// give a,b,c.
		int cnt = 0;
		for (OutputStats os : jobStat.getOutputs()) {
			sb.append(os.getLocation());
			if ( cnt < jobStat.getOutputs().size() - 1)
				sb.append(",");
			cnt++;
		}

		return sb.toString();
	}
	
	/**
	 * Describes one input: read, sampled or indexed, the record count left blank in local mode,
	 * and a side-file suffix when it applies.
	 */
	String getDisplayString(boolean local, InputStats input) {
		StringBuilder sb = new StringBuilder();
		InputStats.INPUT_TYPE type = input.getInputType();
		
		if (input.isSuccessful()) {
			String mode = bundle.getString("RunPigThread.Read.txt");
			if (type == InputStats.INPUT_TYPE.sampler) {
				mode = bundle.getString("RunPigThread.Sampled.txt");
			} else if (type == InputStats.INPUT_TYPE.indexer) {
				mode = bundle.getString("RunPigThread.Indexed.txt");
			}
			sb.append(MessageFormat.format(bundle.getString("RunPigThread.SuccessfullyReadData.fmt.txt"), 
					mode,
					(!local ? input.getNumberRecords() : ""),
					input.getBytes(),
					input.getLocation(),
					(type == InputStats.INPUT_TYPE.side ? bundle.getString("RunPigThread.AsSideFile.txt") : "")));
		} else {
			sb.append(MessageFormat.format(bundle.getString("RunPigThread.FailedToReadData.fmt.txt"), input.getLocation())); 
		}

		return sb.toString();
	}
	
	/**
	 * Describes one output in the same way, with the record count left blank in local mode.
	 */
	String getDisplayString(boolean local, OutputStats output) {
		StringBuilder sb = new StringBuilder();

		if (output.isSuccessful()) {
				sb.append(MessageFormat.format(bundle.getString("RunPigThread.SuccessfullyStored.fmt.txt"),
						(!local ? output.getNumberRecords() : ""),
						output.getBytes(),
						output.getLocation()));
		} else {
				sb.append(MessageFormat.format(bundle.getString("RunPigThread.FailedToStoreData.fmt.txt"), output.getLocation())); 
		}

		return sb.toString();
	}
	
	/**
	 * Receives Pig's progress callbacks and writes their results into the outer thread's fields
	 * and status list.
	 */
	private class cPigNotificationListener extends Object implements PigProgressNotificationListener{

		/**
		 * Records the start time and adds one empty placeholder per announced job while holding
		 * the list lock, so a poll sees either none or all of them.
		 */
		public void launchStartedNotification(String scriptId, int numJobsToLaunch) {
			synchronized(m_lstStatus){
				m_startTime = System.currentTimeMillis();
				for (int i=0; i<numJobsToLaunch; ++i){
					m_lstStatus.add(new DFJobStatus(null));
				}
			}
			setLaunched(true);
		}

		/**
		 * Left empty; the interface requires the method.
		 */
		public void jobsSubmittedNotification(String scriptId, int numJobsSubmitted) {
			
		}

		/**
		 * Gives the next unassigned placeholder the new job id and the jobName property the Pig
		 * context has at that moment.
		 */
		public void jobStartedNotification(String scriptId, String assignedJobId) {
			
			DFJobStatus status = getNextJobStatus();
			synchronized(m_lstStatus){
				status.setJobId(assignedJobId);
				status.setName(mJob.getPigContext().getProperties().getProperty("jobName"));
			}
		}

		/**
		 * Matches the finished job by id; a job whose id is not in the list is ignored.
		 */
		public void jobFinishedNotification(String scriptId, JobStats jobStats) {

			DFJobStatus status = findJobStatus(jobStats.getJobId());
			if (status != null){
				synchronized(m_lstStatus){
					status.setSuccessful(jobStats.isSuccessful());
					status.setComplete(true);
				}
			}
		}

		public void jobFailedNotification(String scriptId, JobStats jobStats) {
			
			// The error message and feature are recorded even if no placeholder matches, and the
			// message alone makes isSuccessful return false.
			setErrorMessage(jobStats.getErrorMessage());
			setFeatures(jobStats.getFeature());
			
			DFJobStatus status = findJobStatus(jobStats.getJobId());
			if (status != null){
				
				synchronized(m_lstStatus){
					status.setComplete(true);

					status.setSuccessful(jobStats.isSuccessful());
				}
			}
		}

		/**
		 * Left empty; the interface requires the method.
		 */
		public void outputCompletedNotification(String scriptId, OutputStats outputStats) {
			
		}

		/**
		 * Left empty; the interface requires the method.
		 */
		public void progressUpdatedNotification(String scriptId, int progress) {
			
		}

		/**
		 * Records the end time and captures PigStats.get() so getStatistics has data, replaces the
		 * features with the script's own, and marks the run complete.
		 */
		public void launchCompletedNotification(String scriptId, int numJobsSucceeded) {

			m_endTime = System.currentTimeMillis();
			mPigStats = PigStats.get();
			
			setFeatures(mPigStats.getFeatures());
			
			setComplete(true);
		}
		
	}

}
