package kd.epm.eb.algo.olap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;

import kd.epm.eb.algo.olap.def.SchemaDef;
import kd.epm.eb.algo.olap.def.SchemaLoader;
import kd.epm.eb.algo.olap.impl.Stats;
import kd.epm.eb.algo.olap.mdx.Evaluator;

/**
 * An in-memory H2 database for one test, and the cube built over it.
 */
public class TestDb implements AutoCloseable {
    private static int count;

    public final String url = "jdbc:h2:mem:test" + (++count);
    public final Connection connection;
    public final Stats stats = new Stats();
    public Database database;
    public Evaluator evaluator;

    /**
     * Opens the database and runs the statements (the tables' DDL).
     */
    public TestDb(String... sql) throws Exception {
        connection = DriverManager.getConnection(url);
        try (Statement st = connection.createStatement()) {
            for (String s : sql) {
                st.execute(s);
            }
        }
    }

    /**
     * Inserts the rows into the table, their values as parameters.
     */
    public TestDb insert(String table, Object[]... rows) throws Exception {
        String marks = "?" + ",?".repeat(rows[0].length - 1);
        try (PreparedStatement ps = connection.prepareStatement("insert into " + table + " values (" + marks + ")")) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }
        return this;
    }

    /**
     * The schema's body, put in a Schema element whose url is this database.
     */
    public SchemaDef schema(String body) {
        String xml = "<Schema name=\"test\" url=\"" + url + "\">" + body + "</Schema>";
        return SchemaLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    public TestDb build(String body, OlapConfig config) throws Exception {
        database = Engine.build(schema(body), config, stats);
        evaluator = database.createEvaluator();
        return this;
    }

    public Member member(String uniqueName) {
        return evaluator.getSchemaReader().getMemberByUniqueName(uniqueName);
    }

    /**
     * The value of the cell at the members named, one per cube dimension in the cube's order.
     */
    public Object value(String... uniqueNames) {
        Member[] tuple = new Member[uniqueNames.length];
        for (int i = 0; i < tuple.length; i++) {
            tuple[i] = member(uniqueNames[i]);
        }
        return evaluator.push(tuple).evaluateCurrent();
    }

    /**
     * The value is the number expected.
     */
    public static void eq(int expected, Object v) {
        assertNotNull(v);
        assertEquals(expected + " vs " + v, 0, new BigDecimal(expected).compareTo((BigDecimal) v));
    }

    @Override
    public void close() throws Exception {
        connection.close();
    }
}
