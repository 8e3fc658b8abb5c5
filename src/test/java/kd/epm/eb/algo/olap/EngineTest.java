/*
 * Checks the per-locale resource tables reached through Engine's static methods. It covers a
 * separate table for each English locale, merging a Properties object into a table, falling back
 * to the US table, and live access to a returned table.
 */
package kd.epm.eb.algo.olap;

import static org.junit.Assert.*;

import java.util.Locale;
import java.util.Properties;

import org.junit.Test;

public class EngineTest {
    private static final Locale[] EN = {Locale.US, Locale.UK, Locale.CANADA, Locale.ENGLISH};

    @Test
    public void englishLocalesHaveOwnTables() {
        for (Locale l : EN) {
            // Each of the four locales stores its own name under the same key; the second loop
            // fails if any write reached another locale's table.
            Engine.setResource(l, "et.own", l.toString());
        }
        for (Locale l : EN) {
            assertEquals(l.toString(), Engine.getResource(l, "et.own"));
        }
    }

    @Test
    public void setLocalResourceMerges() {
        Locale l = new Locale("et", "MERGE");
        Engine.setResource(l, "a", "1");
        Engine.setResource(l, "b", "2");
        Properties p = new Properties();
        p.setProperty("b", "3");
        p.setProperty("c", "4");
        Engine.setLocalResource(l, p);
        assertEquals("1", Engine.getResource(l, "a"));
        assertEquals("3", Engine.getResource(l, "b"));
        assertEquals("4", Engine.getResource(l, "c"));
    }

    @Test
    public void lookupFallsBackAndIsLive() {
        Engine.setResource(Locale.US, "et.us", "us");
        Locale none = new Locale("et", "NONE");
        assertEquals("us", Engine.getResource(none, "et.us", "d"));
        // A locale with no table of its own gets the very same US table object.
        assertSame(Engine.getResources(Locale.US), Engine.getResources(none));
        Locale own = new Locale("et", "OWN");
        Engine.setResource(own, "x", "1");
        // Once a locale has its own table, it no longer falls back to the US one. The returned
        // table is live, so a direct setProperty shows in later lookups.
        assertEquals("d", Engine.getResource(own, "et.us", "d"));
        assertNull(Engine.getResource(own, "et.us"));
        Engine.getResources(own).setProperty("et.live", "v");
        assertEquals("v", Engine.getResource(own, "et.live"));
    }
}
