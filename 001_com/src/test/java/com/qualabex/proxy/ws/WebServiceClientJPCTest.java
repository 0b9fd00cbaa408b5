/*
 * Drives WebServiceClientJPC through a JavaProxyHost with text commands of the form
 * "WebServiceClient", tab, command and tab-separated arguments. Answers are "OK" with fields, or
 * "ERROR", a code and a message. Options and parameters are given in RowSet notation, with commas
 * between fields, semicolons between rows and \N for null. One QuoteServer on a free port serves
 * every test in the class, a new host is created before each test, and Discover answers a key that
 * the later Discover commands take.
 */
package com.qualabex.proxy.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.qualabex.java.proxy.JavaProxyHost;
import com.qualabex.wlp.RowSet;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WebServiceClientJPCTest
{
    /**
     * Namespace of the quote WSDL's definitions, used to name its services, bindings and port
     * types.
     */
    private static final String WSDL_NS = "urn:example:quote:wsdl";
    /**
     * Minimal SOAP 1.1 envelope, used as a request template where the call is expected to fail
     * before sending.
     */
    private static final String SOAP11 = "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\">"
        + "<soapenv:Body><a/></soapenv:Body></soapenv:Envelope>";
    /**
     * Input parameter rows for the symbol element: direction input, type String, and an XML_Column
     * row left open so that each test appends the value and the row's last field.
     */
    private static final String SYMBOL_IN = "\\N,/env:Envelope/env:Body/ns1:getQuote/request/symbol,direction,input,\\N;"
        + "\\N,\\N,type,String,\\N;\\N,\\N,XML_Column,";
    /**
     * Begins with ";" so it can follow a completed SYMBOL_IN; describes the price element as a
     * String output.
     */
    private static final String PRICE_OUT = ";\\N,/env:Envelope/env:Body/ns1:getQuoteResponse/price,direction,output,\\N;"
        + "\\N,\\N,type,String,\\N";

    /**
     * Shared by all tests and stopped once after the class.
     */
    private static QuoteServer sServer;

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private JavaProxyHost mHost;

    @BeforeClass
    public static void startServer() throws Exception
    {
        sServer = new QuoteServer(0);
    }

    @AfterClass
    public static void stopServer()
    {
        sServer.mServer.stop(0);
    }

    @Before
    public void startHost() throws Exception
    {
        // A new host per test, so each test starts without the options or parameters of another.
        mHost = new JavaProxyHost(WebServiceClientJPC.class.getName());
    }

    private String call(String request)
    {
        return mHost.call("WebServiceClient\t" + request);
    }

    /** Sets the options, a RowSet in the notation, and expects them taken. */
    private void options(String options)
    {
        assertEquals("OK", call("SetOptions\t" + options));
    }

    /** Answers the sample SOAP envelope of the input or output of GetQuote in a binding. */
    private String sampleEnvelope(String key, String binding, String message)
    {
        // Dispatched directly to get the RowSet object rather than its text. Column 0 names the
        // message on the first row of its group and is null on following rows, so inMessage
        // carries over null rows; the answer is column 2 of that message's XML row, or null.
        RowSet rows = (RowSet) mHost.dispatch("WebServiceClient", "DiscoverParameters", Long.valueOf(key), WSDL_NS, binding,
            WSDL_NS, "GetQuote").getValues().get(0);
        boolean inMessage = false;
        for (int i = 0; i < rows.getRowCount(); i++)
        {
            inMessage = null == rows.getObject(i, 0) ? inMessage : message.equals(rows.getObject(i, 0));
            if (inMessage && "XML".equals(rows.getObject(i, 1)))
                return (String) rows.getObject(i, 2);
        }
        return null;
    }

    @Test
    public void getVersion()
    {
        // The version reply starts with this component's version and then lists EasyWSDL.
        assertTrue(call("GetVersion").startsWith("OK\tProxies," + BuildInfo.getFullVersion() + ";EasyWSDL,"));
    }

    @Test
    public void discoveryChainOverHttp()
    {
        options("WSCP_WSDL_ADDRESS," + sServer.url("/quote.wsdl"));
        String discovered = call("Discover");
        assertTrue(discovered, discovered.matches("OK\t\\d+\tQName.namespace," + WSDL_NS + ";QName.name,QuoteService;"
            + "TargetNamespace,urn:example:quote:wsdl;Version,http://schemas.xmlsoap.org/wsdl/;Documentation,Stock quotes.\t"
            + "Service,QName.namespace," + WSDL_NS + ";\\\\N,QName.name,QuoteService;Binding,QName.namespace," + WSDL_NS
            + ";\\\\N,QName.name,QuoteSoapBinding;\\\\N,QName.namespace," + WSDL_NS + ";\\\\N,QName.name,QuoteSoap12Binding;"
            + "Interface,QName.namespace," + WSDL_NS + ";\\\\N,QName.name,QuotePortType"));
        // The second field of Discover's answer is the discovery key.
        String key = discovered.split("\t")[1];

        assertEquals("OK\t\\N\tEndpoint,QuotePort,\\N;\\N,Binding.Name,QuoteSoapBinding;\\N,Binding.Namespace," + WSDL_NS
            + ";Endpoint,QuotePort12,\\N;\\N,Binding.Name,QuoteSoap12Binding;\\N,Binding.Namespace," + WSDL_NS,
            call("DiscoverService\t" + key + "\t" + WSDL_NS + "\tQuoteService"));
        // The binding's address is the server's /quote12 URL, because the served WSDL had its port
        // filled in.
        assertEquals("OK\tInterface.Name,QuotePortType;Interface.Namespace," + WSDL_NS + ";Style,document\t"
            + "Operation," + WSDL_NS + ",GetQuote;\\N,WSCP_ADDRESS," + sServer.url("/quote12")
            + ";\\N,WSCP_ACTION,urn:example:quote:GetQuote",
            call("DiscoverBinding\t" + key + "\t" + WSDL_NS + "\tQuoteSoap12Binding"));
        assertEquals("OK\t\\N\tOperation," + WSDL_NS + ",GetQuote;\\N,Documentation,Answers the price of a symbol.",
            call("DiscoverInterface\t" + key + "\t" + WSDL_NS + "\tQuotePortType"));

        String parameters = call("DiscoverParameters\t" + key + "\t" + WSDL_NS + "\tQuoteSoapBinding\t" + WSDL_NS + "\tGetQuote");
        assertTrue(parameters, parameters.startsWith("OK\tInput,urn:example:quote,getQuote;\\N,Schema,<?xml"));
        assertTrue(parameters, parameters.contains(";Output,urn:example:quote,getQuoteResponse;")
            && parameters.contains(";Fault,urn:example:quote,quoteFault;"));
        // In the expected input sample, required leaves read {name}, optional ones [name], and the
        // element with no content stays empty; only the elements in the quote namespace carry the
        // ns1 prefix.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?><soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" "
            + "xmlns:ns1=\"urn:example:quote\">\n   <soapenv:Body>\n      <ns1:getQuote mode=\"[mode]\">\n         <request>\n"
            + "            <symbol>{symbol}</symbol>\n            <related/>\n            <ns1:currency>[currency]</ns1:currency>\n"
            + "            <when>\n               <date>[date]</date>\n               <latest>[latest]</latest>\n            </when>\n"
            + "            <ns1:note>[note]</ns1:note>\n         </request>\n      </ns1:getQuote>\n   </soapenv:Body>\n</soapenv:Envelope>\n",
            sampleEnvelope(key, "QuoteSoapBinding", "Input"));
        assertTrue(sampleEnvelope(key, "QuoteSoapBinding", "Output").contains("<price currency=\"{currency}\">{price}</price>"));
        // The fault sample marks its element with a Required comment.
        assertTrue(sampleEnvelope(key, "QuoteSoapBinding", "Fault").contains("<!-- Required -->\n      <ns1:quoteFault>{quoteFault}</ns1:quoteFault>"));

        assertEquals("OK", call("DiscoverRelease\t" + key));
        // Once released, the key no longer resolves, and Discover commands that use it answer
        // error 105.
        assertEquals("ERROR\t105\tThe specified WSDL discovery instance does not exist.",
            call("DiscoverBinding\t" + key + "\t" + WSDL_NS + "\tQuoteSoapBinding"));
    }

    @Test
    public void discoveryFromAFileResolvesItsSchemaBesideIt() throws Exception
    {
        File wsdl = new File(mFolder.getRoot(), "quote.wsdl");
        Files.write(wsdl.toPath(), QuoteServer.resource("quote.wsdl").getBytes(StandardCharsets.UTF_8));
        // The schema is copied into the same folder as the WSDL; the sample asserted below needs
        // element definitions from it.
        Files.write(new File(mFolder.getRoot(), "quote.xsd").toPath(), QuoteServer.resource("quote.xsd").getBytes(StandardCharsets.UTF_8));
        options("WSCP_WSDL_ADDRESS," + wsdl.getPath());
        String key = call("Discover").split("\t")[1];
        assertTrue(sampleEnvelope(key, "QuoteSoapBinding", "Input").contains("<symbol>{symbol}</symbol>"));
    }

    @Test
    public void inlineWSDLWithAQualifiedSchema() throws Exception
    {
        // Inline WSDL whose schema is qualified; B2 and its service S2 have no GetQuote operation.
        String wsdl = "<definitions xmlns=\"http://schemas.xmlsoap.org/wsdl/\" xmlns:soap=\"http://schemas.xmlsoap.org/wsdl/soap/\" "
            + "xmlns:xs=\"http://www.w3.org/2001/XMLSchema\" xmlns:tns=\"" + WSDL_NS + "\" targetNamespace=\"" + WSDL_NS + "\">"
            + "<types><xs:schema targetNamespace=\"" + WSDL_NS + "\" elementFormDefault=\"qualified\"><xs:element name=\"ask\">"
            + "<xs:complexType><xs:all><xs:element name=\"symbol\" type=\"xs:string\"/></xs:all></xs:complexType></xs:element>"
            + "</xs:schema></types><message name=\"In\"><part name=\"p\" element=\"tns:ask\"/></message>"
            + "<portType name=\"P\"><operation name=\"GetQuote\"><input message=\"tns:In\"/></operation></portType>"
            + "<binding name=\"B\" type=\"tns:P\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/>"
            + "<operation name=\"GetQuote\"><input><soap:body use=\"literal\"/></input></operation></binding>"
            + "<binding name=\"B2\" type=\"tns:P\"><soap:binding style=\"document\" transport=\"http://schemas.xmlsoap.org/soap/http\"/></binding>"
            + "<service name=\"S\"><port name=\"Q\" binding=\"tns:B\"><soap:address location=\"http://127.0.0.1:1/q\"/></port></service>"
            + "<service name=\"S2\"><port name=\"Q2\" binding=\"tns:B2\"><soap:address location=\"http://127.0.0.1:1/q2\"/></port></service></definitions>";
        options("WSCP_WSDL," + wsdl);
        String key = call("Discover").split("\t")[1];
        // Under elementFormDefault qualified the local symbol also takes the ns1 prefix.
        assertTrue(sampleEnvelope(key, "B", "Input").contains("<ns1:ask>\n         <ns1:symbol>{symbol}</ns1:symbol>\n      </ns1:ask>"));

        // Without a binding, the operation is found in the first service, though a later one lacks it.
        assertEquals("OK", call("Stop"));
        File file = mFolder.newFile("two-services.wsdl");
        Files.write(file.toPath(), wsdl.getBytes(StandardCharsets.UTF_8));
        // Names only the operation, with no binding or address, and expects the options taken.
        options("WSCP_WSDL_ADDRESS," + file.getPath() + ";WSCP_OPERATION,GetQuote");
    }

    @Test
    public void discoverURIListsTheTemplatesVariables()
    {
        // Template variables come back in order, separated by ";"; \N when there are none.
        assertEquals("OK\tsymbol;currency", call("DiscoverURI\thttp://127.0.0.1/stock/{symbol}?in={currency}"));
        assertEquals("OK\t\\N", call("DiscoverURI\thttp://127.0.0.1/stock"));
    }

    @Test
    public void unreadableWSDLAnswers104()
    {
        options("WSCP_WSDL_ADDRESS," + sServer.url("/none.wsdl"));
        // A WSDL address answering 404 makes Discover fail with 104 and the HTTP status text.
        assertEquals("ERROR\t104\t404 - Not Found", call("Discover"));
    }

    @Test
    public void soap11CallThroughTheWSDLWithItsSampleEnvelope()
    {
        options("WSCP_WSDL_ADDRESS," + sServer.url("/quote.wsdl"));
        String template = sampleEnvelope(call("Discover").split("\t")[1], "QuoteSoapBinding", "Input");
        // Commas and semicolons are escaped so the template stays one RowSet field; only newlines
        // are dropped, so the indentation spaces stay.
        options("WSCP_WSDL_ADDRESS," + sServer.url("/quote.wsdl") + ";WSCP_OPERATION,GetQuote;WSCP_REQUEST_XML_TEMPLATE,"
            + template.replace(",", "\\,").replace(";", "\\;").replace("\n", ""));
        assertEquals("OK", call("SetNamespaces\tenv,http://schemas.xmlsoap.org/soap/envelope/;ns1,urn:example:quote"));
        assertEquals("OK", call("SetParameters\t" + SYMBOL_IN + "ACME,\\bfalse" + PRICE_OUT
            + ";\\N,/env:Envelope/env:Body/ns1:getQuoteResponse/price/@currency,direction,output,\\N;\\N,\\N,type,String,\\N"));

        // The Invoke argument is request header rows. The reply's third field lists response
        // headers with only their first letter upper case, so X-Quote appears as X-quote.
        String reply = call("Invoke\tX-Trace,42");
        // 6.0 is 1.5 times the four letters of ACME; the currency attribute is a second output.
        assertTrue(reply, reply.startsWith("OK\t\\N,/env:Envelope/env:Body/ns1:getQuoteResponse/price,6.0;"
            + "\\N,/env:Envelope/env:Body/ns1:getQuoteResponse/price/@currency,EUR\t"));
        assertTrue(reply, reply.contains(";X-quote,ACME"));
        assertTrue(sServer.mLastRequest, sServer.mLastRequest.contains("<symbol>ACME</symbol>"));
        // The template stays whole for a further request.
        assertTrue(call("Invoke\t").startsWith("OK\t"));
        // A second Invoke reuses the filled template; the spaces before related come from the kept
        // indentation.
        assertTrue(sServer.mLastRequest, sServer.mLastRequest.contains("<symbol>ACME</symbol>            <related/>"));

        assertEquals("OK", call("Reset"));
        assertEquals("OK", call("SetParameters\t" + SYMBOL_IN + "FAIL,\\bfalse"));
        // The server's 500 fault becomes error 2 with the fault code's QName and the fault string.
        assertEquals("ERROR\t2\tFaultCode: {http://schemas.xmlsoap.org/soap/envelope/}Client (Unknown symbol)", call("Invoke\t"));
        assertEquals("OK", call("Stop"));
    }

    @Test
    public void soap12CallFromATemplateWithBasicAuthentication()
    {
        String template = "WSCP_REQUEST_XML_TEMPLATE,<env:Envelope xmlns:env=\"http://www.w3.org/2003/05/soap-envelope\" "
            + "xmlns:ns1=\"urn:example:quote\"><env:Body><ns1:getQuote><request><symbol>{symbol}</symbol></request>"
            + "</ns1:getQuote></env:Body></env:Envelope>";
        options("WSCP_ADDRESS," + sServer.url("/quote12") + ";WSCP_ACTION,urn:example:quote:GetQuote;" + template);
        assertEquals("OK", call("SetNamespaces\tenv,http://www.w3.org/2003/05/soap-envelope;ns1,urn:example:quote"));
        assertEquals("OK", call("SetParameters\t" + SYMBOL_IN + "AB,\\bfalse" + PRICE_OUT));
        // Without credentials, /quote12 answers 401, which the reply reports at its end.
        assertTrue(call("Invoke\t").endsWith("Unauthorized [401]"));

        // Only the credentials are set; the address and template given earlier still apply to the
        // next Invoke.
        options("WSCP_USER," + QuoteServer.USER + ";WSCP_PASS," + QuoteServer.PASSWORD);
        String reply = call("Invoke\t");
        // 3.0 is 1.5 times the two letters of AB.
        assertTrue(reply, reply.startsWith("OK\t\\N,/env:Envelope/env:Body/ns1:getQuoteResponse/price,3.0\t"));
        assertTrue(reply, reply.contains(";Content-type,application/soap+xml;"));
    }

    @Test
    public void xmlParameterIntoADefaultNamespace()
    {
        // The template puts getQuote in a default namespace; the XPath reaches it through the ns1
        // prefix bound to the same URI.
        options("WSCP_ADDRESS," + sServer.url("/quote") + ";WSCP_REQUEST_XML_TEMPLATE,<env:Envelope xmlns:env=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<env:Body><getQuote xmlns=\"urn:example:quote\"><symbol>{symbol}</symbol></getQuote></env:Body></env:Envelope>");
        assertEquals("OK", call("SetNamespaces\tenv,http://schemas.xmlsoap.org/soap/envelope/;ns1,urn:example:quote"));
        assertEquals("OK", call("SetParameters\t\\N,/env:Envelope/env:Body/ns1:getQuote/ns1:symbol,direction,input,\\N;"
            + "\\N,\\N,type,String,\\N;\\N,\\N,XML_Column,<b>XYZ</b>,\\btrue"));
        String reply = call("Invoke\t");
        assertTrue(reply + sServer.mLastRequest, reply.startsWith("OK\t"));
        // With the last field true, the value is written into the request as markup, not as
        // escaped text.
        assertTrue(sServer.mLastRequest, sServer.mLastRequest.contains("<getQuote xmlns=\"urn:example:quote\"><symbol><b>XYZ</b></symbol>"));
    }

    @Test
    public void restGetWithAURIVariableAndAHeader()
    {
        // {id} in the address is filled from the parameter named id; http_result_http receives the
        // response body.
        options("WSCP_ADDRESS," + sServer.url("/rest/items/{id}") + ";WSCP_TRANSPORT_HTTP,GET");
        assertEquals("OK", call("SetParameters\t\\N,id,direction,input,\\N;\\N,\\N,type,String,\\N;\\N,\\N,XML_Column,7,\\N;"
            + "\\N,http_result_http,direction,output,\\N;\\N,\\N,type,String,\\N"));
        String reply = call("Invoke\tX-Client,tester");
        assertTrue(reply, reply.startsWith("OK\t\\N,http_result_http,GET item 7 for tester\t"));
        // The response's X-Item header is listed last in the reply, as X-item.
        assertTrue(reply, reply.endsWith(";X-item,7"));
    }

    @Test
    public void restThroughAProxyWithItsCredentials()
    {
        // The proxy is the test server itself; a request in proxy form reaches its REST handler,
        // which asks for proxy credentials.
        options("WSCP_ADDRESS," + sServer.url("/rest/items/{id}") + ";WSCP_PROXY_HOST,127.0.0.1;WSCP_PROXY_PORT," + sServer.port());
        assertEquals("OK", call("SetParameters\t\\N,id,direction,input,\\N;\\N,\\N,type,String,\\N;\\N,\\N,XML_Column,8,\\N"));
        assertEquals("ERROR\t2\tProxy Authentication Required (407)", call("Invoke\t"));
        options("WSCP_PROXY_USER," + QuoteServer.USER + ";WSCP_PROXY_PASS," + QuoteServer.PASSWORD);
        // Once proxy credentials are set, the call succeeds, and the reply has no output values.
        assertTrue(call("Invoke\t").startsWith("OK\t\\N\t"));
    }

    @Test
    public void restPostWithABody()
    {
        options("WSCP_ADDRESS," + sServer.url("/rest/items") + ";WSCP_TRANSPORT_HTTP,POST;WSCP_HTTP_CONTENT_TYPE,text/plain");
        assertEquals("OK", call("SetParameters\t\\N,http_content_http,direction,input,\\N;\\N,\\N,type,String,\\N;"
            + "\\N,\\N,XML_Column,hello,\\N;\\N,http_result_http,direction,output,\\N;\\N,\\N,type,String,\\N"));
        // http_content_http supplies the POST body, which the server echoes upper-cased with the
        // content type set in the options.
        assertTrue(call("Invoke\t").startsWith("OK\t\\N,http_result_http,stored HELLO as text/plain\t"));
    }

    @Test
    public void restNotFoundAnswers2()
    {
        options("WSCP_ADDRESS," + sServer.url("/rest/items/missing"));
        // A 404 from a REST call becomes error 2 with the status text and code.
        assertEquals("ERROR\t2\tNot Found (404)", call("Invoke\t"));
    }

    /** Sets a SOAP 1.1 call's namespaces and parameter, and expects its Invoke to answer an error. */
    private void assertInvokeAnswersAnError()
    {
        assertEquals("OK", call("SetNamespaces\tenv,http://schemas.xmlsoap.org/soap/envelope/;ns1,urn:example:quote"));
        assertEquals("OK", call("SetParameters\t" + SYMBOL_IN + "AB,\\bfalse"));
        // The call fails with 104, showing the refused options left no usable address or security
        // for Invoke.
        assertTrue(call("Invoke\t").startsWith("ERROR\t104\t"));
    }

    @Test
    public void refusedSecureOptionsAreNotUsedLater() throws Exception
    {
        // A plain socket that accepts and closes each connection, so a test can show that a
        // refused option never leads to a connection.
        try (ServerSocket socket = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")))
        {
            // Counts each connection that reaches the socket, and closes it at once.
            AtomicInteger connections = new AtomicInteger();
            // The loop ends when the socket closes at the end of the try block and accept throws;
            // as a daemon, the thread cannot keep the JVM running.
            Thread acceptor = new Thread(() -> {
                try
                {
                    while (true)
                    {
                        Socket connection = socket.accept();
                        connections.incrementAndGet();
                        connection.close();
                    }
                }
                catch (IOException closed)
                {
                }
            });
            acceptor.setDaemon(true);
            acceptor.start();
            String address = "://127.0.0.1:" + socket.getLocalPort();

            // An https WSDL address is refused with 105, and the following Discover fails with 104
            // without using it.
            assertEquals("ERROR\t105\thttps requires the secure license.",
                call("SetOptions\tWSCP_WSDL_ADDRESS,https" + address + "/quote.wsdl"));
            assertTrue(call("Discover").startsWith("ERROR\t104\t"));
            assertEquals("OK", call("Stop"));

            assertEquals("ERROR\t105\thttps and WS-Security require the secure license.",
                call("SetOptions\tWSCP_ADDRESS,https" + address + "/quote;WSCP_REQUEST_XML_TEMPLATE," + SOAP11));
            assertInvokeAnswersAnError();
            assertEquals("OK", call("Stop"));

            // WS-Security credentials are refused even over plain http.
            assertEquals("ERROR\t105\thttps and WS-Security require the secure license.",
                call("SetOptions\tWSCP_ADDRESS,http" + address + "/quote;WSCP_WS-SECURITY_USER,bob;WSCP_WS-SECURITY_PASS,pw;"
                    + "WSCP_REQUEST_XML_TEMPLATE," + SOAP11));
            assertInvokeAnswersAnError();
            // None of the refused options led to a connection to the socket.
            assertEquals(0, connections.get());
        }
    }
}
