package com.qualabex.proxy.txtmine;

import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;

import org.apache.tika.Tika;
import org.apache.tika.exception.TikaException;
import org.apache.tika.metadata.Metadata;
import org.apache.tika.metadata.TikaCoreProperties;
import org.apache.tika.parser.AutoDetectParser;
import org.apache.tika.parser.ParseContext;
import org.apache.tika.parser.Parser;
import org.apache.tika.sax.BodyContentHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Utilizes Apache Tika built-in text extraction libraries to read input documents from any file type it supports and either
 * return the full contents of the file, or read it out in blocks to allow very large input files to be processed using smaller amounts of memory.
 */
public class DocumentManager 
{
    /** Local reference to the metadata associated with the tika extraction for the file currently being read */
    private Metadata m_Metadata = null;
    
    /** File object for the current file */
    private File m_file = null;
    
    /** Reader object to allow document contents to be read in chunks */
    private Reader m_ContentReader = null;
    
    /** Block number currently being read from file */
    private int m_BlockNumber = 0;
    
    /** Block size in characters to read */
    private int m_BlockSize = 4096;
    
    /** Save partial characters that were read from the file, but would have cut off the last word */
    private String m_prevReadChars = "";
    
    /** Input stream instance for parsing documents */
    private InputStream m_FileInputStream = null;
      
    /** Slf4j logging instance */
    private Logger mLogger = LoggerFactory.getLogger("DF.Base.TextMine.TextExtraction");
    
    
    /**
     * Loads a new document manager on the provided file with the given block size.
     * @param file the file to be read
     * @param blockSize the number of characters to return in each block 
     */
    public DocumentManager(File file, int blockSize) 
    {
        m_Metadata = new Metadata();
        m_file = file;
        m_BlockSize = blockSize;
        if (null != m_file)
        {
            mLogger.debug("Initializing Document manager for file: " + file.getName());
            m_Metadata.set(TikaCoreProperties.RESOURCE_NAME_KEY, file.getName()); 
        }
    }
    
    /**
     * Gets the File instance for this Document Manager 
     * @return the file being read
     */
    public File getFile()
    {
        return m_file;
    }
    
    
    /**
     * Reads a buffer from the Reader and stops at the next whitespace character to prevent words from being cut off
     * @param processor the Reader instance to read characters from
     * @return the chunk of data read from the file
     */
    private String readBufferStopAtNextWhitespace(Reader processor) throws IOException
    {
        String returnValue = "";
        
        StringBuffer buffer = new StringBuffer();
        
        // The value starts at 0 rather than -1 so the loop runs at least once.
        int ch, readVal = 0;
        int chCount = 0;
        boolean finished = false;
        
        while(readVal > -1 && finished == false)
        {
            // Once past the block size, get out on the next whitespace so we
            // don't cut off the last word we may have been in the middle of reading
            readVal =  ch = processor.read(); // Get the next character
  
            // The count is compared before it is incremented, so a block stops only at the first
            // whitespace after more than m_BlockSize characters; a long run without whitespace
            // keeps reading until whitespace or end of stream.
            if(chCount++ > m_BlockSize && Character.isWhitespace(ch))
            {
                finished = true;
            }

            if(readVal != -1)
            { 
                // Don't append invalid end of stream character
                buffer.append((char)ch); 
            }
        }
        
        if(buffer.length() > 0) 
        { 
            returnValue = buffer.toString(); 
        }
        
        // At end of stream the reader is closed here, so the caller must not use the same Reader
        // again.
        if(readVal <= -1)
        {
            closeReader(); // Close the reader at end of stream
        }
        
        
        return returnValue;
    }
    
    /**
     * Reads a buffer from the Reader stream and only returns whole words chunked to the block size, if possible.
     * The partial string at the end of the read buffer is saved until the next read just in case
     * it takes longer than that to get to the next whitespace.
     * @param processor the Reader to read characters from
     * @return the chunk of data read from the file
     */
    private String readBufferWhitespaceAware(Reader processor)  throws IOException
    {
        String returnValue = "";
        
        int ch = 0, readVal = 0;
        int chCount = 0, lastWSChar = 0;
        boolean finished = false;
        
        StringBuffer buffer = new StringBuffer();
       
        // Leftover text from the previous read counts toward this block's size, so carried-over
        // characters are not added on top of a full block.
        if(m_prevReadChars.length() > 0)
        {
            chCount += m_prevReadChars.length();
            buffer.append(m_prevReadChars); 
            m_prevReadChars = ""; // Reset now that we used the value
        }

        while(readVal > -1 && finished == false)
        {
            // Read up to the block size or the end of the stream
            readVal =  ch = processor.read(); // Get the next character
            
            // Remember the position of the last whitespace seen
            if(Character.isWhitespace(ch)) 
            { 
                // This is the buffer index of the whitespace, counted before the increment. With
                // block size 8 and the input "ab cdefgh ij", the last whitespace seen is at index
                // 2.
                lastWSChar = chCount;
            }

            chCount++;
            
            // The loop stops after m_BlockSize characters in total, carried-over text included,
            // without waiting for whitespace.
            if(chCount >= m_BlockSize) 
            {
                finished = true;
            }
            
            if (readVal != -1) 
            { 
                buffer.append((char)ch); // Don't append invalid end of stream character
            }
        }
        
        // An index of 0 is taken as "no whitespace", so whitespace at position 0 is treated the
        // same and the whole buffer is returned.
        if ( lastWSChar == 0 ) 
        { 
            lastWSChar = chCount; // No whitespace found, use the full character count
        }
        
        if(buffer.length() > 0) 
        {
            // The buffer is split only when the stream is not exhausted. In the example, "ab " is
            // returned and "cdefg" is kept for the next call. At end of stream everything read is
            // returned.
            if((lastWSChar < buffer.length()) && (readVal != -1))
            {
                returnValue = buffer.substring(0, lastWSChar + 1);
                
                // Since we found whitespace within the lookahead, save the extra text for later so we don't cut off a string someplace weird
                m_prevReadChars = buffer.substring(lastWSChar + 1, buffer.length());
            } 
            else 
            { 
                returnValue = buffer.toString(); 
            }
        }
        
        if(readVal <= -1) 
        { 
            closeReader(); // Close the reader at end of stream
        }     
        
        
        return returnValue;
    }
    
    /**
     * Gets the document contents as a string block from the next block of input characters.
     * @return rowset containing a row for each block read, or null when nothing is left to read. Columns are file URI, block number and text block.
     * @throws IOException if reading from the content reader fails
     */
    
    public RowSet getNextBlock() throws IOException, TikaException
    {     
        RowSet returnValue = null;
             
        Class<?>[] dataColumnTypes = new Class<?>[] { String.class, Integer.class, String.class};
        String value = "";
        RowSet dataRowSet = null;
        
        // Read from the content reader if one is open
        if(null != this.m_ContentReader)
        {
            try
            {
                mLogger.debug("Reading new buffer for file: " + this.m_file.getName());
                value = readBufferWhitespaceAware(this.m_ContentReader);  
            }
            catch (IOException e) 
            {
                mLogger.error("Error reading contents for file: " + this.m_file.getName(), e);
                throw e;
            }
        }
        else if(m_prevReadChars.length() > 0) 
        {
            // We are returning the last bit because we couldn't grab the next character from the stream
            value = m_prevReadChars;
            // Once the reader has closed at end of stream, any carried-over text is returned once
            // as a final block before null is returned.
            m_prevReadChars = ""; // Reset so we don't read it next time and create an endless loop
            mLogger.debug("Returning previously read chars for file: " + value);
        }
        else
        {
            return returnValue;
        }
        
        
        // A block that reads empty gives a zero-row rowset instead of null. Only null signals that
        // nothing is left.
        if(null != value && value.length() > 0)
        {
            mLogger.debug("Creating rowset for filename: " + this.m_file.getName());
            dataRowSet = WLPBase.newFixedRowSet(1, dataColumnTypes);
            dataRowSet.setObject(0,0,m_file.toURI().toString());
            // The row takes the block number before it is incremented, so blocks are numbered from
            // 0.
            dataRowSet.setObject(0,1,getBlockNumber());
            dataRowSet.setObject(0,2,value);
            mLogger.debug("Return document block number: " + this.m_BlockNumber);
            m_BlockNumber++;
        }
        else
        {
            mLogger.debug("Returning empty rowset for filename: " + this.m_file.getName());
            dataRowSet = WLPBase.newFixedRowSet(0, dataColumnTypes);
        }
        
        if (null != dataRowSet) 
        { 
            returnValue = dataRowSet; 
        }
        
        return returnValue;
    }

    /**
     * Returns the file metadata RowSet from the Tika metadata collection, if available.
     * @return file metadata rowset. One row per metadata value with 2 columns, attribute name and value.
     */
    public RowSet getMetadataRowSet() 
    {
        RowSet returnValue = null;
        Class<?> metadataColumnTypes[] = new Class<?>[] {String.class, String.class};
        
        if(null != this.m_Metadata) 
        {
            // The metadata is never null after construction, so this always builds a rowset. Until
            // the document is parsed, it holds only the resourceName entry set in the constructor.
            mLogger.debug("Creating metadata rowset for filename: " + this.m_file.getName());
            RowSet metadataRowSet = WLPBase.newExpandingRowSet(metadataColumnTypes);
            String[] keyNames = m_Metadata.names();
            int rowCount = 0;
            // Multi-valued keys produce one row per value, so the row count can be larger than the
            // number of keys.
            for (int i = 0; i < keyNames.length; i++) 
            {
                if(m_Metadata.isMultiValued(keyNames[i])) 
                {
                    String[] values = m_Metadata.getValues(keyNames[i]);
                    for (int j = 0; j < values.length; j++) 
                    {
                        metadataRowSet.setObject(rowCount, 0, keyNames[i]);
                        metadataRowSet.setObject(rowCount, 1, values[j]);
                        rowCount++;
                    }
                }
                else 
                {
                    metadataRowSet.setObject(rowCount, 0, keyNames[i]);
                    metadataRowSet.setObject(rowCount, 1, m_Metadata.get(keyNames[i]));
                    rowCount++;
                }
            }
            
            returnValue = metadataRowSet;
        }
        
        return returnValue;
    }
    
    /**
     * Returns the block number currently being read from the file.
     * @return the block number
     */
    public int getBlockNumber()
    {
        return this.m_BlockNumber;
    }
    
    /**
     * Closes the current Reader reference if anything was opened.
     * @return true if closed, otherwise false.
     */
    public boolean closeReader()
    {
        boolean returnValue = false;
        
        mLogger.debug("Closing content reader for filename: " + (null == m_file ? null : m_file.getName()));
        if(null != this.m_ContentReader)
        {
            try 
            {
                // The raw file stream is closed before the Tika reader, and both fields are nulled
                // so that getDocumentContentReader can open a new pair.
                if(null != this.m_FileInputStream)
                {
                    this.m_FileInputStream.close();
                    this.m_FileInputStream = null;
                }
                this.m_ContentReader.close();
                this.m_ContentReader = null; // Destroy reference variable so we can reload correctly         
                // False is returned both when no reader was open and when closing failed.
                returnValue = true;
            } 
            catch (IOException e) 
            {
                mLogger.error("Error closing reader", e);
            }
        }
        
        return returnValue;
    }    
    
    /**
     * Closes the DocumentManager after verifying that everything has been closed.
     * @return true on success, otherwise false.
     */
    public boolean close()
    {
        boolean returnValue = false;

        returnValue = closeReader();
        
        return returnValue;
    }
    
    /**
     * Gets the contents of the file that this DocumentManager is processing using the built-in
     * Apache Tika content parsing methods. 
     * @return the contents of the file
     */
    public String getDocumentContents()
    {
        String returnValue = "";
        
        InputStream is = null;
        
        try 
        {
            mLogger.debug("Getting full file contents for filename: " + m_file.getName());
            is = new FileInputStream(m_file);
            Parser parser = new AutoDetectParser();
            ContentHandler handler = new BodyContentHandler();
            ParseContext context = new ParseContext();
            context.set(Parser.class, parser);
            // Parsing fills m_Metadata, so the metadata and language getters only reflect the
            // document after this call or a read from the reader.
            parser.parse(is, handler, m_Metadata, context);
            
            // All failures, including a missing parser class, are logged and leave the result as
            // an empty string, so an empty result cannot be told apart from an empty document.
            returnValue = handler.toString();
        } 
        catch (FileNotFoundException e) 
        {
            mLogger.error("Invalid file path", e);
        } 
        catch (IOException e) 
        {
            mLogger.error("IO Error", e);
        } 
        catch (SAXException e) 
        {
            mLogger.error("Error during content handling", e);
        } 
        catch (TikaException e) 
        {
            mLogger.error("Error extracting document contents", e);
        }
        catch (NoClassDefFoundError e)
        {
            mLogger.error("The needed package for this file type is not installed.", e);
        }
        finally
        {
            if(is != null) 
            {
                try 
                {
                    is.close();
                } 
                catch (IOException e) 
                {
                    mLogger.error("Error closing input stream from file", e);
                }
            }
        }
        
        return returnValue;
    }
    
    
    /**
     * Gets the document contents as a Reader using the built-in Apache Tika content extraction library. 
     * @return the Reader to be used to get the file contents of the current file
     */
    public Reader getDocumentContentReader()
    {
        if(null == this.m_ContentReader)
        {
            mLogger.trace("Creating new document reader");
            if(null != m_file && this.m_file.exists())
            {
                Tika tika = new Tika();
                
                try 
                {
                    m_FileInputStream = new FileInputStream(m_file);
                    // The stream is kept in a field so closeReader can close it; Tika reads it
                    // lazily through the returned Reader.
                    this.m_ContentReader = tika.parse(m_FileInputStream, m_Metadata);
                } 
                catch (FileNotFoundException e) 
                {
                    mLogger.error("Invalid file path", e);
                } 
                catch (IOException e) 
                {
                    mLogger.error("IO Error", e);
                }
            }
            else
            { 
                mLogger.error("Invalid or non-existent file: " + (null == m_file ? null : m_file.getAbsolutePath()));
            }
        }
        else
        {
            mLogger.trace("Using existing content reader.");
        }
        
        // This returns null when the file is missing or opening it failed.
        return this.m_ContentReader;
    }
        
    /**
     * Gets the Metadata from the document being read from. This looks like: key -> value1, value2.
     * The values it returns depend on the file type.
     * @return the metadata collection object.
     */
    public Metadata getDocumentMetadata()
    {
        return this.m_Metadata;
    }
    
    /**
     * Gets the MIME type of the file.
     * @return the mime type of the file
     */
    public String getDocumentMimeType() 
    {
        String returnValue = "";
        
        mLogger.debug("Getting document mime type for filename: " + (null == m_file ? null : m_file.getName()));
        Tika tika = new Tika();
        
        if (null != m_file) 
        {
            try 
            {
                returnValue = tika.detect(m_file);
                mLogger.debug("Found document mime type: " + returnValue);
            } 
            catch (IOException e) 
            {
                mLogger.error("IO Error", e);
            }
        }
        
        return returnValue;
    }
    
    /**
     * Gets the language of the document, based on Tika metadata.
     * @return the language the document is written in
     */
    public String getDocumentLanguage()
    {
        String returnValue = "";
        
        mLogger.debug("Getting document language type for filename: " + (null == m_file ? null : m_file.getName()));
        
        if (null != m_file && null != m_Metadata)
        {
            // The content language is present only if a prior parse recorded it; otherwise an
            // empty string is returned.
            String lang = m_Metadata.get(Metadata.CONTENT_LANGUAGE);
            
            if(null != lang && lang.length() > 0)
            {
                returnValue = lang;
                mLogger.debug("Found document language: " + returnValue);
            }
        }
        
        return returnValue;
    }
    
    /**
     * Gets the URI of the current document being processed.
     * @return the document URI
     */
    public String getDocumentURI()
    {
        String returnValue = "";
        
        mLogger.debug("Getting document URI for filename: " + (null == m_file ? null : m_file.getName()));
        
        if (null != m_file)
        {
            returnValue = m_file.toURI().toString();
            mLogger.debug("Document URI: " + returnValue);
        }
        
        return returnValue;
    }
}
