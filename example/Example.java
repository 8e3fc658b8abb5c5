/*
 * Fills an in-memory H2 database with two parent-child dimension tables and a fact table, loads
 * the schema from example/schema.xml and builds the cube twice from it. The first build, with
 * default switches, gives an evaluator that reads five cells, then the build statistics are
 * printed. The second build sets onlyRollupCubes and counts the cells its cube data iterates.
 */
import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Iterator;

import kd.epm.eb.algo.olap.Database;
import kd.epm.eb.algo.olap.Engine;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.def.SchemaDef;
import kd.epm.eb.algo.olap.def.SchemaLoader;
import kd.epm.eb.algo.olap.impl.Stats;
import kd.epm.eb.algo.olap.mdx.Evaluator;

/**
 * Builds the cube of example/schema.xml over an in-memory H2 database and prints some cells.
 */
public class Example {

    public static void main(String[] args) throws Exception {
        // the in-memory database lives while this connection is open
        try (Connection connection = DriverManager.getConnection("jdbc:h2:mem:demo")) {
            Statement st = connection.createStatement();
            st.execute("create table dim_a (id int, parent_id int, name varchar(20))");
            st.execute("create table dim_p (id int, parent_id int, name varchar(20))");
            st.execute("create table fact (a_id int, p_id int, amount decimal(12, 2))");
            // Roots have a null parent_id: dim_a has two roots, Total (over Revenue, Cost and
            // Bonus) and Margin; dim_p has one, 2024, with Q1 over Jan to Mar and Q2 over Apr.
            insert(connection, "insert into dim_a values (?, ?, ?)", new Object[][] {
                    {1, null, "Total"}, {2, 1, "Revenue"}, {3, 1, "Cost"}, {4, 1, "Bonus"}, {5, null, "Margin"}});
            insert(connection, "insert into dim_p values (?, ?, ?)", new Object[][] {
                    {10, null, "2024"}, {11, 10, "Q1"}, {12, 11, "Jan"}, {13, 11, "Feb"}, {14, 11, "Mar"},
                    {15, 10, "Q2"}, {16, 15, "Apr"}});
            // Revenue has 100, 200, 300 in Jan to Mar and 400 in Apr; Cost has 40, 50, 60 in Jan,
            // Feb and Apr; Bonus and Margin have no rows.
            insert(connection, "insert into fact values (?, ?, ?)", new Object[][] {
                    {2, 12, 100}, {2, 13, 200}, {2, 14, 300}, {2, 16, 400}, {3, 12, 40}, {3, 13, 50}, {3, 16, 60}});

            SchemaDef schema;
            try (InputStream in = new FileInputStream("example/schema.xml")) {
                schema = SchemaLoader.load(in);
            }
            Stats stats = new Stats();
            Database database = Engine.build(schema, new OlapConfig(), stats);
            Evaluator evaluator = database.createEvaluator();
            print(evaluator, "[A].[Total].[Revenue]", "[P].[2024].[Q1].[Jan]");
            print(evaluator, "[A].[Total]", "[P].[2024]");
            print(evaluator, "[A].[Margin]", "[P].[2024]");
            print(evaluator, "[A].[Total].[Bonus]", "[P].[2024].[Q1].[Jan]");
            print(evaluator, "[A].[Total].[Bonus]", "[P].[2024].[Q1]");
            System.out.print("Stats:\n" + stats);

            // A new config and Stats, so the first build's switches and statistics stay as they
            // were.
            OlapConfig rollup = new OlapConfig();
            rollup.onlyRollupCubes = true;
            Iterator<?> cells = Engine.build(schema, rollup, new Stats()).getCubeData().cellIterator();
            int count = 0;
            // next() sits in the update clause, so each cell is counted once before moving on.
            for (; cells.hasNext(); cells.next()) {
                count++;
            }
            System.out.println("Only-rollup cells: " + count);
        }
    }

    /**
     * Binds each row's values to the 1-based parameters in column order and runs one update per
     * row on the same statement.
     */
    private static void insert(Connection connection, String sql, Object[][] rows) throws Exception {
        try (PreparedStatement ps = connection.prepareStatement(sql)) {
            for (Object[] row : rows) {
                for (int i = 0; i < row.length; i++) {
                    ps.setObject(i + 1, row[i]);
                }
                ps.executeUpdate();
            }
        }
    }

    /**
     * Both unique names resolve through the evaluator's schema reader and are pushed as one tuple,
     * whose cell evaluateCurrent reads.
     */
    private static void print(Evaluator evaluator, String a, String p) {
        Member[] tuple = {evaluator.getSchemaReader().getMemberByUniqueName(a),
                evaluator.getSchemaReader().getMemberByUniqueName(p)};
        System.out.println(a + " x " + p + " = " + evaluator.push(tuple).evaluateCurrent());
    }
}
