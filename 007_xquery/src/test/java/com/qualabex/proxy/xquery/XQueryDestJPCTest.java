/*
 * Tests XQueryDest, which writes incoming rows as XML to a file or to a reply column, optionally
 * reshaped by an XQuery. The @Before method declares two input items, name and age. Rows arrive in
 * Write as "v,v;v,v"; an empty Write ends the document and, for a column target, answers the XML.
 * Stop ends a document midway, and output files are read back with XQuerySource loaded in the same
 * host.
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

public class XQueryDestJPCTest
{
    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private JavaProxyHost mHost;

    @Before
    public void startHost() throws Exception
    {
        mHost = new JavaProxyHost(XQueryDestJPC.class.getName(), XQuerySourceJPC.class.getName());
        // Each input item is a name followed by three fields left null.
        assertEquals("OK", call("SetInputItems\tname,\\N,\\N,\\N;age,\\N,\\N,\\N"));
    }

    private String call(String request)
    {
        return mHost.call("XQueryDest\t" + request);
    }

    @Test
    public void getVersion()
    {
        // Only the prefix is checked because the converter's product text follows it.
        assertTrue(call("GetVersion").startsWith("OK\tProxies," + BuildInfo.getFullVersion() + ";XMLConverter,"));
    }

    @Test
    public void rowsWrittenToAFileThroughAnXQueryAreReadBack() throws Exception
    {
        File out = new File(mFolder.getRoot(), "out.xml");
        assertEquals("OK", call("SetNamespaces\tq,urn:q"));
        // The query reads /table/row, so rows are first laid out as table/row elements with
        // children named after the input items.
        assertEquals("OK", call("SetParameters\tXML," + out + ";XQueryString,<people>{ for $r in /table/row "
            + "return <person n=\"{ $r/name }\">{ data($r/age) }</person> }</people>"));
        // Write answers "\\N" while the document is still open.
        assertEquals("OK\t\\N", call("Write\tAnn,42;Bob,7"));
        // An empty Write closes the document and flushes it to the file.
        assertEquals("OK\t\\N", call("Write\t"));
        assertEquals("OK", call("Stop"));

        assertEquals("OK", mHost.call("XQuerySource\tSetParameters\tXML," + out + ";XQueryString,<rows>{ for $p in //person "
            + "return <row><name>{ string($p/@n) }</name><age>{ data($p) }</age></row> }</rows>"));
        // Output items give each name an "\\o" position and an "\\i" number; age comes back as a
        // long, marked "\\l".
        assertEquals("OK", mHost.call("XQuerySource\tSetOutputItems\tname,\\o1,\\i20;age,\\o2,\\i8"));
        assertEquals("OK\tAnn,\\l42;Bob,\\l7", mHost.call("XQuerySource\tNext"));
    }

    @Test
    public void xmlColumnWithXMLDeclIsWellFormed() throws Exception
    {
        // XMLDecl,no suppresses the declaration; "&" is escaped to "&amp;", and the null age
        // becomes an empty element.
        assertEquals("OK", call("SetParameters\tXML_Column,out;XMLDecl,no"));
        assertEquals("OK\t\\N", call("Write\tA&B,\\N"));
        assertEquals("OK\t<table><row><name>A&amp;B</name><age/></row></table>", call("Write\t"));

        // A file target after a column target, without XMLDecl: the file gets its declaration.
        File out = new File(mFolder.getRoot(), "out.xml");
        // New parameters replace the column target with a file target.
        assertEquals("OK", call("SetParameters\tXML," + out));
        assertEquals("OK\t\\N", call("Write\tAnn,42"));
        assertEquals("OK\t\\N", call("Write\t"));
        assertTrue(new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).startsWith("<?xml"));
    }

    @Test
    public void aStopInTheMiddleOfADocument()
    {
        assertEquals("OK", call("SetParameters\tXML_Column,out"));
        assertEquals("OK\t\\N", call("Write\tAnn,42"));
        assertEquals("OK", call("Stop"));
        // After Stop, a Write without new parameters fails with code 104.
        assertTrue(call("Write\tBob,7").startsWith("ERROR\t104\tWrite received exception."));

        assertEquals("OK", call("SetParameters\tXML_Column,out"));
        assertEquals("OK\t\\N", call("Write\tBob,7"));
        String xml = call("Write\t");
        // The new document holds only the new row; nothing remains from the stopped one.
        assertTrue(xml, xml.matches("OK\t<\\?xml .*\\?><table><row><name>Bob</name><age>7</age></row></table>"));
    }

    @Test
    public void addLinefeedsIndentsTheXML()
    {
        assertEquals("OK", call("SetParameters\tXML_Column,out;ADD_LINEFEEDS,TRUE"));
        assertEquals("OK\t\\N", call("Write\tAnn,42"));
        String xml = call("Write\t");
        // Line breaks arrive escaped as "\\n", and each nested element is indented with spaces.
        assertTrue(xml, xml.matches("OK\t<\\?xml .*\\?>\\\\n<table>\\\\n +<row>\\\\n +<name>Ann</name>\\\\n.*</table>\\\\n"));
    }

    @Test
    public void anXQueryWithoutLinefeedsIsNotIndented()
    {
        assertEquals("OK", call("SetParameters\tXML_Column,out;ADD_LINEFEEDS,FALSE;XQueryString,"
            + "<people>{ for $r in /table/row return <p>{ data($r/name) }</p> }</people>"));
        assertEquals("OK\t\\N", call("Write\tAnn,42;Bob,7"));
        String xml = call("Write\t");
        // With ADD_LINEFEEDS false the query result has no whitespace between elements.
        assertTrue(xml, xml.endsWith("?><people><p>Ann</p><p>Bob</p></people>"));
    }

    @Test
    public void converterBehindAnXQueryAnswersItsLicenceRefusal()
    {
        // XMLConverters enables the converter, and the "converter:" URI routes output through it.
        assertEquals("OK", call("SetParameters\tXMLConverters,1;XML,converter:ASCII.otc?" + mFolder.getRoot() + "/out.txt;"
            + "XQueryString,<people>{ /table/row }</people>"));
        String reply = call("Write\tAnn,42");
        // The refusal may surface on the first Write or on the closing Write, so the test checks
        // whichever reply is an error.
        reply = reply.startsWith("OK") ? call("Write\t") : reply;
        assertTrue(reply, reply.contains("The XML converter library is not licensed on this machine."));
    }

    @Test
    public void converterURIIsRefusedByItsLicence()
    {
        assertEquals("OK", call("SetParameters\tXMLConverters,1;XML,converter:ASCII.otc?" + mFolder.getRoot() + "/out.txt"));
        String reply = call("Write\tAnn,42");
        reply = reply.startsWith("OK") ? call("Write\t") : reply;
        // The failure is reported as the writing thread exiting, with the converter's cause
        // appended.
        assertTrue(reply, reply.startsWith("ERROR\t104\tThe WriteXML thread has exited unexpectedly."));
        assertTrue(reply, reply.contains("failed to construct the XML Converter (class com.qualabex.xmlconverter.exception."
            + "ConverterException:The XML converter library is not licensed on this machine.)"));
    }

    @Test
    public void badOptionAnswers105()
    {
        // An unknown option name answers 105.
        assertEquals("ERROR\t105\tThe option 'Speed' is unknown.", call("SetParameters\tSpeed,1"));
    }
}
