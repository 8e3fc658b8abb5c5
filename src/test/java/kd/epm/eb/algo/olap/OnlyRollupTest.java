/*
 * Compares the cells an only-rollup build iterates with what the default evaluator returns. check
 * builds a two-dimension cube with onlyRollupCubes set and requires its cell iterator to yield
 * exactly the cells of CELLS, with sum or count values that also match db.value. sameAsDefault
 * builds one to three dimensions over one weighted hierarchy twice and collects the only-rollup
 * cells. It then walks every tuple of the default build and removes each match, so a missing,
 * extra or differing cell fails the test.
 */
package kd.epm.eb.algo.olap;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.epm.eb.algo.olap.impl.Stats;

import org.junit.Test;

public class OnlyRollupTest {
    private static final String T = "[A].[Total]", R = T + ".[Revenue]", C = T + ".[Cost]", E = T + ".[Empty]",
            Y = "[P].[2024]", Q1 = Y + ".[Q1]", JAN = Q1 + ".[Jan]", FEB = Q1 + ".[Feb]", Q2 = Y + ".[Q2]", APR = Q2 + ".[Apr]";
    // a cell, its sum, its count
    private static final Object[][] CELLS = {
            {R, JAN, 120, 2}, {R, FEB, 200, 1}, {R, Q1, 320, 3}, {R, Y, 320, 3},
            {T, JAN, 120, 2}, {T, FEB, 200, 1}, {T, Q1, 320, 3}, {T, Y, 360, 4},
            {C, APR, 40, 1}, {C, Q2, 40, 1}, {C, Y, 40, 1}, {T, APR, 40, 1}, {T, Q2, 40, 1}};

    /**
     * Empty has no fact rows, Jan holds two Revenue rows, and Q2 holds only Apr.
     */
    private static TestDb build(String agg, boolean rollup) throws Exception {
        TestDb db = new TestDb("create table dim_a (id int, parent_id int, name varchar(20))",
                "create table dim_p (id int, parent_id int, name varchar(20))",
                "create table fact (a_id int, p_id int, amount decimal(12, 2))")
                .insert("dim_a", new Object[] {1, null, "Total"}, new Object[] {2, 1, "Revenue"},
                        new Object[] {3, 1, "Cost"}, new Object[] {4, 1, "Empty"})
                .insert("dim_p", new Object[] {10, null, "2024"}, new Object[] {11, 10, "Q1"},
                        new Object[] {12, 11, "Jan"}, new Object[] {13, 11, "Feb"},
                        new Object[] {14, 10, "Q2"}, new Object[] {15, 14, "Apr"})
                .insert("fact", new Object[] {2, 12, 100}, new Object[] {2, 12, 20},
                        new Object[] {2, 13, 200}, new Object[] {3, 15, 40});
        OlapConfig config = new OlapConfig();
        config.onlyRollupCubes = rollup;
        // formatted fills %s with the table suffix, giving dim_a and dim_p.
        String dim = " table=\"dim_%s\" keyColumn=\"id\" parentColumn=\"parent_id\" nameColumn=\"name\"/>";
        return db.build("<Dimension name=\"A\"" + dim.formatted("a") + "<Dimension name=\"P\"" + dim.formatted("p")
                + "<Cube name=\"B\" table=\"fact\"><DimensionUsage name=\"A\" foreignKey=\"a_id\"/>"
                + "<DimensionUsage name=\"P\" foreignKey=\"p_id\"/>"
                + "<Measure name=\"amount\" column=\"amount\" aggregator=\"" + agg + "\"/></Cube>", config);
    }

    private static BigDecimal num(Object v) {
        return v == null ? null : new BigDecimal(v.toString());
    }

    private static void check(String agg, int col) throws Exception {
        try (TestDb db = build(agg, true)) {
            // got collapses any repeated key while size counts every iteration, so comparing both
            // with expected catches a cell yielded twice.
            Map<String, BigDecimal> got = new HashMap<>(), expected = new HashMap<>();
            int size = 0;
            for (Iterator<Cell> it = db.database.getCubeData().cellIterator(); it.hasNext(); size++) {
                Cell cell = it.next();
                Member[] m = cell.getMembers();
                assertEquals(2, m.length);
                got.put(m[0].getUniqueName() + " x " + m[1].getUniqueName(), num(cell.getValue()));
            }
            for (Object[] e : CELLS) {
                expected.put(e[0] + " x " + e[1], num(e[col]));
                // Each expected cell must also agree with the default evaluator's value for the
                // same pair.
                assertEquals(e[0] + " x " + e[1], 0, num(e[col]).compareTo(num(db.value((String) e[0], (String) e[1]))));
            }
            assertEquals(expected.keySet(), got.keySet());
            assertEquals(expected.size(), size);
            for (String k : expected.keySet()) {
                assertEquals(k, 0, expected.get(k).compareTo(got.get(k)));
            }
            // Empty exists as a member but has no cell, and Cost by Jan, with no facts, is null as
            // well.
            assertNotNull(db.member(E));
            assertNull(db.value(E, JAN));
            assertNull(db.value(E, Y));
            assertNull(db.value(C, JAN));
        }
    }

    @Test
    public void iteratesEveryRolledUpCellWithItsSum() throws Exception {
        check("sum", 2);
    }

    @Test
    public void countsEachRecordOnceInEveryAncestorCell() throws Exception {
        check("count", 3);
    }

    @Test
    public void withoutFlagCellIteratorIsNotSupported() throws Exception {
        try (TestDb db = build("sum", false)) {
            assertEquals(0, new BigDecimal("360").compareTo(num(db.value(T, Y))));
            // Without the flag the cube data still evaluates (Total by 2024 is 360), but iteration
            // is refused with this exact message.
            OlapException e = assertThrows(OlapException.class, () -> db.database.getCubeData().cellIterator());
            assertEquals("Not supported, only support with olapConfig.onlyRollupCubes=true", e.getMessage());
        }
    }

    // T -> G -> x, y (weight -1); T -> z. G has disableagg when asked
    private static final String[] D = {"[T]", "[T].[G]", "[T].[G].[x]", "[T].[G].[y]", "[T].[z]"};

    private static TestDb weighted(Integer disableG) throws Exception {
        // d holds weight and disableagg columns; in f, v is the measure and a, b and c serve as
        // the foreign keys read by sameAsDefault.
        return new TestDb("create table d (id int, parent_id int, name varchar(9), weight int, disableagg int)",
                "create table f (a int, b int, c int, v int)")
                .insert("d", new Object[] {1, null, "T", null, null}, new Object[] {2, 1, "G", null, disableG},
                        new Object[] {3, 2, "x", null, null}, new Object[] {4, 2, "y", -1, null}, new Object[] {5, 1, "z", null, null});
    }

    /** Every tuple of the dimensions named has the same value in an only-rollup build as in the default one. */
    private static void sameAsDefault(TestDb db, OlapConfig config, String... dims) throws Exception {
        StringBuilder body = new StringBuilder(), cube = new StringBuilder("<Cube name=\"F\" table=\"f\">");
        for (String dim : dims) {
            body.append(BuildTest.dim(dim, "d")).append("/>");
            // Every dimension is built over table d, with its foreign key being its lower-cased
            // name, so A, B and C read f's columns a, b and c.
            cube.append(BuildTest.use(dim, dim.toLowerCase()));
        }
        body.append(cube).append("<Measure name=\"v\" column=\"v\" aggregator=\"sum\"/></Cube>");
        // The caller's config is changed here and set back to false below, so it ends with
        // onlyRollupCubes off.
        config.onlyRollupCubes = true;
        // The only-rollup cube comes from Engine.build on the same schema and is used only for its
        // cell iterator. Its cells are keyed by the list of their members' unique names.
        Iterator<Cell> it = Engine.build(db.schema(body.toString()), config, new Stats()).getCubeData().cellIterator();
        Map<String, BigDecimal> cells = new HashMap<>();
        while (it.hasNext()) {
            Cell cell = it.next();
            cells.put(Arrays.stream(cell.getMembers()).map(Member::getUniqueName).toList().toString(), num(cell.getValue()));
        }
        config.onlyRollupCubes = false;
        db.build(body.toString(), config);
        // Tuples are numbered from 0 up to 5 to the power of the dimension count, which is 125 for
        // three dimensions.
        int n = (int) Math.pow(D.length, dims.length);
        for (int k = 0; k < n; k++) {
            String[] tuple = new String[dims.length];
            // k is read in base 5, lowest digit first. For k = 7 with three dimensions, the digits
            // 2, 1, 0 give [A].[T].[G].[x], [B].[T].[G] and [C].[T].
            for (int i = 0, r = k; i < dims.length; i++, r /= D.length) {
                tuple[i] = "[" + dims[i] + "]." + D[r % D.length];
            }
            // remove matches each tuple at most once, and the map must be empty afterwards, so the
            // iterator yields no cell beyond the tuples.
            BigDecimal expected = num(db.value(tuple)), got = cells.remove(Arrays.asList(tuple).toString());
            assertTrue(Arrays.toString(tuple) + " " + expected + " vs " + got,
                    expected == null ? got == null : got != null && expected.compareTo(got) == 0);
        }
        assertTrue(cells.toString(), cells.isEmpty());
    }

    @Test
    public void rollsUpByTheDefaultRecordWeightAndSelfDataRules() throws Exception {
        // a flag, then T and G by the default evaluator
        Object[][] rows = {{null, 15, 8}, {"supportSelfData", 115, 108}, {"useSelfData", 107, 100}, {"useLastData", 5, -2}};
        for (Object[] row : rows) {
            try (TestDb db = weighted(null)) {
                // Facts put 10 and 1 on x, 3 on y (weight -1), 100 on G itself and 7 on z. By
                // default G is 11 - 3 = 8 and T is 8 + 7 = 15. supportSelfData adds G's own 100,
                // giving 108 and 115. useSelfData lets G's 100 stand, giving 100 and 107.
                // useLastData keeps x's later 1, so G is 1 - 3 = -2 and T is 5.
                db.insert("f", new Object[] {3, null, null, 10}, new Object[] {4, null, null, 3}, new Object[] {2, null, null, 100},
                        new Object[] {5, null, null, 7}, new Object[] {3, null, null, 1});
                sameAsDefault(db, row[0] == null ? BuildTest.cfg() : BuildTest.cfg((String) row[0]), "A");
                TestDb.eq((Integer) row[1], db.value("[A].[T]"));
                TestDb.eq((Integer) row[2], db.value("[A].[T].[G]"));
            }
        }
    }

    @Test
    public void keepsNoCellWhereAggregationIsDisabled() throws Exception {
        try (TestDb db = weighted(1)) {
            db.insert("f", new Object[] {3, 4, 5, 1}, new Object[] {4, 3, 3, 2}, new Object[] {5, 5, 4, 4},
                    new Object[] {3, 3, 3, 8}, new Object[] {4, 5, 5, 16});
            sameAsDefault(db, new OlapConfig(), "A", "B", "C");
            // G has disableagg, yet T over all three dimensions still counts each record: -1 - 2 -
            // 4 + 8 - 16 = -15. The four records that carry y in one key enter negated.
            TestDb.eq(-15, db.value("[A].[T]", "[B].[T]", "[C].[T]"));
        }
    }
}
