/*
 * Represents one node of a cube hierarchy tree. Each member links to its level, its parent and an
 * array of children, with a name index for child lookup. Several setters push flags up the parent
 * chain, so marking one member updates its ancestors: data presence, self data, descendant
 * expressions and leaf scoped calculations. getCalc first uses the member's own expression,
 * compiled once and cached, then tries scoped calculations in the order they were added.
 * buildRealChildren prunes fake children depth-first and must run after setChildren.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Hierarchy;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.algo.olap.Level;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.OlapElement;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.DefaultListFactory;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.mdx.DelegatingExpResolver;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.ExpResolver;
import kd.epm.eb.algo.olap.mdx.FunCall;
import kd.epm.eb.algo.olap.mdx.SchemaReader;
import kd.epm.eb.algo.olap.mdx.Syntax;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.elementexp.MemberExpr;
import kd.epm.eb.algo.olap.mdx.type.MemberType;
import kd.epm.eb.algo.olap.mdx.type.Type;
import kd.epm.eb.algo.olap.util.IntBitSet;
import kd.epm.eb.algo.olap.util.RoaringIntBitSet;
import kd.epm.eb.algo.olap.util.UniqueNameUtil;
import kd.epm.eb.algo.olap.util.Util;

public class MemberImpl extends CubeElementBase implements Member {

	public static final long serialVersionUID = 41234543357636L;
	/**
	 * Bit flags tested by isNull (0x10), isAll (8) and isMeasure (2); the constructor's value of 1
	 * sets none of these.
	 */
	byte memberType;

	/**
	 * Position as stored among the parent's children; getOrdinalIgnoreInv recomputes it against
	 * the parent's ignore-inv child list.
	 */
	int ordinal;
	int globalOrder;
	int dataType;

	LevelImpl level;
	MemberImpl parent;

	/**
	 * isLeaf is true when this is null or empty; setChildren also fills childrenIndex from it.
	 */
	private MemberImpl[] children;
	/**
	 * 实际在cube中的子成员，不包含过滤和动态生成的成员
	 */
	MemberImpl[] realChildren;
	/**
	 * Built and cached on the first getUniqueName call.
	 */
	protected transient String uniqueName;

	/**
	 * Caches derived from level on first access, so level must be set before getHierarchy or
	 * getDimension is called.
	 */
	private transient Dimension dimension;
	private transient Hierarchy hierarchy;

	protected HasData hasData = new HasData();

	/**
	 * Set through setHasSelfData; buildRealChildren keeps a member with this flag from becoming
	 * fake.
	 */
	private boolean hasSelfData;

	/**
	 * Holds the value of the latest setHasSelfData call on any descendant, since each call
	 * overwrites it rather than combining.
	 */
	private boolean childrenHasSelfData;

	private Number weight = null;

	/**
	 * Maps child name to child for lookupChild; filled by setChildren.
	 */
	private MemberIndex childrenIndex;

	Exp exp;
	Calc calc;
	LeafFeature leafFeature;
	/**
	 * True once any descendant has an expression or a leaf scoped calculation; it lets
	 * getExpression return the aggregation expression.
	 */
	private boolean desendantHasExpression;
	private Exp aggExp;
	
	private boolean hasDisableAgg;

	public MemberImpl() {
		super();
		memberType = 1;
		childrenIndex = new MemberIndex(false);
	}

	@Override
	public Level getLevel() {
		return level;
	}

	/**
	 * Pushes the same value to every ancestor, so passing false on one child also clears the flag
	 * on the parent even if a sibling has data.
	 */
	public void setHasData(boolean hasData) {
		this.hasData.hasData = hasData;
		if (parent != null) {
			parent.setHasData(hasData);
		}

	}

	@Override
	public Dimension getDimension() {
		if (dimension == null) {
			dimension = getHierarchy().getDimension();
		}
		return dimension;
	}

	@Override
	public Hierarchy getHierarchy() {
		if (hierarchy == null) {
			hierarchy = level.getHierarchy();
		}
		return hierarchy;
	}

	@Override
	public Member getParentMember() {
		return parent;
	}

	@Override
	public String getParentUniqueName() {
		return parent.getUniqueName();
	}

	@Override
	public Number getWeight() {
		return weight;
	}

	/**
	 * Any call marks the dimension as weighted, a null weight included.
	 */
	public void setWeight(Number weight) {
		this.weight = weight;
		//成员上有权重，设置其维度value weight属性
		getDimension().setHasWeight(true);
	}
	
	public boolean hasDisableAgg() {
        return hasDisableAgg;
    }
	
	/**
	 * The dimension flag is set to true whatever the argument is and is never cleared here.
	 */
	public void setHasDisableAgg(boolean hasDisableAgg) {
        this.hasDisableAgg = hasDisableAgg;
        getDimension().setHasDisableAgg(true);
    }
	/**
	 * weight and disableAgg are copied into fields and also stored through the superclass.
	 * disableAgg must be an Integer: 1 gives true, and 0 gives false without touching the
	 * dimension. Any other non-null type throws ClassCastException.
	 */
	@Override
    public void setProperty(String name, Object value) {
        if ("weight".equals(name)) {
            this.weight = (Number) value;
        }
        if ("disableAgg".equals(name)) {
            this.hasDisableAgg = value != null && (Integer)value == 1;
            if (this.hasDisableAgg)
                getDimension().setHasDisableAgg(true);
        }
        super.setProperty(name, value);
    }

	@Override
	public IMemberList getChildMembers() {
		return DefaultListFactory.instance
				.createMemberList(children);
	}

	@Override
	public IMemberList getChildMembersIgnoreInv() {
		return DefaultListFactory.instance
				.createMemberListWithIgnore(children);
	}

	/**
	 * Collects ancestors from the nearest parent up to the root.
	 */
	@Override
	public IMemberList getAncestorMembers() {
		IMemberList list = DefaultListFactory.instance
				.createMemberList();
		for (Member parent = getParentMember(); parent != null; parent = parent
				.getParentMember()) {
			list.add(parent);
		}
		return list;
	}

	@Override
	public Object getKey() {
		return getProperty("key");
	}

	void setKey(Object key) {
		setProperty("key", key);
	}

	@Override
	public byte getMemberType() {
		return memberType;
	}

	@Override
	public int getOrdinal() {
		return ordinal;
	}

	/**
	 * Finds this member's index in the parent's ignore-inv list. If that list is [A, C] while the
	 * children are [A, B, C], C's ordinal 2 becomes 1. If the member is not in the list, the
	 * stored ordinal is returned.
	 */
	@Override
	public int getOrdinalIgnoreInv() {
		Member parentMember = getParentMember();
		if (parentMember == null) {
			return ordinal;
		}
		IMemberList childMembers = parentMember.getChildMembers();
		IMemberList childMembersIgnoreInv = parentMember.getChildMembersIgnoreInv();

		// Equal sizes mean both lists hold the same members, so the scan is skipped.
		if (childMembers.size() == childMembersIgnoreInv.size()) {
			return ordinal;
		}
		if (childMembersIgnoreInv.isEmpty())
			return ordinal;
		
		int ordinalIgnoreInv = ordinal;
		for (int i = 0; i < childMembersIgnoreInv.size(); i++) {
			if (childMembersIgnoreInv.get(i).equals(this)) {
				ordinalIgnoreInv = i;
				break;
			}
		}
		return ordinalIgnoreInv;
	}

	@Override
	public final int getGlobalOrder() {
		return globalOrder;
	}
	
	@Override
	public int getDataType() {
		return dataType;
	}

	public Type getExpType() {
		return new MemberType(getHierarchy(), getLevel(), null);
	}

	public int getCategory() {
		return 6;
	}

	@Override
	public boolean isNull() {
		return (memberType & 0x10) == 16;
	}

	@Override
	public boolean isAll() {
		return (memberType & 8) == 8;
	}

	@Override
	public boolean isMeasure() {
		return (memberType & 2) == 2;
	}

	@Override
	public boolean isCalculated() {
		return false;
	}

	@Override
	public final boolean isLeaf() {
		return children == null || children.length == 0;
	}

	@Override
	public OlapElement lookupChild(SchemaReader schemaReader, String name) throws OlapException {
		// Only direct children are searched, by exact name, and schemaReader is not used.
		return childrenIndex.get(name);
	}

	/**
	 * Index entries are only added, never cleared first, so names from an earlier array stay
	 * resolvable.
	 */
	public void setChildren(MemberImpl[] members) {
		children = members;
		if (members == null) {
			return;
		}
		for (int i = 0; i < members.length; i++) {
			childrenIndex.put(members[i].getName(), members[i]);
		}
	}

	public MemberImpl[] getChildren() {
		return children;
	}

	public MemberImpl[] getRealOrOriginChildren() {
		return realChildren == null ? children : realChildren;
	}

	/**
	 * Fallback order: the explicit name, then the key property as a string (key 42 gives "42"),
	 * then the hierarchy's all-member name for the All member, else null.
	 */
	@Override
	public String getName() {
		if (name != null) {
			return name;
		}
		Object key = getProperty("key");
		if (key != null) {
			return key.toString();
		}
		if (name == null && isAll()) {
			return getHierarchy().getAllMemberName();
		}
		return name;
	}

	@Override
	public String getCaption() {
		if (caption == null) {
			if (isAll()) {
				caption = getHierarchy().getAllMemberCaption();
			} else if (isCalculated() || isCalculatedInSchema() || level.isInner()
					|| !level.getDimension().isTimeDimension()) {
				caption = getName();
			} else {
				caption = Util.fixTimeMemberCaption(this);
				// half-year (4) and quarter (3) captions are prefixed with the year (2) caption
				if (this.level.levelType == 4
						|| this.level.levelType == 3) {
					String pname = null;
					Member p = this;
					// Walks up to the nearest ancestor at level type 2 and uses its caption as the
					// prefix.
					while ((p = p.getParentMember()) != null) {
						if (p.getLevel().getLevelType() == 2) {
							pname = p.getCaption();
							break;
						}
					}
					if (pname != null) {
						caption = pname + caption;
					}
				}
			}
		}
		return caption;
	}

	@Override
	public String getUniqueName() {
		// A root is named from the hierarchy and any other member from its parent's unique name,
		// so the parent link must be final before the first call. The cached value does not follow
		// later renames.
		if (uniqueName == null) {
			uniqueName = parent == null ? UniqueNameUtil
					.makeUniqueName(getHierarchy(), getName())
					: UniqueNameUtil
							.makeUniqueName(parent, getName());
		}
		return uniqueName;
	}

	@Override
	public int getDepth() {
		return level.getDepth();
	}

	@Override
	public boolean isCalculatedInSchema() {
		return false;
	}

	@Override
	public Exp getExpression(boolean includeDesandant) throws OlapException {
		if (exp != null) {
			return exp;
		} else if (includeDesandant && desendantHasExpression) {
			return getAggregationExp();
		} else {
			return null;
		}
	}

	public Exp getAggregationExp() throws OlapException {
		if (aggExp == null) {
			aggExp = makeExp();
		}
		return aggExp;
	}

	/**
	 * Resolves the Children property call first, then wraps it in Aggregate and resolves again,
	 * giving Aggregate(member.Children).
	 */
	private Exp makeExp() throws OlapException {
		final ExpResolver expResolver = new DelegatingExpResolver();
		Exp exp = new FunCall("Children",
				new Exp[] { new MemberExpr(this) }, Syntax.Property);
		exp = exp.resolve(expResolver);
		exp = new FunCall("Aggregate",
				new Exp[] { exp }, Syntax.Function);
		exp = exp.resolve(expResolver);
		return exp;
	}

	@Override
	public void setExpression(Exp exp) {
		setExpression(exp, LeafFeature.ALL);
	}

	@Override
	public void setExpression(Exp exp, LeafFeature leafFeature) {
		this.exp = exp;
		this.leafFeature = leafFeature;
		if (this.parent != null) {
			parent.setDesendantHasExpression(true);
		}
	}

	public LeafFeature getLeafFeature() {
		return leafFeature;
	}

	/**
	 * This member is always marked true; the argument only controls whether its ancestors are
	 * marked too.
	 */
	public void setDesendantHasExpression(boolean recurse) {
		this.desendantHasExpression = true;
		if (recurse && this.parent != null) {
			parent.setDesendantHasExpression(true);
		}
	}

	@Override
	public boolean isDesendantHasExpression() {
		return desendantHasExpression;
	}

	@Override
	public boolean hasData() {
		// Measures, calculated, inner and inner-count members always report data, whatever the
		// hasData flag holds.
		return hasData.hasData || isMeasure() || isCalculated() || isInner()
				|| isInnerCountMeasure();
	}

	@Override
	public boolean isInner() {
		return false;
	}

	public void setVisible(boolean b) {
		this.setProperty("visible", b);
	}

	@Override
	public boolean isVisible() {
		Object o = getProperty("visible");
		if (o != null && "false".equalsIgnoreCase(o.toString())) {
			return false;
		}
		Member parent = getParentMember();
		if (parent == null) {
			return true;
		} else {
			return getParentMember().isVisible();
		}
	}

	@Override
	public boolean isInnerCountMeasure() {
		return false;
	}

	@Override
	public String toString() {
		return getUniqueName();
	}

	public void setHasSelfData(boolean b) {
		this.hasSelfData = b;
		if (parent != null) {
			parent.setChildrenHasSelfData(b);
		}
	}

	@Override
	public boolean hasSelfData() {
		return this.hasSelfData;
	}

	public void setChildrenHasSelfData(boolean b) {
		this.childrenHasSelfData = b;
		if (parent != null) {
			parent.setChildrenHasSelfData(b);
		}

	}

	@Override
	public boolean childrenHasSelfData() {
		return childrenHasSelfData;
	}

	/**
	 * Stays -1 until setPriorCellCalculationIndex is called.
	 */
	private int cellCalculationIndex = -1;

	@Override
	public int getPriorCellCalculationIndex() {
		return cellCalculationIndex;
	}

	@Override
	public void setPriorCellCalculationIndex(int index) {
		this.cellCalculationIndex = index;
	}

	/**
	 * Each member owns one bit set, returned as is, so callers change it in place.
	 */
	private RoaringIntBitSet filterBitSet = new RoaringIntBitSet();


	@Override
	public IntBitSet getFilterBitSet() {
		return filterBitSet;
	}


	@Override
	public Calc getCalc() {
		return calc;
	}

	@Override
	public void setCalc(Calc calc) {
		this.calc = calc;
	}

	private List<ScopedCalc> scopedCalcList = null;
	private List<ScopedCalc> leafChildrenScopedCalcList = null;
	private MemberCalcFeature memberCalcFeature;
	private boolean inScope;
	private boolean isFake;

	/**
	 * Calculations are appended, and getCalc returns the first whose scope validates, so order of
	 * addition matters. For a leaf whose leafFeature contains true, the calculation is also
	 * registered with every ancestor.
	 */
	public void addScopedCalc(MemberScope scope, Calc calc,
			LeafFeature leafFeature) {
		if (scopedCalcList == null) {
			scopedCalcList = new ArrayList<ScopedCalc>();
		}
		ScopedCalc sc = new ScopedCalc((MemberScopeImpl) scope, calc,
				leafFeature);
		scopedCalcList.add(sc);
		if (parent != null && isLeaf() && leafFeature.contains(true)) {
			parent.addLeafChildrenScopedCalc(sc);
		}
	}

	/**
	 * Each ancestor gets the same ScopedCalc instance and is marked as having a descendant
	 * expression.
	 */
	private void addLeafChildrenScopedCalc(ScopedCalc sc) {
		if (leafChildrenScopedCalcList == null) {
			leafChildrenScopedCalcList = new ArrayList<ScopedCalc>();
		}
		leafChildrenScopedCalcList.add(sc);
		desendantHasExpression = true;
		if (parent != null) {
			parent.addLeafChildrenScopedCalc(sc);
		}
	}

	public List<ScopedCalc> getLeafChildrenScopedCalcList() {
		return leafChildrenScopedCalcList;
	}

	public Calc getCalc(Member[] members, EvaluatorImpl evaluator,
			boolean includeDesandant, boolean leaf) {
		// The own expression applies when leafFeature is null or accepts the given leaf flag. It
		// is compiled on the first such call, and the result is cached in calc.
		if (exp != null && (leafFeature == null || leafFeature.contains(leaf))) {
			if (calc == null) {
				calc = evaluator.getContext().compileExpression(exp, true);
			}
			return calc;
		}
		if (scopedCalcList != null) {
			for (ScopedCalc sc : scopedCalcList) {
				// Skips scoped calculations whose leaf feature rejects the given leaf flag before
				// the more costly scope check.
				if (sc.leafFeature != null && !sc.leafFeature.contains(leaf)) {
					continue;
				}
				if (sc.scopeIndex.validate(members, evaluator)) {
					return sc.calc;
				}
			}
		}
		return null;
	}

	/**
	 * Built once with the evaluator of the first call; evaluators passed later are not used.
	 */
	public MemberCalcFeature getMemberCalcFeature(Evaluator evaluator) {
		if (memberCalcFeature == null) {
			memberCalcFeature = new MemberCalcFeature(this, evaluator);
		}
		return memberCalcFeature;
	}

	public final List<ScopedCalc> getScopedCalcList() {
		return scopedCalcList;
	}


	@Override
	public boolean maybeNeedCalc() {
		return desendantHasExpression || calc != null || exp != null
				|| scopedCalcList != null;
	}

	@Override
	public boolean hasCalc(boolean includeDesandant) {
		return getExpression(includeDesandant) != null || calc != null || scopedCalcList != null;
	}

	public List<MemberScopeImpl> getMemberScopes() {
		if (scopedCalcList != null) {
			ArrayList<MemberScopeImpl> result = new ArrayList<MemberScopeImpl>(2);
			for (ScopedCalc sc : scopedCalcList) {
				result.add(sc.scope);
			}
			return result;
		} else {
			return null;
		}
	}

	public void setInScope(boolean inScope) {
		this.inScope = inScope;
	}

	public boolean isInScope() {
		return inScope;
	}

	public void setIsFake(boolean b) {
		this.isFake = b;
	}

	public boolean isFake() {
		return this.isFake;
	}

	/**
	 * @return 实际在cube中的子成员，不包含过滤和动态生成的成员
	 */
	public MemberImpl[] getRealChildren() {
		return realChildren;
	}

	/**
	 * Runs depth-first and keeps non-fake children. A non-leaf with no real children, no self
	 * data, not in scope and no own calculation becomes fake, so its parent drops it. If P has
	 * children A and B, and all of A's children are fake with A having none of those, then A turns
	 * fake and P's real children are [B]. Leaves return at once, so their realChildren stay null
	 * and getRealOrOriginChildren falls back to children.
	 */
	public void buildRealChildren() {
		if (isLeaf()) {
			return;
		}
		// A non-null result means this subtree was already processed, which makes repeated calls
		// cheap.
		if (realChildren != null) {
			return;
		}
		ArrayList<MemberImpl> list = new ArrayList<MemberImpl>();
		for (MemberImpl m : this.children) {
			if (m.realChildren == null) {
				m.buildRealChildren();
			}
			if (!m.isFake()) {
				list.add(m);
			}
		}
		this.realChildren = list.toArray(new MemberImpl[list.size()]);
		if (list.isEmpty() && !hasSelfData && !inScope && !hasCalc(false)) {
			this.isFake = true;
		}
	}


	@Override
	public boolean isInv() {
		// Only a Boolean true counts, so the string "true" stored under "ignore" gives false.
		return getProperty("ignore") != null
				&& getProperty("ignore") instanceof Boolean
				&& (Boolean) getProperty("ignore");
	}

}
