/*
 * Runs Pig scripts on a Hadoop cluster as the configured Hadoop user and reports how they ended.
 * Script text and parameters, given as strings, Properties or streams, are funnelled into one
 * stream-based runPigCommands, which writes them to temp files in the configuration's temp
 * directory. It builds a PigServer from the configuration properties when needed and starts a
 * RunPigThread that executes the script in the background. The status, completion and message
 * methods all read that thread through _runThread, and stopJob interrupts it. The PigServer in
 * mJob is shared with registerJar, and is shut down and cleared when each runPigCommands call
 * returns.
 */
package com.qualabex.hadoop.pig;

import com.qualabex.hadoop.AbstractHadoopJobSubmitter;
import com.qualabex.hadoop.DFConfiguration;
import com.qualabex.hadoop.DFHadoopUtil;
import com.qualabex.hadoop.DFJobStatus;
import com.qualabex.hadoop.IHadoopJobSubmitter;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.ResourceBundle;

import org.apache.pig.ExecType;
import org.apache.pig.PigServer;
import org.apache.pig.impl.PigContext;

/**
 * Submits jobs to a remote Hadoop cluster using Pig.
 *
 */
public class DFPig extends AbstractHadoopJobSubmitter implements IHadoopJobSubmitter {
	/**
	 * Loads "Resources" from the same package as this class, e.g.
	 * com.qualabex.hadoop.pig.Resources.
	 */
	private static ResourceBundle bundle = ResourceBundle.getBundle(DFPig.class.getName().substring(0,DFPig.class.getName().lastIndexOf('.'))+".Resources"); 
	private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(DFPig.class);

	/**
	 * Created by setupJob on first use in registerJar or runPigCommands, so jars registered before
	 * a run go into the server that run uses; it is set back to null at the end of every
	 * runPigCommands call.
	 */
	private PigServer mJob;
        /**
         * Background run of the latest submission; while it is null the query methods return
         * false, an empty status array or an empty message array.
         */
        private RunPigThread _runThread;		
	
	public DFPig(DFConfiguration conf) {
          super(conf);
	}

	/**
	 * Submits Pig code to be run on the Hadoop cluster.
	 * 
	 * @param pigCode
	 * @param parameters
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws Exception
	 */
	public void runPigCommands(final String pigCode, Properties parameters) throws IOException, InterruptedException, Exception {
	  // The properties are stored in memory in the standard properties text format and passed on
	  // as a stream; null becomes an empty Properties, which still produces a stream and so a
	  // parameter file.
	  ByteArrayOutputStream os = new ByteArrayOutputStream();
	  if (null==parameters) {
	    parameters = new Properties();
	  }
    parameters.store( os, "pig parameters");
    runPigCommands(DFHadoopUtil.fromString(pigCode), new ByteArrayInputStream(os.toByteArray()));
	}

	/**
	 * Submits Pig code to be run on the Hadoop cluster.
	 * 
	 * @param pigCode
	 * @param parameters
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws Exception
	 */	
	public void runPigCommands(final String pigCode, final InputStream parameters) throws IOException, InterruptedException, Exception {
	  runPigCommands(DFHadoopUtil.fromString(pigCode), parameters);
	}
	
	/**
	 * Submits Pig code to be run on the Hadoop cluster.
	 * 
	 * @param pigCode
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws Exception
	 */
	public void runPigCommands(final InputStream pigCode) throws IOException, InterruptedException, Exception {
	  // A null parameters stream means no parameter file is written or handed to Pig.
	  runPigCommands(pigCode,null);
	}
	
    public Object[] getCompletionText() throws IOException {
        ArrayList<String> msg = new ArrayList<String>();
        // On success the result is the thread's statistics. On failure it is a general error line,
        // then one line for each unsuccessful job, naming its id when the id is non-empty, and
        // last the thread's error message.
        if (_runThread!=null) {
            if (_runThread.isSuccessful()) {
              msg.addAll(_runThread.getStatistics()); 
            } else {
              msg.add(bundle.getString("DFPig.ScriptEncounteredErrors.With.txt"));
              DFJobStatus jobStatus[] = getJobStatus();
              for (DFJobStatus js: jobStatus) {
                if (!js.isSuccessful()) {
                  String jobId = js.getJobId();
                  if (null!=jobId && 0<jobId.length()) {
                    msg.add(MessageFormat.format(bundle.getString("DFPig.JobEncounteredErrors.WithJobId.fmt.txt"),jobId));
                  } else {
                    msg.add(bundle.getString("DFPig.JobEncounteredErrors.WithoutJobId.txt"));
                  }
                }
              }
              msg.add(_runThread.getErrorMessage());					
            }
        }
        return msg.toArray();
    }

    /* (non-Javadoc)
	 * @see com.qualabex.hadoop.IHadoopJobSubmitter#stopJob()
	 */
	public void stopJob() throws IOException {	  
	    // Without a started run this does nothing.
	    if (_runThread!=null) {
	        _runThread.interrupt();
	    }
	}

	public boolean waitForCompletion() throws IOException {
          if (_runThread!=null) {
            while(!_runThread.isComplete()) {
              // busy-wait until the run completes
            }        
            return _runThread.isSuccessful();
          }
          // Nothing has been submitted yet.
          return false;
    }

    /**
     * Gets the status of the current run.
     * @return
     * @throws IOException
     */
	public boolean isSuccessful() throws IOException {
        if (_runThread!=null) {
            return _runThread.isSuccessful();
        }
		return false;
	}
    
    public boolean isComplete() throws IOException {
        if (_runThread!=null) {
            return _runThread.isComplete();
        }
		return false;
	}
    
    private File createPigCodeFile(InputStream pigCode) throws IOException {
      // The stream is copied into a uniquely named pig_*.pig file until it reports end of data;
      // the stream is not closed here, and deleting the file is left to the caller.
      File file = File.createTempFile("pig_",".pig",getConfiguration().getTempDirectory());
      OutputStream out = new FileOutputStream(file);
      byte [] buf = new byte[1024];
      int len;
      try {
        while((len=pigCode.read(buf))>0) {
          out.write(buf,0,len);
        }
      } finally {
        out.close();
      }
      logger.info("Pig code written to " + file.getAbsolutePath());
      return file;
    }

    /* (non-Javadoc)
     * @see com.qualabex.hadoop.IHadoopJobSubmitter#getJobStatus()
     */
    public DFJobStatus[] getJobStatus() {
		// An empty array rather than null before any run lets callers such as getCompletionText
		// iterate without a check.
		return null!=_runThread?_runThread.getJobStatus():
		        new DFJobStatus[0];
	}
	/**
	 * Submits Pig code to be run on the Hadoop cluster.
	 * 
	 * @param pigCode
	 * @param parameters
	 * @throws IOException
	 * @throws InterruptedException
	 * @throws Exception
	 */
	public void runPigCommands(final InputStream pigCode, final InputStream parameters) throws IOException, InterruptedException, Exception {
    
    // The environment is set up before any file, Hadoop user or Pig work in this call.
    getConfiguration().setupEnvironment();

	  File parameterFile = null;
	  OutputStream out = null;
	  // Write Parameters to file...
	  if (null!=parameters) {
	    // The parameters are copied to pig_parameters.conf in the temp directory; the finally
	    // block below deletes the file.
	    parameterFile = new File(getConfiguration().getTempDirectory(),"pig_parameters.conf");
	    out= new FileOutputStream(parameterFile);
	    byte [] buf = new byte[1024];
	    int len;
	    try {
	      while((len=parameters.read(buf))>0) {
	        out.write(buf,0,len);
	      }
	    } finally {
	      out.close();
	    }
	    logger.info("Pig parameter file written to " + parameterFile.getAbsolutePath());
	  }
	  // Final copies let the anonymous action below refer to these files.
	  final File pigParamFile = parameterFile;
	  final File pigFile = createPigCodeFile(pigCode);	  
	  try {
	    	  List<String> parameterFiles = null;
          if (pigParamFile != null){
        parameterFiles = new ArrayList<String>( 1 );
        parameterFiles.add( pigParamFile.getAbsolutePath() );
      }
          
          try {
            // As the configured Hadoop user, the action creates the PigServer unless registerJar
            // already did, starts the run thread, and spins until the thread either finishes or
            // reports a job id. This call therefore returns once submission is under way, not when
            // the script ends.
            getConfiguration().getHadoopUser().doAs(new PrivilegedExceptionAction<RunPigThread>() {
                @Override
                public RunPigThread run() throws IOException, ClassNotFoundException, InterruptedException, Exception {
                  if (mJob==null) {
                    mJob = setupJob();
                  }
                  // The parameter file path goes in as a one-element list, or null when no
                  // parameters were given.
                  _runThread = new RunPigThread(mJob,pigFile.getAbsolutePath(),null!=pigParamFile?Arrays.asList(new String[]{pigParamFile.getAbsolutePath()}):null,getConfiguration());
                  _runThread.start( );
                  while (!_runThread.isComplete() && !_runThread.isJobIdSet()) {}	               
                  
                  return _runThread;
                }
            });
          } catch (java.lang.reflect.UndeclaredThrowableException e) {
        	  // An unwrapped cause is rethrown. Any other UndeclaredThrowableException is
        	  // rethrown as it is.
        	  if (e.getUndeclaredThrowable()!=null && 
        		  e.getUndeclaredThrowable() instanceof PrivilegedActionException &&
        		  ((PrivilegedActionException)e.getUndeclaredThrowable()).getException()!=null) {
        		  // A failure inside the action can surface as an UndeclaredThrowableException
        		  // wrapping a PrivilegedActionException; the inner exception is logged and
        		  // rethrown so callers see the real cause.
        		  logger.error(((PrivilegedActionException)e.getUndeclaredThrowable()).getException());
        		  throw ((PrivilegedActionException)e.getUndeclaredThrowable()).getException();
        	  }
        	  throw e;
          }
      
    } finally {
      // The temp files are removed and the PigServer is shut down and cleared whether submission
      // succeeded or threw, so the next call builds a new server and jars have to be registered
      // again.
      pigFile.delete();
      if (null!=parameterFile) {
        parameterFile.delete();
      }
      if (null!=mJob) {
        mJob.shutdown();
      }
      this.mJob = null;
    }
	}

	/**
	 * Register additional JARs as necessary.
	 * 
	 * @param jarPath
	 * @throws IOException
	 * @throws InterruptedException
	 */
	public void registerJar(final String jarPath) throws IOException, InterruptedException {
	  // The jar is registered, as the Hadoop user, with the shared PigServer, which is created
	  // here if absent, so the next runPigCommands call picks it up.
	  getConfiguration().setupEnvironment();
	    getConfiguration().getHadoopUser().doAs(new PrivilegedExceptionAction<PigServer>(){
            @Override
            public PigServer run() throws IOException, ClassNotFoundException, InterruptedException {	        
              if (mJob==null) {
                mJob = setupJob();
              }
              mJob.registerJar(jarPath);	           
              
              return mJob;
            }
          });        
	}
	
	/* (non-Javadoc)
	 * @see com.qualabex.hadoop.IHadoopJobSubmitter#getDefaultJobName()
	 */
	public String getDefaultJobName() {
		// The name comes from the Resources bundle in this package.
		return bundle.getString("Pig.DefaultJobName.txt");
	}

  private PigServer setupJob() throws IOException, InterruptedException {
    return getConfiguration().getHadoopUser().doAs(new PrivilegedExceptionAction<PigServer>(){
            @Override
            public PigServer run() throws IOException, ClassNotFoundException, InterruptedException {           
            	Properties properties = getConfiguration().getProperties();
            	// Pig runs in local mode only when mapred.job.tracker is exactly "local", and in
            	// MapReduce mode otherwise; every configuration property goes into the context,
            	// and the server is given the desired job name.
            	PigContext pc = new PigContext( "local".equals(properties.getProperty("mapred.job.tracker")) ? ExecType.LOCAL : ExecType.MAPREDUCE, properties );
                PigServer job = new PigServer(pc);
                job.setJobName(getDesiredJobName());
              return job;
            }
          });                
  }
}
