/*
 * Reads each dimension's table once into members, then links each member to its parent by key. It
 * numbers the members depth first into levels and global orders, and copies the remaining columns
 * into properties or the weight. Each dimension's key-to-member map is left in BuildContext for
 * fact-table lookups, and build then lines the cube's dimensions up with its DimensionUsages by
 * name. Parents are resolved only after every row is read, because a child row may come before its
 * parent's row.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.dbsource.Table;
import kd.epm.eb.algo.olap.def.AbstractCubeDimensionDef;
import kd.epm.eb.algo.olap.def.DimensionDef;
import kd.epm.eb.algo.olap.def.LevelDef;
import kd.epm.eb.algo.olap.def.SchemaDef;

/**
 * Builds each dimension from the rows of its table and gives the cube its dimensions in
 * DimensionUsage order.
 */
public class DimensionBuilder {

    public static void build(BuildContext buildContext, SchemaImpl schema, SchemaDef def, Stats stats)
            throws OlapException {
        // Keyed by definition name, so a later Dimension with a repeated name replaces the earlier
        // one here and in BuildContext.
        Map<String, DimensionImpl> dims = new HashMap<String, DimensionImpl>();
        for (DimensionDef dd : def.dimensions) {
            Stats.StatItem item = stats.createStatItem("build dimension " + dd.name);
            DimensionImpl dim = buildDimension(buildContext, dd);
            item.append("members=").append(dim.memberCount);
            item.close();
            dims.put(dd.name, dim);
        }
        CubeImpl cube = schema.getCube();
        AbstractCubeDimensionDef[] usages = cube.getDef().dimensions;
        cube.dims = new DimensionImpl[usages.length];
        for (int i = 0; i < usages.length; i++) {
            // A usage naming no built dimension leaves a null slot; SchemaDef.check() is what
            // rejects that case.
            cube.dims[i] = dims.get(usages[i].name);
        }
    }

    /**
     * Key, parent key (null for a root) and name come from their columns; every other column
     * becomes a property named by its label in lower case, a weight column the member's weight.
     */
    private static DimensionImpl buildDimension(BuildContext buildContext, DimensionDef def) throws OlapException {
        DimensionImpl dim = new DimensionImpl(def.name);
        dim.timeDimension = "TimeDimension".equals(def.type);
        DimensionBuildResult result = new DimensionBuildResult();
        Table table = buildContext.getTableManager().getTable(def.table);
        String[] labels = table.getColumnLabels();
        // Insertion-ordered, so roots and children keep the table's row order, which becomes their
        // ordinal and global order.
        Map<MemberImpl, Object> parentKeys = new LinkedHashMap<MemberImpl, Object>();
        Map<MemberImpl, Object[]> values = new HashMap<MemberImpl, Object[]>();
        while (table.next()) {
            MemberImpl member = new MemberImpl();
            Object key = table.getObject(def.keyColumn);
            Object name = table.getObject(def.nameColumn);
            member.name = name == null ? null : name.toString();
            member.setKey(key);
            // Keys are matched as text, so an Integer parent key 7 finds a member keyed by the
            // Long 7. A repeated key overwrites the map entry, but both members stay in
            // parentKeys.
            result.put(key.toString(), member);
            parentKeys.put(member, table.getObject(def.parentColumn));
            // All columns are copied, including the key, parent and name columns; those three are
            // skipped later when properties are set.
            Object[] row = new Object[labels.length];
            for (int i = 0; i < labels.length; i++) {
                row[i] = table.getObject(labels[i]);
            }
            values.put(member, row);
        }
        // The table is closed and released before the tree is built; everything needed afterwards
        // is held in parentKeys and values.
        table.close();
        buildContext.getTableManager().releaseTable(def.table);

        List<MemberImpl> roots = new ArrayList<MemberImpl>();
        Map<MemberImpl, List<MemberImpl>> children = new LinkedHashMap<MemberImpl, List<MemberImpl>>();
        for (Map.Entry<MemberImpl, Object> entry : parentKeys.entrySet()) {
            MemberImpl member = entry.getKey();
            // A null parent key, or one that matches no member key, makes the member a root: a
            // parent key 99 with no row keyed 99 gives a root.
            member.parent = entry.getValue() == null ? null : result.get(entry.getValue().toString());
            if (member.parent == null) {
                roots.add(member);
                // Roots are indexed by name so that DimensionImpl.lookupChild can find them.
                dim.rootIndex.put(member.getName(), member);
            } else {
                children.computeIfAbsent(member.parent, k -> new ArrayList<MemberImpl>()).add(member);
            }
        }
        for (Map.Entry<MemberImpl, List<MemberImpl>> entry : children.entrySet()) {
            // Only members that appear as a parent get setChildren; number() tolerates a null
            // child array for the rest.
            entry.getKey().setChildren(entry.getValue().toArray(new MemberImpl[entry.getValue().size()]));
        }
        dim.roots = roots.toArray(new MemberImpl[roots.size()]);
        List<MemberImpl> ordered = new ArrayList<MemberImpl>();
        // Members unreachable from any root are never numbered, such as two members that name each
        // other as parent. They drop out of memberCount and mapOrderToMember.
        number(dim, def, dim.roots, 0, ordered);
        dim.memberCount = ordered.size();
        dim.mapOrderToMember = ordered.toArray(new MemberImpl[ordered.size()]);

        for (MemberImpl member : ordered) {
            Object[] row = values.get(member);
            for (int i = 0; i < labels.length; i++) {
                // Column labels are lower-cased, so a column labelled Weight or WEIGHT sets the
                // weight, and other property names come out in lower case.
                String label = labels[i].toLowerCase();
                // The comparison with the key, parent and name columns ignores case, so those
                // columns never become properties.
                if (label.equalsIgnoreCase(def.keyColumn) || label.equalsIgnoreCase(def.parentColumn)
                        || label.equalsIgnoreCase(def.nameColumn)) {
                    continue;
                }
                if ("weight".equals(label)) {
                    // A null weight leaves the member's weight unset; a value that is not a Number
                    // throws ClassCastException.
                    if (row[i] != null) {
                        member.setWeight((Number) row[i]);
                    }
                } else {
                    // MemberImpl reads the disableAgg property under that name
                    member.setProperty("disableagg".equals(label) ? "disableAgg" : label, row[i]);
                }
            }
        }
        // Registered only after the whole dimension is built, so getDimensionResult returns null
        // for this dimension until then.
        buildContext.dimensionResults.put(def.name, result);
        return dim;
    }

    /**
     * Gives the members their levels, ordinals and global orders, depth first.
     */
    private static void number(DimensionImpl dim, DimensionDef def, MemberImpl[] members, int depth,
                               List<MemberImpl> ordered) {
        if (members == null) {
            return;
        }
        // Levels are created the first time a depth is reached. With two defined levels and a tree
        // three deep, a third level named Level2 with type 0 is added.
        while (dim.levels.size() <= depth) {
            int d = dim.levels.size();
            LevelDef ld = def.levels != null && d < def.levels.length ? def.levels[d] : null;
            dim.levels.add(new LevelImpl(dim, ld == null ? "Level" + d : ld.name, d, ld == null ? 0 : ld.levelType));
        }
        for (int i = 0; i < members.length; i++) {
            MemberImpl member = members[i];
            member.level = dim.levels.get(depth);
            // ordinal is the position among siblings. globalOrder is the position in the
            // depth-first list, so a parent always gets a lower order than its descendants.
            member.ordinal = i;
            member.globalOrder = ordered.size();
            ordered.add(member);
            number(dim, def, member.getChildren(), depth + 1, ordered);
        }
    }
}
