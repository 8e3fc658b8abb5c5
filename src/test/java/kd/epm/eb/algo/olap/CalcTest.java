/*
 * Builds a cube whose A dimension carries member expressions and checks the computed values. It
 * covers arithmetic members, a computed child inside Total, Aggregate over a set, a LEAF leaf
 * feature, null operands, and the errors raised by self-reference and bad expressions.
 */
package kd.epm.eb.algo.olap;

import static kd.epm.eb.algo.olap.TestDb.eq;
import static org.junit.Assert.*;


import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class CalcTest {
    static final String R = "[A].[Total].[Revenue]", C = "[A].[Total].[Cost]";
    /**
     * The Cube tag is left open after the Margin expression, so each test appends more
     * MemberExpression elements and then closes it.
     */
    static final String CUBE = "<Dimension name=\"A\" table=\"dim_a\" keyColumn=\"id\" parentColumn=\"parent_id\" nameColumn=\"name\"/>"
            + "<Dimension name=\"P\" table=\"dim_p\" keyColumn=\"id\" parentColumn=\"parent_id\" nameColumn=\"name\"/>"
            + "<Cube name=\"B\" table=\"fact\"><DimensionUsage name=\"A\" foreignKey=\"a_id\"/>"
            + "<DimensionUsage name=\"P\" foreignKey=\"p_id\"/><Measure name=\"amount\" column=\"amount\" aggregator=\"sum\"/>"
            + me("[A].[Margin]", R + " - " + C, "ALL");
    TestDb db;

    static String me(String member, String exp, String leaf) {
        return "<MemberExpression uniqueName=\"" + member + "\" leafFeature=\"" + leaf + "\"><Expression>" + exp
                + "</Expression></MemberExpression>";
    }

    @Before
    public void setUp() throws Exception {
        db = new TestDb("create table dim_a (id int, parent_id int, name varchar(20))",
                "create table dim_p (id int, parent_id int, name varchar(20))",
                "create table fact (a_id int, p_id int, amount decimal(12, 2))");
        // Margin, Agg, Plan, Sq and Loop are root members for the expressions. Of these, only Plan
        // (id 7) has facts: 1 in Jan and 2 in Feb.
        db.insert("dim_a", new Object[] {1, null, "Total"}, new Object[] {2, 1, "Revenue"}, new Object[] {3, 1, "Cost"},
                new Object[] {4, 1, "Bonus"}, new Object[] {5, null, "Margin"}, new Object[] {6, null, "Agg"},
                new Object[] {7, null, "Plan"}, new Object[] {8, null, "Sq"}, new Object[] {9, null, "Loop"});
        db.insert("dim_p", new Object[] {10, null, "2024"}, new Object[] {11, 10, "Q1"}, new Object[] {12, 11, "Jan"},
                new Object[] {13, 11, "Feb"}, new Object[] {14, 11, "Mar"}, new Object[] {15, 10, "Q2"},
                new Object[] {16, 15, "Apr"});
        db.insert("fact", new Object[] {2, 12, 100}, new Object[] {2, 13, 200}, new Object[] {2, 14, 300},
                new Object[] {2, 16, 400}, new Object[] {3, 12, 40}, new Object[] {3, 13, 50}, new Object[] {3, 16, 60},
                new Object[] {7, 12, 1}, new Object[] {7, 13, 2});
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    Object v(String a, String p) {
        return db.value("[A]." + a, "[P].[2024]" + p);
    }

    @Test
    public void marginIsRevenueMinusCost() throws Exception {
        db.build(CUBE + "</Cube>", new OlapConfig());
        // Margin is Revenue minus Cost at each period: Jan 100 - 40 = 60, Q1 600 - 90 = 510, and
        // 2024 1000 - 150 = 850.
        eq(60, v("[Margin]", ".[Q1].[Jan]"));
        eq(510, v("[Margin]", ".[Q1]"));
        eq(850, v("[Margin]", ""));
    }

    @Test
    public void childCalcAggregateLeafFeatureAndNulls() throws Exception {
        db.build(CUBE + me("[A].[Total].[Bonus]", R + " * 0.1", "ALL") + me("[A].[Agg]", "Aggregate([A].[Total].Children)", "ALL")
                + me("[A].[Plan]", R + " * 2", "LEAF") + me("[A].[Sq]", C + " * " + C, "ALL") + "</Cube>", new OlapConfig());
        // Bonus is Revenue * 0.1, so Total by Apr is 400 + 60 + 40 = 500, and Agg over Total's
        // children gives the same. For Q1, Agg is 600 + 90 + 60 = 750.
        eq(500, v("[Total]", ".[Q2].[Apr]"));
        eq(500, v("[Agg]", ".[Q2].[Apr]"));
        eq(750, v("[Agg]", ".[Q1]"));
        // Plan's LEAF expression gives 100 * 2 at Jan, but at Q1 the stored facts 1 + 2 are read
        // instead.
        eq(200, v("[Plan]", ".[Q1].[Jan]"));
        eq(3, v("[Plan]", ".[Q1]"));
        // Cost has no Mar fact, so it counts as zero in Margin (300 - 0). Sq, with both operands
        // null, stays null.
        eq(300, v("[Margin]", ".[Q1].[Mar]"));
        eq(1600, v("[Sq]", ".[Q1].[Jan]"));
        assertNull(v("[Sq]", ".[Q1].[Mar]"));
    }

    @Test
    public void loopAndBadExpressions() throws Exception {
        OlapConfig config = new OlapConfig();
        config.checkLoopDependence = true;
        // Loop refers to itself, so with checkLoopDependence set, evaluation must fail with a
        // recursion message.
        db.build(CUBE + me("[A].[Loop]", "[A].[Loop] + 1", "ALL") + "</Cube>", config);
        try {
            v("[Loop]", ".[Q1].[Jan]");
            fail();
        } catch (OlapException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("recursive invoked"));
        }
        // Each pair is a bad expression and a word its build error must contain: an unknown
        // member, an unknown function, and Aggregate given an extra argument.
        for (String[] bad : new String[][] {{R + " + [A].[Nope]", "[A].[Nope]"}, {"Foo(" + R + ")", "Foo"},
                {"Aggregate([A].[Total].Children, 1)", "Aggregate"}}) {
            try {
                db.build(CUBE + me("[A].[Agg]", bad[0], "ALL") + "</Cube>", new OlapConfig());
                fail(bad[0]);
            } catch (OlapException e) {
                assertTrue(e.getMessage(), e.getMessage().contains(bad[1]));
            }
        }
    }
}
