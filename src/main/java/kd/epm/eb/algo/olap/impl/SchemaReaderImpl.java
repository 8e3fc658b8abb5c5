/*
 * Resolves member names and walks member trees for the MDX code over one cube, either the one
 * passed in or the schema's cube. A unique name is split into bracketed parts: the first part
 * names a dimension, and each later part is looked up as a child of the element found so far. Leaf
 * descendants are gathered by depth-first recursion, children come from the member itself, and
 * roots come from the hierarchy's dimension.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapElement;
import kd.epm.eb.algo.olap.collection.DefaultListFactory;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.mdx.SchemaReader;

/**
 * Reads the members of a cube of the schema: the given one, or the schema's cube when null.
 */
public class SchemaReaderImpl implements SchemaReader {
    /**
     * Captures the text between a [ and the next ], so a name part cannot itself contain ].
     */
    private static final Pattern NAME_PART = Pattern.compile("\\[([^\\]]*)\\]");

    final CubeImpl cube;

    public SchemaReaderImpl(SchemaImpl schema, Cube cube) {
        this.cube = cube == null ? schema.getCube() : (CubeImpl) cube;
    }

    @Override
    public void getLeafDescendants(Member member, IMemberList list) {
        MemberImpl[] children = ((MemberImpl) member).getChildren();
        if (member.isLeaf()) {
            list.add(member);
            return;
        }
        for (MemberImpl child : children) {
            getLeafDescendants(child, list);
        }
    }

    @Override
    public IMemberList getMemberChildren(Member member) {
        return member.getChildMembers();
    }

    @Override
    public IMemberList getHierarchyRootMembers(Hierarchy hierarchy) {
        return DefaultListFactory.instance.createMemberList(((DimensionImpl) hierarchy.getDimension()).roots);
    }

    /**
     * [A].[Total].[Revenue]: the dimension A, its root Total, then the child Revenue.
     */
    @Override
    public Member getMemberByUniqueName(String uniqueName) {
        // Trace for "[A].[Total]": the first find gives "A", the dimension, and the next gives
        // "Total", looked up under A. Text outside brackets, such as the dots, is ignored. The
        // result is null when no part is found, when a lookup fails or when the last element is
        // not a Member.
        Matcher m = NAME_PART.matcher(uniqueName);
        if (!m.find()) {
            return null;
        }
        OlapElement element = cube.getDimension(m.group(1));
        while (element != null && m.find()) {
            element = element.lookupChild(this, m.group(1));
        }
        return element instanceof Member ? (Member) element : null;
    }
}
