/*
 * Wraps a statement and its open result set, turning each SQLException into an OlapException that
 * keeps the cause.
 */
package kd.epm.eb.algo.olap.dbsource;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;

import kd.epm.eb.algo.olap.OlapException;

/**
 * The rows of one table, read forward.
 */
public class Table {
    private final Statement statement;
    private final ResultSet rs;

    /**
     * Package-private, so TableManager creates each Table from a statement and the result of its
     * query.
     */
    Table(Statement statement, ResultSet rs) {
        this.statement = statement;
        this.rs = rs;
    }

    /**
     * False when no row is left.
     */
    public boolean next() throws OlapException {
        try {
            return rs.next();
        } catch (SQLException e) {
            throw new OlapException("Unable to read the next row.", e);
        }
    }

    /**
     * Reads the column by label from the current row, so next() must have returned true first.
     */
    public Object getObject(String column) throws OlapException {
        try {
            return rs.getObject(column);
        } catch (SQLException e) {
            throw new OlapException("Unable to read column " + column + ".", e);
        }
    }

    /**
     * The column labels, in the table's order.
     */
    public String[] getColumnLabels() throws OlapException {
        try {
            ResultSetMetaData md = rs.getMetaData();
            String[] labels = new String[md.getColumnCount()];
            for (int i = 0; i < labels.length; i++) {
                // JDBC counts columns from 1, so label i+1 goes to slot i.
                labels[i] = md.getColumnLabel(i + 1);
            }
            return labels;
        } catch (SQLException e) {
            throw new OlapException("Unable to read the columns.", e);
        }
    }

    public void close() throws OlapException {
        try {
            // The result set is closed before the statement that produced it.
            rs.close();
            statement.close();
        } catch (SQLException e) {
            throw new OlapException("Unable to close the table.", e);
        }
    }
}
