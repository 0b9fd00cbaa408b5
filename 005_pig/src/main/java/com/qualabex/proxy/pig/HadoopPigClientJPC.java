package com.qualabex.proxy.pig;

import com.qualabex.hadoop.DFConfiguration;
import com.qualabex.hadoop.pig.DFPig;
import com.qualabex.java.proxy.JavaProxyClass;
import com.qualabex.java.proxy.JavaProxyClientCallbacks;
import com.qualabex.java.proxy.JavaProxyMethod;
import com.qualabex.java.proxy.JavaProxyVM;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.IOException;
import java.util.Properties;

/**
 * Java Proxy class for a Pig iface client.
 *
 * This java proxy class implements the Pig iface client and allows a user to use an instance of Pig via the
 * pig client java proxy as if it is running on a Hadoop node.
 */
public class HadoopPigClientJPC extends JavaProxyClass {
    /**
     * Implementation of the javaproxy interface GetVersion method.
     */
    private class GetVersion extends JavaProxyMethod {
        /** The signature for the getversion java proxy interface. */
        private final Class<?> GETVERSION_SIG[] =
                new Class<?>[] {};

        /**
         * Method which sets the signature for the getversion API.
         */
        public GetVersion()
        {
            mSig = GETVERSION_SIG;
        }

        /**
         * Method which executes a specific java proxy interface method.  This method returns a string
         * which contains the version string of this java proxy class itself.
         *
         * @param   jpc
         *      the java proxy class.
         * @param   request
         *      the request from the QualaBex Data Integration Server
         * @param   callbacks
         *      the callbacks to interact with the QualaBex Data Integration Server.
         */
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
        {
            final Class<?>[] columnTypes = new Class<?>[]
            {
                String.class, String.class
            };
            RowSet rs = null;

    	    try {
                /* Create the rowset for the version string. */
                rs = WLPBase.newFixedRowSet(1, columnTypes);
                rs.setObject(0, 0, "Proxies");
                rs.setObject(0, 1, BuildInfo.getFullVersion());
                /* Respond to the server. */
                request.respond(new Object[] {rs});
    	    } finally {
                if (null != rs) {
                    rs = null;
                }
    	   }
    	}
    
    }

    /**
     * Implementation of the javaproxy interface Stop method.
     */
    private class Stop extends JavaProxyMethod {
        /** The signature for the stop method.  This is a single long long value. */
        private final Class<?> STOP_SIG[] =
                new Class<?>[] { Long.class };

        /**
         * Method which sets the signature for the stop API.
         */
        public Stop() {
            mSig = STOP_SIG;
        }

        /**
         * Method to gracefully stop the dfPig environment.  This method will attempt to end any executing
         * job.
         *
         * @param  jpc
         *  the java proxy class.
         *  @param  request
         *    the request from the QualaBex Data Integration Server
         * @param   callbacks -
         *  the callbacks to interact with the QualaBex Data Integration Server.
         */
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            // The cast assumes the dispatcher only ever passes the owning HadoopPigClientJPC
            // instance; any other class would throw ClassCastException, which is not caught here.
            final HadoopPigClientJPC client = (HadoopPigClientJPC)jpc;
            DFPig hPEnv = null;

            try {
                // Parameter 0 is the key returned by RunCommands; a null key makes the unboxing
                // below throw NullPointerException, which escapes the IOException handler.
                final Long pigObject = (Long) request.getParameter( 0 );
                // If no object is stored under the key, or it is not a DFPig, the call below fails
                // with an unchecked exception instead of an error response.
                hPEnv = (DFPig) client.mJavaProxyVM.findObject(pigObject);
                hPEnv.stopJob();
                request.respond(new Object[ 0 ] );
    	    } catch(IOException e) {
                // Only IOException is reported here; the host answers any other failure that
                // escapes execute with an error.
                callbacks.sendException(request, HadoopPigClientJPC.this.mLogger, null, e);
            } finally {
                if (null != hPEnv) {
                    // Clearing the local reference does not release the Pig object; it stays in
                    // the proxy VM until Release is called with its key.
                    hPEnv = null;
                }
            }
        }

    }

    /**
     * Implementation of the javaproxy interface Wait method.
     */
    private class Wait extends JavaProxyMethod {
        /** The signature for the wait method.  This is a single long value. */
        private final Class<?> WAIT_SIG[] =
                new Class<?>[] { Long.class };

        /**
         * Method which sets the signature for the wait API.
         */
        public Wait() {
            mSig = WAIT_SIG;
        }

        /**
         * Method to wait for the Pig scripts to finish processing for the dfPig environment.  This method
         * will wait for an executing job to finish or a job must be started for this method to
         * return immediately.  The response will indicate the completion status of any running job
         * along with the completion text.
         *
         *  @param  jpc
         *    the java proxy class.
         * @param  request
         *   the request from the QualaBex Data Integration Server
         * @param   callbacks
         *   the callbacks to interact with the QualaBex Data Integration Server.
         */
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
            final Class<?> columnTypes[] = new Class<?>[]
            {
                String.class
            };
    	    final HadoopPigClientJPC client = (HadoopPigClientJPC)jpc;
            DFPig hPEnv = null;
            RowSet rs = null;
            int rowNum = 0;

            try {
                final Long pigObject = (Long) request.getParameter( 0 );
                hPEnv = (DFPig) client.mJavaProxyVM.findObject(pigObject);
                // Blocks until the running job ends; the boolean status is sent back as the first
                // response value.
                final boolean status = hPEnv.waitForCompletion();

            	// An expanding row set is used because the number of completion lines is not known
            	// in advance; zero lines gives an empty row set.
            	rs = WLPBase.newExpandingRowSet(columnTypes);
                rowNum = 0;

                for(final Object line : hPEnv.getCompletionText()) {
                    // Row numbers run 0, 1, 2... in the order the completion text yields them, so
                    // the caller sees lines in their original order.
                    rs.setObject(rowNum++, 0, line);
                }
                // The response holds two values: the completion status followed by the one-column
                // text row set.
                request.respond(new Object[] {status, rs});
    	    } catch(IOException e) {
                callbacks.sendException(request, HadoopPigClientJPC.this.mLogger, null, e);
            } finally {
                if (null != hPEnv) {
                    hPEnv = null;
                }

                if (null != rs) {
                    rs = null;
                }
            }
        }

}

    /**
     * Implementation of the java proxy interface Release method.
     */
    private class Release extends JavaProxyMethod {
        /** The signature for the release method.  This is a single object. */
        private final Class<?> RELEASE_SIG[] =
                new Class<?>[] { Long.class };

        /**
         * Method which sets the signature for the release API.
         */
        public Release() {
            mSig = RELEASE_SIG;
        }

        /**
         * Method to allow for the release or destruction of an object which has been processed.
         *
         * @param   jpc -
         *  the java proxy class.
         * @param   request -
         *  the request from the QualaBex Data Integration Server
         * @param   callbacks -
         *  the callbacks to interact with the QualaBex Data Integration Server.
         */
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
        	final HadoopPigClientJPC client = (HadoopPigClientJPC)jpc;

        	final Long pigObject = (Long)request.getParameter(0);

        	// A null key is accepted and still answered with an empty response, so Release is a
        	// no-op rather than an error.
        	if (null != pigObject) {
                // Removing the entry drops the proxy VM's reference; a later Stop or Wait with the
                // same key will no longer find the object.
                client.mJavaProxyVM.removeObject(pigObject);
            }

            request.respond(new Object[0]);
        }

    }

    /**
     * Implementation of the javaproxy interface RunCommands method.
     */
    private class RunCommands extends JavaProxyMethod {
        /** The signature for the run method.  This is a list of parameters. */
        private final Class<?> RUNCOMMANDS_SIG[] = new Class<?>[]
        {
              Long.class, String.class, RowSet.class, RowSet.class
        };

        /**
         * Method which sets the signature for the run commands API.
         */
        public RunCommands() {
            mSig = RUNCOMMANDS_SIG;
        }

        /**
         * Method to run Pig scripts.  This method will execute the given Pig script with the given
         * properties and extra jars, and respond with the key of the started Pig object and its
         * startup text.
         *
         * @param   jpc
         *  the java proxy class.
         * @param    request -
         *   the request from the QualaBex Data Integration Server
         * @param   callbacks -
         *   the callbacks to interact with the QualaBex Data Integration Server.
         */
        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks) {
                final Class<?>[] retTypes = new Class<?>[] { String.class };
                
                Long                                    pigObject = null;
                String                                  pigScripts = null;
                RowSet                                  pigProperties = null;
                RowSet                                  pigExtraJars = null;
                final  HadoopPigClientJPC                 client = (HadoopPigClientJPC)jpc;
                DFPig                                  hPEnv = null;
                DFConfiguration                       currentConfig = null;
                RowSet                                  startText = null;
                Properties                              props = null;
                int                                     rowNum = 0;
                int                                     numRows = 0;
                String                                  key = null;
                String                                  value = null;

        	try {
                pigObject = (Long) request.getParameter( 0 );

                // Parameter 0 is optional; without it, or when the key finds nothing, the Pig
                // environment is built with a null configuration.
                if (null != pigObject) {
                    currentConfig = (DFConfiguration) client.mJavaProxyVM.findObject(pigObject);
                                    /*
                                     * Because this config object is coming from the caller, we need to call
                                     * setupEnvironment() to make sure the proper environment variables get
                                     * set.
                                     */
                                    if (null != currentConfig) {
                                        // Must run before the DFPig constructor below so the
                                        // environment is in place when it reads the configuration.
                                        currentConfig.setupEnvironment();
                                    }
                }

                hPEnv = new DFPig( currentConfig);

                pigScripts = (String) request.getParameter( 1 );

                pigProperties = (RowSet) request.getParameter( 2 );

                // The assignment inside the condition sets numRows for the loop; an empty or null
                // row set leaves props null, so no properties are passed.
                if ((null != pigProperties) &&
                    (0 < (numRows = pigProperties.getRowCount()))) {
                    props = new Properties();

                    for (rowNum = 0; rowNum < numRows; rowNum++) {
                        key = (String)pigProperties.getObject(rowNum, 0);
                        value = (String)pigProperties.getObject(rowNum, 1);
                        // Rows with a null key are skipped; a null value with a non-null key is
                        // passed to Properties.setProperty, which throws NullPointerException and
                        // ends up in the catch below.
                        if (null != key) {
                            props.setProperty(key, value);
                        }
                    }
                }

                // Parameter 3 is a one-column row set of jar paths; null entries are skipped.
                pigExtraJars = (RowSet) request.getParameter( 3 );

                if ((null != pigExtraJars) &&
                    (0 < (numRows = pigExtraJars.getRowCount()))) {
                    for (rowNum = 0; rowNum < numRows; rowNum++) {
                        value = (String)pigExtraJars.getObject(rowNum, 0);
                        if (null != value) {
                            // Jars are registered before the script runs so the commands can use
                            // classes they contain.
                            hPEnv.registerJar(value);
                        }
                    }
                }

                hPEnv.runPigCommands( pigScripts, props);

                rowNum = 0;
                startText = WLPBase.newExpandingRowSet(retTypes);

                // Startup text is copied into a one-column row set, one line per row starting at
                // row 0.
                for (Object text : hPEnv.getStartupText()) {
                    startText.setObject(rowNum++, 0, text);
                }

                // The environment is stored only after the commands started without error; on
                // failure it is never inserted, so no key is returned and nothing needs releasing.
                pigObject = client.mJavaProxyVM.insertObject(hPEnv);
                // The returned key is what Stop, Wait and Release expect as their first parameter.
                request.respond(new Object[] {pigObject, startText});
            } catch (Throwable e) {
                // Catches Throwable so any failure, including runtime errors from bad parameter
                // types, is sent back to the server rather than leaving the request unanswered.
                callbacks.sendException( request, HadoopPigClientJPC.this.mLogger, null, e );
        	} finally {
                if (null != hPEnv) {
        	        hPEnv = null;
        	    }

        	    if (null != currentConfig) {
                    currentConfig = null;
                }

        	    if (null != props) {
                    props = null;
                }

                if (null != startText) {
                    startText = null;
                }

                pigObject = null;
                value = null;
                key = null;
        	}
        }
    }

    /**
     * Constructor for the proxy for the Pig client.
     *
     * @param javaProxyVM
     *   this is the java proxy virtual machine object from the Java Proxy
     *   service.
     */
    public HadoopPigClientJPC(JavaProxyVM javaProxyVM) {
        super(javaProxyVM);
        // Registered under this name; the inserted method names below are the ones callers use to
        // invoke the operations.
        mClassName = "HadoopPigClient";
        insert("GetVersion", new GetVersion());
        insert("Release", new Release());
        insert("RunCommands", new RunCommands());
        insert("Stop", new Stop());
        insert("Wait", new Wait());
    }

}
