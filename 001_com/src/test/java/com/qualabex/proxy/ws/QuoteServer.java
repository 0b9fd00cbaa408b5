/*
 * Runs a loopback HTTP server for tests on the JDK HttpServer. The constructor binds, registers
 * the handlers by path prefix and starts them. The soap and rest handlers parse the request, check
 * credentials and build a text answer, which reply sends with a fixed length. mLastRequest is
 * written on a server thread and read by the tests, so the tests can inspect the last SOAP body
 * received.
 */
package com.qualabex.proxy.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;

/**
 * Test services on 127.0.0.1: the quote WSDL and its schema, a SOAP 1.1 endpoint (/quote) and a
 * SOAP 1.2 one that needs basic authentication (/quote12), both pricing a symbol at 1.5 a letter
 * and failing the symbol FAIL; and a REST resource (/rest/items), which also answers as a proxy
 * that needs basic authentication. Run by hand with a port argument.
 */
public class QuoteServer
{
    static final String USER = "alice";
    static final String PASSWORD = "secret";
    /**
     * Header value compared exactly against Authorization and Proxy-Authorization, so any other
     * encoding of the same credentials fails.
     */
    static final String BASIC = "Basic " + Base64.getEncoder().encodeToString((USER + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));

    final HttpServer mServer;
    /**
     * Volatile because a server thread writes it and the test thread reads it.
     */
    volatile String mLastRequest;

    public QuoteServer(int port) throws IOException
    {
        // Port 0 lets the system pick a free port; a backlog of 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        // The WSDL's port placeholder is replaced with the bound port, so the addresses in it
        // point back to this server.
        mServer.createContext("/quote.wsdl", ex -> reply(ex, 200, "text/xml", resource("quote.wsdl").replace("@PORT@", "" + port())));
        mServer.createContext("/quote.xsd", ex -> reply(ex, 200, "text/xml", resource("quote.xsd")));
        // The HttpServer matches the longest context prefix, so /quote12 also reaches this
        // handler, while /quote.wsdl and /quote.xsd go to their own contexts.
        mServer.createContext("/quote", this::soap);
        mServer.createContext("/rest/items", this::rest);
        mServer.start();
    }

    public static void main(String[] args) throws IOException
    {
        // With an argument of 0, the port printed is the one the system chose.
        System.out.println("Serving http://127.0.0.1:" + new QuoteServer(Integer.parseInt(args[0])).port() + "/quote.wsdl");
    }

    int port()
    {
        return mServer.getAddress().getPort();
    }

    String url(String path)
    {
        return "http://127.0.0.1:" + port() + path;
    }

    static String resource(String name) throws IOException
    {
        // The resource is looked up relative to this class's package.
        try (InputStream in = QuoteServer.class.getResourceAsStream(name))
        {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private void soap(HttpExchange ex) throws IOException
    {
        // The body is read before any authentication check, and kept for tests even when the
        // request is refused.
        byte[] body = ex.getRequestBody().readAllBytes();
        mLastRequest = new String(body, StandardCharsets.UTF_8);
        // A path ending in "12" selects SOAP 1.2, both for the authentication check and for the
        // envelope namespace.
        boolean soap12 = ex.getRequestURI().getPath().endsWith("12");
        if (soap12 && !BASIC.equals(ex.getRequestHeaders().getFirst("Authorization")))
        {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"quotes\"");
            reply(ex, 401, "text/plain", "Unauthorized");
            return;
        }
        String symbol;
        try
        {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Document request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body));
            // Takes the first element with local name symbol in any namespace; a parse failure
            // leaves the handler as an IOException.
            symbol = request.getElementsByTagNameNS("*", "symbol").item(0).getTextContent();
        }
        catch (Exception e)
        {
            throw new IOException(e);
        }
        String env = soap12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
        String content;
        int status = 200;
        // The symbol FAIL gets status 500 and a fault in the form of the SOAP version used.
        if ("FAIL".equals(symbol))
        {
            status = 500;
            content = soap12 ? "<s:Fault><s:Code><s:Value>s:Sender</s:Value></s:Code><s:Reason><s:Text xml:lang=\"en\">Unknown symbol</s:Text></s:Reason></s:Fault>"
                : "<s:Fault><faultcode>s:Client</faultcode><faultstring>Unknown symbol</faultstring></s:Fault>";
        }
        else
        {
            // Price is 1.5 times the symbol's length as a double: "ACME" gives 6.0 and "AB" gives
            // 3.0.
            content = "<q:getQuoteResponse xmlns:q=\"urn:example:quote\"><price currency=\"EUR\">" + 1.5 * symbol.length()
                + "</price></q:getQuoteResponse>";
        }
        // The symbol is echoed in a header, on faults as well.
        ex.getResponseHeaders().add("X-Quote", symbol);
        reply(ex, status, soap12 ? "application/soap+xml" : "text/xml",
            "<s:Envelope xmlns:s=\"" + env + "\"><s:Body>" + content + "</s:Body></s:Envelope>");
    }

    private void rest(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        // The id is what follows /rest/items, with slashes removed: /rest/items/7 gives "7", and
        // /rest/items gives "".
        String id = path.substring("/rest/items".length()).replace("/", "");
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A request in proxy form, with the whole URI, came to this server as a proxy.
        if (ex.getRequestURI().isAbsolute() && !BASIC.equals(ex.getRequestHeaders().getFirst("Proxy-Authorization")))
        {
            ex.getResponseHeaders().add("Proxy-Authenticate", "Basic realm=\"proxy\"");
            reply(ex, 407, "text/plain", "Proxy authentication required");
            return;
        }
        if ("missing".equals(id))
        {
            reply(ex, 404, "text/plain", "No such item");
            return;
        }
        ex.getResponseHeaders().add("X-Item", id);
        // POST echoes the upper-cased body and its content type; other methods echo the method,
        // the id and the X-Client header.
        if ("POST".equals(ex.getRequestMethod()))
            reply(ex, 200, "text/plain", "stored " + body.toUpperCase() + " as " + ex.getRequestHeaders().getFirst("Content-Type"));
        else
            reply(ex, 200, "text/plain", ex.getRequestMethod() + " item " + id + " for " + ex.getRequestHeaders().getFirst("X-Client"));
    }

    private static void reply(HttpExchange ex, int status, String type, String text) throws IOException
    {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", type);
        // Headers must go out before the body; the fixed length matches the UTF-8 bytes, and
        // closing the stream ends the exchange.
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(bytes);
        }
    }
}
