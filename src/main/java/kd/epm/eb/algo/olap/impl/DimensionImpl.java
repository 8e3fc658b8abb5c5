/*
 * One dimension that is also its own single hierarchy, filled by DimensionBuilder with roots,
 * levels and a depth-first member array. Later steps walk that array. markScopeMembers flags the
 * members named by any scope of a calculated member, and rebuildMembers renumbers only the members
 * that are not fake, so their global orders run without gaps. The weight and disableAgg flags are
 * set from outside through the setters.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.SchemaReader;

/**
 * A dimension and its one hierarchy, whose unique name is [name].
 */
public class DimensionImpl extends CubeElementBase implements Dimension, Hierarchy {
    private static final long serialVersionUID = 1L;

    public int memberCount;
    /** The members by global order, depth first. */
    public MemberImpl[] mapOrderToMember;
    MemberImpl[] roots;
    /**
     * Indexes only the roots by name, which is all lookupChild searches.
     */
    final MemberIndex rootIndex = new MemberIndex(false);
    final List<LevelImpl> levels = new ArrayList<LevelImpl>();
    boolean timeDimension;
    private int realMemberCount;
    private boolean hasWeight;
    private boolean hasDisableAgg;

    DimensionImpl(String name) {
        this.name = name;
    }

    @Override
    public String getUniqueName() {
        return "[" + name + "]";
    }

    @Override
    public MemberImpl lookupChild(SchemaReader schemaReader, String name) {
        // The schema reader is ignored, and only root names are searched.
        return rootIndex.get(name);
    }

    @Override
    public Dimension getDimension() {
        return this;
    }

    @Override
    public String getAllMemberName() {
        // Built from the dimension name: 'All Entity' for a dimension named Entity.
        return "All " + name;
    }

    @Override
    public String getAllMemberCaption() {
        return getAllMemberName();
    }

    public int getMemberCount() {
        return memberCount;
    }

    /**
     * The members left after rebuildMembers; 0 until it runs.
     */
    public int getRealMemberCount() {
        return realMemberCount;
    }

    public boolean hasCalcMembers() {
        // Stops at the first member that may need calculation, and is false for a dimension with
        // none.
        for (MemberImpl member : mapOrderToMember) {
            if (member.maybeNeedCalc()) {
                return true;
            }
        }
        return false;
    }

    public Iterator<Member> leafMemberIterator() {
        List<Member> leaves = new ArrayList<Member>();
        // Leaves come out in global order, depth first, gathered into a new list on each call.
        for (MemberImpl member : mapOrderToMember) {
            if (member.isLeaf()) {
                leaves.add(member);
            }
        }
        return leaves.iterator();
    }

    /**
     * Marks in scope every member of every scope that a member of this dimension is calculated in.
     */
    public void markScopeMembers(Evaluator evaluator) {
        for (MemberImpl member : mapOrderToMember) {
            List<MemberScopeImpl> scopes = member.getMemberScopes();
            if (scopes == null) {
                continue;
            }
            for (MemberScopeImpl scope : scopes) {
                // Flags are only ever set to true here, so a member reached through several scopes
                // is simply flagged again.
                for (Set<Member> members : scope.getMembers(evaluator)) {
                    for (Member m : members) {
                        ((MemberImpl) m).setInScope(true);
                    }
                }
            }
        }
    }

    /**
     * Builds the real children from the roots, then numbers the members that are not fake 0..n-1
     * and gives the fake ones -1.
     */
    public void rebuildMembers() {
        for (MemberImpl root : roots) {
            root.buildRealChildren();
        }
        int order = 0;
        for (MemberImpl member : mapOrderToMember) {
            // Members A, fake B and C get orders 0, -1 and 1, and realMemberCount becomes 2, while
            // memberCount still counts all three.
            member.globalOrder = member.isFake() ? -1 : order++;
        }
        realMemberCount = order;
    }

    public boolean hasWeight() {
        return hasWeight;
    }

    @Override
    public void setHasWeight(boolean hasWeight) {
        this.hasWeight = hasWeight;
    }

    public boolean hasDisableAgg() {
        return hasDisableAgg;
    }

    @Override
    public void setHasDisableAgg(boolean hasDisableAgg) {
        this.hasDisableAgg = hasDisableAgg;
    }

    public boolean isTimeDimension() {
        return timeDimension;
    }
}
