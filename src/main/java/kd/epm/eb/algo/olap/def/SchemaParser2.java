/*
 * Turns a DOM document rooted at a Schema element into a SchemaDef tree. It reads the Dimension
 * children with their Levels first, then the Cube children with their DimensionUsages, Measures,
 * MemberScopes and MemberExpressions. Every lookup goes through children(), which reads only
 * direct children with the exact tag name, and through attr(), which returns null for an absent or
 * empty attribute. The parser only copies structure: references between elements are left for
 * SchemaDef.check() to verify.
 */
package kd.epm.eb.algo.olap.def;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.algo.olap.OlapException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads a SchemaDef from the Schema element of a document.
 */
public class SchemaParser2 {

    public static SchemaDef parse(Document doc) throws OlapException {
        Element root = doc.getDocumentElement();
        // The tag check is exact and case-sensitive, so any other root stops parsing before
        // anything is built.
        if (!"Schema".equals(root.getTagName())) {
            throw new OlapException("Bad schema document: the root element is not Schema.");
        }
        SchemaDef schema = new SchemaDef();
        schema.name = attr(root, "name");
        schema.url = attr(root, "url");
        List<DimensionDef> dimensions = new ArrayList<DimensionDef>();
        for (Element e : children(root, "Dimension")) {
            DimensionDef d = new DimensionDef();
            d.name = attr(e, "name");
            d.table = attr(e, "table");
            d.keyColumn = attr(e, "keyColumn");
            d.parentColumn = attr(e, "parentColumn");
            d.nameColumn = attr(e, "nameColumn");
            d.type = attr(e, "type");
            List<LevelDef> levels = new ArrayList<LevelDef>();
            for (Element l : children(e, "Level")) {
                LevelDef level = new LevelDef();
                level.name = attr(l, "name");
                // A missing levelType becomes 0; a non-numeric one throws NumberFormatException,
                // which is not an OlapException.
                level.levelType = attr(l, "levelType") == null ? 0 : Integer.parseInt(attr(l, "levelType"));
                levels.add(level);
            }
            // Levels keep document order, so levels[d] describes depth d when DimensionBuilder
            // numbers members.
            d.levels = levels.toArray(new LevelDef[levels.size()]);
            dimensions.add(d);
        }
        // An empty list still yields a zero-length array, never null, so later loops over these
        // arrays need no null check.
        schema.dimensions = dimensions.toArray(new DimensionDef[dimensions.size()]);
        List<CubeDef> cubes = new ArrayList<CubeDef>();
        // No cross-reference is checked here, so a DimensionUsage naming an unknown dimension
        // passes this method.
        for (Element e : children(root, "Cube")) {
            cubes.add(parseCube(e));
        }
        schema.cubes = cubes.toArray(new CubeDef[cubes.size()]);
        return schema;
    }

    private static CubeDef parseCube(Element e) {
        CubeDef cube = new CubeDef();
        cube.name = attr(e, "name");
        cube.table = attr(e, "table");
        List<AbstractCubeDimensionDef> usages = new ArrayList<AbstractCubeDimensionDef>();
        // Only DimensionUsage children are read, so every entry of cube.dimensions is a
        // DimensionUsageDef. Their order becomes the cube's dimension order in DimensionBuilder.
        for (Element u : children(e, "DimensionUsage")) {
            DimensionUsageDef usage = new DimensionUsageDef();
            usage.name = attr(u, "name");
            usage.foreignKey = attr(u, "foreignKey");
            usages.add(usage);
        }
        cube.dimensions = usages.toArray(new AbstractCubeDimensionDef[usages.size()]);
        List<MeasureDef> measures = new ArrayList<MeasureDef>();
        for (Element m : children(e, "Measure")) {
            MeasureDef measure = new MeasureDef();
            measure.name = attr(m, "name");
            measure.column = attr(m, "column");
            measure.aggregator = attr(m, "aggregator");
            measures.add(measure);
        }
        cube.measures = measures.toArray(new MeasureDef[measures.size()]);
        List<MemberScopeDef> scopes = new ArrayList<MemberScopeDef>();
        // Scope names are not matched against the scope attributes of ScopedExpression elements
        // here.
        for (Element s : children(e, "MemberScope")) {
            MemberScopeDef scope = new MemberScopeDef();
            scope.name = attr(s, "name");
            List<DimensionMembersDef> items = new ArrayList<DimensionMembersDef>();
            for (Element i : children(s, "DimensionMembers")) {
                DimensionMembersDef item = new DimensionMembersDef();
                item.dimension = attr(i, "dimension");
                item.expression = attr(i, "expression");
                items.add(item);
            }
            scope.items = items.toArray(new DimensionMembersDef[items.size()]);
            scopes.add(scope);
        }
        cube.memberScopes = scopes.toArray(new MemberScopeDef[scopes.size()]);
        List<MemberExpressionDef> expressions = new ArrayList<MemberExpressionDef>();
        for (Element x : children(e, "MemberExpression")) {
            MemberExpressionDef me = new MemberExpressionDef();
            me.uniqueName = attr(x, "uniqueName");
            // The leaf feature and the default expression are read from the MemberExpression
            // element itself; each ScopedExpression child gets its own below.
            me.leafFeature = leafFeature(x);
            // Null when the element has no Expression child, for example a member defined only by
            // scoped expressions.
            me.expressionDef = expression(x);
            List<ScopedExpressionDef> scoped = new ArrayList<ScopedExpressionDef>();
            for (Element s : children(x, "ScopedExpression")) {
                ScopedExpressionDef se = new ScopedExpressionDef();
                se.scopeName = attr(s, "scope");
                se.leafFeature = leafFeature(s);
                se.expression = expression(s);
                scoped.add(se);
            }
            me.scopedExpressionList = scoped.toArray(new ScopedExpressionDef[scoped.size()]);
            expressions.add(me);
        }
        cube.memberExpressions = expressions.toArray(new MemberExpressionDef[expressions.size()]);
        return cube;
    }

    /**
     * The text of the element's Expression child, or null without one.
     */
    private static ExpressionDef expression(Element e) {
        List<Element> list = children(e, "Expression");
        if (list.isEmpty()) {
            return null;
        }
        ExpressionDef def = new ExpressionDef();
        // Only the first Expression child counts. Its whole text content, including text inside
        // nested elements, is trimmed of surrounding whitespace.
        def.text = list.get(0).getTextContent().trim();
        return def;
    }

    private static LeafFeature leafFeature(Element e) {
        String value = attr(e, "leafFeature");
        // Absent or empty means ALL. Any other value must match a LeafFeature constant name
        // exactly, or valueOf throws IllegalArgumentException.
        return value == null ? LeafFeature.ALL : LeafFeature.valueOf(value);
    }

    /**
     * Null for a missing or empty attribute.
     */
    private static String attr(Element e, String name) {
        // DOM getAttribute returns an empty string, not null, for an absent attribute, so absent
        // and explicitly empty cannot be told apart after this.
        String value = e.getAttribute(name);
        return value.isEmpty() ? null : value;
    }

    private static List<Element> children(Element parent, String tagName) {
        List<Element> list = new ArrayList<Element>();
        // Walks the direct children only, in document order, skipping text, comments and deeper
        // elements. The result is empty, not null, when nothing matches.
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && tagName.equals(((Element) n).getTagName())) {
                list.add((Element) n);
            }
        }
        return list;
    }
}
