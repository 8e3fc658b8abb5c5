/*
 * Holds one JDBC connection opened from the schema's URL and the tables queried through it, each a
 * full select on its own statement. A table stays registered until it is released or until
 * close(), which closes the registered tables and then the connection.
 */
package kd.epm.eb.algo.olap.dbsource;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.def.SchemaDef;
import kd.epm.eb.algo.olap.impl.Stats;

/**
 * Opens the tables of the schema's JDBC database; the params map gives the connection properties
 * (user, password, ...).
 */
public class TableManager {
    private final Connection connection;
    private final Map<String, Table> tables = new HashMap<String, Table>();

    public TableManager(SchemaDef def, Map params, OlapConfig config, Stats stats) throws SQLException {
        Properties props = new Properties();
        // A null map connects with no properties.
        if (params != null) {
            props.putAll(params);
        }
        connection = DriverManager.getConnection(def.url, props);
    }

    public Table getTable(String name) throws OlapException {
        try {
            Statement statement = connection.createStatement();
            // Each call opens a new statement, and the table is kept under its name so close() can
            // close it.
            Table table = new Table(statement, statement.executeQuery("select * from " + name));
            tables.put(name, table);
            return table;
        } catch (SQLException e) {
            throw new OlapException("Unable to read table " + name + ".", e);
        }
    }

    public void releaseTable(String name) {
        // Only drops the table from the map; the caller then closes it, since close() no longer
        // will.
        tables.remove(name);
    }

    /**
     * Closes the tables not yet released, then the connection.
     */
    public void close() throws SQLException {
        for (Table table : tables.values()) {
            table.close();
        }
        tables.clear();
        // The connection closes after its tables.
        connection.close();
    }
}
