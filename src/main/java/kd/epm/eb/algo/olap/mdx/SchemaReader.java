package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.collection.IMemberList;

public interface SchemaReader {
    /**
     * Appends the leaf descendants of the member to the list.
     */
    void getLeafDescendants(Member member, IMemberList list);

    IMemberList getMemberChildren(Member member);

    IMemberList getHierarchyRootMembers(Hierarchy hierarchy);

    /**
     * Null when no member has that name.
     */
    Member getMemberByUniqueName(String uniqueName);
}
