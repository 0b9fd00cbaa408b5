package com.qualabex.hadoop;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.fs.Path;
import org.apache.hadoop.io.RawComparator;
import org.apache.hadoop.mapred.JobClient;
import org.apache.hadoop.mapred.JobConf;
import org.apache.hadoop.mapred.TIPStatus;
import org.apache.hadoop.mapreduce.InputFormat;
import org.apache.hadoop.mapreduce.Job;
import org.apache.hadoop.mapreduce.JobID;
import org.apache.hadoop.mapreduce.Mapper;
import org.apache.hadoop.mapreduce.OutputFormat;
import org.apache.hadoop.mapreduce.Partitioner;
import org.apache.hadoop.mapreduce.Reducer;
import org.apache.hadoop.mapreduce.lib.input.FileInputFormat;
import org.apache.hadoop.mapreduce.lib.output.FileOutputFormat;
import org.apache.hadoop.util.VersionInfo;
import org.apache.log4j.Logger;

/**
 * Map/Reduce Hadoop job submitter.
 * 
 * Builds a map reduce job from the configured class names and paths, submits it
 * and tracks its status.
 */
public class DFHadoopMapReduce extends AbstractHadoopJobSubmitter implements IHadoopJobSubmitter
{
    /**
     * The resource bundle is named after this class's package, e.g.
     * "com.qualabex.hadoop.Resources".
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle(DFHadoopMapReduce.class.getName().substring(0, DFHadoopMapReduce.class.getName().lastIndexOf('.')) + ".Resources"); //$NON-NLS-1$ //$NON-NLS-2$

	/** Logger for this class. */
    private static final Logger logger = Logger.getLogger(DFHadoopMapReduce.class);
    
	// Set of user jars required to run this job. These are added to the job's tmpjars.
	private List<String> mapReduceJars;
	
	// The class names for the map, reduce and combine parts of the job.
	private String mapClass;
	private String reduceClass;
	private String combineClass;

	/** The class used to determine whether two keys are part of the same reduction group. */
	private String mGroupingComparatorClass;
	/** The job input format class name */
	private String mInputFormatClass;
	/** The map output key class */
	private String mMapOutputKeyClass;
	/** The map output value class */
	private String mMapOutputValueClass;
	/** The number of reduce tasks in this job */
	private int mNumReduceTasks;
	/** The output format type of the final output */
	private String mOutputFormatClass;
	/** The partitioner that will segment the map output into groups around the reducers */
	private String mPartitionerClass;
	/** The comparator used to sort the map output */
	private String mSortComparatorClass;
	/** The working directory for this job */
	private String mWorkingDirectory;

	// Output key,value classes
	private String mOutputKeyClass;
	private String mOutputValueClass; 

	// Input paths to use for this job.
	private List<Path> m_lstPathInput;

	// Output path for this job.
	private Path m_pathOutput;

	private Job mJob;

	/**
	 * Tracks whether setNumberOfReduceTasks was called, since 0 is a meaningful value.
	 */
	private boolean numReducersSet = false;

	private long m_endTime;

	private long m_startTime;
	
	/**
	 * Public constructor - takes the configuration used to run the job.
	 * @param configuration The configuration to use.
	 */
	public DFHadoopMapReduce(DFConfiguration configuration)
	{
		super(configuration);
		this.mapReduceJars = new ArrayList<String>();
		this.m_lstPathInput = new ArrayList<Path>();
		// -1 means "not yet recorded" for both times.
		this.m_endTime = -1;
		this.m_startTime = -1;
	}

	/**
	 * Sets the class used to determine whether two keys are part of the same reduction group.
	 * @param comparatorClass The fully-qualified class name for the comparator class.
	 */
	public void setGroupingComparatorClass(String comparatorClass)
	{
		this.mGroupingComparatorClass = comparatorClass;
	}

	/**
	 * Sets the job input format class name.
	 * @param inputFormatClass The fully qualified class name for the input format.
	 */
	public void setInputFormatClass(String inputFormatClass)
	{
		this.mInputFormatClass = inputFormatClass;
	}
	
	/**
	 * Sets the job's map output key class.
	 * @param outputKeyClass The given key class.
	 */
	public void setMapOutputKeyClass(String outputKeyClass)
	{
		this.mMapOutputKeyClass = outputKeyClass;
	}
	
	/**
	 * Sets the job's map output value class.
	 * @param outputValueClass The given value class.
	 */
	public void setMapOutputValueClass(String outputValueClass)
	{
		this.mMapOutputValueClass = outputValueClass;
	}
	
	/**
	 * Sets the number of reduce tasks in this job.
	 * @param numberofReduceTasks The number to use.
	 */
	public void setNumberOfReduceTasks(int numberofReduceTasks)
	{
		this.mNumReduceTasks = numberofReduceTasks;
		this.numReducersSet = true;
	}

	/**
	 * Sets the output format class name for the final output.
	 * @param outputFormatClass The fully qualified name of the output format type to use.
	 */
	public void setOutputFormatClass(String outputFormatClass)
	{
		this.mOutputFormatClass = outputFormatClass;
	}
	
	/**
	 * Sets the partitioner that will segment the map output into groups around the reducers 
	 * @param partitionerClass The fully qualified class name for the partitioner.
	 */
	public void setPartitionerClass(String partitionerClass)
	{
		this.mPartitionerClass = partitionerClass;
	}
	
	/**
	 * Set the comparator you would like to use to sort the map output.
	 * @param sortComparatorClass The fully qualified class name for the sort comparator.
	 */
	public void setSortComparatorClass(String sortComparatorClass)
	{
		this.mSortComparatorClass = sortComparatorClass;
	}
	
	/**
	 * Sets the working directory for this job.
	 * @param workingDirectory The working directory path.
	 */
	public void setWorkingDirectory(String workingDirectory)
	{
		this.mWorkingDirectory = workingDirectory;
	}

	/**
	 * Adds a jar file to be made available during the map reduce job
	 * run.
	 * 
	 * @param jarfile
	 *            The path to the jar file.
	 */
	public void addMapReduceJar(String jarfile) throws MalformedURLException
	{
		// Null or empty paths are ignored rather than added.
		if (jarfile == null || jarfile.isEmpty())
			return;

		this.mapReduceJars.add(jarfile);
	}

	/**
	 * Remove a jar from the list of user jars required to run this map reduce
	 * job.
	 * 
	 * @param jar
	 *            The path to the jar to remove.
	 */
	public void removeMapReduceJar(String jar)
	{
		if (!this.mapReduceJars.contains(jar))
			return;

		this.mapReduceJars.remove(jar);
	}

	/**
	 * Removes all jar files specified for this job.
	 */
	public void clearMapReduceJars()
	{
		this.mapReduceJars.clear();
	}

	/**
	 * Returns the list of jar files required by this map reduce job.
	 * 
	 * @return The list of jar files required by this job.
	 */
	public List<String> getMapReduceJars()
	{
		// Returns the live list, so changes by the caller affect the jars used on the next run.
		return this.mapReduceJars;
	}

	/**
	 * Provides the class name of the map part of the job.
	 * 
	 * @param mapClass
	 *            The fully qualified class name of the map part.
	 */
	public void setMapClass(String mapClass)
	{
		this.mapClass = mapClass;
	}

	/**
	 * Provides the class name of the reduce part of the job.
	 * 
	 * @param reduceClass
	 *            The fully qualified class name of the reduce part.
	 */
	public void setReduceClass(String reduceClass)
	{
		this.reduceClass = reduceClass;
	}

	/**
	 * Provides the class name of the combine part of the job.
	 * 
	 * @param combineClass
	 *            The fully qualified class name of the combine part.
	 */
	public void setCombineClass(String combineClass)
	{
		this.combineClass = combineClass;
	}

	/**
	 * Adds an input path to this job.
	 * 
	 * @param inputPath
	 *            The path as a string.
	 */
	public void addInputPath(String inputPath)
	{
		m_lstPathInput.add(new Path(inputPath));
	}

	/**
	 * Sets the output path for this job
	 * 
	 * @param outputPath
	 *            The path as a string.
	 */
	public void setOutputPath(String outputPath)
	{
		m_pathOutput = new Path(outputPath);
	}

	/** 
	 * Kills an ongoing job.
	 */
	@Override
	public void stopJob() throws IOException
	{
		// Does nothing before a job has been created.
		if(mJob != null)
		{
			mJob.killJob();
		}
	}

	/**
	 * Set the output classname of the keys for the job
	 * 
	 * @param outputKeyClass
	 *            the classname as a string
	 */
	public void setOutputKeyClass(String outputKeyClass)
	{
		this.mOutputKeyClass = outputKeyClass;
	}

	/**
	 * Set the output classname of the values for the job
	 * 
	 * @param outputValueClass
	 *            the classname as a string
	 */
	public void setOutputValueClass(String outputValueClass)
	{
		this.mOutputValueClass = outputValueClass;
	}

	@Override
	public String getDefaultJobName()
	{
		return bundle.getString("MapReduce.DefaultJobName.txt");		 //$NON-NLS-1$
	}

	/**
	 * Submits the Map Reduce job and records its status.
	 * 
	 * @param deleteOutput
	 *            If true, the output path is deleted in HDFS <tt>before</tt>
	 *            the job is submitted.
	 */
	public void runMapReduce(final boolean deleteOutput) throws IOException, ClassNotFoundException, InterruptedException, Exception
	{
		// Times are reset so a rerun never reports the previous run's start or finish.
		m_startTime = -1;
		m_endTime = -1;

		// store the configuration passed in
		final DFConfiguration configuration = getConfiguration();

		configuration.setupEnvironment();
		
        try
        {
			// Everything inside runs as the configured Hadoop user; checked exceptions thrown here
			// reach the caller wrapped, and the catch below rethrows the inner exception.
			configuration.getHadoopUser().doAs(new PrivilegedExceptionAction<Object>()
			{					
				@Override
		        public Object run() throws IOException, ClassNotFoundException, InterruptedException, URISyntaxException
		        {
					// Add in any jar files specified for this job
					List<URL> urls = new ArrayList<URL>();
					List<String> jars = getMapReduceJars();				

					// Starts from any tmpjars value already in the configuration, so jars added
					// here are appended after it, comma-separated, e.g. "a.jar" plus two jars
					// gives "a.jar,file:/x.jar,file:/y.jar".
					String classpath = configuration.getValue("tmpjars");			
					
					for(String url : jars)
		        	{
						// Each local path becomes a file URI so Hadoop can ship it with the job.
						String uri = new File(url).toURI().toString();

		        		if (classpath != null && classpath.length() > 0)
		        			classpath += "," + uri;
		        		else
		        			classpath = uri;

			        	urls.add(new File(url).toURI().toURL());
		        	}

					// Left untouched when there was no existing value and no jars, so an unset key
					// stays unset.
					if (classpath != null)
					{
						configuration.setKeyValue("tmpjars", classpath);
					}
		        	
		            if (deleteOutput)
		        	{
		        		DFHDFS hdfs = new DFHDFS(configuration);
		        		// Deletion runs before submission so an existing output directory does not
		        		// make the file output format reject the job; a failed delete is only
		        		// logged.
		        		if (hdfs.doesPathExist(m_pathOutput))
		        		{
		        			boolean success = hdfs.deletePath(m_pathOutput);

		        			if (success)
		        				logger.debug("deleted output path, " + m_pathOutput.toString());
		        			else
		        				logger.error("error deleting output, " + m_pathOutput.toString());
		        		}
		        	}
					
					// Set up a class loader for this job so that the job's
					// jars can be loaded
					ClassLoader classloader = Thread.currentThread().getContextClassLoader();
					
					// A child class loader is installed only when jars were added; otherwise the
					// current context loader resolves the job classes.
					if (urls != null && urls.isEmpty() == false)
					{
						// The new loader delegates to the current one, so classes on the existing
						// classpath still win over those in the job jars.
						classloader = new URLClassLoader(urls.toArray(new URL[urls.size()]), classloader);		
						Thread.currentThread().setContextClassLoader(classloader);		
					}

		        	// The Job is built only after tmpjars is written, because it copies the
		        	// configuration at construction.
		        	mJob = new Job(configuration.getHadoopConfiguration());
		        			
		        	mJob.setJobName(getDesiredJobName());

		        	// Set the jobs classes from those provided.
		    		if (mapClass != null && mapClass.length() > 0) mJob.setMapperClass((Class<? extends Mapper>)classloader.loadClass(mapClass));
		    		if (combineClass != null && combineClass.length() > 0) mJob.setCombinerClass((Class<? extends Reducer>)classloader.loadClass(combineClass));
		    		if (reduceClass != null && reduceClass.length() > 0) mJob.setReducerClass((Class<? extends Reducer>)classloader.loadClass(reduceClass));
		    		if (mOutputKeyClass != null && mOutputKeyClass.length() > 0) mJob.setOutputKeyClass(classloader.loadClass(mOutputKeyClass));
		    		if (mOutputValueClass != null && mOutputValueClass.length() > 0) mJob.setOutputValueClass(classloader.loadClass(mOutputValueClass));
		    		if (mGroupingComparatorClass != null && mGroupingComparatorClass.length() > 0) mJob.setGroupingComparatorClass((Class<? extends RawComparator>)classloader.loadClass(mGroupingComparatorClass));
		    		if (mInputFormatClass != null && mInputFormatClass.length() > 0) mJob.setInputFormatClass((Class<? extends InputFormat>)classloader.loadClass(mInputFormatClass));
		    		if (mMapOutputKeyClass != null && mMapOutputKeyClass.length() > 0) mJob.setMapOutputKeyClass(classloader.loadClass(mMapOutputKeyClass));
		    		if (mMapOutputValueClass != null && mMapOutputValueClass.length() > 0) mJob.setMapOutputValueClass(classloader.loadClass(mMapOutputValueClass));
		    		// The flag distinguishes "never set" from an explicit zero, which makes the
		    		// job map-only.
		    		if (numReducersSet) mJob.setNumReduceTasks(mNumReduceTasks);
		    		if (mMapOutputValueClass != null && mMapOutputValueClass.length() > 0) mJob.setMapOutputValueClass(classloader.loadClass(mMapOutputValueClass));
		    		if (mOutputFormatClass != null && mOutputFormatClass.length() > 0) mJob.setOutputFormatClass((Class<? extends OutputFormat>)classloader.loadClass(mOutputFormatClass));
		    		if (mPartitionerClass != null && mPartitionerClass.length() > 0) mJob.setPartitionerClass((Class<? extends Partitioner>)classloader.loadClass(mPartitionerClass));		    		
		    		if (mSortComparatorClass != null && mSortComparatorClass.length() > 0) mJob.setSortComparatorClass((Class<? extends RawComparator>)classloader.loadClass(mSortComparatorClass));
		    		if (mWorkingDirectory != null && mWorkingDirectory.length() > 0) mJob.setWorkingDirectory(new Path(mWorkingDirectory));
		    		
		    		// Set the various input/output paths specified for this job.	    		
		    		for (int i = 0; i < m_lstPathInput.size(); i++)
		    			FileInputFormat.addInputPath(mJob, m_lstPathInput.get(i));
		    		// Set even when no output path was given; the job's output format checks it at
		    		// submit.
		    		FileOutputFormat.setOutputPath(mJob, m_pathOutput);		    		

		    		// Start time is recorded just before submission; it stays -1 if anything above
		    		// throws.
		    		m_startTime = System.currentTimeMillis();
					mJob.submit();

					// Wait until the job has an ID or has completed
		    		while (!mJob.isComplete() && mJob.getJobID() == null)
		    			;

		            DFJobStatus status = new DFJobStatus(mJob.getJobID().toString());
		            status.setName(mJob.getJobName());
		            status.setComplete(mJob.isComplete());
		            status.setSuccessful(mJob.isSuccessful());
		            addStatus(status);
		            return null;
		        }
	        });
        }
        catch(UndeclaredThrowableException e)
        {
        	// A wrapped PrivilegedActionException that carries a cause is logged and its cause
        	// rethrown; any other UndeclaredThrowableException is rethrown as it is.
        	if(e.getUndeclaredThrowable() != null
        			&& e.getUndeclaredThrowable() instanceof PrivilegedActionException
        			&& ((PrivilegedActionException)e.getUndeclaredThrowable()).getException() != null)
        	{
    			logger.error(((PrivilegedActionException)e.getUndeclaredThrowable()).getException());
    			throw ((PrivilegedActionException)e.getUndeclaredThrowable()).getException();
        	}
        	throw e;
        }
	}
    
	@Override
	public boolean isSuccessful() throws IOException 
	{
		// An unfinished or never-submitted job counts as unsuccessful.
		if (mJob != null && mJob.isComplete()) return mJob.isSuccessful();
		else return false;		
	}
	
	@Override
	public boolean isComplete() throws IOException 
	{
		// With no job submitted there is nothing to wait for, so it counts as complete.
		if (mJob != null) return mJob.isComplete();
		else return true;		
	}
	
	@Override
	public boolean waitForCompletion() throws IOException
	{
		// Returns false without waiting when runMapReduce has not created a job.
		if (mJob == null)
			return false;

		// Busy-polls with no sleep until the job finishes, then records the finish time used by
		// getCompletionText.
		while(!mJob.isComplete())
			;
		m_endTime = System.currentTimeMillis();
		
		// Reuses the single status added by runMapReduce, or adds one if none exists.
		DFJobStatus status = this.getStatus();
		if (status == null)
		{
			status = new DFJobStatus(mJob.getJobID().toString());
			this.addStatus(status);
		}

		status.setComplete(mJob.isComplete());
		status.setSuccessful(mJob.isSuccessful());
		return mJob.isSuccessful();
	}
	
	/**
	 * Returns a tracking URL for the Map Reduce job running.
	 */
	public String getTrackingURL()
	{
		if (mJob != null) 
			return mJob.getTrackingURL();		
		else
			return null;
	}
	
	private String arrayToString(String[] arr)
	{
		// Joins the lines with "\n" and drops the trailing separator, e.g. {"a","b"} gives "a\nb";
		// an empty array gives "".
		StringBuffer out = new StringBuffer();
		for(String text : arr)
		{
			out.append(text + "\n");	 //$NON-NLS-1$
		}
		
		if(out.length() > 0)
			out.deleteCharAt(out.length() - 1);
		return out.toString();
	}
	
	private org.apache.hadoop.mapred.JobStatus convertTaskToJobStatus(org.apache.hadoop.mapred.TaskReport[] tasks)
	{
		org.apache.hadoop.mapred.JobStatus status = null;
		
		for(org.apache.hadoop.mapred.TaskReport task : tasks)
		{
			// Only failed or killed tasks with non-empty diagnostics produce a status; the first
			// such task wins and null means none qualified.
			if(task.getCurrentStatus() == TIPStatus.FAILED ||
					task.getCurrentStatus() == TIPStatus.KILLED)
			{
				String diag = arrayToString(task.getDiagnostics());
				if(diag != null && diag.isEmpty() == false)
				{
					status = new org.apache.hadoop.mapred.JobStatus();
					// The failure info is the task's diagnostics joined with newlines.
					status.setFailureInfo(arrayToString(task.getDiagnostics()));
					return status;
				}
			}
		}
		return status;
	}

	private String getJobId() 
	{
		String[] id = getJobIds();
		// Yields an ID only when exactly one job is recorded; zero or several give null.
		if(id != null && id.length == 1)
		{
			return id[0];
		}
		return null;
	}

	private DFJobStatus getStatus() 
	{
		DFJobStatus[] s = getJobStatus();
		// Returns a status only when exactly one is recorded, so this class assumes one job per
		// submitter.
		if(s != null && s.length == 1)
		{
			return s[0];
		}
		return null;
	}
	
	@Override
	public Object[] getCompletionText() throws IOException
	{
		List<String> lines = new ArrayList<String>();
		org.apache.hadoop.mapred.JobStatus status = null;

		// For a failed or unfinished job, task reports are searched in setup, map, reduce, cleanup
		// order and the first diagnosis found is shown.
		if(isSuccessful() == false)
		{
			Configuration hadoopConfiguration = getConfiguration().getHadoopConfiguration();
			
			JobClient jc = new JobClient(new JobConf(hadoopConfiguration));		

			// Assumes runMapReduce has created the job; the new-API ID is converted to the old-API
			// form the JobClient expects.
			JobID jobId = mJob.getJobID();
			

			status = convertTaskToJobStatus(jc.getSetupTaskReports(new org.apache.hadoop.mapred.JobID(jobId.getJtIdentifier(), jobId.getId())));
			if(status == null)
			{
				status = convertTaskToJobStatus(jc.getMapTaskReports(new org.apache.hadoop.mapred.JobID(jobId.getJtIdentifier(), jobId.getId())));
			}
			
			if(status == null)
			{
				status = convertTaskToJobStatus(jc.getReduceTaskReports(new org.apache.hadoop.mapred.JobID(jobId.getJtIdentifier(), jobId.getId())));
			}
			
			if(status == null)
			{
				status = convertTaskToJobStatus(jc.getCleanupTaskReports(new org.apache.hadoop.mapred.JobID(jobId.getJtIdentifier(), jobId.getId())));
			}
			jc.close();
		}

		try
		{
			if(isSuccessful())
			{
				Configuration hadoopConfiguration = getConfiguration().getHadoopConfiguration();
				
				JobClient jc = new JobClient(new JobConf(hadoopConfiguration));

				// For a successful job the cluster's job list is scanned for a match with the
				// recorded job ID; the header lines are written only when one is found. The local
				// job runner keeps no job list: the job it ran is this one.
				org.apache.hadoop.mapred.JobStatus[] jobs = jc.getAllJobs();
				jc.close();
				if(jobs == null)
				{
					status = new org.apache.hadoop.mapred.JobStatus();
					jobs = new org.apache.hadoop.mapred.JobStatus[0];
				}
				for(org.apache.hadoop.mapred.JobStatus s : jobs)
				{
					if(s.getJobID().toString().equals(getJobId()))
					{
						status = s;
						break;
					}
				}

				if(status != null)
				{
					lines.add(DFHadoopUtil.TXT_HADOOP_VERSION + "\t\t" + DFHadoopUtil.TXT_USER);	 //$NON-NLS-1$
					lines.add(VersionInfo.getVersion() + "\t\t"+ getConfiguration().getHadoopUser().getUserName() + "\t"); //$NON-NLS-1$

					// Print the job details
					lines.add(null);
					String header = DFHadoopUtil.TXT_STARTED_AT;
					// The finish column appears only after waitForCompletion has recorded an end
					// time.
					if(m_endTime > -1)
					{
						header += "\t\t\t" + DFHadoopUtil.TXT_FINISHED_AT; //$NON-NLS-1$
					}
					lines.add(header);

					// Set the appropriate header values
					String headerValue = DATE_FORMAT.format(new Date(m_startTime));
					if(m_endTime > -1)
					{
						headerValue += "\t" + DATE_FORMAT.format(new Date(m_endTime)); //$NON-NLS-1$
					}
					lines.add(headerValue);
					lines.add(null);
				}
			}
			else if(status != null)
			{
				lines.add(status.getFailureInfo());
			}
		}
		catch(IOException e)
		{
			// An error talking to the cluster is logged and whatever lines were built so far are
			// still returned.
			logger.error(e);
		}
	
		return lines.toArray();		
	}
}
