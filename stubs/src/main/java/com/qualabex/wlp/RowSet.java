package com.qualabex.wlp;

/**
 * Stand-in for the host server's API (see README): a table of cells addressed by 0-based row and
 * column, made by the WLPBase factories.
 */
public interface RowSet
{
    int getRowCount();

    int getColumnCount();

    Object getObject(int row, int column);

    void setObject(int row, int column, Object value);
}
