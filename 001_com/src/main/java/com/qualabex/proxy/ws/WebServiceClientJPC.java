/*
 * Implements a remote-callable web service client whose named methods are registered with a proxy
 * VM and reached through Request objects. SetOptions stores upper-cased options in mProperties and
 * picks an InvokeImplementation: SOAP over HTTP when a WSDL address and operation or a request XML
 * template is given, otherwise plain HTTP. SetParameters then turns rows into input and output
 * WebServiceParameter lists, and Invoke runs the chosen strategy and returns string outputs and
 * response headers as row sets. The Discover methods parse a WSDL into a WSDLDiscovery kept in the
 * VM's object table under a numeric key, which the later Discover calls look up until
 * DiscoverRelease removes it. Stop and Reset clear the shared per-instance state.
 */
package com.qualabex.proxy.ws;

import com.qualabex.java.proxy.FileInputPT;
import com.qualabex.java.proxy.FileOutputPT;
import com.qualabex.java.proxy.JavaProxyClass;
import com.qualabex.java.proxy.JavaProxyClientCallbacks;
import com.qualabex.java.proxy.JavaProxyMethod;
import com.qualabex.java.proxy.JavaProxyVM;
import com.qualabex.java.proxy.PathToStream;
import com.qualabex.java.proxy.PipelineTransform;
import com.qualabex.java.proxy.StringInputPT;
import com.qualabex.java.proxy.StringOutputPT;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.ProxySelector;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.stream.StreamSource;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axiom.om.OMNamespace;
import org.apache.axiom.om.util.AXIOMUtil;
import org.apache.http.Consts;
import org.apache.http.HttpHost;
import org.apache.http.auth.AuthSchemeProvider;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.Credentials;
import org.apache.http.auth.NTCredentials;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.AuthCache;
import org.apache.http.client.CredentialsProvider;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.Lookup;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.impl.auth.BasicScheme;
import org.apache.http.impl.auth.BasicSchemeFactory;
import org.apache.http.impl.auth.DigestSchemeFactory;
import org.apache.http.impl.client.BasicAuthCache;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.ow2.easywsdl.wsdl.api.Binding;
import org.ow2.easywsdl.wsdl.api.BindingOperation;
import org.ow2.easywsdl.wsdl.api.InterfaceType;
import org.ow2.easywsdl.wsdl.api.Operation;
import org.ow2.easywsdl.wsdl.api.Service;
import org.ow2.easywsdl.wsdl.api.abstractItf.AbsItfBinding;
import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.support.AbstractXmlApplicationContext;
import org.springframework.context.support.ClassPathXmlApplicationContext;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.core.SpringVersion;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.http.client.ClientHttpRequestFactory;
import org.springframework.http.client.ClientHttpResponse;
import org.springframework.http.client.HttpComponentsClientHttpRequestFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.ResourceAccessException;
import org.springframework.web.client.ResponseErrorHandler;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.util.UriTemplate;
import org.springframework.ws.WebServiceMessage;
import org.springframework.ws.client.WebServiceIOException;
import org.springframework.ws.client.core.FaultMessageResolver;
import org.springframework.ws.client.core.WebServiceTemplate;
import org.springframework.ws.client.support.interceptor.ClientInterceptor;
import org.springframework.ws.soap.SoapBody;
import org.springframework.ws.soap.SoapFault;
import org.springframework.ws.soap.SoapMessage;
import org.springframework.ws.soap.SoapVersion;
import org.springframework.ws.soap.axiom.AxiomSoapMessageFactory;
import org.springframework.ws.soap.security.wss4j2.Wss4jSecurityInterceptor;
import org.springframework.ws.transport.http.HttpComponentsMessageSender;

/**
 * Registered with the VM under the class name WebServiceClient. Each call name maps to an inner
 * JavaProxyMethod whose mSig array gives the expected parameter types in order. The inner methods
 * reach this instance by casting the jpc argument and share its fields.
 */
public class WebServiceClientJPC extends JavaProxyClass implements WebServiceClientCallbacks
{
    /**
     * Parses a WSDL and keeps the parsed model alive in the VM for the follow-up Discover calls.
     * It returns three parameters in this order: the object key, a properties row set and a
     * content row set.
     */
    private class Discover extends JavaProxyMethod
    {
        /**
         * An empty signature means the call takes no request parameters.
         */
        private final Class<?>[] DISCOVER_SIG = {
        };

        public Discover()
        {
            mSig = DISCOVER_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            // The value -1 means no object has been registered yet. The catch blocks test it so
            // they remove only a table entry that insertObject actually created.
            long objectKey = -1;
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            WSDLDiscovery wsdlDiscovery = null;
            RowSet properties = null;
            RowSet content = null;
            Response response = null;
            try
            {
                // WSDLDiscovery is built from this instance, so it works from the options already
                // stored here. An IOException raised while it is built is reported below with code
                // 104.
                wsdlDiscovery = new WSDLDiscovery(me);
                properties = wsdlDiscovery.getProperties();
                content = wsdlDiscovery.getContent();
                // The key returned here is the handle that the caller passes as parameter 0 to
                // DiscoverBinding, DiscoverInterface, DiscoverParameters, DiscoverService and
                // DiscoverRelease.
                objectKey = me.mJavaProxyVM.insertObject(wsdlDiscovery);
                response = request.createResponse();
                response.addParameter(objectKey);
                response.addParameter(properties);
                response.addParameter(content);
                request.respond(response);
            }
            catch (IOException ioex)
            {
                // An I/O failure gets its own error code instead of the generic exception path. If
                // the object was already inserted, it is dropped so a failed call leaves no entry
                // behind in the VM table.
                request.respondWithError(104, ioex.getMessage());
                if (-1 != objectKey)
                    me.mJavaProxyVM.removeObject(objectKey);
            }
            catch (Throwable ex)
            {
                // Any other failure goes through the client callback with a log message. The same
                // cleanup of a registered key follows.
                nac.sendException(request,
                    mLogger, "Discover() received exception.", ex);
                if (-1 != objectKey)
                    me.mJavaProxyVM.removeObject(objectKey);
            }
            finally
            {
                // Nulling locals in finally does not affect the result. The registered
                // WSDLDiscovery stays reachable through the VM table only.
                wsdlDiscovery = null;
                properties = null;
                content = null;
                response = null;
            }
        }  // execute()
    }  // Discover()


    /**
     * Looks up one WSDL binding by qualified name in a previously discovered WSDL. It answers with
     * its properties and content row sets.
     */
    private class DiscoverBinding extends JavaProxyMethod
    {
        /**
         * The parameters are the discovery key, the binding namespace URI and the binding local
         * name.
         */
        private final Class<?>[] DISCOVERBINDING_SIG = {
            Long.class, String.class, String.class
        };

        public DiscoverBinding()
        {
            mSig = DISCOVERBINDING_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            long objectKey = -1;
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            WSDLDiscovery wsdlDiscovery = null;
            Binding binding = null;
            RowSet properties = null;
            RowSet content = null;
            String ns = null;
            String name = null;
            QName qName = null;
            Object object = null;
            Response response = null;
            try
            {
                object = request.getParameter(0);
                // Parameter 0 arrives as Object and is unboxed through a Long cast. A value of any
                // other type throws ClassCastException, which the catch reports.
                objectKey = (Long) object;
                wsdlDiscovery = (WSDLDiscovery) me.mJavaProxyVM.findObject(objectKey);
                // An unknown or already released key gives error 105 without touching the WSDL.
                if (null == wsdlDiscovery)
                {
                    request.respondWithError(105,
                        "The specified WSDL discovery instance does not exist.");
                    return;
                }
                ns = (String) request.getParameter(1);
                name = (String) request.getParameter(2);
                // Namespace and local name form the lookup key. For example, namespace urn:a and
                // name B give {urn:a}B, the form echoed in the error text below.
                qName = new QName(ns, name);
                binding = wsdlDiscovery.getBinding(qName);
                if (null != binding)
                {
                    // Both row sets are derived from the same Binding object and are returned in
                    // properties-then-content order.
                    properties = wsdlDiscovery.getProperties(binding);
                    content = wsdlDiscovery.getContent(binding);
                    response = request.createResponse();
                    response.addParameter(properties);
                    response.addParameter(content);
                    request.respond(response);
                }
                else
                {
                    request.respondWithError(105,
                        "The specified Binding '" + qName.toString() + "' does not exist.");
                }
            }
            catch (Throwable ex)
            {
                nac.sendException(request,
                    mLogger, "DiscoverBinding() received exception.", ex);
            }
            finally
            {
                binding = null;
                content = null;
                name = null;
                ns = null;
                object = null;
                properties = null;
                qName = null;
                response = null;
                wsdlDiscovery = null;
            }
        }  // execute()
    }  // DiscoverBinding()


    /**
     * Same lookup pattern as DiscoverBinding, but it resolves a WSDL interface (port type) by
     * qualified name.
     */
    private class DiscoverInterface extends JavaProxyMethod
    {
        /**
         * The parameters are the discovery key, the interface namespace URI and the interface
         * local name.
         */
        private final Class<?>[] DISCOVERINTERFACE_SIG = {
            Long.class, String.class, String.class
        };

        public DiscoverInterface()
        {
            mSig = DISCOVERINTERFACE_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            long objectKey = -1;
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            WSDLDiscovery wsdlDiscovery = null;
            InterfaceType iface = null;
            RowSet properties = null;
            RowSet content = null;
            String ns = null;
            String name = null;
            QName qName = null;
            Object object = null;
            Response response = null;
            try
            {
                object = request.getParameter(0);
                objectKey = (Long) object;
                // The key must come from an earlier Discover call that has not been released.
                wsdlDiscovery = (WSDLDiscovery) me.mJavaProxyVM.findObject(objectKey);
                if (null == wsdlDiscovery)
                {
                    request.respondWithError(105,
                        "The specified WSDL discovery instance does not exist.");
                    return;
                }
                ns = (String) request.getParameter(1);
                name = (String) request.getParameter(2);
                qName = new QName(ns, name);
                // The interface is looked up directly on the whole WSDL, not through a binding.
                iface = wsdlDiscovery.getInterface(qName);
                if (null != iface)
                {
                    properties = wsdlDiscovery.getProperties(iface);
                    content = wsdlDiscovery.getContent(iface);
                    response = request.createResponse();
                    response.addParameter(properties);
                    response.addParameter(content);
                    request.respond(response);
                }
                else
                {
                    request.respondWithError(105,
                        "The specified Interface '" + qName.toString() + "' does not exist.");
                }
            }
            catch (Throwable ex)
            {
                nac.sendException(request,
                    mLogger, "DiscoverInterface() received exception.", ex);
            }
            finally
            {
                content = null;
                iface = null;
                name = null;
                ns = null;
                object = null;
                properties = null;
                qName = null;
                response = null;
                wsdlDiscovery = null;
            }
        }  // execute()
    }  // DiscoverInterface()


    /**
     * Returns the parameter content of one operation, as seen through a specific binding. It first
     * resolves the binding, then the interface that binding implements, then the operation on that
     * interface, and each missing link gives its own 105 error.
     */
    private class DiscoverParameters extends JavaProxyMethod
    {
        /**
         * The parameters are the key, the binding namespace and name, and the operation namespace
         * and name.
         */
        private final Class<?>[] DISCOVERPARAMETERS_SIG = {
            Long.class, String.class, String.class, String.class, String.class
        };

        public DiscoverParameters()
        {
            mSig = DISCOVERPARAMETERS_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            long objectKey = -1;
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            WSDLDiscovery wsdlDiscovery = null;
            Binding binding = null;
            InterfaceType iface = null;
            Operation operation = null;
            RowSet content = null;
            String ns = null;
            String name = null;
            QName qName = null;
            Object object = null;
            Response response = null;
            try
            {
                object = request.getParameter(0);
                objectKey = (Long) object;
                wsdlDiscovery = (WSDLDiscovery) me.mJavaProxyVM.findObject(objectKey);
                if (null == wsdlDiscovery)
                {
                    request.respondWithError(105,
                        "The specified WSDL discovery instance does not exist.");
                    return;
                }
                ns = (String) request.getParameter(1);
                name = (String) request.getParameter(2);
                qName = new QName(ns, name);
                binding = wsdlDiscovery.getBinding(qName);
                if (null == binding)
                {
                    request.respondWithError(105,
                        "The specified Binding '" + qName.toString() + "' does not exist.");
                    return;
                }
                // The operation is searched on the interface the binding implements, so an
                // operation that exists only on another interface is reported as missing.
                iface = binding.getInterface();
                if (null == iface)
                {
                    request.respondWithError(105,
                        "The specified Binding '" + qName.toString() + "' does not have an associated Interface.");
                    return;
                }
                // The ns, name and qName variables are reused for the operation, so the error text
                // below shows the operation name rather than the binding name.
                ns = (String) request.getParameter(3);
                name = (String) request.getParameter(4);
                qName = new QName(ns, name);
                operation = iface.getOperation(qName);
                if (null != operation)
                {
                    // Only a content row set is returned, computed from both the binding and the
                    // operation.
                    content = wsdlDiscovery.getContent(binding, operation);
                    response = request.createResponse();
                    response.addParameter(content);
                    request.respond(response);
                }
                else
                {
                    request.respondWithError(105,
                        "The specified Operation '" + qName.toString() + "' does not exist.");
                }
            }
            catch (Throwable ex)
            {
                nac.sendException(request,
                    mLogger, "DiscoverParameters() received exception.", ex);
            }
            finally
            {
                binding = null;
                content = null;
                iface = null;
                name = null;
                ns = null;
                object = null;
                operation = null;
                qName = null;
                response = null;
                wsdlDiscovery = null;
            }
        }  // execute()
    }  // DiscoverParameters()


    /**
     * Drops a discovery object from the VM table by key. It answers with an empty parameter list
     * once removeObject returns.
     */
    private class DiscoverRelease extends JavaProxyMethod
    {
        private final Class<?>[] DISCOVERRELEASE_SIG = {
            Long.class
        };

        public DiscoverRelease()
        {
            mSig = DISCOVERRELEASE_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            long objectKey = -1;
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            Object object = null;
            try
            {
                object = request.getParameter(0);
                // A non-Long parameter throws ClassCastException before anything is removed.
                objectKey = (Long) object;
                me.mJavaProxyVM.removeObject(objectKey);
                request.respond(new Object[] { });
            }
            catch (Throwable ex)
            {
                nac.sendException(request,
                    mLogger, "DiscoverRelease() received exception.", ex);
            }
            finally
            {
                object = null;
            }
        }  // execute()
    }  // DiscoverRelease()


    /**
     * Resolves a WSDL service element by qualified name and returns its properties and content row
     * sets. It uses the same key and lookup rules as DiscoverBinding.
     */
    private class DiscoverService extends JavaProxyMethod
    {
        private final Class<?>[] DISCOVERSERVICE_SIG = {
            Long.class, String.class, String.class
        };

        public DiscoverService()
        {
            mSig = DISCOVERSERVICE_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            long objectKey = -1;
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            WSDLDiscovery wsdlDiscovery = null;
            Service service = null;
            RowSet properties = null;
            RowSet content = null;
            String ns = null;
            String name = null;
            QName qName = null;
            Object object = null;
            Response response = null;
            try
            {
                object = request.getParameter(0);
                objectKey = (Long) object;
                // A released or unknown key gives error 105.
                wsdlDiscovery = (WSDLDiscovery) me.mJavaProxyVM.findObject(objectKey);
                if (null == wsdlDiscovery)
                {
                    request.respondWithError(105,
                        "The specified WSDL discovery instance does not exist.");
                    return;
                }
                ns = (String) request.getParameter(1);
                name = (String) request.getParameter(2);
                qName = new QName(ns, name);
                // A service name that is not in the WSDL gives a 105 error naming the full
                // {namespace}local form.
                service = wsdlDiscovery.getService(qName);
                if (null != service)
                {
                    properties = wsdlDiscovery.getProperties(service);
                    content = wsdlDiscovery.getContent(service);
                    response = request.createResponse();
                    response.addParameter(properties);
                    response.addParameter(content);
                    request.respond(response);
                }
                else
                {
                    request.respondWithError(105,
                        "The specified Service '" + qName.toString() + "' does not exist.");
                }
            }
            catch (Throwable ex)
            {
                nac.sendException(request,
                    mLogger, "DiscoverService() received exception.", ex);
            }
            finally
            {
                content = null;
                name = null;
                ns = null;
                object = null;
                properties = null;
                qName = null;
                response = null;
                service = null;
                wsdlDiscovery = null;
            }
        }  // execute()
    }  // DiscoverService()


    /**
     * Lists the template variables in a URI string so the caller can learn which input parameters
     * an HTTP address expects. It needs no discovery object.
     */
    private class DiscoverURI extends JavaProxyMethod
    {
        private final Class<?>[] DISCOVERURI_SIG = {
            String.class
        };

        public DiscoverURI()
        {
            mSig = DISCOVERURI_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            // The result has one String column with one row per variable.
            Class<?>[] columnTypes = {String.class};
            RowSet rowSet = null;
            String uri = null;
            UriTemplate uriTemplate = null;
            List<String> variables = null;
            Response response = null;
            try
            {
                uri = (String) request.getParameter(0);
                uriTemplate = new UriTemplate(uri);
                variables = uriTemplate.getVariableNames();
                // With no variables the row set stays null, and a null parameter is still added to
                // the response.
                if (null != variables && 0 < variables.size())
                {
                    rowSet = WLPBase.newFixedRowSet(variables.size(), columnTypes);
                    for (int i = 0; i < variables.size(); i++)
                        rowSet.setObject(i, 0, variables.get(i));
                }
                response = request.createResponse();
                response.addParameter(rowSet);
                request.respond(response);
            }
            catch (Throwable ex)
            {
                nac.sendException(request, mLogger,
                    "DiscoverURI() received exception.", ex);
            }
            finally
            {
                rowSet = null;
                uri = null;
                uriTemplate = null;
                variables = null;
                response = null;
            }
        }  // execute()
    }  // DiscoverURI()


    /**
     * Reports component versions as a four-row, two-column row set of component name and version
     * text.
     */
    private class GetVersion extends JavaProxyMethod
    {
        private final Class<?>[] GETVERSION_SIG = {
        };

        public GetVersion()
        {
            mSig = GETVERSION_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            Class<?>[] columnTypes = {String.class, String.class};
            RowSet rowSet = null;
            String easyWSDL = null;
            String proxiesVersion = null;
            String springFramework = null;
            String springWSFramework = null;
            try
            {
                easyWSDL = "EasyWSDL 2.1";
                // The framework version is read at run time from the Spring library. The other
                // entries are fixed strings or come from BuildInfo.
                springFramework = "Spring Framework " + SpringVersion.getVersion();
                springWSFramework = "Spring Web Services Framework 2.0.0";
                proxiesVersion = BuildInfo.getFullVersion();

                rowSet = WLPBase.newFixedRowSet(4, columnTypes);
                rowSet.setObject(0, 0, "Proxies");
                rowSet.setObject(0, 1, proxiesVersion);
                rowSet.setObject(1, 0, "EasyWSDL");
                rowSet.setObject(1, 1, easyWSDL);
                rowSet.setObject(2, 0, "Spring Framework");
                rowSet.setObject(2, 1, springFramework);
                rowSet.setObject(3, 0, "Spring-ws Framework");
                rowSet.setObject(3, 1, springWSFramework);

                // The row set is sent as the single response parameter.
                request.respond(new Object[] { rowSet });
            }
            catch (Throwable ex)
            {
                // Unlike the other methods, a failure is not reported through sendException. The
                // throwable is rethrown to the caller of execute after the locals are cleared.
                easyWSDL = null;
                proxiesVersion = null;
                rowSet = null;
                springFramework = null;
                springWSFramework = null;
                throw ex;
            }
        }  // execute()
    }  // GetVersion()


    // HTTP based web service.
    private class InvokeHTTP implements InvokeImplementation, ResponseErrorHandler
    {
        /**
         * Spring request factory that, when preemptive is set, hands HttpClient a per-request
         * context holding an auth cache pre-seeded with a Basic scheme for the target host. That
         * makes credentials go out on the first request instead of only after a 401 challenge.
         */
        public class MyHttpComponentsClientHttpRequestFactory extends HttpComponentsClientHttpRequestFactory
        {
            final HttpHost mHttpHost;
            boolean mPreemptive;

            public MyHttpComponentsClientHttpRequestFactory(HttpClient hc,
                String address, int port, boolean preemptive)
            {
                super(hc);
                // The host is always built with scheme http. The port comes from URI.getPort and
                // is -1 when the address has no explicit port.
                mHttpHost = new HttpHost(address, port, "http");
                mPreemptive = preemptive;
            }

            /**
             * This is the factory's hook for a per-request context. Returning null when not
             * preemptive leaves context creation to the superclass.
             */
            protected HttpContext createHttpContext(HttpMethod httpMethod, URI uri)
            {
                HttpContext ctx = null;
                if (mPreemptive)
                {
                    mLogger.debug("Building authentication cache for preemptive authentication");
                    AuthCache ac = new BasicAuthCache();
                    BasicScheme basicAuth = new BasicScheme();
                    ac.put(mHttpHost, basicAuth);
                    ctx = new BasicHttpContext();
                    // The string is the HttpClient context attribute under which the auth cache is
                    // looked up during request execution.
                    ctx.setAttribute("http.auth.auth-cache", ac);
                }
                return ctx;
            }
        }

        /**
         * The WSDL binding and operation, used only by validate. All three are null when the
         * instance is created for plain HTTP by SetOptions.
         */
        Binding mBinding = null;
        QName mOperQName = null;
        WSDLDiscovery mWSDLDiscovery = null;

        /**
         * These are filled by handleError when the response status is 4xx or 5xx. A positive
         * mStatusCode after the exchange marks failure, and execute's finally resets both so the
         * next call starts clean.
         */
        int mStatusCode = 0;
        String mStatusMsg = null;


        /**
         * Only stores references. Nothing is checked until validate runs.
         */
        InvokeHTTP(WSDLDiscovery wsdlDiscovery, Binding binding, QName operQName)
        {
            mWSDLDiscovery = wsdlDiscovery;
            mBinding = binding;
            mOperQName = operQName;
        }

        /**
         * In WSDL mode this confirms the operation exists on the binding and resolves the endpoint
         * address. An explicit WSCP_ADDRESS wins; otherwise the WSDL address is written back into
         * the properties for execute. It also copies the binding's HTTP method into
         * WSCP_TRANSPORT_HTTP. Without a WSDL it accepts the options unchanged and returns true.
         * On failure it has already responded with 105.
         */
        public boolean validate(JavaProxyClass jpc, Request request,
            JavaProxyClientCallbacks nac)
        {
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            String uri = null;
            try
            {
                if (null != mWSDLDiscovery)
                {
                    // Operations are matched on the binding by local part only, so the namespace
                    // of mOperQName is ignored here.
                    BindingOperation bindingOper =
                        mBinding.getBindingOperation(mOperQName.getLocalPart());
                    if (null == bindingOper)
                    {
                        request.respondWithError(105, "Operation '" + 
                            mOperQName.toString() + "' is unknown.");
                        return false;
                    }
                    uri = me.mProperties.getProperty("WSCP_ADDRESS");
                    if (null == uri || 0 == uri.length())
                    {
                        uri = mWSDLDiscovery.getAddress(mBinding);
                        if (null == uri || 0 == uri.length())
                        {
                            request.respondWithError(105, "Operation '" + 
                                mOperQName.toString() + "' is not associated with a URI.");
                            return false;
                        }
                        me.mProperties.setProperty("WSCP_ADDRESS", uri);
                    }
                    String httpMethod = bindingOper.getHttpMethod();
                    // An empty or missing HTTP method leaves any WSCP_TRANSPORT_HTTP set through
                    // SetOptions in place.
                    if (null != httpMethod && 0 < httpMethod.length())
                        me.mProperties.setProperty("WSCP_TRANSPORT_HTTP", httpMethod);

                }
            }
            finally
            {
                me = null;
                uri = null;
            }
            return true;
        }  // validate()


        /**
         * Performs one HTTP exchange through RestTemplate. It builds an HttpClient from the
         * options, expands the address with input parameters, picks the HTTP method and body, and
         * sends the request. It then maps a 4xx/5xx status to error 2, or writes the body to the
         * result parameter and keeps the response headers. It returns true only on success; in
         * every false case it has already responded.
         */
        public boolean execute(JavaProxyClass jpc, Request request,
            JavaProxyClientCallbacks nac)
        {
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;

            HttpClient httpClient = null;
            ClientHttpRequestFactory requestFactory = null;
            RestTemplate restTemplate = null;
            ResponseEntity<?> responseEntity = null;
            String uri = null;
            String value = null;
            String method = null;
            MediaType contentType = null;
            URI parsedURI = null;
            Class<?> responseType = null;
            Map<String, String> urlVars = null;
            try
            {
                // The WSCP_ prefix selects which properties configure the client. The XML name is
                // the built-in Spring config used when WSCP_CONFIG is not set.
                httpClient = getHttpClient(me.mProperties, "WSCP_", "http-client-config.xml");

                uri = me.mProperties.getProperty("WSCP_ADDRESS");
                boolean preemptive = false;
                value = me.mProperties.getProperty("WSCP_PREEMPTIVE_AUTHENTICATION");
                // Boolean.valueOf accepts true in any letter case. Any other text, or an empty
                // value, leaves preemptive authentication off.
                if (null != value && 0 < value.length() && Boolean.valueOf(value).booleanValue())
                    preemptive = true;

                urlVars = new HashMap<String, String>();
                WebServiceParameter inputParm = null;
                WebServiceParameter outputParm = null;
                // Input parameters are split in two. An XPath starting with http_content_http
                // marks the request body, and if several match, the last one wins. Every other
                // input becomes a URI template variable named by its XPath with its string value.
                if (null != me.mInputParms && 0 != me.mInputParms.size())
                {
                    Iterator<WebServiceParameter> iterator = me.mInputParms.iterator();
                    while (iterator.hasNext())
                    {
                        WebServiceParameter wsParm = iterator.next();
                        if (wsParm.getXPath().startsWith("http_content_http"))
                            inputParm = wsParm;
                        else
                            urlVars.put(wsParm.getXPath(), wsParm.toString());
                    }
                    UriTemplate uriTemplate = new UriTemplate(uri);
                    parsedURI = uriTemplate.expand(urlVars);
                }
                else
                {
                    // With no inputs the address must already be a literal URI. A malformed one
                    // makes URI.create throw, which the catch below reports.
                    parsedURI = URI.create(uri);
                }
                requestFactory = new MyHttpComponentsClientHttpRequestFactory(
                    httpClient, parsedURI.getHost(), parsedURI.getPort(), preemptive);

                restTemplate = new RestTemplate(requestFactory);

                // Each mHeaders row adds column 0 as the header name and column 1 as the value.
                // Repeated names add multiple values rather than replacing.
                HttpHeaders requestHeaders = new HttpHeaders();
                if (null != me.mHeaders)
                {
                    for (int i = 0; i < me.mHeaders.getRowCount(); i++)
                        requestHeaders.add((String) me.mHeaders.getObject(i, 0),
                            (String) me.mHeaders.getObject(i, 1));
                }

                // MediaType.parseMediaType throws on malformed text, which the outer catch
                // reports. Once set, the content type also decides how the body is encoded below.
                value = me.mProperties.getProperty("WSCP_HTTP_CONTENT_TYPE");
                if (null != value && 0 < value.length())
                {
                    contentType = MediaType.parseMediaType(value);
                    requestHeaders.setContentType(contentType);
                }

                HttpEntity<?> requestEntity = null;
                method = me.mProperties.getProperty("WSCP_TRANSPORT_HTTP");
                // With no method option the method follows from the body: GET without a body
                // parameter and POST with one.
                if (null == method)
                {
                    if (null == inputParm)
                        method = "GET";
                    else
                        method = "POST";
                }
                else
                {
                    // The method is upper-cased, so get or Get match the checks below. Any name
                    // other than DELETE, GET or POST is sent as PUT.
                    method = method.toUpperCase();
                }

                // Only an output parameter whose XPath is exactly http_result_http receives the
                // response body, read as a String. Without it responseType stays null and no body
                // is converted.
                if (null != me.mOutputParms && 0 < me.mOutputParms.size())
                {
                    Iterator<WebServiceParameter> iterator = me.mOutputParms.iterator();
                    while (iterator.hasNext())
                    {
                        WebServiceParameter wsParm = iterator.next();
                        if (wsParm.getXPath().equals("http_result_http"))
                        {
                            outputParm = wsParm;
                            responseType = String.class;
                            break;
                        }
                    }
                }

                if (null != inputParm)
                {
                    // Without a content type the body is streamed as XML.
                    if (null == contentType ||
                        (contentType.getSubtype().contains("xml")))
                    {
                        // The input is wrapped as a StreamSource so a message converter sends it
                        // as XML. This covers types such as application/soap+xml, whose subtype
                        // contains xml.
                        InputStream istream = inputParm.getInputStream();
                        StreamSource source = new StreamSource(istream);
                        requestEntity = new HttpEntity<StreamSource>(source, requestHeaders);
                    }
                    // Multipart parm
                    else if (contentType.equals(MediaType.MULTIPART_FORM_DATA))
                    {
                        MultiValueMap<String, String> bodyMap = new LinkedMultiValueMap<String, String>();
                        String partName = "input";
                        // The part name is the text after the prefix. An XPath of
                        // http_content_http.file gives the part file, while the bare prefix keeps
                        // the default name input.
                        if (inputParm.getXPath().startsWith("http_content_http."))
                        {
                            int lPos = "http_content_http.".length();
                            partName = inputParm.getXPath().substring(lPos);
                        }
                        value = inputParm.toString();
                        if (null == value)
                        {
                            // When the parameter has no string value, its stream is read whole,
                            // because the \A delimiter makes the scanner return everything as one
                            // token. An empty stream makes next() throw NoSuchElementException,
                            // which the outer catch reports.
                            Scanner scanner = new Scanner(inputParm.getInputStream(), "UTF-8");
                            value = scanner.useDelimiter("\\A").next();
                            scanner.close();
                        }
                        mLogger.debug("Adding part '{}':{}", partName, value);
                        bodyMap.add(partName, value);
                        requestEntity = new HttpEntity<MultiValueMap<String, String>>(bodyMap, requestHeaders);
                    }
                    else
                    {
                        value = inputParm.toString();
                        if (null == value)
                        {
                            Scanner scanner = new Scanner(inputParm.getInputStream(), "UTF-8");
                            value = scanner.useDelimiter("\\A").next();
                            scanner.close();
                        }
                        // Any non-XML, non-multipart content type sends the body as a plain String
                        // with the configured headers.
                        requestEntity = new HttpEntity<String>(value, requestHeaders);
                    }
                }
                else
                {
                    // Without a body parameter the request still carries the configured headers,
                    // with a null body.
                    requestEntity = new HttpEntity<MultiValueMap<String, String>>(null, requestHeaders);
                }

                // This object becomes the error handler, so 4xx and 5xx responses do not throw.
                // They are recorded in mStatusCode and mStatusMsg and checked right after the
                // exchange.
                restTemplate.setErrorHandler(this);
                if (method.equals("DELETE"))
                {
                    // The raw template uri and urlVars are passed so RestTemplate performs the
                    // variable expansion itself.
                    responseEntity = restTemplate.exchange(
                        uri, HttpMethod.DELETE, requestEntity, responseType, urlVars);
                }
                else if (method.equals("GET"))
                {
                    responseEntity = restTemplate.exchange(
                        uri, HttpMethod.GET, requestEntity, responseType, urlVars);
                }
                else if (method.equals("POST"))
                {
                    responseEntity = restTemplate.exchange(
                        uri, HttpMethod.POST, requestEntity, responseType, urlVars);
                }
                else
                {
                    responseEntity = restTemplate.exchange(
                        uri, HttpMethod.PUT, requestEntity, responseType, urlVars);
                }

                // An error status is reported as code 2 with the reason phrase and number, for
                // example Not Found (404). No body or headers are kept for that call.
                if (0 < mStatusCode)
                {
                    request.respondWithError(2,
                        mStatusMsg + " (" + mStatusCode + ")");
                    return false;
                }

                if (null != responseEntity)
                {
                    if (responseEntity.hasBody() && null != outputParm)
                    {
                        String body = (String) responseEntity.getBody();
                        if (null != body)
                        {
                            // The body is written to the output parameter's stream as UTF-8 bytes.
                            // Other output parameters are left untouched.
                            outputParm.getOutputStream().write(body.getBytes("utf-8"));
                        }
                    }
                    // Headers are stored on the outer instance, where Invoke turns them into the
                    // second response row set.
                    mHttpHeaders = responseEntity.getHeaders();
                }
                return true;
            }
            catch (Throwable ex)
            {
                // A refused or unreachable connection arrives wrapped in ResourceAccessException.
                // The cause is unwrapped so the reported exception is the ConnectException, with a
                // hint about URI and proxy settings.
                if (ex instanceof ResourceAccessException &&
                    ex.getCause() instanceof ConnectException)
                {
                    nac.sendException(request, mLogger,
                        "Invoke() received a ConnectException.  Verify the URI and proxy information are correct.",
                        ex.getCause());
                }
                else
                {
                    nac.sendException(request,
                        mLogger, "Invoke() received an exception.", ex);
                }
            }
            finally
            {
                me = null;
                httpClient = null;
                requestFactory = null;
                restTemplate = null;
                responseEntity = null;
                uri = null;
                value = null;
                method = null;
                // Clearing the status here matters because this object is reused across Invoke
                // calls. A stale code would make the next successful exchange look failed.
                mStatusCode = 0;
                mStatusMsg = null;
                contentType = null;
                parsedURI = null;
                responseType = null;
                urlVars = null;
            }
            // Reached only after the catch has reported an exception.
            return false;
        }  // execute()


        /**
         * Classifies the response for RestTemplate. Only 4xx and 5xx series count as errors, so
         * 1xx, 2xx and 3xx responses reach the caller's normal path.
         */
        public boolean hasError(ClientHttpResponse response)
            throws IOException
        {
            HttpStatus hs = null;
            try
            {
                hs = response.getStatusCode();
                return (HttpStatus.Series.CLIENT_ERROR == hs.series() ||
                    HttpStatus.Series.SERVER_ERROR == hs.series());
            }
            finally
            {
                hs = null;
            }
        }


        /**
         * Called by RestTemplate only when hasError returned true. It records the status instead
         * of throwing, so exchange returns normally and execute reports the failure itself.
         */
        public void handleError(ClientHttpResponse response)
            throws IOException
        {
            HttpStatus status = null;
            try
            {
                status = response.getStatusCode();
                mStatusCode = status.value();
                mStatusMsg = response.getStatusText();
            }
            finally
            {
                status = null;
            }
        }  // handleError()


        /**
         * An HTTP exchange in flight is not interrupted; Stop only reaches this no-op.
         */
        public void stop(JavaProxyClass jpc)
        {
            // Nothing to do.
        }
    }  // InvokeHTTP()


    // A SOAP web service over HTTP.
    private class InvokeSOAPHTTP implements InvokeImplementation, FaultMessageResolver
    {
        /**
         * Spring-WS message sender with the same preemptive Basic authentication trick as the HTTP
         * factory. When enabled, each request context carries an auth cache seeded for the
         * endpoint host.
         */
        public class MyHttpComponentsMessageSender extends HttpComponentsMessageSender
        {
            final HttpHost mHttpHost;
            boolean mPreemptive;

            public MyHttpComponentsMessageSender(HttpClient client, String address, int port,
                boolean preemptive)
            {
                super(client);
                mLogger.debug("MyHttpComponentsMessageSender({}, {}, {}",
                    new Object[] {address, port, Boolean.toString(preemptive)});
                // As in the HTTP factory, the scheme is fixed to http and the port may be -1 when
                // the address omits it.
                mHttpHost = new HttpHost(address, port, "http");
                mPreemptive = preemptive;
            }

            /**
             * This is the Spring-WS sender's hook for a per-request HttpContext. It returns null
             * unless preemptive authentication was requested.
             */
            protected HttpContext createContext(URI uri)
            {
                mLogger.debug("Entered MyHttpComponentsMessageSender.createHttpContext({})", uri.toString());
                HttpContext ctx = null;
                if (mPreemptive)
                {
                    mLogger.debug("Building authentication cache for preemptive authentication");
                    AuthCache ac = new BasicAuthCache();
                    BasicScheme basicAuth = new BasicScheme();
                    ac.put(mHttpHost, basicAuth);
                    ctx = new BasicHttpContext();
                    ctx.setAttribute("http.auth.auth-cache", ac);
                }
                return ctx;
            }

        }

        /**
         * These fields are set from WSDL discovery. mBindingOper is filled by validate, and all of
         * them are null in template mode.
         */
        Binding mBinding = null;
        BindingOperation mBindingOper = null;
        QName mOperQName = null;
        WSDLDiscovery mWSDLDiscovery = null;

        /**
         * The parsed SOAP envelope from WSCP_REQUEST_XML_TEMPLATE. validate sets it and execute
         * hands it to the request callback.
         */
        OMElement mRequestTemplate = null;

        // Set by resolveFault().
        boolean mSoapFailed = false;
        /**
         * Fault code and reason, both reset in execute's finally along with mSoapFailed.
         */
        QName mSoapFault = null;
        String mSoapReason = null;


        /**
         * Template mode passes three nulls. WSDL mode passes the discovery, the binding that holds
         * the operation and the operation name.
         */
        InvokeSOAPHTTP(WSDLDiscovery wsdlDiscovery, Binding binding, QName operQName)
        {
            mWSDLDiscovery = wsdlDiscovery;
            mBinding = binding;
            mOperQName = operQName;
        }

        /**
         * Checks the options before any invocation and collects every problem into one message
         * joined by "; ". It reports that message once with 105 and returns false; it returns true
         * only when nothing was found. Along the way it fixes SOAP_BINDING, copies the SOAP action
         * into WSCP_ACTION and fills WSCP_ADDRESS from the WSDL when it is unset.
         */
        public boolean validate(JavaProxyClass jpc, Request request,
            JavaProxyClientCallbacks nac)
        {
            boolean hasProblem = false;
            OMFactory omFactory = OMAbstractFactory.getOMFactory();
            String uri = null;
            String problem = "";
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            try
            {
                // The uri variable temporarily holds the template XML text, not an address.
                uri = me.mProperties.getProperty("WSCP_REQUEST_XML_TEMPLATE");
                if (null != uri)
                {
                    try
                    {
                        mRequestTemplate = AXIOMUtil.stringToOM(omFactory, uri);
                        QName requestName = mRequestTemplate.getQName();
                        // The root element's qualified name is compared with the SOAP 1.1 and then
                        // the SOAP 1.2 envelope names. That match decides SOAP_BINDING in template
                        // mode.
                        QName envelopeName = SoapVersion.SOAP_11.getEnvelopeName();
                        if (envelopeName.equals(requestName))
                        {
                            me.mProperties.setProperty("SOAP_BINDING", "SOAP_11");
                        }
                        else
                        {
                            envelopeName = SoapVersion.SOAP_12.getEnvelopeName();
                            if (envelopeName.equals(requestName))
                            {
                                me.mProperties.setProperty("SOAP_BINDING", "SOAP_12");
                            }
                            else
                            {
                                if (hasProblem)
                                    problem = problem.concat("; ");
                                problem = problem.concat("XML Template must have a SOAP Envelope as the root element.");
                                hasProblem = true;;
                            }
                        }
                    }
                    catch (XMLStreamException xmlsex)
                    {
                        if (hasProblem)
                            problem = problem.concat("; ");
                        problem = problem.concat("Failed to parse request template (" +
                            xmlsex.getMessage() + ").");
                        hasProblem = true;
                    }
                }

                // In template mode there is no operation name, so the operation and SOAP action
                // checks are skipped.
                if (null != mOperQName)
                {
                    mBindingOper =
                        mBinding.getBindingOperation(mOperQName.getLocalPart());
                    if (null == mBindingOper)
                    {
                        if (hasProblem)
                            problem = problem.concat("; ");
                        problem = problem.concat("Operation '" +
                            mOperQName.toString() + "' was not found.");
                        hasProblem = true;
                    }
                    else if (null != mBindingOper.getSoapAction())
                    {
                        // A WSDL soapAction overwrites any WSCP_ACTION given through SetOptions.
                        me.mProperties.setProperty("WSCP_ACTION", mBindingOper.getSoapAction());
                    }
                }

                uri = me.mProperties.getProperty("WSCP_ADDRESS");
                // The WSDL address is consulted only when no explicit address exists. When found
                // it is stored so SetParameters and execute see it.
                if ((null == uri || 0 == uri.length()) && null != mWSDLDiscovery)
                {
                    uri = mWSDLDiscovery.getAddress(mBinding);
                    if (null == uri || 0 == uri.length())
                    {
                        if (hasProblem)
                            problem = problem.concat("; ");
                        problem = problem.concat("Operation '" +
                            mOperQName.toString() + "' does not have an associated address.");
                        hasProblem = true;
                    }
                    else
                        me.mProperties.setProperty("WSCP_ADDRESS", uri);
                }

                if (null != mBinding)
                {
                    // Only a SOAP 1.2 binding in a WSDL 1.1 document selects SOAP_12. Every other
                    // binding type selects SOAP_11. When a binding exists, this replaces the
                    // version taken from the template root.
                    if (0 == mBinding.getTypeOfBinding().compareTo(
                        AbsItfBinding.BindingConstants.SOAP12_BINDING4WSDL11))
                    {
                        me.mProperties.setProperty("SOAP_BINDING", "SOAP_12");
                    }
                    else
                    {
                        me.mProperties.setProperty("SOAP_BINDING", "SOAP_11");
                    }
                }

                uri = me.mProperties.getProperty("WSCP_ADDRESS");
                if (null == uri || 0 == uri.length())
                {
                    if (hasProblem)
                        problem = problem.concat("; ");
                    problem = problem.concat(
                        "An address must be specified in the WSDL or via the WSCP_ADDRESS property.");
                    hasProblem = true;
                }
                else if (uri.startsWith("http"))
                {
                    // Ok, SOAP/HTTP is supported.
                }
                else
                {
                    if (hasProblem)
                        problem = problem.concat("; ");
                    problem = problem.concat("Currently only HTTP is supported (" +
                        uri + ")");
                    hasProblem = true;
                }

                {
                    String wsUser = me.mProperties.getProperty("WSCP_WS-SECURITY_USER");
                    // Both an https address and any WS-Security user name, even an empty one,
                    // require mSecured. mSecured is set only by SetOptions from WSCP_KEY.
                    if (((null != uri && uri.startsWith("https")) || null != wsUser) &&
                        false == me.mSecured)
                    {
                        if (hasProblem)
                            problem = problem.concat("; ");
                        problem = problem.concat(
                            "https and WS-Security require the secure license.");
                        hasProblem = true;
                    }
                }

                if (!hasProblem)
                    return true;
                request.respondWithError(105, problem);
            }
            catch (Throwable ex)
            {
                if (hasProblem)
                    problem = problem.concat("; ");
                problem = problem.concat("Failed to parse request template (" +
                    ex.getMessage() + ").");
                request.respondWithError(105, problem);
            }
            finally
            {
                me = null;
                omFactory = null;
                problem = null;
                uri = null;
            }
            // Reached after a 105 response has been sent, so callers must not respond again.
            return false;
        }  // validate()


        /**
         * Sends one SOAP request through a WebServiceTemplate. It adds an optional WS-Security
         * UsernameToken interceptor, chooses the message factory and SOAP version, and sends
         * through the custom HttpClient sender. It then reports faults as error 2, or stores the
         * response headers and returns true.
         */
        public boolean execute(JavaProxyClass jpc, Request request,
            JavaProxyClientCallbacks nac)
        {
            // cx counts interceptors. Only the WS-Security interceptor can be added, so the array
            // has length 0 or 1.
            int cx = 0;
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            HttpClient httpClient = null;
            ClientInterceptor[] interceptors = null;
            WebServiceTemplate webServiceTemplate = null;
            Wss4jSecurityInterceptor wsSecurityInterceptor = null;
            AxiomSoapMessageFactory messageFactory = null;
            URI parsedURI = null;
            HttpComponentsMessageSender messageSender = null;
            RequestMessageCallback requestCallback = null;
            ResponseMessageCallback responseCallback = null;
            String value = null;
            String uri = null;
            String user = null;
            boolean preemptive = false;
            // SOAP 1.2 is the fallback when SOAP_BINDING names neither version.
            SoapVersion soapVersion = SoapVersion.SOAP_12;
            try
            {
                user = me.mProperties.getProperty("WSCP_WS-SECURITY_USER");
                boolean digest = Boolean.valueOf(me.mProperties.getProperty(
                    "WSCP_WS-SECURITY_DIGEST", "false")).booleanValue();
                mLogger.debug("WSCP_WS-SECURITY_DIGEST={}", 
                    me.mProperties.getProperty("WSCP_WS-SECURITY_DIGEST", "false"));
                mLogger.debug("digest={}", digest);

                // An empty user name counts as no WS-Security, so no interceptor is created.
                if (null != user && 0 < user.length())
                    ++cx;
                uri = me.mProperties.getProperty("WSCP_ADDRESS");
                if (0 < cx)
                {
                    interceptors = new ClientInterceptor[cx];
                    cx = 0;

                    // Username/password using WS-Security.
                    if (null != user && 0 < user.length())
                    {
                        wsSecurityInterceptor = new Wss4jSecurityInterceptor();

                        // Specify that the outgoing message should be secured.
                        wsSecurityInterceptor.setSecureRequest(true);
                        // Only the outgoing request is secured; responses are not checked by the
                        // interceptor.
                        wsSecurityInterceptor.setSecureResponse(false);
                        // Boolean.valueOf returns false for a missing WSCP_WS-SECURITY_MUST, so
                        // mustUnderstand is off unless the option is true.
                        wsSecurityInterceptor.setSecurementMustUnderstand(Boolean.valueOf(
                            me.mProperties.getProperty("WSCP_WS-SECURITY_MUST")).booleanValue());

                        // Digest passwords are also used when the endpoint address exactly matches
                        // an entry in mDigestURIs. SetParameters loads that list from the
                        // WebServiceNodeDigestURIs system property.
                        if (!digest && 
                            null != me.mDigestURIs && me.mDigestURIs.contains(uri))
                        {
                            digest = true;
                        }
                        if (digest)
                        {
                            mLogger.debug("Sending password in Digest form");
                            // Specify that the password digest should be sent.
                            wsSecurityInterceptor.setSecurementPasswordType(
                                "PasswordDigest");
                        }
                        else
                        {
                            // Specify that the password should be sent in plain text.
                            wsSecurityInterceptor.setSecurementPasswordType(
                                "PasswordText");
                        }
                        wsSecurityInterceptor.setSecurementPassword(
                            me.mProperties.getProperty("WSCP_WS-SECURITY_PASS"));

                        // Specify the outgoing actions that should be performed (username token).
                        wsSecurityInterceptor.setSecurementActions(
                            "UsernameToken");

                        // Specify the username to use.
                        wsSecurityInterceptor.setSecurementUsername(user);

                        interceptors[cx++] = wsSecurityInterceptor;
                    }
                }

                httpClient = getHttpClient(me.mProperties, "WSCP_", "soap-client-config.xml");

                webServiceTemplate = new WebServiceTemplate();
                messageFactory = new AxiomSoapMessageFactory();
                // Attachments larger than 128*1024 = 131072 bytes are cached in files under
                // java.io.tmpdir instead of being held in memory.
                messageFactory.setAttachmentCaching(true);
                File attachmentDir = new File(System.getProperty("java.io.tmpdir"));
                messageFactory.setAttachmentCacheDir(attachmentDir);
                messageFactory.setAttachmentCacheThreshold(128*1024);

                value = me.mProperties.getProperty("SOAP_BINDING");
                // This relies on validate having stored SOAP_BINDING. A null value throws here and
                // is reported through the catch.
                if (value.equals("SOAP_11"))
                    soapVersion = SoapVersion.SOAP_11;
                else if (value.equals("SOAP_12"))
                    soapVersion = SoapVersion.SOAP_12;
                messageFactory.setSoapVersion(soapVersion);
                webServiceTemplate.setMessageFactory(messageFactory);

                // The request callback builds the outgoing message from the input parameters, the
                // optional template, the SOAP version and the caller's header rows.
                requestCallback = new RequestMessageCallback(me.mInputParms,
                    mRequestTemplate, soapVersion, me.mHeaders);
                value = me.mProperties.getProperty("WSCP_ACTION");
                // The action may be null when neither the WSDL nor the options supplied one.
                requestCallback.setAction(value);

                // The response callback fills the output parameters and collects the response
                // headers read below.
                responseCallback = new ResponseMessageCallback(me.mOutputParms, soapVersion);

                webServiceTemplate.setDefaultUri(uri);
                if (0 < cx)
                {
                    webServiceTemplate.setInterceptors(interceptors);
                }

                preemptive = false;
                value = me.mProperties.getProperty("WSCP_PREEMPTIVE_AUTHENTICATION");
                if (null != value && 0 < value.length() && Boolean.valueOf(value).booleanValue())
                    preemptive = true;
                // Host and port of the endpoint become the preemptive auth cache key in the
                // sender.
                parsedURI = new URI(webServiceTemplate.getDefaultUri());
                messageSender = new MyHttpComponentsMessageSender(httpClient,
                    parsedURI.getHost(), parsedURI.getPort(), preemptive);

                messageSender.setHttpClient(httpClient);
                webServiceTemplate.setMessageSender(messageSender);
                // This object becomes the fault resolver, so a SOAP fault sets mSoapFailed instead
                // of raising an exception out of sendAndReceive.
                webServiceTemplate.setFaultMessageResolver(this);
                webServiceTemplate.sendAndReceive(requestCallback, responseCallback);

                // A fault is reported as code 2, for example FaultCode: {ns}Server (reason text).
                // Output parameters written by the response callback are not returned.
                if (mSoapFailed)
                {
                    request.respondWithError(2,
                        "FaultCode: " + mSoapFault + " (" + mSoapReason + ")");
                    return false;
                }

                me.mHttpHeaders = responseCallback.getHeaders();
                return true;
            }
            catch (Throwable ex)
            {
                // A connection failure arrives wrapped in WebServiceIOException. It is unwrapped
                // so the caller sees the ConnectException with a hint to check URI and proxy
                // settings.
                if (ex instanceof WebServiceIOException &&
                    ex.getCause() instanceof ConnectException)
                {
                    nac.sendException(request, mLogger,
                        "Invoke() received a ConnectException.  Verify the URI and proxy information are correct.",
                        ex.getCause());
                }
                else
                {
                    nac.sendException(request,
                        mLogger, "Invoke() received an exception.", ex);
                }
                return false;
            }
            finally
            {
                me = null;
                httpClient = null;
                interceptors = null;
                messageFactory = null;
                messageSender = null;
                // Fault state is cleared so the next Invoke on this reused object does not see an
                // earlier fault.
                mSoapFailed = false;
                mSoapFault = null;
                mSoapReason = null;
                parsedURI = null;
                requestCallback = null;
                responseCallback = null;
                value = null;
                uri = null;
                user = null;
                webServiceTemplate = null;
                wsSecurityInterceptor = null;
            }
        }  // execute()


        /**
         * Called by WebServiceTemplate when the response is a fault. It always marks the call
         * failed. Code and reason are copied only when a body and a Fault element are present,
         * otherwise both stay null in the error text.
         */
        public void resolveFault(WebServiceMessage webServiceMessage)
            throws java.io.IOException
        {
            SoapFault soapFault = null;
            SoapMessage soapMessage = null;
            SoapBody soapBody = null;
            try
            {
                mSoapFailed = true;
                // The message factory is always an AxiomSoapMessageFactory, so responses are SOAP
                // messages and the cast holds.
                soapMessage = (SoapMessage) webServiceMessage;
                soapBody = soapMessage.getSoapBody();
                if (null != soapBody)
                {
                    soapFault = soapBody.getFault();
                    if (null != soapFault)
                    {
                        mSoapFault = soapFault.getFaultCode();
                        mSoapReason = soapFault.getFaultStringOrReason();
                    }
                }
            }
            finally
            {
                soapBody = null;
                soapFault = null;
                soapMessage = null;
            }
        }  // resolveFault()


        public void stop(JavaProxyClass jpc)
        {
            // Nothing to do.
        }
    }  // InvokeSOAPHTTP()


    /**
     * Runs the configured invocation with the caller's request headers. On success it replies with
     * two row sets: the string output parameters and the response headers. When the strategy
     * returns false it has already responded, so nothing more is sent.
     */
    private class Invoke extends JavaProxyMethod
    {
        /**
         * The single parameter is the header row set, with name in column 0 and value in column 1.
         * It may be null.
         */
        private final Class<?>[] INVOKE_SIG = {
            RowSet.class
        };

        public Invoke()
        {
            mSig = INVOKE_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            Class<?>[] outputTypes = {String.class, String.class, String.class};
            Class<?>[] headerTypes = {String.class, String.class};
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            RowSet headerRS = null;
            RowSet rowSet = null;
            Response response = null;
            try
            {
                headerRS = (RowSet) request.getParameter(0);
                // Headers are kept on the instance because the strategy reads them from there.
                // Earlier response headers are cleared so a failed call cannot return stale ones.
                me.mHeaders = headerRS;
                me.mHttpHeaders = null;
                // SetOptions must have set mInvokeImpl. A null strategy throws here and is
                // reported through the catch.
                if (me.mInvokeImpl.execute(jpc, request, nac))
                {
                    response = request.createResponse();
                    if (null != me.mOutputParms && 0 != me.mOutputParms.size())
                    {
                        // Expanding row sets grow as rows are set. Column 0 is never set, so each
                        // row carries null there, the XPath in column 1 and the string value in
                        // column 2.
                        rowSet = WLPBase.newExpandingRowSet(outputTypes);
                        int row = 0;
                        Iterator<WebServiceParameter> iterator = me.mOutputParms.iterator();
                        while (iterator.hasNext())
                        {
                            WebServiceParameter parm = iterator.next();
                            // Only string-pipeline outputs are copied into the reply. File outputs
                            // have already been written by their pipeline.
                            if (parm.mPipeline instanceof StringOutputPT)
                            {
                                rowSet.setObject(row, 1, parm.getXPath());
                                rowSet.setObject(row++, 2, parm.toString());
                            }
                        }
                    }
                    // When there are no output parameters a null row set is added, so the reply
                    // always has two parameters.
                    response.addParameter(rowSet);
                    rowSet = null;
                    if (null != me.mHttpHeaders && 0 != me.mHttpHeaders.size())
                    {
                        rowSet = WLPBase.newExpandingRowSet(headerTypes);
                        int row = 0;
                        Iterator<String> iterator = me.mHttpHeaders.keySet().iterator();
                        while (iterator.hasNext())
                        {
                            String key = iterator.next();
                            // Each header value gets its own row, so a header with two values
                            // yields two rows with the same name.
                            Iterator<String> values = me.mHttpHeaders.get(key).iterator();
                            while (values.hasNext())
                            {
                                String value = values.next();
                                rowSet.setObject(row, 0, key);
                                rowSet.setObject(row++, 1, value);
                            }
                        }
                        // Headers are cleared once copied so they are not reported by a later
                        // call.
                        me.mHttpHeaders = null;
                    }
                    response.addParameter(rowSet);
                    request.respond(response);
                }
            }
            catch (Throwable ex)
            {
                nac.sendException(request,
                    mLogger, "Invoke() received exception.", ex);
            }
            finally
            {
                me = null;
                rowSet = null;
                response = null;
            }
        }  // execute()
    }  // Invoke()


    /**
     * Returns the instance to a freshly configured state. It stops and discards all parameters,
     * runs Stop without a request so options and namespaces survive, revalidates the current
     * strategy and replies with an empty list. Exceptions are not caught here and propagate to the
     * caller.
     */
    private class Reset extends JavaProxyMethod
    {
        private final Class<?>[] RESET_SIG = {
        };

        public Reset()
        {
            mSig = RESET_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            Stop stop = null;
            try
            {
                if (null != me.mInputParms && 0 != me.mInputParms.size())
                {
                    Iterator<WebServiceParameter> iterator = me.mInputParms.iterator();
                    while (iterator.hasNext())
                    {
                        WebServiceParameter parm = iterator.next();
                        // Each parameter is stopped before the lists are dropped. Stop itself only
                        // nulls the lists.
                        parm.stop();
                    }
                    me.mInputParms = null;
                }
                if (null != me.mOutputParms && 0 != me.mOutputParms.size())
                {
                    Iterator<WebServiceParameter> iterator = me.mOutputParms.iterator();
                    while (iterator.hasNext())
                    {
                        WebServiceParameter parm = iterator.next();
                        parm.stop();
                    }
                    me.mOutputParms = null;
                }
                stop = new Stop();
                // A null request makes Stop skip its response and keep mNamespaces and
                // mProperties. Reset then sends the single reply itself.
                stop.execute(jpc, null, nac);
                // validate responds with its own error on failure, so Reset returns without a
                // second response.
                if (null != me.mInvokeImpl &&
                    false == me.mInvokeImpl.validate(jpc, request, nac))
                    return;
                request.respond(new Object[] {});
            }
            finally
            {
                // Clears the stop flag set by Stop, so isStopped reports false after Reset even
                // when an exception escaped.
                me.mStop = false;
                stop = null;
            }
        }  // execute()
    }  // Reset()


    /**
     * Adds prefix-to-URI mappings that getNamespace resolves later. Each row gives prefix in
     * column 0 and namespace URI in column 1.
     */
    private class SetNamespaces extends JavaProxyMethod
    {
        private final Class<?>[] SETNAMESPACES_SIG = {
            RowSet.class
        };

        public SetNamespaces()
        {
            mSig = SETNAMESPACES_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            RowSet parameterRS = null;
            OMNamespace ns = null;
            OMFactory omFactory = null;
            String nsPrefix = null;
            String nsURI = null;
            try
            {
                omFactory = OMAbstractFactory.getOMFactory();
                parameterRS = (RowSet) request.getParameter(0);
                if (null != parameterRS)
                {
                    for (int i = 0; i < parameterRS.getRowCount(); i++)
                    {
                        nsPrefix = (String) parameterRS.getObject(i, 0);
                        nsURI = (String) parameterRS.getObject(i, 1);
                        // Axiom takes the URI first and the prefix second, the reverse of the row
                        // order.
                        ns = omFactory.createOMNamespace(nsURI, nsPrefix);
                        if (null == me.mNamespaces)
                            me.mNamespaces = new ArrayList<OMNamespace>();
                        me.mNamespaces.add(ns);
                    }
                }
                request.respond(new Object[] { });
            }
            catch (Throwable ex)
            {
                nac.sendException(request,
                    mLogger, "SetNamespaces() received exception.", ex);
            }
            finally
            {
                me = null;
                parameterRS = null;
                ns = null;
                nsPrefix = null;
                nsURI = null;
                omFactory = null;
            }
        }  // execute()
    }  // SetNamespaces()


    /**
     * Stores option rows (name in column 0, value in column 1) into mProperties and then decides
     * how Invoke will work. A WSDL address plus operation selects SOAP from the WSDL, a request
     * template selects SOAP without a WSDL, and anything else selects plain HTTP. The chosen
     * strategy is validated at once, and it is kept only if validation passes.
     */
    private class SetOptions extends JavaProxyMethod
    {
        private final Class<?>[] SETOPTIONS_SIG = {
            RowSet.class
        };

        public SetOptions()
        {
            mSig = SETOPTIONS_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            PathToStream p2sHelper = null;
            RowSet optionsRS = null;
            String optName = null;
            String optValue = null;
            try
            {
                p2sHelper = new PathToStream();
                if (null == me.mProperties)
                {
                    // Properties are created lazily and merged across calls, so a later SetOptions
                    // overrides single keys without clearing the others.
                    me.mProperties = new Properties();
                }
                optionsRS = (RowSet) request.getParameter(0);
                if (null != optionsRS)
                {
                    for (int i = 0; i < optionsRS.getRowCount(); i++)
                    {
                        optName = (String) optionsRS.getObject(i, 0);
                        // Names are upper-cased, so wscp_address and WSCP_ADDRESS are the same
                        // option. Values keep their case.
                        optName = optName.toUpperCase();
                        optValue = (String) optionsRS.getObject(i, 1);
                        if (optName.endsWith("_ADDRESS"))
                        {
                            // Every option whose name ends in _ADDRESS, including
                            // WSCP_WSDL_ADDRESS, is passed through pathToURI before being stored.
                            optValue = p2sHelper.pathToURI(optValue, false);
                        }
                        me.mProperties.setProperty(optName, optValue);
                        // The mask is applied after storing, so only the log line hides the value.
                        if (optName.endsWith("PASS"))
                            optValue = "********";
                        mLogger.debug("Set property: {}={}", optName, optValue);
                    }
                }

                optValue = me.mProperties.getProperty("WSCP_KEY");
                if (null != optValue)
                {
                    // Bit 4 of the key's eighth character flags the secure license.
                    int key = (int) optValue.codePointAt(7);
                    if (4 == (4 & key))
                    {
                        // mSecured is only ever set to true here. Once set, it stays true for the
                        // life of this instance.
                        me.mSecured = true;
                    }
                }

                optValue = me.mProperties.getProperty("WSCP_WSDL_ADDRESS");
                if (null != optValue)
                {
                    // The scheme test is case-insensitive and needs more than eight characters. A
                    // rejected WSDL address is removed from the options before the 105 reply.
                    if (8 < optValue.length() &&
                        optValue.substring(0, 8).equalsIgnoreCase("https://") &&
                        false == me.mSecured)
                    {
                        me.mProperties.remove("WSCP_WSDL_ADDRESS");
                        request.respondWithError(105,
                            "https requires the secure license.");
                        return;
                    }
                    // With a WSDL address but no WSCP_OPERATION, no strategy is chosen here, which
                    // leaves discovery-only use possible.
                    optName = me.mProperties.getProperty("WSCP_OPERATION");
                    if (null != optName)
                    {
                        // getInvokeImpl sends its own error response and returns null on failure,
                        // so this method just returns.
                        me.mInvokeImpl = getInvokeImpl(me, request, nac);
                        if (null == me.mInvokeImpl)
                            return;
                    }
                }
                else if (null != (optName =
                    me.mProperties.getProperty("WSCP_REQUEST_XML_TEMPLATE")))
                {
                    // Using a Template XML Request.
                    me.mInvokeImpl = new InvokeSOAPHTTP(null, null, null);
                }
                else
                {
                    // Plain HTTP request.
                    me.mInvokeImpl = new InvokeHTTP(null, null, null);
                }
                // No strategy means nothing to validate. A failed validate has already responded,
                // so the strategy is only discarded.
                if (null == me.mInvokeImpl ||
                    me.mInvokeImpl.validate(jpc, request, nac))
                    request.respond(new Object[] { });
                else
                    me.mInvokeImpl = null;
            }
            catch (IOException ioex)
            {
                nac.sendException(request,
                    mLogger, "SetOptions() received exception.", ioex);
            }
            finally
            {
                me = null;
                p2sHelper = null;
                optionsRS = null;
                optName = null;
                optValue = null;
            }
        }  // execute()
    }  // SetOptions()


    /**
     * Parses a flat row set into WebServiceParameter objects; column 1 holds the XPath, column 2
     * the option name, column 3 the value and column 4 an optional Boolean XML flag. Each
     * parameter starts with a row carrying an XPath and option direction, then one or more type
     * rows (File or String) that each add a pipeline transform. Rows after a type row with a null
     * XPath set options on that transform. For example, (a,direction,input), (null,type,String),
     * (null,encoding,UTF-8), (b,direction,output), (null,type,File) defines input a and output b.
     */
    private class SetParameters extends JavaProxyMethod
    {
        private final Class<?>[] SETPARAMETERS_SIG = {
            RowSet.class
        };

        public SetParameters()
        {
            mSig = SETPARAMETERS_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            RowSet parameterRS = null;
            WebServiceParameter wsParm = null;
            PipelineTransform xform = null;
            String location = null;
            String option = null;
            String value = null;
            Object optionValue = null;
            try
            {
                if (mLogger.isDebugEnabled())
                {
                    mLogger.debug("SetParameters shows keys:");
                    // mProperties must already exist. Calling this before SetOptions has created
                    // it throws, which the catch reports.
                    Iterator<?> i = me.mProperties.keySet().iterator();
                    while (i.hasNext())
                    {
                        String prop = (String) i.next();
                        String lval;
                        if (prop.endsWith("PASS"))
                            lval = "********";
                        else
                            lval = (String) me.mProperties.get(prop);
                        mLogger.debug("   key: {}={}", prop, lval);
                    }
                }

                // An address is always required. When a WSDL address is also set, an operation is
                // required too. In WSDL mode, validate fills WSCP_ADDRESS from the WSDL during
                // SetOptions, so this check passes once that succeeded.
                location = me.mProperties.getProperty("WSCP_ADDRESS");
                if (null != location &&
                    null != me.mProperties.getProperty("WSCP_WSDL_ADDRESS"))
                {
                    location = me.mProperties.getProperty("WSCP_OPERATION");
                }
                if (null == location)
                {
                    if (null == me.mProperties.getProperty("WSCP_ADDRESS"))
                    {
                        request.respondWithError(105,
                            "A Web Service address required.");
                        return;
                    }
                    request.respondWithError(105,
                        "A Web Service address and operation are required.");
                    return;
                }
                parameterRS = (RowSet) request.getParameter(0);
                if (null != parameterRS && 0 != parameterRS.getRowCount())
                {
                    int i = 0;
                    int rsRowCt = parameterRS.getRowCount();
                    while (i < rsRowCt)
                    {
                        // Each iteration of the outer loop begins at a row that must name an XPath
                        // and the direction option.
                        location = (String) parameterRS.getObject(i, 1);
                        option = (String) parameterRS.getObject(i, 2);
                        value = (String) parameterRS.getObject(i, 3);
                        if (null == location || 0 == location.length())
                        {
                            request.respondWithError(105,
                                "Expected a parameter XPath.");
                            return;
                        }
                        if (false == option.equalsIgnoreCase("direction"))
                        {
                            request.respondWithError(105,
                                "Expected the parameter direction.  Found '" + option + "'.");
                            return;
                        }
                        boolean isInput = false;
                        // Any value other than input, in any letter case, makes the parameter an
                        // output.
                        if (value.equalsIgnoreCase("input"))
                            isInput = true;
                        ++i;
                        // A direction row must be followed by at least one type row.
                        if (i >= rsRowCt)
                        {
                            request.respondWithError(105,
                                "Expected the parameter type property.");
                            return;
                        }
                        // The parameter and its transforms use the thread's context class loader.
                        wsParm = new WebServiceParameter(Thread.currentThread().getContextClassLoader(),
                            location, isInput);
                        while (i < rsRowCt)
                        {
                            option = (String) parameterRS.getObject(i, 2);
                            value = (String) parameterRS.getObject(i, 3);
                            // The index is advanced before the type check, so the transform's
                            // option rows start at the next row.
                            ++i;
                            if (false == option.equalsIgnoreCase("type"))
                            {
                                request.respondWithError(105,
                                    "Expected the parameter type property.  Found '" + option + "'.");
                                return;
                            }
                            if (value.equalsIgnoreCase("File"))
                            {
                                if (isInput)
                                    xform = new FileInputPT(
                                        Thread.currentThread().getContextClassLoader());
                                else
                                    xform = new FileOutputPT(
                                        Thread.currentThread().getContextClassLoader());
                            }
                            else if (value.equalsIgnoreCase("String"))
                            {
                                if (isInput)
                                    xform = new StringInputPT(
                                        Thread.currentThread().getContextClassLoader());
                                else
                                    xform = new StringOutputPT(
                                        Thread.currentThread().getContextClassLoader());
                            }
                            else
                            {
                                request.respondWithError(105,
                                    "The parameter type '" + value + "' is unknown.");
                                return;
                            }

                            if (i < rsRowCt)
                            {
                                do
                                {
                                    location = (String) parameterRS.getObject(i, 1);
                                    option = (String) parameterRS.getObject(i, 2);
                                    value = (String) parameterRS.getObject(i, 3);
                                    optionValue = parameterRS.getObject(i, 4);
                                    if (null != optionValue)
                                    {
                                        // Any non-null column 4 value is applied to the current
                                        // parameter, including on the row that ends the run.
                                        wsParm.setIsXML((Boolean) optionValue);
                                    }
                                    // We have a new parameter.
                                    if (null != location || option.equalsIgnoreCase("type"))
                                    {
                                        break;
                                    }
                                    ++i;
                                    try
                                    {
                                        // A transform may record an error rather than throw. The
                                        // recorded exception is rethrown so both cases produce the
                                        // same 105 message with class name and text.
                                        xform.setParameter(option, value);
                                        Throwable pex = xform.getException();
                                        if (null != pex)
                                            throw pex;
                                    }
                                    catch (Throwable ex)
                                    {
                                        String newMsg = "Failed to capture option '" +
                                            option + "', value '" + value + "'. (" +
                                            ex.getClass().getName() + ": " + ex.getMessage() + ")";
                                        request.respondWithError(105, newMsg);
                                        return;
                                    }
                                }
                                while (i < rsRowCt);
                            }
                            wsParm.addPipeline(xform);
                            xform = null;
                            // A non-null location means the run stopped at the next parameter's
                            // row. A null one means a further type row follows for the same
                            // parameter, or the rows are exhausted.
                            if (null != location)
                                break;
                        }
                        // resolve returns null on success or an error text, which is sent back as
                        // a 105 error. Earlier parameters from this call stay in the lists.
                        if (null != (location = wsParm.resolve(me)))
                        {
                            request.respondWithError(105, location);
                            return;
                        }
                        // Parameters are appended, so repeated SetParameters calls accumulate
                        // until Reset or Stop clears the lists.
                        if (isInput)
                        {
                            if (null == me.mInputParms)
                            {
                                me.mInputParms = new ArrayList<WebServiceParameter>();
                            }
                            me.mInputParms.add(wsParm);
                        }
                        else
                        {
                            if (null == me.mOutputParms)
                            {
                                me.mOutputParms = new ArrayList<WebServiceParameter>();
                            }
                            me.mOutputParms.add(wsParm);
                        }
                        wsParm = null;
                    }
                }

                // Reads a comma-separated list of endpoint URIs that force digest WS-Security
                // passwords in InvokeSOAPHTTP.
                String propValue = System.getProperty("WebServiceNodeDigestURIs", "");
                {
                    // propValue should be a CSV list of URIs.
                    String digestURIs[] = propValue.split(",");
                    // split returns at least one element. For an empty property, the single blank
                    // entry is skipped by the length test below.
                    if (null != digestURIs)
                    {
                        mLogger.debug("Found digest URIs");
                        if (null == me.mDigestURIs)
                        {
                            me.mDigestURIs = new ArrayList<String>();
                        }
                        for (int i = 0; i < digestURIs.length; i++)
                        {
                            propValue = digestURIs[i].trim();
                            if (0 < propValue.length())
                            {
                                mLogger.debug("Digest URI: '{}'", propValue);
                                // Entries are appended on every call without duplicate checks.
                                me.mDigestURIs.add(propValue);
                            }
                        }
                    }
                }

                request.respond(new Object[] { });
            }
            catch (Throwable ex)
            {
                nac.sendException(request,
                    mLogger, "SetParameters() received exception.", ex);
            }
            finally
            {
                me = null;
                parameterRS = null;
                wsParm = null;
                xform = null;
                location = null;
                option = null;
                value = null;
                optionValue = null;
            }
        }  // execute()
    }  // SetParameters()


    /**
     * Marks the instance stopped and asks the strategy to stop. With a request it also replies and
     * discards options and namespaces, so SetOptions must run again. With a null request, as used
     * by Reset, it only drops the parameter lists.
     */
    private class Stop extends JavaProxyMethod
    {
        private final Class<?>[] STOP_SIG = {
        };

        public Stop()
        {
            mSig = STOP_SIG;
        }

        public void execute(JavaProxyClass jpc, Request request, JavaProxyClientCallbacks nac)
        {
            WebServiceClientJPC me = (WebServiceClientJPC) jpc;
            try
            {
                // The flag is volatile, so isStopped sees it from any thread. It stays set until
                // Reset clears it.
                me.mStop = true;
                if (null != me.mInvokeImpl)
                    me.mInvokeImpl.stop(jpc);
                if (null != request)
                    request.respond(new Object[] { });
            }
            finally
            {
                // Parameter lists are dropped without calling stop on each parameter; Reset does
                // that before calling here.
                me.mInputParms = null;
                me.mOutputParms = null;
                if (null != request)
                {
                    me.mNamespaces = null;
                    me.mProperties = null;
                }
            }
        }  // execute()
    }  // Stop()


    /**
     * Builds an Apache HttpClient from the options. It takes a request config from a Spring XML
     * context, registers Basic and Digest schemes and adds server and proxy credentials. It then
     * routes through either the configured proxy or the JVM's default proxy selector. The Spring
     * context is closed before returning.
     */
    public HttpClient getHttpClient(Properties properties, String prefix, String configDefault)
        throws BeansException, IOException
    {

        HttpClient httpClient = null;
        String address = null;
        String domain = null;
        URL httpURL = null;
        int proxyPort = 0;
        String userName = null;
        PathToStream p2sHelper = null;
        CredentialsProvider credentialsProvider = null;
        Credentials credentials = null;
        RequestConfig.Builder requestConfigBuilder = null;
        RequestConfig requestConfig = null;
        Lookup<AuthSchemeProvider> authSchemeRegistry = null;
        String proxyServer = null;
        HttpClientBuilder httpClientBuilder = null;
        AuthScope authScope = null;
        HttpHost proxyHost = null;
        DefaultProxyRoutePlanner routePlanner = null;
        ApplicationContext context  = null;
        try
        {
            // The config property name depends on the prefix. For WSCP_ it is WSCP_CONFIG, whose
            // value is a file path turned into a URI.
            address = prefix + "CONFIG";
            domain = properties.getProperty(address);
            if (null != domain && 0 < domain.length())
            {
                mLogger.debug("Reading configuration from '{}'.", domain);
                p2sHelper = new PathToStream();
                domain = p2sHelper.pathToURI(domain, false);
                context = new FileSystemXmlApplicationContext(domain);
            }
            else
            {
                // The built-in config is a classpath resource in this class's package directory.
                // Package a.b.c with http-client-config.xml gives a/b/c/http-client-config.xml.
                String packageName = this.getClass().getPackage().getName();
                final int packageNameL = packageName.length();
                final int bufL = packageNameL + configDefault.length() + 1;
                StringBuffer buf = new StringBuffer(bufL);
                buf.append(packageName);
                for (int i = 0; i < packageNameL; i++)
                {
                    if (buf.charAt(i) == '.')
                    {
                        buf.setCharAt(i, '/');
                    }
                }
                buf.append('/').append(configDefault);
                String contextPath = buf.toString();
                mLogger.debug("Reading builtin configuration from '{}'.", contextPath);
                context = new ClassPathXmlApplicationContext(contextPath);
            }
            // A bean named requestConfigBuilder, when present, supplies the base settings.
            // Otherwise HttpClient defaults are used.
            if (context.containsBean("requestConfigBuilder"))
                requestConfigBuilder =
                    (RequestConfig.Builder) context.getBean("requestConfigBuilder");
            else
                requestConfigBuilder = RequestConfig.custom();

            // HTTP_REQUEST_TIMEOUT has no prefix and sets the socket timeout in milliseconds. A
            // non-numeric value throws NumberFormatException to the caller.
            domain = properties.getProperty("HTTP_REQUEST_TIMEOUT");
            if (null != domain && 0 < domain.length())
                requestConfigBuilder.setSocketTimeout(Integer.parseInt(domain));

            requestConfig = requestConfigBuilder.build();

            mLogger.debug("RequestConfig connect timeout: {}", requestConfig.getConnectTimeout());
            mLogger.debug("RequestConfig socket timeout:  {}", requestConfig.getSocketTimeout());

            // Only Basic and Digest authentication are registered, both encoding credentials as
            // UTF-8.
            authSchemeRegistry = RegistryBuilder.<AuthSchemeProvider>create()
                .register("Basic", new BasicSchemeFactory(Consts.UTF_8))
                .register("Digest", new DigestSchemeFactory(Consts.UTF_8)).build();

            httpClientBuilder =
                HttpClientBuilder.create()
                .setDefaultRequestConfig(requestConfig)
                .setDefaultAuthSchemeRegistry(authSchemeRegistry)
                .useSystemProperties();

            credentialsProvider = null;
            userName = properties.getProperty("WSCP_USER");
            // Server credentials need both WSCP_USER and WSCP_PASS to be non-empty. These keys are
            // fixed and do not use the prefix argument.
            if (null != userName && 0 < userName.length() &&
                null != properties.getProperty("WSCP_PASS") &&
                0 < properties.getProperty("WSCP_PASS").length())
            {
                credentialsProvider = new BasicCredentialsProvider();

                domain = properties.getProperty("WSCP_DOMAIN");
                if (null != domain && 0 < domain.length())
                {
                    try
                    {
                        // With a domain, NTLM-style credentials use the host of the endpoint
                        // address as the workstation name. Any exception while parsing that
                        // address is swallowed, leaving credentials without a new value from this
                        // branch.
                        address = prefix + "ADDRESS";
                        address = properties.getProperty(address);
                        httpURL = new URL(address);
                        credentials = new NTCredentials(userName,
                            properties.getProperty("WSCP_PASS"),
                            httpURL.getHost(), domain);
                        httpURL = null;
                    }
                    catch (Exception ex)
                    {
                        httpURL = null;
                    }
                    finally
                    {
                        httpURL = null;
                    }
                }
                else
                {
                    credentials = new UsernamePasswordCredentials(userName,
                        properties.getProperty("WSCP_PASS"));
                }
                // Server credentials apply to any host, port and realm.
                credentialsProvider.setCredentials(AuthScope.ANY, credentials);
            }

            userName = properties.getProperty("WSCP_PROXY_USER");
            if (null != userName && 0 < userName.length() &&
                null != properties.getProperty("WSCP_PROXY_PASS") &&
                0 < properties.getProperty("WSCP_PROXY_PASS").length())
            {
                if (null == credentialsProvider)
                {
                    credentialsProvider = new BasicCredentialsProvider();
                }
                proxyServer = properties.getProperty("WSCP_PROXY_HOST");
                // Without WSCP_PROXY_PORT the proxy credentials match any port on the proxy host.
                proxyPort = null == properties.getProperty("WSCP_PROXY_PORT") ? AuthScope.ANY_PORT
                    : Integer.parseInt(properties.getProperty("WSCP_PROXY_PORT"));
                authScope = new AuthScope(proxyServer, proxyPort);

                domain = properties.getProperty("WSCP_PROXY_DOMAIN");
                if (null != domain && 0 < domain.length())
                {
                    credentials = new NTCredentials(userName,
                        properties.getProperty("WSCP_PROXY_PASS"),
                        proxyServer, domain);
                }
                else
                {
                    credentials = new UsernamePasswordCredentials(userName,
                        properties.getProperty("WSCP_PROXY_PASS"));
                }

                credentialsProvider.setCredentials(authScope, credentials);
            }

            if (null != credentialsProvider)
                httpClientBuilder.setDefaultCredentialsProvider(credentialsProvider);

            proxyServer = properties.getProperty("WSCP_PROXY_HOST");
            // An explicit proxy host requires a numeric WSCP_PROXY_PORT, since parseInt throws on
            // a missing or malformed value. Without a proxy host the system-wide ProxySelector
            // decides routing.
            if (null != proxyServer && 0 < proxyServer.length())
            {
                proxyPort = Integer.parseInt(properties.getProperty("WSCP_PROXY_PORT"));
                proxyHost = new HttpHost(proxyServer, proxyPort, "http");
                routePlanner = new DefaultProxyRoutePlanner(proxyHost);
                httpClientBuilder.setRoutePlanner(routePlanner);
            }
            else
            {
                httpClientBuilder.setRoutePlanner(
                    new SystemDefaultRoutePlanner(ProxySelector.getDefault()));
            }          

            httpClient = httpClientBuilder.build();
        }
        finally
        {
            // The Spring context is closed whether building succeeded or failed.
            if (null != context && context instanceof AbstractXmlApplicationContext)
                ((AbstractXmlApplicationContext) context).close();
            context = null;
            proxyHost = null;
            routePlanner = null;
            requestConfig = null;
            requestConfigBuilder = null;
            authScope = null;
            credentials = null;
            credentialsProvider = null;
            p2sHelper = null;
            httpURL = null;
            domain = null;
            userName = null;
            address = null;
            authSchemeRegistry = null;
        }
        return httpClient;
    }

    /**
     * Parses the WSDL named in the options and finds the binding that carries WSCP_OPERATION,
     * optionally restricted to WSCP_BINDING. It returns a SOAP strategy for SOAP 1.1 or 1.2
     * bindings in WSDL 1.1 and SOAP bindings in WSDL 2.0. Any other outcome sends a 104 or 105
     * error itself and returns null.
     */
    public InvokeImplementation getInvokeImpl(WebServiceClientJPC me,
        Request request, JavaProxyClientCallbacks nac)
    {
        String bindingName = me.mProperties.getProperty("WSCP_BINDING");
        String operName = me.mProperties.getProperty("WSCP_OPERATION");
        QName bindingQName = null;
        QName operQName = null;
        WSDLDiscovery wsdlDiscovery = null;
        Binding binding = null;
        InvokeImplementation invokeImpl = null;
        try
        {
            wsdlDiscovery = new WSDLDiscovery(me);
            // Names use the QName string form, either {namespaceURI}local or a bare local part. A
            // missing binding name lets the discovery search by operation alone.
            bindingQName = null == bindingName ? null : QName.valueOf(bindingName);
            operQName = QName.valueOf(operName);
            binding = wsdlDiscovery.getBinding(bindingQName, operQName);
            if (null == binding)
            {
                request.respondWithError(105, "Operation '" +
                    operQName.toString() + "' is unknown.");
                return null;
            }
            if (0 == binding.getTypeOfBinding().compareTo(AbsItfBinding.BindingConstants.SOAP11_BINDING4WSDL11) ||
                0 == binding.getTypeOfBinding().compareTo(AbsItfBinding.BindingConstants.SOAP12_BINDING4WSDL11) ||
                0 == binding.getTypeOfBinding().compareTo(AbsItfBinding.BindingConstants.SOAP_BINDING4WSDL20))
            {
                invokeImpl = new InvokeSOAPHTTP(wsdlDiscovery, binding, operQName);
            }
            else
            {
                request.respondWithError(105, "Binding '" +
                    binding.getTypeOfBinding().toString() + "' is not supported.");
                return null;
            }
        }
        catch (IOException ioex)
        {
            // A WSDL that cannot be read or parsed is reported with 104 and the parser's message.
            request.respondWithError(104,
                "Failed to parse WSDL: " + ioex.getMessage());
            return null;
        }
        finally
        {
            binding = null;
            bindingName = null;
            bindingQName = null;
            operName = null;
            operQName = null;
            wsdlDiscovery = null;
        }
        return invokeImpl;
    }

    /**
     * Resolves a prefix to its namespace URI by linear search of the list built by SetNamespaces,
     * which must have run first. The first matching prefix wins, and an unknown prefix returns
     * null.
     */
    public String getNamespace(String prefix)
    {
        for (int i = 0; i < mNamespaces.size(); i++)
        {
            OMNamespace ns = mNamespaces.get(i);
            if (prefix.equals(ns.getPrefix()))
                return ns.getNamespaceURI();
        }
        return null;
    }


    /**
     * Reads the volatile flag, so a Stop handled on another thread is seen by code polling this.
     */
    public boolean isStopped()
    {
        return mStop;
    }

    /**
     * Upper-cased option map created by SetOptions, read by the strategies and getHttpClient, and
     * discarded by Stop when called with a request.
     */
    protected Properties mProperties = null;
    /**
     * Request header rows for the current Invoke.
     */
    protected RowSet mHeaders = null;;
    /**
     * Response headers from the last successful exchange, cleared once Invoke has copied them.
     */
    protected HttpHeaders mHttpHeaders = null;
    /**
     * License flag that is set only by SetOptions and gates https and WS-Security use.
     */
    protected Boolean mSecured = false;
    protected ArrayList<WebServiceParameter> mInputParms = null;
    /**
     * Strategy chosen by SetOptions and used by Invoke, Reset and Stop.
     */
    protected InvokeImplementation mInvokeImpl = null;
    private ArrayList<OMNamespace> mNamespaces = null;
    protected ArrayList<WebServiceParameter> mOutputParms = null;
    /**
     * Endpoint addresses loaded by SetParameters for which WS-Security passwords are sent as
     * digests.
     */
    protected ArrayList<String> mDigestURIs = null;
    /**
     * Volatile so stop requests are visible across threads; set by Stop and cleared by Reset.
     */
    private volatile Boolean mStop = false;

    /**
     * Registers each callable method under the name that remote requests use. Names must match
     * exactly for dispatch.
     */
    public WebServiceClientJPC(JavaProxyVM javaProxyVM)
    {
        super(javaProxyVM);
        mClassName = "WebServiceClient";
        insert("Discover", new Discover());
        insert("DiscoverBinding", new DiscoverBinding());
        insert("DiscoverInterface", new DiscoverInterface());
        insert("DiscoverParameters", new DiscoverParameters());
        insert("DiscoverRelease", new DiscoverRelease());
        insert("DiscoverService", new DiscoverService());
        insert("DiscoverURI", new DiscoverURI());
        insert("GetVersion", new GetVersion());
        insert("Invoke", new Invoke());
        insert("Reset", new Reset());
        insert("SetNamespaces", new SetNamespaces());
        insert("SetOptions", new SetOptions());
        insert("SetParameters", new SetParameters());
        insert("Stop", new Stop());
    }
}
