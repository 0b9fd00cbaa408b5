package com.qualabex.java.proxy;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the host server's API (see README): one stage of a streaming pipeline. A stage
 * reads what is written into getOutputStream() and writes its result into the next stage's
 * getOutputStream(). A threaded stage reads its input from an in-memory pipe (O2I) on its own
 * worker thread.
 */
public abstract class PipelineTransform
{
    protected OutputStream mOutputStream;
    protected O2I mO2I;
    protected PipelineTransform mNextTransform;
    protected volatile Throwable mThrowable;
    protected volatile boolean mStop;
    protected String mEol = System.getProperty("line.separator");

    private final ClassLoader mLoader;
    private Thread mThread;
    private int mBufferCount = 8;
    private int mBufferSize = 8192;

    protected PipelineTransform(ClassLoader loader)
    {
        mLoader = loader;
    }

    /** Creates the pipe that feeds this stage: mOutputStream is its write end. */
    protected void createO2I()
    {
        mO2I = new O2I();
        mOutputStream = mO2I.mWriteEnd;
    }

    /** Creates, but does not start, this stage's worker thread. */
    protected void createThread(Runnable body)
    {
        if (null == mThread)
        {
            mThread = new Thread(body, getClass().getSimpleName());
            mThread.setContextClassLoader(mLoader);
        }
    }

    /** Starts this stage's worker, once, then the stages after it. */
    public boolean start()
    {
        if (null != mThread && Thread.State.NEW == mThread.getState())
            mThread.start();
        if (null != mNextTransform)
            return mNextTransform.start();
        return null == mThrowable;
    }

    /** Ends the input of each stage in turn and waits for its worker to drain. */
    public void join() throws InterruptedException
    {
        close(mOutputStream);
        if (null != mThread && Thread.State.NEW != mThread.getState())
            mThread.join();
        if (null != mNextTransform)
            mNextTransform.join();
    }

    /** Aborts this stage and the stages after it. */
    public void stop()
    {
        mStop = true;
        if (null != mO2I)
            mO2I.setStop();
        if (null != mThread && Thread.State.NEW != mThread.getState())
        {
            try
            {
                mThread.join(10000);
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
            }
        }
        close(mOutputStream);
        if (null != mNextTransform)
            mNextTransform.stop();
    }

    /** Takes the BUFFERCOUNT and BUFFERSIZE options of the pipe; any other option is refused. */
    public void setParameter(String option, String value)
    {
        if (option.equalsIgnoreCase("BUFFERCOUNT"))
            mBufferCount = Integer.parseInt(value.trim());
        else if (option.equalsIgnoreCase("BUFFERSIZE"))
            mBufferSize = Integer.parseInt(value.trim());
        else
            throw new IllegalArgumentException("The option '" + option + "' is unknown.");
    }

    /** @return the failure that caused the others: a later stage's first, as it stops the writes into it */
    public Throwable getException()
    {
        Throwable later = null == mNextTransform ? null : mNextTransform.getException();
        return null != later ? later : mThrowable;
    }

    /** @return the stream to read this stage's data from, or null when it has none */
    public InputStream getInputStream()
    {
        return null;
    }

    /** @return the stream to write this stage's input into */
    public OutputStream getOutputStream()
    {
        return mOutputStream;
    }

    /** Links a stage at the tail of the chain. */
    public void appendTransform(PipelineTransform next)
    {
        if (null == mNextTransform)
            mNextTransform = next;
        else
            mNextTransform.appendTransform(next);
    }

    public PipelineTransform getNextTransform()
    {
        return mNextTransform;
    }

    private static void close(OutputStream stream)
    {
        try
        {
            if (null != stream)
                stream.close();
        }
        catch (IOException ex)
        {
            // Already closed or aborted.
        }
    }

    /**
     * The in-memory pipe from a writer to a stage's worker. Its capacity is BUFFERCOUNT times
     * BUFFERSIZE, read when it fills. Writers wait while it is full; the reader sees the end once
     * the write end is closed. setStop() makes waiting and later writes fail and reads end.
     */
    public final class O2I
    {
        private final byte[] mByte = new byte[1];
        private byte[] mBuffer = new byte[0];
        private int mStart;
        private int mCount;
        private boolean mClosed;
        private boolean mStopped;

        final OutputStream mWriteEnd = new OutputStream()
        {
            public void write(int b) throws IOException
            {
                mByte[0] = (byte) b;
                write(mByte, 0, 1);
            }

            public void write(byte[] bytes, int offset, int length) throws IOException
            {
                put(bytes, offset, length);
            }

            public void close()
            {
                synchronized (O2I.this)
                {
                    mClosed = true;
                    O2I.this.notifyAll();
                }
            }
        };

        private final InputStream mReadEnd = new InputStream()
        {
            public int read() throws IOException
            {
                byte[] one = new byte[1];
                return -1 == read(one, 0, 1) ? -1 : one[0] & 0xFF;
            }

            public int read(byte[] bytes, int offset, int length) throws IOException
            {
                return take(bytes, offset, length);
            }

            public int available()
            {
                synchronized (O2I.this)
                {
                    return mCount;
                }
            }
        };

        public InputStream getInputStream()
        {
            return mReadEnd;
        }

        public synchronized void setStop()
        {
            mStopped = true;
            notifyAll();
        }

        private synchronized void put(byte[] bytes, int offset, int length) throws IOException
        {
            while (0 < length)
            {
                if (mStopped || mClosed)
                    throw new IOException("The pipeline stage has stopped.");
                int capacity = Math.max(1, mBufferCount * mBufferSize);
                if (mBuffer.length < capacity && mCount == mBuffer.length)
                {
                    byte[] grown = new byte[Math.min(capacity, Math.max(4096, 2 * mBuffer.length))];
                    for (int i = 0; i < mCount; i++)
                        grown[i] = mBuffer[(mStart + i) % mBuffer.length];
                    mBuffer = grown;
                    mStart = 0;
                }
                if (mCount == mBuffer.length)
                {
                    waitHere();
                    continue;
                }
                int end = (mStart + mCount) % mBuffer.length;
                int n = Math.min(length, Math.min(mBuffer.length - mCount, mBuffer.length - end));
                System.arraycopy(bytes, offset, mBuffer, end, n);
                mCount += n;
                offset += n;
                length -= n;
                notifyAll();
            }
        }

        private synchronized int take(byte[] bytes, int offset, int length) throws IOException
        {
            if (0 == length)
                return 0;
            while (0 == mCount)
            {
                if (mStopped || mClosed)
                    return -1;
                waitHere();
            }
            int n = Math.min(length, Math.min(mCount, mBuffer.length - mStart));
            System.arraycopy(mBuffer, mStart, bytes, offset, n);
            mStart = (mStart + n) % mBuffer.length;
            mCount -= n;
            notifyAll();
            return n;
        }

        private void waitHere() throws IOException
        {
            try
            {
                wait();
            }
            catch (InterruptedException ex)
            {
                Thread.currentThread().interrupt();
                throw new java.io.InterruptedIOException("The pipeline stage was interrupted.");
            }
        }
    }
}
