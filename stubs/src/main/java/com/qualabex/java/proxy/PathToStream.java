package com.qualabex.java.proxy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;

/**
 * Stand-in for the host server's API (see README): turns the paths that clients give into URIs,
 * and file URIs into streams.
 */
public class PathToStream
{
    /**
     * @return a value with a URI scheme as it is, or a file path as an absolute file: URI
     */
    public String pathToURI(String path, boolean collection) throws IOException
    {
        if (null == path || path.trim().isEmpty())
            throw new IOException("No path was given.");
        if (path.matches("[A-Za-z][A-Za-z0-9+.-]+:.*"))
            return path;
        try
        {
            return new File(path).getAbsoluteFile().toURI().toString();
        }
        catch (RuntimeException ex)
        {
            throw new IOException(ex.getMessage(), ex);
        }
    }

    /** @return the file's content, or null for a URI that is not a file */
    public InputStream URIToInputStream(String uri) throws IOException
    {
        File file = toFile(uri);
        return null == file ? null : new FileInputStream(file);
    }

    /** @return the created or emptied file, or null for a URI that is not a file */
    public OutputStream URIToOutputStream(String uri) throws IOException
    {
        File file = toFile(uri);
        return null == file ? null : new FileOutputStream(file);
    }

    public FileReader URIToFileReader(String uri) throws IOException
    {
        File file = toFile(uri);
        return new FileReader(null == file ? new File(uri) : file);
    }

    private static File toFile(String uri) throws IOException
    {
        try
        {
            URI parsed = URI.create(uri);
            return "file".equalsIgnoreCase(parsed.getScheme()) ? new File(parsed) : null;
        }
        catch (IllegalArgumentException ex)
        {
            throw new IOException("The URI '" + uri + "' is not valid (" + ex.getMessage() + ")", ex);
        }
    }
}
