/*
 * Exposes a remote-callable document service that opens a file, streams its extracted text in
 * blocks, and reports its metadata, URI, language and the build version. The constructor registers
 * each nested JavaProxyMethod under a string name in the dispatch table inherited from
 * JavaProxyClass. DocumentManagerInit builds a DocumentManager, stores it in the shared
 * JavaProxyVM object table and returns its key with a first block of content. GetBlock,
 * GetMetadata, GetFilename and GetContentLanguage look the instance up by that key, and
 * DocumentManagerRelease closes it and removes it from the table. An unknown key is answered with
 * error code 105; other failures, except a TikaException while reading a block, are logged and
 * answered with code 104.
 */
package com.qualabex.proxy.txtmine;

import com.qualabex.java.proxy.JavaProxyClass;
import com.qualabex.java.proxy.JavaProxyClientCallbacks;
import com.qualabex.java.proxy.JavaProxyMethod;
import com.qualabex.java.proxy.JavaProxyVM;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.File;
import java.io.Reader;

import org.apache.tika.exception.TikaException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * DocumentManagerService provides access to extraction of document
 * meta data and document content for use by applications
 */
public class DocumentManagerServiceJPC extends JavaProxyClass {

	/**
	 * Shared by every nested method class, which reach it through the enclosing instance because
	 * they are inner classes.
	 */
	Logger mLogger = LoggerFactory.getLogger("DF.Base.TextMine.TextExtraction");

	private class DocumentManagerInit extends JavaProxyMethod
	{
		/**
		 * Parameter 0 is the document path and parameter 1 the block size; a null block size keeps
		 * the default set below.
		 */
		private final Class<?>[] DOCUMENTMANAGERINIT_SIG = { String.class, Integer.class };

		public DocumentManagerInit() { mSig = DOCUMENTMANAGERINIT_SIG; }

		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			RowSet contentRow = null;
			long objectKey = -1;
			Object object = null;
			Object blockObject = null;
			// Block size used when the caller passes null as the second parameter.
			int blockSize = 65536;

			Response response = request.createResponse();
			DocumentManagerServiceJPC me = (DocumentManagerServiceJPC)jpc;
			DocumentManager dm = null;
			boolean rSent = false;

			try {
				object = request.getParameter(0);
				blockObject = request.getParameter(1);

				if (null != object) {
					String filename = (String)object;
					File file = new File(filename);

					if (null != blockObject) {
						blockSize = (Integer)blockObject;
					}

					dm = new DocumentManager(file, blockSize);

					// If the DocumentManager instance is created, read some
					// content and send it back with the initialization.
					if (null != dm) {
						// Content is fetched only when the manager yields a reader; otherwise
						// contentRow stays null and the init still succeeds, returning a null
						// content row.
						Reader read = dm.getDocumentContentReader();
						if (null != read) {
							try {
								// Pulls the first block so the client gets content in the same
								// round trip as the key, without a separate GetBlock call.
								contentRow = dm.getNextBlock();
							}
							catch (TikaException ex)
							{
								// If there is an error, close and fall through to the
								// normal response below.
								dm.close();
								// After a TikaException the manager is closed, but the flow
								// continues: it is still inserted below and its key is returned
								// with a null content row.
								mLogger.warn(ex.getMessage(), ex);
							}
							catch (Exception e)
							{
								// If there is an error, close and respond
								dm.close();
								mLogger.warn("Error getting next block for DocumentManagerInit", e);
								response = buildExceptionResponse(dm, request, e);
								request.respond(response);
								// Marking the response as sent skips the normal insert-and-respond
								// step below and the outer catch's response, so the request is
								// answered only once.
								rSent = true;
							}
						}
					}

					if (!rSent) {
						// The key goes out first and the content row second; the client must pass
						// this key to the other calls and finally to DocumentManagerRelease.
						objectKey = me.mJavaProxyVM.insertObject(dm);
						response.addParameter(objectKey);
						response.addParameter(contentRow);
						request.respond(response);
						rSent = true;
					}
				} }
				catch (Exception e) {
					mLogger.warn("Error in DocumentManagerInit", e);
					if (!rSent) {
						// Reached for failures in the constructor, the casts or the insert; if dm
						// is still null, buildExceptionResponse reports the file as UNKNOWN.
						response = buildExceptionResponse(dm, request, e);
						request.respond(response);
					}
					if (null != dm) dm.close();
				}
				finally {
					response = null;
				}
		}
	}

	private class DocumentManagerGetBlock extends JavaProxyMethod
	{
		/**
		 * The only parameter is the key returned by DocumentManagerInit.
		 */
		private final Class<?>[] DOCUMENTMANAGER_GETBLOCK_SIG = { Long.class };

		public DocumentManagerGetBlock() { mSig = DOCUMENTMANAGER_GETBLOCK_SIG; }

		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			RowSet contentRow = null;
			long objectKey = -1L;
			Object object = null;

			Response response = request.createResponse();
			DocumentManagerServiceJPC me = (DocumentManagerServiceJPC)jpc;
			DocumentManager docManager = null;
			int blockNumber = 0;
			boolean sent = false;

			object = request.getParameter(0);
			objectKey = (Long) object;

			docManager = (DocumentManager) me.mJavaProxyVM.findObject(objectKey);

			if(null == docManager)
			{
				// Code 105 is the same unknown-instance error used by every keyed method in this
				// class.
				request.respondWithError(105, "The specified document manager instance does not exist.");
				return;
			}

			try {
				// The block number is read before getNextBlock is called, so the reply carries the
				// value as it was before this fetch.
				blockNumber = docManager.getBlockNumber();
				contentRow = docManager.getNextBlock();
			}
			catch (TikaException ex)
			{
				// The manager is closed but not removed from the object table, and a normal reply
				// still follows with the block number and a null content row.
				docManager.close();
				mLogger.warn(ex.getMessage(), ex);
			}
			catch (Exception e)
			{
				mLogger.warn("Error in DocumentManagerGetBlock", e);
				docManager.close();
				response = buildExceptionResponse(docManager, request, e);
				request.respond(response);
				// Prevents the normal reply below from being sent after the error response.
				sent = true;
			}

			try {
				if (!sent) {
					// The reply carries the block number first and the content row second.
					response.addParameter(blockNumber);
					response.addParameter(contentRow);
					request.respond(response);
				}
			}
			finally {
				response = null;
			}
		}
	}

	private class DocumentManagerGetMetadata extends JavaProxyMethod
	{
		private final Class<?>[] DOCUMENTMANAGER_GETMETADATA_SIG = { Long.class };

		public DocumentManagerGetMetadata() { mSig = DOCUMENTMANAGER_GETMETADATA_SIG; }

		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
	        RowSet metadataRow = null;
	        long objectKey = -1L;
	        Object object = null;

	        Response response = request.createResponse();
	        DocumentManagerServiceJPC me = (DocumentManagerServiceJPC)jpc;
	        DocumentManager docManager = null;
			boolean rSent = false;


			object = request.getParameter(0);
			objectKey = (Long) object;

			docManager = (DocumentManager) me.mJavaProxyVM.findObject(objectKey);

			if(null == docManager)
	        {
	            request.respondWithError(105, "The specified document manager instance does not exist.");
	            rSent = true;
	            return;
	        }

			try {
		        try
		        {
		            // The whole metadata row set is returned as a single response parameter.
		            metadataRow = docManager.getMetadataRowSet();
		            response.addParameter(metadataRow);
		            request.respond(response);
		            rSent = true;
		            metadataRow = null;
		            response = null;
		            return;
		        }
				catch(Exception e)
		        {
		            mLogger.warn("Error in DocumentManagerGetMetadata", e);
		            if (!rSent)
		            {
		                response = buildExceptionResponse(docManager, request, e);
		            	request.respond(response);
		            	rSent = true;
		            }
		        }
			}
			finally {
				metadataRow = null;
				response = null;
			}
		}
	}

	private class DocumentManagerGetFilename extends JavaProxyMethod
	{
		private final Class<?>[] DOCUMENTMANAGER_GETFILENAME_SIG = { Long.class };

		public DocumentManagerGetFilename() { mSig = DOCUMENTMANAGER_GETFILENAME_SIG; }

		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
	        long objectKey = -1L;
	        Object object = null;

	        Response response = request.createResponse();
	        DocumentManagerServiceJPC me = (DocumentManagerServiceJPC)jpc;
	        DocumentManager docManager = null;
			boolean rSent = false;

			object = request.getParameter(0);
			objectKey = (Long) object;

			docManager = (DocumentManager) me.mJavaProxyVM.findObject(objectKey);

			if(null == docManager)
	        {
	            request.respondWithError(105, "The specified document manager instance does not exist.");
	            return;
	        }

			try {
		        try
		        {
		            // Replies with the document URI reported by the manager, while error responses
		            // name the file through getFile().getName().
		            String uri = docManager.getDocumentURI();
		            response.addParameter(uri);
		            request.respond(response);
		            rSent = true;
		            response = null;
		            return;
		        }
				catch(Exception e)
		        {
		            mLogger.warn("Error in DocumentManagerGetFilename", e);
		            if (!rSent)
		            {
		                response = buildExceptionResponse(docManager, request, e);
		            	request.respond(response);
		            	rSent = true;
		            }
		        }
			}
			finally {
				response = null;
			}
		}
	}

	private class DocumentManagerGetContentLanguage extends JavaProxyMethod
	{
		private final Class<?>[] DOCUMENTMANAGER_GETLANGUAGE_SIG = { Long.class };

		public DocumentManagerGetContentLanguage() { mSig = DOCUMENTMANAGER_GETLANGUAGE_SIG; }

		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
	        long objectKey = -1L;
	        Object object = null;

	        Response response = request.createResponse();
	        DocumentManagerServiceJPC me = (DocumentManagerServiceJPC)jpc;
	        DocumentManager docManager = null;
			boolean rSent = false;

			object = request.getParameter(0);
			objectKey = (Long) object;

			docManager = (DocumentManager) me.mJavaProxyVM.findObject(objectKey);

			if(null == docManager)
	        {
	            request.respondWithError(105, "The specified document manager instance does not exist.");
	            return;
	        }

			try {
		        try
		        {
		            // The language string comes straight from the manager and is passed back
		            // unchanged as the only parameter.
		            String language = docManager.getDocumentLanguage();
		            response.addParameter(language);
		            request.respond(response);
		            response = null;
		            return;
		        }
				catch(Exception e)
		        {
		            mLogger.warn("Error in DocumentManagerGetContentLanguage", e);
		            if (!rSent)
		            {
		                response = buildExceptionResponse(docManager, request, e);
		            	request.respond(response);
		            	rSent = true;
		            }
		        }
			}
			finally {
				response = null;
			}
		}
	}

	private class GetVersion extends JavaProxyMethod
	{
		private final Class<?>[] GETVERSION_SIG = new Class[0];

		public GetVersion() { mSig = GETVERSION_SIG; }

		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			// The result is one row of two string columns: a component label and its version
			// string.
			Class<?>[] columnTypes = new Class<?>[2];
			columnTypes[0] = String.class;
			columnTypes[1] = String.class;

			RowSet rowSet = null;
			Response response = null;
			String proxiesVersion = null;

			try
			{
				// This method has no catch block, so any exception from building the version row
				// set propagates to the caller of execute.
				proxiesVersion = BuildInfo.getFullVersion();

				rowSet = WLPBase.newFixedRowSet(1, columnTypes);

			    rowSet.setObject(0, 0, "Proxies");
			    rowSet.setObject(0, 1, proxiesVersion);
			    response = request.createResponse();
			    response.addParameter(rowSet);
			    request.respond(response);
			    proxiesVersion = null;
			    response = null;
			    rowSet = null;
			    return;
			}
			finally {
				proxiesVersion = null;
				response = null;
				rowSet = null;
			}
		}
	}
	
	private class DocumentManagerRelease extends JavaProxyMethod
	{
		private final Class<?>[] DOCUMENTMANAGER_RELEASE_SIG = { Long.class };

		public DocumentManagerRelease() { mSig = DOCUMENTMANAGER_RELEASE_SIG; }
		 
		public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks callbacks)
		{
			long objectKey = -1L;
			Object object = null;
			DocumentManager docManager = null;
			Response response = request.createResponse();
			DocumentManagerServiceJPC me = (DocumentManagerServiceJPC) jpc;

			try {
				try
				{
					object = request.getParameter(0);
					objectKey = (Long) object;
					docManager = (DocumentManager) me.mJavaProxyVM.findObject(objectKey);

					// The manager is closed before it leaves the table, then an empty response
					// confirms the release; a later call with this key gets code 105.
					if(null != docManager)
					{	
						docManager.close();
						me.mJavaProxyVM.removeObject(objectKey);
						request.respond(response);
						object = null;
						response = null;
						return;
					}
					else
					{
						request.respondWithError(105, "The specified document manager instance does not exist.");
					}
				}
				catch(Throwable throwable) 
				{
					// The message combines the throwable's class name and its message, separated
					// by the platform line separator.
					String msg = "DocumentManagerRelease() received exception: " + throwable.getClass().getName() + System.getProperty("line.separator")
								+ throwable.getMessage();
						
					// Stack frames are appended only when debug logging is enabled; otherwise the
					// client receives just the class name and message.
					if(mLogger.isDebugEnabled()) 
					{
						StackTraceElement stack[] = throwable.getStackTrace();
						if(0 < stack.length) 
						{
							// For a three-frame stack the text reads StackTrace: followed by frame
							// 0 on the same line, then frames 1 and 2, each on a new line.
							msg = msg.concat(System.getProperty("line.separator") + "StackTrace: ");

							for(int i = 0; i < stack.length; i++) 
							{
								// The separator is added only before frames after the first, so
								// there is no trailing line break.
								if(0 != i)
								{
									msg =msg.concat(System.getProperty("line.separator"));	
								}
								
								msg = msg.concat(stack[i].toString());
							}
						}

						mLogger.debug("DocumentManaggerRelease() recieved exception", throwable);
					}

					request.respondWithError(104, msg);
					object = null;
					response = null;
					return;
				} 
			} 
			finally 
			{
				object = null;
				response = null;
			}
		}
	}

	public DocumentManagerServiceJPC(JavaProxyVM javaProxyVM) {
		super(javaProxyVM);
		// Clients address the service by this name, and each method by the string it is registered
		// under below.
		mClassName = "DocumentManagerService";

		// Add all of the methods to the DocumentManagerService dispatch table
		insert("GetVersion", new GetVersion());

		insert("DocumentManagerRelease", new DocumentManagerRelease());	
		insert("DocumentManagerInit", new DocumentManagerInit());
		insert("DocumentManagerGetBlock", new DocumentManagerGetBlock());
		insert("DocumentManagerGetMetadata", new DocumentManagerGetMetadata());
		insert("DocumentManagerGetFilename", new DocumentManagerGetFilename());
		insert("DocumentManagerGetContentLanguage", new DocumentManagerGetContentLanguage());
	}

	/**
	 * Builds a code 104 response that names the document's file and the innermost cause of the
	 * exception.
	 */
	private Response buildExceptionResponse(DocumentManager docManager, Request request, Exception e)
	{
		String message = e.getLocalizedMessage();

		// Used when no manager exists yet or it has no file.
		String filename = "UNKNOWN";
		if (null != docManager) {
			File f = docManager.getFile();
			if (null != f) filename = f.getName();
		}

		// Report the innermost cause
		Throwable t;
		// Follows getCause until the last throwable in the chain; the empty body is intended.
		for (t = e; t.getCause() != null; t = t.getCause())
			;

		// The first value of message is overwritten here, so only the innermost cause is reported:
		// an IOException wrapped in a RuntimeException for a.pdf yields Processing a.pdf an
		// Exception occured: java.io.IOException: followed by its message.
		message = t.getClass().getName();
		message += ": " + t.getLocalizedMessage();

		Response response = request.createResponse(104, "Processing " + filename + " an Exception occured: " + message);
		return response;
	}
}
