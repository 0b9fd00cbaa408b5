package com.qualabex.proxy.ws;

import com.qualabex.java.proxy.PipelineTransform;

import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.namespace.QName;

/**
 * This class represents a parameter of a generic web service,
 * located in the SOAP message by an XPath expression.
 *
 */

public class WebServiceParameter {

	protected boolean mIsInput = false;
protected boolean mIsXML = true;
private ClassLoader mLoader = null;
protected String mXPath = null;
protected Boolean mXPathIsAttribute = false;
protected int mXPathStepCount = 0;
protected QName[] mXPathSteps = null;
protected int[] mXPathStepsPosition = null;
protected InputStream mInput = null;
protected PipelineTransform mPipeline = null;
protected OutputStream mOutput = null;
protected volatile Throwable mThrowable = null;
	
/**
 * Appends another transformation process to the pipeline.
 *
 * @param pipeline transformation process.
 */
	
public void addPipeline(PipelineTransform pipeline) {
  // Input pipelines put the new transform first and make it the head; output pipelines append it
  // after the existing chain.
  if(null != mPipeline) {
    if(mIsInput) {
      pipeline.appendTransform(mPipeline);
      mPipeline = pipeline;
    }
    else mPipeline.appendTransform(pipeline);
  }
  else mPipeline = pipeline;
}

/**
 * Retrieves the exception, if any was thrown during the 
 * processing of this parameter.
 *
 * @return the <code>Throwable</code> exception instance.
 */
	
public Throwable getException() {
  return mThrowable;	
}
	
/**
 * Retrieves an <code>InputStream</code> where the 
 * final transformed XML can be read.
 *
 * @return transformation result.
 */
	
public InputStream getInputStream() {
// Throws NullPointerException when no pipeline was added; starts the pipeline on every call.
mPipeline.start();
mInput=mPipeline.getInputStream();
return mInput;
}
	
/**
 * Checks whether the parameter returns XML content or not.
 *
 * @return boolean flag for the parameter type.
 */
	
public boolean getIsXML() {
  return mIsXML;
}

/**
 * Retrieves the XPath expression pointing to the parameter.
 *
 * @return the XPath expression.
 */
	
public String getXPath() {
  return mXPath;
}

/**
 * Checks whether the parameter XPath is an attribute expression.
 *
 * @return boolean indicator of type.
 */
	
public Boolean getXPathIsAttribute() {
  return mXPathIsAttribute;
}

/**
 * Retrieves the XPath expression step at the index position.<br/>
 * Each XPath step corresponds to one QName.
 *
 * @param position the index in the array of QNames.
 * @return the QName instance.
 */
	
public QName getXPathStep(int position) {
  // Valid only after resolve; before that the arrays are null.
  return mXPathSteps[position];	
}

/**
 * Retrieves the number of parts of the XPath expression,
 * corresponding to the number of QNames.<br/>
 * 
 * @see getXPathStep
 *
 * @return the number of parts
 */
	
public int getXPathStepCount() {
  return mXPathStepCount;
}
	
/**
 * Retrieves the zero-based position of an XPath step, taken from
 * a "[n]" predicate on the step (0 when the step has none).
 *
 * @param position index of the QName in the XPath expression.
 * @return the zero-based position.
 */
	
public int getXPathStepPosition(int position) {	
	return mXPathStepsPosition[position];
}

/**
 * Retrieves an <code>OutputStream</code> where the 
 * XML to transform can be written.
 *
 * @return transformation input.
 */
	
public OutputStream getOutputStream() {
  // Without a pipeline, the raw output stream is returned unchanged, possibly null.
  if(null != mPipeline) {
    mPipeline.start();
    return mPipeline.getOutputStream();
  }
  else return mOutput;
}
	
/**
 * Splits the XPath expression (one step per "/" character) into
 * QNames identifying the parts of the SOAP message, resolving
 * prefixes through the callbacks; should not be called by external users.
 *
 * @param callbacks internal XPath declarations.
 * @return null.
 */
	
public String resolve(WebServiceClientCallbacks callbacks) {
int pathIndex = 0;
int step = 0;
String messageName = null;
try {//count the number of nodes in the xpath
  // Counts every '/' in the path, so "/a/b[2]/@c" gives three steps; a path without a leading '/'
  // still loses its first character in the loop below, and calling resolve twice adds to the
  // earlier count.
  for(; 0 <= (pathIndex = mXPath.indexOf('/', pathIndex)) ; pathIndex++) {
    ++mXPathStepCount;
  }
  mXPathSteps = new QName[mXPathStepCount];
  mXPathStepsPosition = new int[mXPathStepCount];
  // Starts at index 1 on the assumption that the path begins with '/'; the last step takes the
  // rest of the string.
  for(pathIndex = 1, step = 0 ; step < mXPathStepCount ; ++step) {//here we start with pathIndex=1 to eliminate the initial '/'
    int next = mXPath.indexOf('/', pathIndex);
    if(0 > next) {
      messageName = mXPath.substring(pathIndex);
    }
    else {
      messageName = mXPath.substring(pathIndex, next);
      pathIndex = next + 1;
    }
    int stepPosition = 1;
    int start;
    // An empty step, as from "//" or a trailing '/', makes charAt(0) throw
    // StringIndexOutOfBoundsException.
    if('@' == messageName.charAt(0)) {//xpath step is an attribute
      // The flag is set by any attribute step, not only the last one, and is never reset to false.
      mXPathIsAttribute = true;
      messageName = messageName.substring(1);
    }
    else {
      // Attribute steps skip predicate parsing, so "@a[1]" keeps its brackets in the local name.
      start = messageName.indexOf('[');//manage multiple elements of the same name as xpath steps
      if(0 <= start) {
        int end = messageName.indexOf(']', ++start);
        // A "[n]" predicate is one-based: "item[3]" stores position 2, and a step without a
        // predicate stores 0; a non-numeric n throws NumberFormatException.
        stepPosition = Integer.parseInt(messageName.substring(start, end));
        // start was moved past '[', so start - 1 cuts the name just before the bracket.
        messageName = messageName.substring(0, start - 1);
      }
    }
    String localName = null;
    String prefix = null;
    String namespace = null;
    // A colon at index 0 gives no prefix, and the whole step, colon included, becomes the local
    // name.
    if(0 < (start = messageName.indexOf(':'))) {//xpath step contains a namespace prefix
      prefix = messageName.substring(0, start);
      localName = messageName.substring(start + 1);
      namespace = callbacks.getNamespace(prefix);
    }
    else {
    	namespace = null;
    	localName = messageName;
    }
    // With no prefix the namespace is null, which QName takes as the empty namespace URI.
    mXPathSteps[step] = new QName(namespace, localName);
    mXPathStepsPosition[step] = stepPosition - 1;
  }
}
finally {
  messageName = null;
}
return null;
}

/**
 * Setting the parameter type.
 *
 * @param isXML boolean flag for the parameter type.
 */
	
public void setIsXML(boolean isXML) {
  mIsXML = isXML;
}

/**
 * Sets an extra property for the parameter.
 *
 * @return always false, as the parameter has no properties.
 */
	
public boolean setProperty(String name, String value) {
  return false;
}
	
/**
 * Sets the end processing flag.
 */
	
public void stop() {
	
}

/**
 * Retrieves the string form of a string or file input transform,
 * or of a string output transform.
 *
 * @return the string form of the pipeline, or null.
 */
	
@Override
public String toString() {
  if(null != mPipeline) {
    if(mIsInput) {
      // Matches by simple class name, so only these pipeline types report a string form.
      if(mPipeline.getClass().getSimpleName().equals("StringInputPT")
      || mPipeline.getClass().getSimpleName().equals("FileInputPT")) {
        return mPipeline.toString();
      }
    }
    else {
      if(mPipeline.getClass().getSimpleName().equals("StringOutputPT")) {
        return mPipeline.toString();
      }
    }
  }
  return null;
}

/**
 * Method parameter constructor, can be called internally.
 *
 * @param cl instance of the classloader for this parameter.
 */
	
protected WebServiceParameter(ClassLoader cl, String XPath, boolean input) {
  mLoader = cl;
  mXPath = XPath;
  mIsInput = input;
}

}
