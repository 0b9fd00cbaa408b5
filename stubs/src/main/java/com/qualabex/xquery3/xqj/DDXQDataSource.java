/*
 * Wraps one Saxon XQJ data source. Each connection, static context, item type, expression and
 * result handed out here holds the matching Saxon object. Methods that take these back unwrap them
 * by casting, so they accept only objects made by this class.
 */
package com.qualabex.xquery3.xqj;

import com.qualabex.xquery3.XQConnection;
import com.qualabex.xquery3.XQDataSource;
import com.qualabex.xquery3.XQExpression;
import com.qualabex.xquery3.XQItemType;
import com.qualabex.xquery3.XQResultSequence;
import com.qualabex.xquery3.XQStaticContext;
import com.saxonica.xqj.SaxonXQDataSource;

import java.io.OutputStream;
import java.io.Reader;
import java.util.Properties;

import javax.xml.namespace.QName;
import javax.xml.transform.Source;
import javax.xml.xquery.XQException;

/**
 * Stand-in for the XQuery engine (see README): hands the work on to Saxon-HE's XQJ. Each type of the engine's API is a one-line adapter over its XQJ counterpart.
 */
public class DDXQDataSource implements XQDataSource
{
    private final SaxonXQDataSource mSource = new SaxonXQDataSource();

    public XQConnection getConnection() throws XQException
    {
        return new Connection(mSource.getConnection());
    }

    private static final class Connection implements XQConnection
    {
        private final javax.xml.xquery.XQConnection mConnection;

        Connection(javax.xml.xquery.XQConnection connection)
        {
            mConnection = connection;
        }

        public XQStaticContext getStaticContext() throws XQException
        {
            return new StaticContext(mConnection.getStaticContext());
        }

        public XQItemType createElementType(QName nodeName, int baseType) throws XQException
        {
            return new ItemType(mConnection.createElementType(nodeName, baseType));
        }

        public XQItemType createDocumentElementType(XQItemType elementType) throws XQException
        {
            return new ItemType(mConnection.createDocumentElementType(((ItemType) elementType).mType));
        }

        public XQExpression createExpression(XQStaticContext context) throws XQException
        {
            return new Expression(mConnection.createExpression(((StaticContext) context).mContext));
        }
    }

    private static final class StaticContext implements XQStaticContext
    {
        private final javax.xml.xquery.XQStaticContext mContext;

        StaticContext(javax.xml.xquery.XQStaticContext context)
        {
            mContext = context;
        }

        public void setContextItemStaticType(XQItemType type) throws XQException
        {
            mContext.setContextItemStaticType(((ItemType) type).mType);
        }

        public void setBindingMode(int mode) throws XQException
        {
            mContext.setBindingMode(mode);
        }
    }

    private static final class ItemType implements XQItemType
    {
        private final javax.xml.xquery.XQItemType mType;

        ItemType(javax.xml.xquery.XQItemType type)
        {
            mType = type;
        }
    }

    private static final class Expression implements XQExpression
    {
        private final javax.xml.xquery.XQExpression mExpression;

        Expression(javax.xml.xquery.XQExpression expression)
        {
            mExpression = expression;
        }

        public void bindDocument(QName name, Source source) throws XQException
        {
            mExpression.bindDocument(name, source, null);
        }

        public XQResultSequence executeQuery(Reader query) throws XQException
        {
            return new ResultSequence(mExpression.executeQuery(query));
        }

        public XQResultSequence executeQuery(String query) throws XQException
        {
            return new ResultSequence(mExpression.executeQuery(query));
        }
    }

    private static final class ResultSequence implements XQResultSequence
    {
        private final javax.xml.xquery.XQResultSequence mSequence;

        ResultSequence(javax.xml.xquery.XQResultSequence sequence)
        {
            mSequence = sequence;
        }

        public void writeSequence(OutputStream stream, Properties properties) throws XQException
        {
            // Saxon's XQJ indents unless told not to; the XQuery default is no indent.
            Properties output = new Properties();
            output.setProperty("indent", "no");
            if (null != properties)
                output.putAll(properties);
            mSequence.writeSequence(stream, output);
        }
    }
}
