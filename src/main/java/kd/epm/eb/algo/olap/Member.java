/*
 * A dimension member as the engine reads it: its place in the tree through level, parent,
 * children, ancestors, depth and ordinals, its key and weight, and its calculation state. A member
 * can carry an expression limited by a LeafFeature and a compiled Calc, and reports whether it or
 * its descendants need one.
 */
package kd.epm.eb.algo.olap;

import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.util.IntBitSet;

public interface Member extends OlapElement {
    Level getLevel();

    Dimension getDimension();

    Hierarchy getHierarchy();

    /**
     * Rollup and covers in OnlyRollupCubeData climb this until it returns null, so a root's parent
     * is null.
     */
    Member getParentMember();

    String getParentUniqueName();

    Number getWeight();

    IMemberList getChildMembers();

    IMemberList getChildMembersIgnoreInv();

    IMemberList getAncestorMembers();

    Object getKey();

    byte getMemberType();

    int getOrdinal();

    int getOrdinalIgnoreInv();

    int getGlobalOrder();

    int getDataType();

    boolean isNull();

    boolean isAll();

    boolean isMeasure();

    boolean isCalculated();

    /**
     * Records on tuples that are not all leaves are dropped or treated as self data by this test.
     */
    boolean isLeaf();

    int getDepth();

    boolean isCalculatedInSchema();

    Exp getExpression(boolean includeDesandant) throws OlapException;

    void setExpression(Exp exp);

    /**
     * The LeafFeature decides whether the expression holds on leaf cells, non-leaf cells or both.
     */
    void setExpression(Exp exp, LeafFeature leafFeature);

    boolean isDesendantHasExpression();

    boolean hasData();

    boolean isInner();

    boolean isVisible();

    boolean isInnerCountMeasure();

    boolean hasSelfData();

    boolean childrenHasSelfData();

    int getPriorCellCalculationIndex();

    void setPriorCellCalculationIndex(int index);

    IntBitSet getFilterBitSet();

    Calc getCalc();

    void setCalc(Calc calc);

    boolean maybeNeedCalc();

    boolean hasCalc(boolean includeDesandant);

    boolean isInv();
}
