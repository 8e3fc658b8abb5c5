/*
 * Tests SqlParamSet, which holds positional SQL parameters and either inlines them as literals
 * into SQL text or binds them to a PreparedStatement. The tests cover quoting and formatting of
 * inlined values, errors for a gap in the positions or an unclosed quote, number formatting under
 * a German default locale, a round trip through in-memory H2, and how explicit positions and
 * appends order the values.
 */
package kd.epm.eb.algo.olap.util;

import static org.junit.Assert.*;

import java.math.BigDecimal;
import java.sql.*;
import java.util.Locale;
import java.util.concurrent.FutureTask;

import org.junit.Test;

public class SqlParamSetTest {

    @Test
    public void sqlWithParams() throws Exception {
        SqlParamSet p = new SqlParamSet().addString("it's").addObject(null).addObject(1.50d)
                .addDate(Date.valueOf("2024-03-05"));
        // The quote in it's is doubled, null becomes Null, 1.50 prints as 1.5, and the date has no
        // zero padding; the ? inside the quoted literal is left as it is, so only four markers are
        // replaced.
        assertEquals("select 'it''s', Null, 1.5, to_date('2024-3-5 0:00:00') from t where x='a''?'",
                p.getSqlWithParams("select ?, ?, ?, ? from t where x='a''?'"));
    }

    @Test
    public void sqlErrors() {
        // Only position 2 is set, so position 1 has no value when the SQL asks for two.
        SqlParamSet p = new SqlParamSet().setObject(2, "b");
        assertThrows(SQLException.class, () -> p.getSqlWithParams("select ?, ?"));
        // The string literal is never closed.
        assertThrows(SQLException.class, () -> new SqlParamSet().getSqlWithParams("select 'a"));
    }

    @Test
    public void doubleKeepsItsPointInAnyLocale() throws Exception {
        // The default locale is global, so it is restored in the finally block to keep later tests
        // unaffected.
        Locale saved = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            FutureTask<String> sql = new FutureTask<>(() -> new SqlParamSet().addObject(1.5d).getSqlWithParams("?"));
            new Thread(sql).start();
            // get() waits for the task and rethrows any failure from it wrapped in an
            // ExecutionException.
            assertEquals("1.5", sql.get());
        } finally {
            Locale.setDefault(saved);
        }
    }

    @Test
    public void putToStatement() throws Exception {
        try (Connection c = DriverManager.getConnection("jdbc:h2:mem:sqlparams")) {
            c.createStatement().execute("create table p (s varchar(9), i int, d decimal(9,2), dt date,"
                    + " ts timestamp, b varbinary(4), o varchar(9), n int)");
            Timestamp ts = Timestamp.valueOf("2024-03-05 10:20:30");
            SqlParamSet p = new SqlParamSet().addString("s").addInt(7).addBigDecimal(new BigDecimal("1.25"))
                    .addDate(Date.valueOf("2024-03-05")).addTimestamp(ts).addBytes(new byte[] {1, 2})
                    .addObject("o").addObject(null);
            try (PreparedStatement ps = c.prepareStatement("insert into p values (?,?,?,?,?,?,?,?)")) {
                p.putToStatement(ps);
                ps.executeUpdate();
            }
            ResultSet rs = c.createStatement().executeQuery("select * from p");
            assertTrue(rs.next());
            assertEquals("s", rs.getString(1));
            assertEquals(7, rs.getInt(2));
            assertEquals(new BigDecimal("1.25"), rs.getBigDecimal(3));
            assertEquals(Date.valueOf("2024-03-05"), rs.getDate(4));
            assertEquals(ts, rs.getTimestamp(5));
            assertArrayEquals(new byte[] {1, 2}, rs.getBytes(6));
            assertEquals("o", rs.getString(7));
            assertNull(rs.getObject(8));
        }
    }

    @Test
    public void addParamsAndOrder() throws Exception {
        // Positions are 1-based and set out of order; getParams returns them in position order.
        SqlParamSet a = new SqlParamSet().setObject(3, "c").setObject(1, "a").setObject(2, "b");
        assertArrayEquals(new Object[] {"a", "b", "c"}, a.getParams());
        a.addParams(new SqlParamSet(new Object[] {"z", "y"}));
        assertArrayEquals(new Object[] {"a", "b", "c", "z", "y"}, a.getParams());
        // Position 3 is set first, and the two adds are expected to fill positions 1 and 2.
        SqlParamSet b = new SqlParamSet().setObject(3, "c").addObject("a").addObject("b");
        assertArrayEquals(new Object[] {"a", "b", "c"}, b.getParams());
    }
}
