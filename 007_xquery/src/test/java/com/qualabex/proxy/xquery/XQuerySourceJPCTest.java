/*
 * Tests XQuerySource, which runs an XQuery over a file, a column of XML text or a document bound
 * to a variable, and answers rows typed by SetOutputItems. The calls go in order: SetParameters,
 * SetOutputItems, then Next until an empty reply, then Stop. Options and rows use the proxy's
 * "name,value;..." layout, so literal semicolons in values are escaped.
 */
package com.qualabex.proxy.xquery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualabex.java.proxy.JavaProxyHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class XQuerySourceJPCTest
{
    /**
     * Two records with a string, an integer, a yes/no value and a timestamp; the second timestamp
     * has fractional seconds.
     */
    private static final String PEOPLE = "<people><person><name>Ann</name><age>42</age><member>yes</member>"
        + "<born>1980-05-17 10:20:30</born></person><person><name>Bob</name><age>7</age><member>no</member>"
        + "<born>2015-01-02 03:04:05.5</born></person></people>";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private JavaProxyHost mHost;

    @Before
    public void startHost() throws Exception
    {
        mHost = new JavaProxyHost(XQuerySourceJPC.class.getName());
    }

    private String call(String request)
    {
        return mHost.call("XQuerySource\t" + request);
    }

    private String write(String name, String text) throws Exception
    {
        File file = mFolder.newFile(name);
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file.getPath();
    }

    @Test
    public void getVersion()
    {
        // The reply lists each component as a name,value pair separated by ";".
        assertEquals("OK\tProxies," + BuildInfo.getFullVersion() + ";XMLConverter,"
            + com.qualabex.xmlconverter.version.Version.getFullProductName() + ";XQuery,XQuery engine stand-in on Saxon-HE 12.10",
            call("GetVersion"));
    }

    @Test
    public void queryOverAFileGivesTypedRows() throws Exception
    {
        // Each person's child elements are wrapped in a row, so the output item names match the
        // child element names.
        String query = write("q.xq", "<rows>{ for $p in /people/person return <row>{ $p/* }</row> }</rows>");
        assertEquals("OK", call("SetParameters\tXML," + write("people.xml", PEOPLE) + ";XQuery," + query));
        // The born item carries a date pattern used to parse its text into a timestamp.
        assertEquals("OK", call("SetOutputItems\tname,\\o1,\\i20;age,\\o2,\\i8;member,\\o3,\\i1;born,\\o4,\\i20,yyyy-MM-dd HH:mm:ss"));
        // 42 comes back as "\\l42", yes and no become "\\btrue" and "\\bfalse", and the ".5"
        // seconds appear as ".500" in the UTC timestamp.
        assertEquals("OK\tAnn,\\l42,\\btrue,1980-05-17T10:20:30Z;Bob,\\l7,\\bfalse,2015-01-02T03:04:05.500Z", call("Next"));
        // A Next after the last row answers an empty row list.
        assertEquals("OK\t", call("Next"));
        assertEquals("OK", call("Stop"));
    }

    @Test
    public void xmlColumnKeepsTextWithReferencesWhole()
    {
        // "\\;" escapes the semicolon so the references are not split as an option separator;
        // "&amp;" and "&#65;" decode to "AT&T" and "xAy".
        assertEquals("OK", call("SetParameters\tXML_Column,<t><r><a>AT&amp\\;T</a><b>x&#65\\;y</b></r></t>"));
        assertEquals("OK", call("SetOutputItems\ta,\\o1,\\i10;b,\\o1,\\i10"));
        assertEquals("OK\tAT&T,xAy", call("Next"));
    }

    @Test
    public void collectionModeReadsTheDocumentOfAVariable() throws Exception
    {
        // Collection_Var names the external variable that the query passes to doc(); the semicolon
        // in the query is escaped.
        assertEquals("OK", call("SetParameters\tCollection_Var,src;XML," + write("people.xml", PEOPLE)
            + ";XQueryString,declare variable $src external\\; <rows>{ for $p in doc($src)//person return <row>{ $p/name }</row> }</rows>"));
        assertEquals("OK", call("SetOutputItems\tname,\\o1,\\i20"));
        assertEquals("OK\tAnn;Bob", call("Next"));
    }

    @Test
    public void converterURIIsRefusedByItsLicence() throws Exception
    {
        // Two converter numbers are given, separated by a space.
        assertEquals("OK", call("SetParameters\tXMLConverters,1 2;XML,converter:ASCII.otc?" + write("data.txt", "a")));
        assertEquals("OK", call("SetOutputItems\tname,\\o1,\\i20"));
        String reply = call("Next");
        assertTrue(reply, reply.startsWith("ERROR\t104\tThe ReadXML thread has exited unexpectedly."));
        // The exception class and its message are separated by an escaped "\\n".
        assertTrue(reply, reply.contains("ConverterException\\nThe XML converter library is not licensed on this machine."));

        // A plain file in later parameters is read without the converter.
        assertEquals("OK", call("Stop"));
        // After Stop, new parameters without a converter URI read the file directly.
        assertEquals("OK", call("SetParameters\tXML," + write("people.xml", PEOPLE) + ";XQueryString,<rows>{ for $p in //person "
            + "return <row>{ $p/name }</row> }</rows>"));
        assertEquals("OK", call("SetOutputItems\tname,\\o1,\\i20"));
        assertEquals("OK\tAnn;Bob", call("Next"));
    }

    @Test
    public void badOptionAnswers105()
    {
        assertEquals("ERROR\t105\tThe option 'Speed' is unknown.", call("SetParameters\tSpeed,1"));
        // RowSet_Rows is checked as a positive integer, and the message quotes the value it
        // received.
        assertEquals("ERROR\t105\tThe option 'RowSet_Rows' requires a positive integer.  Received 'x'", call("SetParameters\tRowSet_Rows,x"));
    }
}
