/*
 * Tests that schema XML loads into definition objects and that check() reports faults. The loading
 * test reads a sample file and asserts the dimensions, levels, cube, measure, member scope and
 * member expressions it yields. The other tests feed malformed or faulty documents and assert the
 * exception or the name in its message. The last test also sets Engine.build on a parsed DOM,
 * which refuses a faulty schema, against buildWithoutCheck, which builds a working cube from the
 * same body.
 */
package kd.epm.eb.algo.olap.def;

import static org.junit.Assert.*;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

import kd.epm.eb.algo.olap.*;
import kd.epm.eb.algo.olap.impl.Stats;

import org.junit.Test;

public class SchemaLoaderTest {
    private static SchemaDef load(String xml) {
        return SchemaLoader.load(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * Wraps the body in a Schema element with no url and returns the message of any OlapException
     * thrown by load or check, or "no fault" when both pass.
     */
    private static String fault(String body) {
        try {
            load("<Schema name=\"s\">" + body + "</Schema>").check();
        } catch (OlapException e) {
            return e.getMessage();
        }
        return "no fault";
    }

    @Test
    public void loadsExampleSchema() throws Exception {
        SchemaDef s;
        // The relative path resolves against the working directory, so this test passes only when
        // run from the project root.
        try (InputStream in = new FileInputStream("example/schema.xml")) {
            s = SchemaLoader.load(in);
        }
        s.check();
        assertEquals("jdbc:h2:mem:demo", s.url);
        assertEquals(2, s.dimensions.length);
        DimensionDef a = s.dimensions[0], p = s.dimensions[1];
        // Seven fields are compared as one array so a failure shows them all; A is expected to
        // have no type, unlike P.
        assertArrayEquals(new String[] {"A", "dim_a", "id", "parent_id", "name", null, "dim_p"},
                new String[] {a.name, a.table, a.keyColumn, a.parentColumn, a.nameColumn, a.type, p.table});
        assertEquals("TimeDimension", p.type);
        assertEquals(3, p.levels.length);
        assertEquals("Month", p.levels[2].name);
        assertEquals(3, p.levels[1].levelType);
        assertEquals(1, s.cubes.length);
        CubeDef c = s.cubes[0];
        assertEquals("fact", c.table);
        assertEquals(2, c.dimensions.length);
        assertEquals("P", c.dimensions[1].name);
        // The cast requires the second cube dimension to be a DimensionUsageDef, the only kind
        // that carries foreignKey.
        assertEquals("p_id", ((DimensionUsageDef) c.dimensions[1]).foreignKey);
        assertEquals(1, c.measures.length);
        assertEquals("amount", c.measures[0].column);
        assertEquals("sum", c.measures[0].aggregator);
        assertEquals(1, c.memberScopes.length);
        MemberScopeDef scope = c.memberScopes[0];
        assertEquals("bonusMonths", scope.getName());
        assertEquals(2, scope.getItems().length);
        assertEquals("P", scope.getItems()[1].getDimension());
        assertEquals("[P].[2024].[Q1].Children", scope.getItems()[1].getExpression());
        assertEquals(2, c.memberExpressions.length);
        MemberExpressionDef m = c.memberExpressions[0], b = c.memberExpressions[1];
        assertEquals("[A].[Margin]", m.getUniqueName());
        assertEquals("[A].[Total].[Revenue] - [A].[Total].[Cost]", m.getExpressionDef().getText());
        assertEquals(LeafFeature.ALL, m.getLeafFeature());
        assertEquals("[A].[Total].[Bonus]", b.getUniqueName());
        assertNull(b.getExpressionDef());
        ScopedExpressionDef se = b.getScopedExpressionList()[0];
        assertEquals(1, b.getScopedExpressionList().length);
        assertEquals("bonusMonths", se.getScopeName());
        assertEquals(LeafFeature.LEAF, se.getLeafFeature());
        assertEquals("[A].[Total].[Revenue] * 0.1", se.getExpression().getText());
    }

    @Test
    public void badDocuments() {
        assertEquals("Bad schema document.", assertThrows(OlapException.class, () -> load("not xml")).getMessage());
        // A DOCTYPE declaring an internal entity must be refused even though the document is
        // otherwise well formed.
        assertThrows(OlapException.class, () -> load("<!DOCTYPE Schema [<!ENTITY e \"x\">]><Schema name=\"&e;\"/>"));
        assertThrows(OlapException.class, () -> load("<Other/>"));
    }

    @Test
    public void checkNamesFirstFault() {
        String dim = "<Dimension name=\"A\" table=\"d\"/>";
        assertTrue(fault(dim).contains("no cube"));
        // With no Dimension declared, the first fault reported is the cube's missing table.
        assertTrue(fault("<Cube name=\"C\"/>").contains("'C' has no table"));
        // The usage refers to X, which no Dimension declares, so the message names X.
        assertTrue(fault(dim + "<Cube name=\"C\" table=\"f\"><DimensionUsage name=\"X\"/></Cube>").contains("'X'"));
        assertTrue(fault(dim + "<Cube name=\"C\" table=\"f\"><DimensionUsage name=\"A\"/>"
                + "<Measure name=\"m\"/></Cube>").contains("'m'"));
        // Giving the measure a column clears the last fault; a schema with no url still passes
        // check.
        assertEquals("no fault", fault(dim + "<Cube name=\"C\" table=\"f\"><DimensionUsage name=\"A\"/>"
                + "<Measure name=\"m\" column=\"v\"/></Cube>"));
    }

    @Test
    public void buildChecksButBuildWithoutCheckDoesNot() throws Exception {
        try (TestDb db = new TestDb("create table d (id int, parent_id int, name varchar(9))",
                "create table f (a_id int, v int)")) {
            db.insert("d", new Object[] {1, null, "T"}, new Object[] {2, 1, "L"});
            db.insert("f", new Object[] {2, 5});
            String body = "<Dimension name=\"A\" table=\"d\" keyColumn=\"id\" parentColumn=\"parent_id\""
                    + " nameColumn=\"name\"/><Cube name=\"C\" table=\"f\"><DimensionUsage name=\"A\" foreignKey=\"a_id\"/>"
                    + "<Measure name=\"m\" column=\"v\" aggregator=\"sum\"/></Cube><Cube name=\"Z\"/>";
            String xml = "<Schema name=\"s\" url=\"" + db.url + "\">" + body + "</Schema>";
            // The DOM overload is used here; the second cube Z has no table, so the build must
            // fail naming Z.
            OlapException e = assertThrows(OlapException.class, () -> Engine.build(DocumentBuilderFactory
                    .newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes())),
                    new OlapConfig(), new Stats()));
            assertTrue(e.getMessage().contains("'Z'"));
            // The same body, Z included, builds when the check is skipped.
            Database d = Engine.buildWithoutCheck(db.schema(body), new HashMap(), new OlapConfig(), db.stats);
            // Expects 5, the v of the only fact row, which is keyed to member 2 (L, whose parent
            // is T).
            assertEquals(0, new java.math.BigDecimal(5).compareTo((java.math.BigDecimal) d.createEvaluator().evaluateCurrent()));
        }
    }
}
