package com.qualabex.wlp;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Stand-in for the host server's API (see README): the RowSet factories and the client's type codes.
 */
public class WLPBase
{
    /** Type codes that a client sends as Octet cells; the index is the code. */
    private static final Class<?>[] TYPE_CODES = { null, String.class, Long.class, Boolean.class, Date.class };

    /**
     * @return a RowSet of exactly rowCount rows, every cell null; writes outside it fail
     */
    public static RowSet newFixedRowSet(int rowCount, Class<?>[] columnTypes)
    {
        return new Table(columnTypes.length, rowCount, false);
    }

    /**
     * @return a RowSet of no rows that grows to the highest row written
     */
    public static RowSet newExpandingRowSet(Class<?>[] columnTypes)
    {
        return new Table(columnTypes.length, 0, true);
    }

    /**
     * @return the class of a client type code: 1 String, 2 Long, 3 Boolean, 4 Date; null for others
     */
    public static Class<?> cTypeToClass(int typeCode)
    {
        return 0 <= typeCode && typeCode < TYPE_CODES.length ? TYPE_CODES[typeCode] : null;
    }

    private static final class Table implements RowSet
    {
        private final int mColumns;
        private final boolean mExpanding;
        private final List<Object[]> mRows = new ArrayList<Object[]>();

        Table(int columns, int rows, boolean expanding)
        {
            mColumns = columns;
            mExpanding = expanding;
            for (int i = 0; i < rows; i++)
                mRows.add(new Object[columns]);
        }

        public synchronized int getRowCount()
        {
            return mRows.size();
        }

        public int getColumnCount()
        {
            return mColumns;
        }

        public synchronized Object getObject(int row, int column)
        {
            return mRows.get(row)[column];
        }

        public synchronized void setObject(int row, int column, Object value)
        {
            if (mExpanding && 0 <= column && column < mColumns)
            {
                while (mRows.size() <= row)
                    mRows.add(new Object[mColumns]);
            }
            mRows.get(row)[column] = value;
        }

        public synchronized String toString()
        {
            return "RowSet[" + mRows.size() + "x" + mColumns + "]";
        }
    }
}
