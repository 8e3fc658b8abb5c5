/*
 * Checks scoped member expressions. A MemberScope selects members per dimension, and a
 * ScopedExpression computes its member only for cells of that scope, with a leafFeature of LEAF or
 * NOT_LEAF. The tests cover Bonus scoped to Q1 months, NOT_LEAF scopes with and without FOREAS,
 * the self-data flag on ancestors, and which G leaves set functions such as LeafDescendants and
 * Siblings put in scope.
 */
package kd.epm.eb.algo.olap;

import static kd.epm.eb.algo.olap.TestDb.eq;
import static org.junit.Assert.*;

import kd.epm.eb.algo.olap.impl.MemberImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class ScopeTest {
    /**
     * The Cube tag is left open. P is a time dimension with year, quarter and month levels.
     */
    static final String DIMS = "<Dimension name=\"A\" table=\"dim_a\" keyColumn=\"id\" parentColumn=\"parent_id\" nameColumn=\"name\"/>"
            + "<Dimension name=\"P\" table=\"dim_p\" keyColumn=\"id\" parentColumn=\"parent_id\" nameColumn=\"name\" type=\"TimeDimension\">"
            + "<Level name=\"Year\" levelType=\"2\"/> <Level name=\"Quarter\" levelType=\"3\"/> <Level name=\"Month\" levelType=\"5\"/>"
            + "</Dimension><Cube name=\"Budget\" table=\"fact\"><DimensionUsage name=\"A\" foreignKey=\"a_id\"/>"
            + "<DimensionUsage name=\"P\" foreignKey=\"p_id\"/><Measure name=\"amount\" column=\"amount\" aggregator=\"sum\"/>";
    /**
     * Bonus is Revenue * 0.1 only for cells of the bonusMonths scope, which is Bonus by the months
     * of Q1. Margin is unscoped.
     */
    static final String JOB = DIMS + "<MemberScope name=\"bonusMonths\">"
            + "<DimensionMembers dimension=\"A\" expression=\"[A].[Total].[Bonus]\"/>"
            + "<DimensionMembers dimension=\"P\" expression=\"[P].[2024].[Q1].Children\"/></MemberScope>"
            + "<MemberExpression uniqueName=\"[A].[Margin]\"><Expression>[A].[Total].[Revenue] - [A].[Total].[Cost]</Expression></MemberExpression>"
            + "<MemberExpression uniqueName=\"[A].[Total].[Bonus]\"><ScopedExpression scope=\"bonusMonths\" leafFeature=\"LEAF\">"
            + "<Expression>[A].[Total].[Revenue] * 0.1</Expression></ScopedExpression></MemberExpression></Cube>";
    /**
     * Leaves of G relative to [A].[G]. Character 5 of each is its letter, which
     * setFunctionsDecideScopedCells matches against the expected letters.
     */
    static final String[] LEAVES = {"[X].[a]", "[X].[b]", "[X].[c]", "[Y].[d]", "[Y].[e]"};
    TestDb db;

    @Before
    public void setUp() throws Exception {
        db = new TestDb("create table dim_a (id int, parent_id int, name varchar(20), datasetid bigint)",
                "create table dim_p (id int, parent_id int, name varchar(20))",
                "create table fact (a_id int, p_id int, amount decimal(12, 2))");
        // Rows 20 to 27 build G with X (a, b, c) and Y (d, e). The leaves carry datasetid 7 or 8,
        // and Y itself has 8.
        db.insert("dim_a", new Object[] {1, null, "Total", null}, new Object[] {2, 1, "Revenue", null},
                new Object[] {3, 1, "Cost", null}, new Object[] {4, 1, "Bonus", null}, new Object[] {5, null, "Margin", null},
                new Object[] {20, null, "G", null}, new Object[] {21, 20, "X", null}, new Object[] {22, 21, "a", 7L},
                new Object[] {23, 21, "b", 8L}, new Object[] {24, 21, "c", 7L}, new Object[] {25, 20, "Y", 8L},
                new Object[] {26, 25, "d", 7L}, new Object[] {27, 25, "e", 8L});
        db.insert("dim_p", new Object[] {10, null, "2024"}, new Object[] {11, 10, "Q1"}, new Object[] {12, 11, "Jan"},
                new Object[] {13, 11, "Feb"}, new Object[] {14, 11, "Mar"}, new Object[] {15, 10, "Q2"},
                new Object[] {16, 15, "Apr"});
        db.insert("fact", new Object[] {2, 12, 100}, new Object[] {2, 13, 200}, new Object[] {2, 16, 400},
                new Object[] {3, 12, 40}, new Object[] {3, 13, 50}, new Object[] {3, 16, 60});
    }

    @After
    public void tearDown() throws Exception {
        db.close();
    }

    Object v(String a, String p) {
        return db.value("[A]." + a, "[P].[2024]" + p);
    }

    @Test
    public void bonusIsScopedToQ1Months() throws Exception {
        db.build(JOB, new OlapConfig());
        String b = "[Total].[Bonus]";
        // In scope, Bonus is 10% of Revenue: Jan 10, Feb 20, and Mar 0, as Mar's missing Revenue
        // counts as zero. Q1 and 2024 sum the months to 30, and Apr, outside the scope, has no
        // value.
        eq(10, v(b, ".[Q1].[Jan]"));
        eq(20, v(b, ".[Q1].[Feb]"));
        eq(0, v(b, ".[Q1].[Mar]"));
        eq(30, v(b, ".[Q1]"));
        eq(30, v(b, ""));
        assertNull(v(b, ".[Q2].[Apr]"));
        // Total by Q1 includes the scoped Bonus: 300 + 90 + 30 = 420.
        eq(420, v("[Total]", ".[Q1]"));
        // The stats must not report P's members as trimmed, even though Mar has no facts.
        assertFalse(db.stats.toString(), db.stats.toString().contains("members of P"));
    }

    @Test
    public void notLeafScopeDrilledWithForeas() throws Exception {
        OlapConfig config = new OlapConfig();
        config.FOREAS = true;
        // The scope covers 2024's children with NOT_LEAF, and Total's expression there is Revenue
        // * 2.
        db.build(DIMS + "<MemberScope name=\"q\"><DimensionMembers dimension=\"P\" expression=\"[P].[2024].Children\"/>"
                + "</MemberScope><MemberExpression uniqueName=\"[A].[Total]\"><ScopedExpression scope=\"q\" leafFeature=\"NOT_LEAF\">"
                + "<Expression>[A].[Total].[Revenue] * 2</Expression></ScopedExpression></MemberExpression></Cube>", config);
        // Q1 is 300 * 2 = 600, Jan keeps its plain 100 + 40 = 140, and 2024 sums Q1's 600 and Q2's
        // 400 * 2 = 800 to 1400.
        eq(600, v("[Total]", ".[Q1]"));
        eq(140, v("[Total]", ".[Q1].[Jan]"));
        eq(1400, v("[Total]", ""));
    }

    @Test
    public void cachedChildCountsInForeasDrill() throws Exception {
        OlapConfig config = new OlapConfig();
        config.FOREAS = true;
        // The leafFeature attribute is removed, and Bonus becomes Revenue + 1.
        db.build(JOB.replace("leafFeature=\"LEAF\"", "").replace("* 0.1", "+ 1"), config);
        eq(101, v("[Total].[Bonus]", ".[Q1].[Jan]"));
        // Jan is 100 + 1. Q1 sums Jan 101, Feb 201 and Mar 0 + 1 to 303.
        eq(303, v("[Total].[Bonus]", ".[Q1]"));
    }

    @Test
    public void notLeafScopeWithoutForeasLeavesCellsAboveToCubeData() throws Exception {
        String body = DIMS + "<MemberScope name=\"plan\"><DimensionMembers dimension=\"A\" expression=\"[A].[Total].[Revenue]\"/>"
                + "<DimensionMembers dimension=\"P\" expression=\"[P].[2024].[Q1]\"/></MemberScope><MemberExpression uniqueName="
                + "\"[A].[Total].[Revenue]\"><ScopedExpression scope=\"plan\" leafFeature=\"NOT_LEAF\"><Expression>999</Expression>"
                + "</ScopedExpression></MemberExpression></Cube>";
        // a build for each cell, as the roll-up to 2024 reads Q1 from the cache
        db.build(body, new OlapConfig());
        // Revenue for 2024 keeps its plain 100 + 200 + 400 = 700, while Q1 alone takes 999.
        eq(700, v("[Total].[Revenue]", ""));
        db.build(body, new OlapConfig());
        eq(999, v("[Total].[Revenue]", ".[Q1]"));
    }

    @Test
    public void selfDataFlagReachesAncestorsWithoutData() throws Exception {
        db.build(DIMS + "</Cube>", new OlapConfig());
        ((MemberImpl) db.member("[A].[G].[X].[a]")).setHasSelfData(true);
        // Only the leaf a is flagged, yet its parent X and grandparent G both report children with
        // self data.
        assertTrue(db.member("[A].[G].[X]").childrenHasSelfData());
        assertTrue(db.member("[A].[G]").childrenHasSelfData());
    }

    @Test
    public void setFunctionsDecideScopedCells() throws Exception {
        // Each case pairs a scope expression for A with the letters of the G leaves it must cover.
        String[][] cases = {{"LeafDescendants([A].[G].[X], \"7\")", "ac"}, {"LeafDescendants([A].[G].[X], \"0\")", "abc"},
                {"LeafDescendants([A].[G].[Y], \"7\")", "e"}, {"ILeafDescendants([A].[G].[X].[a])", "a"},
                {"LeafDescendants([A].[G].[X].[a])", ""}, {"Siblings([A].[G].[X].[a])", "c"},
                {"ISiblings([A].[G].[X].[a])", "ac"}, {"AllLeafDescendants([A].[G].Children)", "abce"}};
        for (String[] c : cases) {
            // The expression goes into an XML attribute, so its double quotes are escaped.
            StringBuilder body = new StringBuilder(DIMS).append("<MemberScope name=\"s\"><DimensionMembers dimension=\"A\" expression=\"")
                    .append(c[0].replace("\"", "&quot;")).append("\"/><DimensionMembers dimension=\"P\" expression=\"[P].[2024].[Q1].Children\"/></MemberScope>");
            for (String leaf : LEAVES) {
                body.append("<MemberExpression uniqueName=\"[A].[G].").append(leaf).append("\"><ScopedExpression scope=\"s\" leafFeature=\"LEAF\">")
                        .append("<Expression>1000</Expression></ScopedExpression></MemberExpression>");
            }
            // The cube is rebuilt for each case on the same tables.
            db.build(body + "</Cube>", new OlapConfig());
            for (String leaf : LEAVES) {
                Object value = v("[G]." + leaf, ".[Q1].[Jan]");
                boolean in = c[1].indexOf(leaf.charAt(5)) >= 0;
                // G's leaves have no facts, so a leaf reads 1000 at Jan only when the scope covers
                // it, and null otherwise.
                assertEquals(c[0] + " " + leaf, in, value != null);
                if (in) {
                    eq(1000, value);
                }
            }
        }
    }
}
