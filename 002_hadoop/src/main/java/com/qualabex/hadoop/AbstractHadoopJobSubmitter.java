/*
 * Tracks the status of each Hadoop job a submitter launches and turns that list into job IDs,
 * status arrays and startup text. Subclasses record jobs through addStatus, and each public query
 * reads from that same list. The configuration passed to the constructor supplies the job tracker
 * address used to build each tracking URL. Completion checking is left to subclasses.
 */
package com.qualabex.hadoop;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

public abstract class AbstractHadoopJobSubmitter implements IHadoopJobSubmitter {
    /**
     * The bundle name is the package name plus ".Resources", which here gives
     * "com.qualabex.hadoop.Resources".
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(AbstractHadoopJobSubmitter.class.getName().substring(0, AbstractHadoopJobSubmitter.class.getName().lastIndexOf('.')) + ".Resources"); //$NON-NLS-1$
    @SuppressWarnings("unused")
	public final static String LOG_KEY_HADOOP_JOB_ID = "HDP_JOB_ID";
	private DFConfiguration _configuration;
	private String _jobName;
	/**
	 * Entries are added only through addStatus, which rejects duplicates by equals.
	 */
	private volatile List<DFJobStatus> m_lstStatus;

	/**
	 * Constructor.
	 * 
	 * @param configuration
	 */
	public AbstractHadoopJobSubmitter(final DFConfiguration configuration) {
		_configuration = configuration;
		m_lstStatus = new ArrayList<DFJobStatus>();
	}

	/**
	 * Gets the Hadoop configuration object, or null if it hasn't been set.
	 * 
	 * @return
	 */
	protected DFConfiguration getConfiguration() {
		return _configuration;
	}

	/**
	 * Returns the tracking URL.
	 * 
	 * @param job
	 * @return
	 */
	public String getTrackingURL(final DFJobStatus job) {
		String retval = null;
		if (_configuration != null && _configuration.getJobTrackerHTTPAddress() != null) {
			if (job != null) {
				if (job.getJobId() != null && job.getJobId().length() > 0) {
					retval = "http://" + _configuration.getJobTrackerHTTPAddress() + "/jobdetails.jsp?jobid=" + job.getJobId(); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}
		return retval;
	}

	@Override
	public final String getDesiredJobName() {
		// A null or empty name falls back to the subclass's default name.
		if (_jobName == null || _jobName.length() == 0) {
			return getDefaultJobName();
		}
		else {
			// Commas become spaces, so "a,b" yields "a b".
			return _jobName.replaceAll(",", " "); //$NON-NLS-1$ //$NON-NLS-2$
		}
	}

	@Override
	public void setDesiredJobName(final String jobName) {
		_jobName = jobName;
	}

	/**
	 * Non-API: Adds a job status to the current list of job status's.
	 * 
	 * @param status
	 */
	protected void addStatus(final DFJobStatus status) {
		// contains compares with equals, so a status equal to one already held is ignored.
		if (m_lstStatus.contains(status))return;
		m_lstStatus.add(status);
	}

	/**
	 * Non-API: Looks up the JobStatus for the given job ID, or null if no such
	 * job exists.
	 * 
	 * @param jobId
	 * @return
	 */
	protected DFJobStatus findJobStatus(final String jobId) {
		DFJobStatus retval = null;
		// A null or empty ID returns null without scanning the list. Otherwise the first match
		// wins.
		if (jobId != null && jobId.length() != 0) {
			for (final DFJobStatus status : m_lstStatus) {
				if (jobId.equals(status.getJobId())) {
					retval = status;
					break;
				}
			}
		}
		return retval;
	}

	@Override
	public DFJobStatus[] getJobStatus() {
		// Returns a snapshot, so statuses added later do not appear in an array already returned.
		return m_lstStatus.toArray(new DFJobStatus[m_lstStatus.size()]);
	}

	@Override
	public String[] getJobIds() {
		final List<String> jobIds = new ArrayList<String>();
		for (final DFJobStatus stat : getJobStatus()) {
			// Skips null entries and any status whose ID is not yet set.
			if (stat != null && stat.isJobIdSet()) {
				jobIds.add(stat.getJobId());
			}
		}
		return jobIds.toArray(new String[jobIds.size()]);
	}

	@Override
	public Object[] getStartupText() throws IOException {
		final List<String> lines = new ArrayList<String>();
		for (final DFJobStatus job : getJobStatus()) {
			if (job != null) {
				final StringBuilder sb = new StringBuilder();
				// Each line starts with the localized label formatted with the log key, then the
				// job ID, the job name and the tracking URL when there is one.
				sb.append(MessageFormat.format(bundle.getString("AbstractHadoopJobSubmitter.HadoopJobId.Label.txt"), LOG_KEY_HADOOP_JOB_ID)); //$NON-NLS-1$
				sb.append(", ").append(job.getJobId()); //$NON-NLS-1$
				sb.append(", ").append(job.getName()); //$NON-NLS-1$
				final String trackingURL = getTrackingURL(job);
				if (trackingURL != null) {
					sb.append(", ").append(trackingURL); //$NON-NLS-1$
				}
				lines.add(sb.toString());
			}
		}
		return lines.toArray();
	}

	@Override
	public abstract boolean isComplete() throws IOException;

	@Override
	public Object[] getCompletionText() throws IOException {
		final List<String> lines = new ArrayList<String>();
		// The base class has no completion text.
		return lines.toArray();
	}

}
