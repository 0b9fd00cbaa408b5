package com.qualabex.java.proxy;

import com.qualabex.wlp.Octet;
import com.qualabex.wlp.Request;
import com.qualabex.wlp.Response;
import com.qualabex.wlp.RowSet;
import com.qualabex.wlp.WLPBase;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stand-in for the host server (see README): loads the plug-in classes named on its command line
 * into one shared object table, reads one request a line from standard input and prints each
 * reply. Every request runs on the main thread.
 *
 * A request is tab-separated: plug-in name, method name, then one field per parameter. A reply is
 * "OK" and a tab before each output value, or "ERROR", code and message. "\N" is null; a RowSet
 * is rows separated by ';' and cells by ','; the README describes the cells.
 */
public class JavaProxyHost implements JavaProxyClientCallbacks
{
    private static final Logger mLogger = LoggerFactory.getLogger(JavaProxyHost.class);

    private final JavaProxyVM mJavaProxyVM = new JavaProxyVM();
    private final Map<String, JavaProxyClass> mPlugins = new HashMap<String, JavaProxyClass>();

    public JavaProxyHost(String... classNames) throws ReflectiveOperationException
    {
        for (String className : classNames)
        {
            JavaProxyClass jpc = (JavaProxyClass) Class.forName(className)
                .getConstructor(JavaProxyVM.class).newInstance(mJavaProxyVM);
            mPlugins.put(jpc.mClassName, jpc);
        }
    }

    public static void main(String[] args) throws Exception
    {
        JavaProxyHost host = new JavaProxyHost(args);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        PrintStream out = new PrintStream(System.out, true, "UTF-8");
        String line;
        while (null != (line = in.readLine()))
        {
            if (!line.trim().isEmpty() && !line.startsWith("#"))
                out.println(host.call(line));
        }
        System.exit(0);
    }

    /** Runs one request written in the notation and answers its reply in the notation. */
    public String call(String line)
    {
        String[] fields = line.split("\t", -1);
        if (2 > fields.length)
            return format(error(105, "A request needs a plug-in name and a method name."));
        Response reply;
        JavaProxyClass jpc = mPlugins.get(fields[0]);
        JavaProxyMethod method = null == jpc ? null : jpc.mMethods.get(fields[1]);
        // An unknown plug-in or method, or a wrong parameter count, is answered by dispatch.
        if (null == method || fields.length - 2 != method.mSig.length)
            reply = dispatch(fields[0], fields[1], new Object[fields.length - 2]);
        else
        {
            try
            {
                Object[] params = new Object[method.mSig.length];
                for (int i = 0; i < params.length; i++)
                    params[i] = parse(fields[i + 2], method.mSig[i]);
                reply = dispatch(fields[0], fields[1], params);
            }
            catch (IllegalArgumentException ex)
            {
                reply = error(105, ex.getMessage());
            }
        }
        return format(reply);
    }

    /** Runs one request as the host does and answers its first reply. */
    public Response dispatch(String className, String methodName, Object... params)
    {
        JavaProxyClass jpc = mPlugins.get(className);
        if (null == jpc)
            return error(105, "The plug-in '" + className + "' is not loaded.");
        JavaProxyMethod method = jpc.mMethods.get(methodName);
        if (null == method)
            return error(105, "The plug-in '" + className + "' has no method '" + methodName + "'.");
        if (params.length != method.mSig.length)
            return error(105, methodName + " takes " + method.mSig.length + " parameters.");
        for (int i = 0; i < params.length; i++)
        {
            if (null != params[i] && !method.mSig[i].isInstance(params[i]))
                return error(105, "Parameter " + (i + 1) + " of " + methodName + " must be a "
                    + method.mSig[i].getSimpleName() + ".");
        }
        Request request = new Request(params);
        try
        {
            method.execute(jpc, request, this);
        }
        catch (Throwable ex)
        {
            mLogger.warn(className + "." + methodName + " failed", ex);
            request.respondWithError(105, methodName + " failed: " + describe(ex));
        }
        if (null == request.getReply())
            request.respondWithError(105, methodName + " sent no reply.");
        return request.getReply();
    }

    public void sendException(Request request, Logger logger, String message, Throwable ex)
    {
        (null == logger ? mLogger : logger).warn(message, ex);
        request.respondWithError(104, (null == message ? "" : message + " ") + describe(ex));
    }

    private static String describe(Throwable ex)
    {
        return null == ex ? "" : ex.getClass().getName() + ": " + ex.getMessage();
    }

    private static Response error(int code, String message)
    {
        Request request = new Request(new Object[0]);
        request.respondWithError(code, message);
        return request.getReply();
    }

    private static Object parse(String field, Class<?> type)
    {
        if ("\\N".equals(field))
            return null;
        if (RowSet.class == type)
            return parseRowSet(field);
        if (byte[].class == type)
            return field.getBytes(StandardCharsets.UTF_8);
        if (String.class == type)
            return field;
        return parseValue(field.trim(), type);
    }

    private static Object parseValue(String text, Class<?> type)
    {
        try
        {
            if (Long.class == type)
                return Long.valueOf(text);
            if (Integer.class == type)
                return Integer.valueOf(text);
            if (Octet.class == type)
                return new Octet(Integer.parseInt(text));
        }
        catch (NumberFormatException ex)
        {
            throw new IllegalArgumentException("'" + text + "' is not a " + type.getSimpleName() + ".");
        }
        if (Boolean.class == type && (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")))
            return Boolean.valueOf(text);
        throw new IllegalArgumentException("'" + text + "' is not a " + type.getSimpleName() + ".");
    }

    /** Reads rows separated by ';' and cells by ','. A cell marked \N, \i, \l, \o or \b is typed. */
    static RowSet parseRowSet(String field)
    {
        List<List<Object>> rows = new ArrayList<List<Object>>();
        if (!field.isEmpty())
        {
            List<Object> row = new ArrayList<Object>();
            StringBuilder cell = new StringBuilder();
            Class<?> type = String.class;
            boolean isNull = false;
            for (int i = 0; i <= field.length(); i++)
            {
                char c = i < field.length() ? field.charAt(i) : ';';
                if (';' == c || ',' == c)
                {
                    row.add(isNull ? null : String.class == type ? cell.toString() : parseValue(cell.toString(), type));
                    cell.setLength(0);
                    type = String.class;
                    isNull = false;
                    if (';' == c)
                    {
                        rows.add(row);
                        row = new ArrayList<Object>();
                    }
                    continue;
                }
                if ('\\' != c)
                {
                    cell.append(c);
                    continue;
                }
                if (++i == field.length())
                    throw new IllegalArgumentException("A RowSet ends in a lone '\\'.");
                c = field.charAt(i);
                boolean atStart = 0 == cell.length() && String.class == type && !isNull;
                if (atStart && 'N' == c)
                    isNull = true;
                else if (atStart && "ilob".indexOf(c) >= 0)
                    type = new Class<?>[] { Integer.class, Long.class, Octet.class, Boolean.class }["ilob".indexOf(c)];
                else if ("\\;,".indexOf(c) >= 0)
                    cell.append(c);
                else if ('t' == c || 'n' == c || 'r' == c)
                    cell.append('t' == c ? '\t' : 'n' == c ? '\n' : '\r');
                else
                    throw new IllegalArgumentException("'\\" + c + "' is not an escape of a RowSet.");
            }
        }
        int columns = 0;
        for (List<Object> row : rows)
            columns = Math.max(columns, row.size());
        Class<?>[] types = new Class<?>[columns];
        Arrays.fill(types, Object.class);
        RowSet rowSet = WLPBase.newFixedRowSet(rows.size(), types);
        for (int r = 0; r < rows.size(); r++)
        {
            for (int c = 0; c < rows.get(r).size(); c++)
                rowSet.setObject(r, c, rows.get(r).get(c));
        }
        return rowSet;
    }

    static String format(Response reply)
    {
        StringBuilder text = new StringBuilder();
        if (0 != reply.getErrorCode())
            return text.append("ERROR\t").append(reply.getErrorCode()).append('\t')
                .append(escape(String.valueOf(reply.getMessage()), "")).toString();
        text.append("OK");
        for (Object value : reply.getValues())
        {
            text.append('\t');
            if (null == value)
                text.append("\\N");
            else if (value instanceof RowSet)
                text.append(formatRowSet((RowSet) value));
            else if (value instanceof byte[])
                text.append(escape(new String((byte[]) value, StandardCharsets.UTF_8), ""));
            else
                text.append(escape(value.toString(), ""));
        }
        return text.toString();
    }

    private static String formatRowSet(RowSet rowSet)
    {
        StringBuilder text = new StringBuilder();
        for (int r = 0; r < rowSet.getRowCount(); r++)
        {
            if (0 != r)
                text.append(';');
            for (int c = 0; c < rowSet.getColumnCount(); c++)
            {
                if (0 != c)
                    text.append(',');
                Object cell = rowSet.getObject(r, c);
                if (null == cell)
                    text.append("\\N");
                else if (cell instanceof Integer)
                    text.append("\\i").append(cell);
                else if (cell instanceof Long)
                    text.append("\\l").append(cell);
                else if (cell instanceof Octet)
                    text.append("\\o").append(cell);
                else if (cell instanceof Boolean)
                    text.append("\\b").append(cell);
                else if (cell instanceof Date)
                    text.append(escape(((Date) cell).toInstant().toString(), ";,"));
                else
                    text.append(escape(cell.toString(), ";,"));
            }
        }
        return text.toString();
    }

    private static String escape(String text, String specials)
    {
        StringBuilder escaped = new StringBuilder();
        for (char c : text.toCharArray())
        {
            if ('\\' == c || 0 <= specials.indexOf(c))
                escaped.append('\\').append(c);
            else if ('\t' == c)
                escaped.append("\\t");
            else if ('\n' == c)
                escaped.append("\\n");
            else if ('\r' == c)
                escaped.append("\\r");
            else
                escaped.append(c);
        }
        return escaped.toString();
    }
}
