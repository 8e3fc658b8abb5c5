/*
 * Builds small cubes from in-memory tables and checks rolled-up cell values, fact-row merging and
 * rejection, member weights and aggregation flags, connection cleanup after a failed build, count
 * measures with member properties, and which cube-data class the factory picks. Each test goes
 * through db: it creates the three tables, loads dim_a rows from a, the periods P and facts F plus
 * any extra fact rows, then builds with the given config and aggregator. Every database opened is
 * kept in dbs and closed after the test.
 */
package kd.epm.eb.algo.olap;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.cubedata.BigCubeData;
import kd.epm.eb.algo.olap.cubedata.CubeDataFactory;
import kd.epm.eb.algo.olap.cubedata.NewCubeData;
import kd.epm.eb.algo.olap.cubedata.OnlyRollupCubeData;
import kd.epm.eb.algo.olap.dbsource.TableManager;
import kd.epm.eb.algo.olap.def.SchemaDef;
import kd.epm.eb.algo.olap.impl.BuildContext;
import kd.epm.eb.algo.olap.impl.CubeBuilder;
import kd.epm.eb.algo.olap.impl.CubeImpl;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.SchemaImpl;
import kd.epm.eb.algo.olap.impl.SchemaReaderImpl;
import kd.epm.eb.algo.olap.impl.Stats;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.SchemaReader;

import org.junit.After;
import org.junit.Test;

public class BuildTest {
    static final String T = "[A].[Total]", R = T + ".[Revenue]", C = T + ".[Cost]";
    static final String Y = "[P].[2024]", Q1 = Y + ".[Q1]", JAN = Q1 + ".[Jan]", FEB = Q1 + ".[Feb]";
    /**
     * TOTAL, REV and COST are row indexes into the dim_a rows made by a. WEIGHT through IGNORE are
     * column indexes into those rows, in the order of the dim_a table columns.
     */
    static final int TOTAL = 0, REV = 1, COST = 2, WEIGHT = 3, DISABLE = 4, VISIBLE = 5, IGNORE = 6;
    /**
     * dim_p rows as (id, parent_id, name): 2024 holds Q1 (Jan, Feb, Mar) and Q2 (Apr).
     */
    static final Object[][] P = {{10, null, "2024"}, {11, 10, "Q1"}, {12, 11, "Jan"}, {13, 11, "Feb"},
            {14, 11, "Mar"}, {15, 10, "Q2"}, {16, 15, "Apr"}};
    /**
     * Fact rows as (a_id, p_id, amount): Revenue 100, 200, 400 in Jan, Feb, Apr and Cost 40, 60 in
     * Jan, Apr. Total for 2024 is therefore 800, and Mar has no fact.
     */
    static final Object[][] F = {{2, 12, 100}, {2, 13, 200}, {2, 16, 400}, {3, 12, 40}, {3, 16, 60}};
    final List<TestDb> dbs = new ArrayList<>();

    /**
     * The tag is left open so callers can close it with /> or add attributes and Level children.
     */
    static String dim(String name, String table) {
        return "<Dimension name=\"" + name + "\" table=\"" + table
                + "\" keyColumn=\"id\" parentColumn=\"parent_id\" nameColumn=\"name\"";
    }

    static String use(String name, String key) {
        return "<DimensionUsage name=\"" + name + "\" foreignKey=\"" + key + "\"/>";
    }

    /** A and P (a time dimension), a third dimension B over dim_p when b. */
    static String body(String agg, boolean b) {
        return dim("A", "dim_a") + "/>" + dim("P", "dim_p") + " type=\"TimeDimension\"><Level name=\"Y\" levelType=\"2\"/>"
                + "<Level name=\"Q\" levelType=\"3\"/><Level name=\"M\" levelType=\"5\"/></Dimension>"
                + (b ? dim("B", "dim_p") + "/>" : "") + "<Cube name=\"C\" table=\"fact\">" + use("A", "a_id")
                + use("P", "p_id") + (b ? use("B", "p_id") : "") + "<Measure name=\"m\" column=\"amount\" aggregator=\""
                + agg + "\"/></Cube>";
    }

    /** Rows of dim_a; set holds (row, column, value) triples. */
    static Object[][] a(Object... set) {
        Object[][] rows = {{1, null, "Total", null, null, null, null}, {2, 1, "Revenue", null, null, null, null},
                {3, 1, "Cost", null, null, null, null}};
        for (int i = 0; i < set.length; i += 3) {
            // Each triple overwrites one cell; for example, a(COST, WEIGHT, -1) sets Cost's weight
            // column to -1.
            rows[(Integer) set[i]][(Integer) set[i + 1]] = set[i + 2];
        }
        return rows;
    }

    /**
     * Each flag names a public boolean field of OlapConfig, set through reflection; an unknown
     * name throws NoSuchFieldException.
     */
    static OlapConfig cfg(String... flags) throws Exception {
        OlapConfig c = new OlapConfig();
        for (String f : flags) {
            OlapConfig.class.getField(f).setBoolean(c, true);
        }
        return c;
    }

    /** The tables filled with dim_a rows a, P, and F then more facts; built with config c. */
    TestDb db(OlapConfig c, String agg, Object[][] a, Object[]... more) throws Exception {
        TestDb db = new TestDb(
                "create table dim_a (id int, parent_id int, name varchar(20), weight int, disableAgg int, visible varchar(5), ignore boolean)",
                "create table dim_p (id int, parent_id int, name varchar(20))",
                "create table fact (a_id int, p_id int, amount decimal(12, 2))");
        dbs.add(db);
        db.insert("dim_a", a).insert("dim_p", P).insert("fact", F);
        if (more.length > 0) {
            db.insert("fact", more);
        }
        return db.build(body(agg, false), c);
    }

    static void eq(String expected, TestDb db, String a, String p) {
        Object v = db.value(a, p);
        if (expected == null) {
            assertNull(a + p, v);
        } else {
            // Values are compared as BigDecimal with compareTo, so an expected 100 matches a
            // stored 100.00 from the decimal(12, 2) column.
            assertTrue(a + p + "=" + v, v != null && new BigDecimal(expected).compareTo(new BigDecimal(v.toString())) == 0);
        }
    }

    @After
    public void close() throws Exception {
        for (TestDb db : dbs) {
            db.close();
        }
    }

    @Test
    public void buildsAndReadsRolledUpCells() throws Exception {
        TestDb db = db(null, "sum", a());
        eq("100", db, R, JAN);
        eq("800", db, T, Y);
        eq(null, db, C, FEB);
        // A second cube is built straight from the schema with buildWithoutCheck. Total by 2024 is
        // then read by pushing those two members onto a fresh evaluator.
        Evaluator e = Engine.buildWithoutCheck(db.schema(body("sum", false)), new HashMap(), new OlapConfig(), new Stats())
                .createEvaluator();
        SchemaReader r = e.getSchemaReader();
        assertEquals(0, new BigDecimal("800").compareTo((BigDecimal) e.push(new Member[] {
                r.getMemberByUniqueName(T), r.getMemberByUniqueName(Y)}).evaluateCurrent()));
    }

    @Test
    public void factRowsMergeSkipAndTrim() throws Exception {
        // The row (2, 12, 5) adds to Revenue by Jan, giving 105. The row with a_id 99 has no dim_a
        // member.
        TestDb db = db(null, "sum", a(), new Object[] {2, 12, 5}, new Object[] {99, 12, 7});
        eq("105", db, R, JAN);
        eq("805", db, T, Y);
        String stats = db.stats.toString();
        // The unknown a_id counts as one error row and is left out, so Total for 2024 is 800 + 5 =
        // 805. The stats report P trimmed from seven members to six (Mar alone has no facts) and
        // no trim of A.
        assertTrue(stats, stats.contains("errorRows=1"));
        assertTrue(stats, stats.contains("Trim dimension members of P from 7 to 6"));
        assertFalse(stats, stats.contains("members of A"));
        // With useLastData, the later row replaces the earlier 100 for Revenue by Jan instead of
        // adding to it, giving 5.
        eq("5", db(cfg("useLastData"), "sum", a(), new Object[] {2, 12, 5}), R, JAN);
        assertFalse(db(null, "sum", a()).stats.toString().contains("errorRows"));
    }

    @Test
    public void weightDisableAggAndSelfData() throws Exception {
        TestDb db = db(null, "sum", a(COST, WEIGHT, -1));
        // Cost's weight of -1 subtracts it in roll-ups: Total by Jan is 100 - 40 = 60, and Total
        // by 2024 is 700 - 100 = 600.
        eq("60", db, T, JAN);
        eq("600", db, T, Y);
        db = db(null, "sum", a(TOTAL, DISABLE, 1));
        // With disableAgg on Total, Total has no value while its children keep theirs.
        eq(null, db, T, JAN);
        eq("100", db, R, JAN);
        eq("700", db, R, Y);
        Object[] self = {1, 12, 1000};
        // The self row puts 1000 on Total itself at Jan. useSelfData takes that value alone,
        // supportSelfData adds it to the children's 140, and the default config ignores it.
        eq("1000", db(cfg("useSelfData"), "sum", a(), self), T, JAN);
        eq("1140", db(cfg("supportSelfData"), "sum", a(), self), T, JAN);
        eq("140", db(cfg(), "sum", a(), self), T, JAN);
    }

    @Test
    public void failedBuildClosesItsConnection() throws Exception {
        TestDb db = db(null, "sum", a());
        SchemaDef bad = db.schema(body("sum", false).replace("column=\"amount\"", "column=\"amt\""));
        // The measure column amt does not exist in the fact table, so the build fails.
        assertThrows(OlapException.class, () -> Engine.build(bad, null, null));
        ResultSet rs = db.connection.createStatement().executeQuery("select count(*) from information_schema.sessions");
        assertTrue(rs.next());
        // Only the test's own session may remain, so the failed build must have closed the
        // connection it opened.
        assertEquals(1, rs.getInt(1));
    }

    @Test
    public void countAndMemberApi() throws Exception {
        // With a count aggregator, Revenue by Jan counts two rows (100 and the extra 5), and Total
        // by 2024 counts all six fact rows. Total's visible column is false and Revenue's ignore
        // column is true.
        TestDb db = db(null, "count", a(TOTAL, VISIBLE, "false", REV, IGNORE, true), new Object[] {2, 12, 5});
        eq("2", db, R, JAN);
        eq("6", db, T, Y);
        // A quarter's caption carries its year (2024Q1), while a month's caption is just its name.
        assertEquals("2024Q1", db.member(Q1).getCaption());
        assertEquals("Jan", db.member(JAN).getCaption());
        assertFalse(db.member(R).isVisible());
        assertTrue(db.member(JAN).isVisible());
        Member cost = db.member(C);
        // Cost is Total's second child. With ignored members skipped it comes first and is Total's
        // only child.
        assertEquals(1, cost.getOrdinal());
        assertEquals(0, cost.getOrdinalIgnoreInv());
        IMemberList kids = db.member(T).getChildMembersIgnoreInv();
        assertEquals(1, kids.size());
        assertSame(cost, kids.get(0));
    }

    @Test
    public void cubeDataFactoryPicksTheKind() throws Exception {
        TestDb db = db(null, "sum", a());
        // The default config yields NewCubeData, and onlyRollupCubes yields OnlyRollupCubeData.
        assertEquals(NewCubeData.class, db.database.getCubeData().getClass());
        assertEquals(OnlyRollupCubeData.class, db(cfg("onlyRollupCubes"), "sum", a()).database.getCubeData().getClass());
        // body with b set adds dimension B over dim_p, so this cube has three dimensions.
        SchemaDef def = db.schema(body("sum", true));
        OlapConfig c = cfg("onlyRollupCubes");
        Stats s = new Stats();
        TableManager tm = CubeBuilder.getTableManager(def, new HashMap(), c, s);
        SchemaImpl schema = CubeBuilder.buildSchema(new BuildContext(tm, c), def, true, s);
        tm.close();
        CubeImpl cube = schema.getCube();
        for (DimensionImpl d : cube.dims) {
            // Every dimension's memberCount is forced to this size. With onlyRollupCubes still
            // set, the factory must then choose BigCubeData.
            d.memberCount = 2097151;
        }
        assertEquals(BigCubeData.class, CubeDataFactory.createCubeData(
                new MetadataAPIImpl(new SchemaReaderImpl(schema, null)), cube, c, s).getClass());
    }
}
