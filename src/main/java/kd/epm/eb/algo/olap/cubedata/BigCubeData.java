package kd.epm.eb.algo.olap.cubedata;

import com.google.common.collect.Sets;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.Aggregator;
import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.BBFilterIndex;
import kd.epm.eb.algo.olap.impl.BBFilterIndexes;
import kd.epm.eb.algo.olap.impl.BigCoordy;
import kd.epm.eb.algo.olap.impl.CubeEvaluateContext;
import kd.epm.eb.algo.olap.impl.DimensionImpl;
import kd.epm.eb.algo.olap.impl.EvaluateContext;
import kd.epm.eb.algo.olap.impl.EvaluatorImpl;
import kd.epm.eb.algo.olap.impl.MemberCalcResult;
import kd.epm.eb.algo.olap.impl.MemberImpl;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.NotLeafException;
import kd.epm.eb.algo.olap.impl.ScopedCalc;
import kd.epm.eb.algo.olap.impl.Stats;
import kd.epm.eb.algo.olap.impl.WeightCalculation;
import kd.epm.eb.algo.olap.mdx.CellReader;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.MdxQuery;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.impl.func.AggregateCalc;

import org.apache.log4j.Logger;

public class BigCubeData extends CubeData implements CubeDataReader {
	private static final Logger logger = Logger.getLogger(BigCubeData.class);
	
	// build cube stage
	private HashMap<PurePoint, Object> pureCubeData; 
	
	/**
	 * Build-stage maps: pureCubeData (not shown numbered above) takes all-leaf points and this one
	 * takes points with at least one non-leaf member, filled only when useSelfData or
	 * supportSelfData is set. Both are set to null in trimEmptyMember once they have been
	 * converted to coordinate-keyed maps.
	 */
	private HashMap<PurePoint, Object> pureSelfData;
	/**
	 * Filled in trimEmptyMember from the leaf records; it also maps BIG_NULL_VALUE to null, so a
	 * lookup for a fake point yields null through the ordinary get.
	 */
	private final HashMap<BigInteger, Object> bigDetailCubeData = new HashMap<BigInteger, Object>();  //明细数据
	/**
	 * Non-leaf record values, filled only when supportSelfData is set; appendSelf adds them on top
	 * of the value aggregated from children.
	 */
	private final HashMap<BigInteger, Object> bigSelfData = new HashMap<BigInteger, Object>();
	
	/**
	 * Aggregated and calculated values by coordinate. It starts with the non-leaf record values
	 * when useSelfData is set, then collects results from putCache, putCacheIncludeNull and
	 * aggInCube; only putCache and putCacheIncludeNull count toward cacheSize.
	 */
	private final HashMap<BigInteger, Object> bigCalcCache = new HashMap<BigInteger, Object>();
	
	/**
	 * Flags read here: useLastData, useSelfData, supportSelfData, checkLoopDependence, FOREAS and
	 * CUBE_CALC_CACHE_MAXSIZE.
	 */
	private final OlapConfig config;
	
	/**
	 * Holds every stored point together with each combination of its ancestors, built by buildBB.
	 * A member combination that inAll rejects has no stored point at or below it, so lookups
	 * return null early.
	 */
	private BBFilterIndexes bbFilterCube;
	
	/**
	 * Turns an array of member global orders into one BigInteger. It is created in trimEmptyMember
	 * after the dimensions are rebuilt, so it is null until afterBuild has run.
	 */
	private BigCoordy coordy;
	
	/**
	 * Applied to each child value before it is merged; null when the cube defines no weights, in
	 * which case calcWeight passes values through unchanged.
	 */
	private WeightCalculation wc;
	
	/**
	 * May be null. It is tested before aggregating a point and before an AggregateCalc is
	 * evaluated; a match makes the result null.
	 */
	private final DisableAggTester disableAggTester;  //禁止聚合
	/**
	 * Built in trimEmptyMember only when both disable-calc lists are present in the metadata. In
	 * _getByEvaluator it applies to all-leaf points, and in the leaf walkers' fallback it can veto
	 * a scope's calc for a child point.
	 */
	private DisableCalcTester disableCalcTester;
	
	/**
	 * Coordinates already found to be empty, so repeat lookups return null without recomputing;
	 * the set has no size limit and is not cleared by release.
	 */
	private final Set<BigInteger> nullBitSet = Sets.newLinkedHashSet();
	/**
	 * Coordinates whose calc is being evaluated while checkLoopDependence is on; meeting one of
	 * them again during that evaluation means the calc depends on itself.
	 */
	private final Set<BigInteger> calculatingBitSet = Sets.newLinkedHashSet();
	/**
	 * Index of the first dimension that has calc members, or -1 when none does, in which case
	 * getByEvaluator reads cube data directly.
	 */
	private int calcDimensionIndex = -1;
	private DimensionImpl calcDimension = null;
	private DimensionImpl[] dimensions=null;
	
	/**
	 * Number of entries stored by putCache and putCacheIncludeNull, compared against
	 * CUBE_CALC_CACHE_MAXSIZE; nothing here decrements it.
	 */
	private int cacheSize = 0;
	
	private final Stats stats;

	/**
	 * Sets up the per-measure aggregators, weights, the disable-aggregation tester and the calc
	 * dimension; the data maps stay empty until addRecord is called.
	 */
	public BigCubeData(MetadataAPIImpl metadataApi, Cube _cube, OlapConfig config, Stats stats) throws OlapException {
		super(_cube);
		
		this.pureCubeData = new HashMap<PurePoint, Object>();
		this.pureSelfData = new HashMap<PurePoint, Object>();
		
		this.config = config;
		this.stats = stats;		
		
		// aggs[i] stays null for a measure without an aggregator property; appendAggregator and
		// appendValue use only aggs[0].
		measures = cube.getMeasures();
		aggs = new Aggregator[measures.length];
		for (int i = 0; i < aggs.length; i++) {
			String aggName = (String) measures[i].getProperty("aggregator");
			if (aggName != null) {
				aggs[i] = Aggregator.getAggregator(aggName);
			}
		}
		
		// The weight object is dropped when the cube has no weights, so calcWeight only has to
		// test wc for null.
		wc = new WeightCalculation(_cube);
		if (!wc.hasWeight()) {
			wc = null;
		}
		
		disableAggTester = DisableAggTester.get(cube);
		
		// The loop breaks at the first dimension with calc members, so with calc members in
		// dimensions 1 and 3 calcDimensionIndex becomes 1 and dimension 3 is not treated as the
		// calc dimension.
		dimensions=(DimensionImpl[])cube.getDimensions();
		for (int i = 0; i < dimensions.length; i++) {
			if (dimensions[i].hasCalcMembers()) {
				calcDimensionIndex = i;
				calcDimension = dimensions[i];
				break;
			}
		}
	}
	
	/**
	 * Stores values[0] for a point; further array entries are ignored. An all-leaf point goes to
	 * pureCubeData, a point with a non-leaf member goes to pureSelfData when self data is enabled
	 * and is dropped otherwise. Each stored point's members are flagged hasData, which later
	 * drives trimming and the data lookups.
	 */
	@Override
	public void addRecord(Member[] members, Object[] values) throws OlapException {
		
		// One non-leaf member is enough to treat the whole record as non-leaf data, so the loop
		// stops there.
		boolean isLeaf = true;
		for (int i = 0; i < members.length; i++) {
			if (!members[i].isLeaf()) {
				isLeaf = false;
				break;
			}
		}

		if (isLeaf) {
			PurePoint p = new PurePoint(members);
			
			for (int i = 0; i < members.length; i++) {
				((MemberImpl) members[i]).setHasData(true);
			}
			
			// With useLastData a repeated point keeps the last value; otherwise compute hands the
			// existing value, null for the first record, to appendValue, so two records of 3 and 4
			// at one point end as 7 when appendValue adds.
			if (this.config.useLastData) {
				this.pureCubeData.put(p, values[0]);
			} else {
				this.pureCubeData.compute(p, (k, v) -> this.appendValue(v, values[0]));
			}
		} else {  //非叶子节点上的数据
			// Non-leaf records also mark their members hasSelfData; without either self-data flag
			// they are discarded and their members are not marked.
			if (config.useSelfData || config.supportSelfData) {
				PurePoint p = new PurePoint(members);
				
				for (int i = 0; i < members.length; i++) {
					((MemberImpl) members[i]).setHasData(true);
					((MemberImpl) members[i]).setHasSelfData(true);
				}
				
				if (this.config.useLastData) {
					this.pureSelfData.put(p, values[0]);
				} else {
					this.pureSelfData.compute(p, (k, v) -> this.appendValue(v, values[0]));
				}
			}
		}
	}

	/**
	 * Adds the point and, recursively, every point obtained by replacing one member at a time with
	 * its parent. The inAll check stops at points already present. Example with roots A and B:
	 * from (a1,b1) it adds (a1,b1), then (A,b1) and (A,B), then (a1,B), whose step to (A,B) stops
	 * at once.
	 */
	protected void buildBB(BBFilterIndexes bbFilter, Member[] members) {
		if (bbFilter.inAll(members)) {
			return;
		}
		bbFilter.add(members);

		Member[] parentMembers = null;
		for (int i = 0; i < members.length; i++) {
			Member parent = members[i].getParentMember(); //取此成员的父节点
			if (parent != null) {
				// A fresh copy of members per dimension keeps each candidate to exactly one
				// changed member; reusing parentMembers would carry the previous dimension's
				// parent into the next one.
				parentMembers = new Member[members.length];
				System.arraycopy(members, 0, parentMembers, 0, members.length);
				parentMembers[i] = parent;
				buildBB(bbFilter, parentMembers);
			}
		}
	}
	
	/**
	 * Nothing is converted here; the build-stage maps are turned into coordinate maps in
	 * afterBuild.
	 */
	@Override
	public void finishAddRecord(Stats stats) throws OlapException {
	}

	/**
	 * Must follow the last addRecord and precede any query, since it creates coordy, the
	 * coordinate maps and bbFilterCube.
	 */
	@Override
	public void afterBuild(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery, List<Map<String, Member>> allLinkMembers) { 
		trimEmptyMember(evaluateContext, metadataAPI, mdxQuery, allLinkMembers);
		pureCubeData= null;
	}
	
	/**
	 * True when any link map holds a non-fake member under the same unique name; a null list gives
	 * false. trimEmptyMember keeps a leaf member for which this returns true.
	 */
	private boolean isNotFakeInLink(List<Map<String, Member>> allLinkMembers, String uniqueName) {
		if (allLinkMembers != null) {
			for (Map<String, Member> map: allLinkMembers) {
				Member member = map.get(uniqueName);
				if (member != null && !((MemberImpl)member).isFake()) {
					return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Marks unused leaf members fake and rebuilds the affected dimensions, then converts the
	 * build-stage maps into coordinate-keyed maps and the bounding filter. The marking must come
	 * first because coordy is built from cube.getDimensions(true) only after the rebuild.
	 */
	private void trimEmptyMember(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery, List<Map<String, Member>> allLinkMembers) { 
		Evaluator evaluator = evaluateContext.createEvaluator();
		
		// Scope members are marked before the loop below because its test reads isInScope.
		if (calcDimensionIndex > -1) {
			calcDimension.markScopeMembers(evaluator);
		}
		
		// 收集有数据的成员
		HashSet<Member> inCubeMembers = new LinkedHashSet<Member>();
		// Every member that appears in any stored point, leaf or self data, counts as having data.
		for (PurePoint point : pureCubeData.keySet()) {
			inCubeMembers.addAll(Arrays.asList(point.getMembers()));
		}
		for (PurePoint point : pureSelfData.keySet()) {
			inCubeMembers.addAll(Arrays.asList(point.getMembers()));
		}
		// Only leaf members are candidates; flag records whether this dimension lost any, so
		// untouched dimensions skip the rebuild and the stats message.
		for (DimensionImpl dim : dimensions) {
			boolean flag = false;
			Iterator<Member> leafMemberIter = dim.leafMemberIterator();
			while (leafMemberIter.hasNext()) {
				MemberImpl member = (MemberImpl) leafMemberIter.next();
				if (
						 !inCubeMembers.contains(member)
						 && !member.isInScope()
						 && !member.hasCalc(false)
						 && !member.isInner()
						 && !isNotFakeInLink(allLinkMembers, member.getUniqueName())
						) {  //无数据、无计算、非内部且未被关联的叶子成员标记为伪成员
					member.setIsFake(true);
					flag = true;
				}
			}
			if (flag) {
				// 重建维度成员
				dim.rebuildMembers();
				
				int originCount = dim.getMemberCount(); 
				int newCount = dim.getRealMemberCount();
				stats.appendMessage("Trim dimension members of " + dim.getName() + " from " + originCount
						+ " to " + newCount);
			}
		}
		
		// Built only after the trimming loop so it reflects the rebuilt dimensions.
		coordy = new BigCoordy(cube.getDimensions(true));
		
		// build bbFilterCube
		bbFilterCube = new BBFilterIndexes(cube);
		// Each leaf record gets its coordinate (keepMembers false, so only the coordinate is kept)
		// and is registered with all its ancestor points in bbFilterCube.
		for (Map.Entry<PurePoint, Object> entry : pureCubeData.entrySet()) {  
			BigPointWithMembers point = new BigPointWithMembers(coordy, entry.getKey().getMembers(), false);  //坐标点
			bigDetailCubeData.put(point.coordinate, entry.getValue());
			buildBB(bbFilterCube, entry.getKey().getMembers());
		}
		for (Map.Entry<PurePoint, Object> entry : pureSelfData.entrySet()) {
			BigPointWithMembers point = new BigPointWithMembers(coordy, entry.getKey().getMembers(), false); //坐标点
			
			// useSelfData seeds the calc cache, so cache lookups return the recorded non-leaf
			// value instead of aggregating children; supportSelfData keeps it in bigSelfData to be
			// added on top of the aggregate. Both may be set, and the seeded entries do not count
			// toward cacheSize.
			if (this.config.useSelfData) {
				bigCalcCache.put(point.coordinate, entry.getValue());
			}
			if (this.config.supportSelfData) {
				bigSelfData.put(point.coordinate, entry.getValue());
			}
			buildBB(bbFilterCube, entry.getKey().getMembers());
		}
		pureCubeData = null;
		pureSelfData = null;
		// With this entry getDetailData and the direct bigDetailCubeData reads return null for a
		// point whose coordinate came out as the sentinel.
		bigDetailCubeData.put(BIG_NULL_VALUE, null);    //伪坐标对应空值
		
		// The tester stays null, so no calc is disabled, unless both metadata lists are present.
		if (metadataAPI.getDisableCalcDimMembers() != null && metadataAPI.getDisableCalcMembers() != null) {
			disableCalcTester = new DisableCalcTester().init(metadataAPI.getDisableCalcDimMembers(), cube, metadataAPI.getDisableCalcMembers());
		}
	}
	
	/**
	 * Caches a calc result unless the point is fake. Once cacheSize reaches
	 * CUBE_CALC_CACHE_MAXSIZE new results are returned to callers but not stored, while existing
	 * entries stay; with a limit of 2 the third result is not kept.
	 */
	private void putCache(BigPointWithMembers point, Object value) {
		if (point.coordinate.compareTo(BIG_NULL_VALUE) == 0) {
			return;
		}
		if (cacheSize < config.CUBE_CALC_CACHE_MAXSIZE) {
			cacheSize++;
			bigCalcCache.put(point.coordinate, value);
		}
	}  //缓存
	
	/**
	 * Like putCache but takes a raw coordinate and records a null value in nullBitSet, which has
	 * no limit, so empty results are remembered even after the value cache is full. A null
	 * coordinate is ignored.
	 */
	protected void putCacheIncludeNull(BigInteger coordinate, Object value) {
		if (coordinate == null || coordinate.compareTo(BIG_NULL_VALUE) == 0) {
			return;
		}
		
		if (value == null) {
			nullBitSet.add(coordinate);
		} else if (cacheSize < config.CUBE_CALC_CACHE_MAXSIZE) {
			cacheSize++;
			bigCalcCache.put(coordinate, value);
		}
	}
	
	/**
	 * A fake point always misses without touching the map.
	 */
	public Object getCache(BigPointWithMembers point) {
		if (point.coordinate.compareTo(BIG_NULL_VALUE) == 0) {
			return null;
		}
		return bigCalcCache.get(point.coordinate);
	}
	
	/**
	 * Uses calcCoordinate, so a point with a member of global order -1 looks up the -1 key, which
	 * putCache and putCacheIncludeNull never store.
	 */
	public Object getCache(Member[] members) {
		return bigCalcCache.get(calcCoordinate(coordy, members));
	}
	
	public Object getCache(BigInteger coordinate) {  //缓存
		if (coordinate.compareTo(BIG_NULL_VALUE) == 0) {
			return null;
		}
		return bigCalcCache.get(coordinate);
	}
	
	/**
	 * Plain leaf read by coordinate, with no cache or aggregation; its only caller in this class
	 * reaches it for all-leaf points.
	 */
	public final Object getDetailData(BigPointWithMembers point, Evaluator evaluator) {
		return bigDetailCubeData.get(point.coordinate);
	}  //通过点坐标取明细数据
	
	/**
	 * The evaluator's current members are the point to resolve.
	 */
	@Override
	public Object getByEvaluator(Evaluator evaluator) {
		if (calcDimensionIndex < 0) {  //无计算维度
			return getByCube((EvaluatorImpl)evaluator, evaluator.getCurrentMembers());
		} else {
			return _getByEvaluator(evaluator, evaluator.getCurrentMembers());
		}
	}
	
	/**
	 * Path used when no dimension has calc members: disabled aggregation, points outside the
	 * bounding filter and fake points all give null before data is read or aggregated.
	 */
	private Object getByCube(EvaluatorImpl evaluator, Member[] currentMembers) {
		if (disableAggTester != null) {   //禁止聚合
			if (disableAggTester.test(currentMembers)) {
				return null;
			}
		}
		
		if (!bbFilterCube.inAll(currentMembers)) {
			return null;
		}
		
		final BigPointWithMembers point = new BigPointWithMembers(coordy, currentMembers, false);
		if (point.isFake) {  //伪数据
			return null;
		}
		
		return _getDataInCube(evaluator, currentMembers, point);
	}

	/**
	 * Sentinel coordinate for any point with a member whose global order is -1; the caches and
	 * nullBitSet skip it and the detail map maps it to null.
	 */
	private final static BigInteger BIG_NULL_VALUE = BigInteger.valueOf(-1);
	
	/**
	 * Evaluates a calc and records the outcome: null goes to nullBitSet, a value through putCache,
	 * both skipped for fake points. A later _getByEvaluator call for the same coordinate is
	 * answered from these without evaluating again.
	 */
	protected Object evaluateCalc(Evaluator evaluator, Calc calc, BigPointWithMembers point) {
		Object value = calc.evaluate(evaluator);
		
		if (value == null) {
			if (point.coordinate.compareTo(BIG_NULL_VALUE) != 0) {
				nullBitSet.add(point.coordinate);
			}
		} else {
			putCache(point, value);
		}
		return value;
	}
	
	/**
	 * Resolves a point when a calc dimension exists. The fake check, nullBitSet and cache come
	 * first; then the MemberCalcResult of the calc dimension's member decides between plain cube
	 * data (null result), a single calc (calc set), or the scoped calcs in its leaf and non-leaf
	 * lists.
	 */
	@SuppressWarnings("deprecation")
	protected Object _getByEvaluator(Evaluator evaluator, Member[] members) {
		final BigPointWithMembers point = new BigPointWithMembers(coordy, members, false);
		if (point.isFake) {
			return null;
		}
		
		boolean allLeaf = true;
		for (int i = 0; i < members.length; i++) {
			if (!members[i].isLeaf()) {
				allLeaf = false;
				break;
			}
		}
		
		// A coordinate already found empty returns null at once, without consulting calcs or data.
		if (nullBitSet.contains(point.coordinate)) {
			return null;
		}
		
		Object values = bigCalcCache.get(point.coordinate);
		if (values != null) {
			return values;
		}
		
		MemberCalcResult mcr;
		// The disable-calc tester applies only to all-leaf points; a match forces the no-calc
		// branch, which for such a point returns the stored detail value.
		if (allLeaf && disableCalcTester != null 
				&& disableCalcTester.test(members)) {
			mcr = null;
		} else {  //非禁用计算
			// The calc feature of the calc dimension's member chooses, from the point and its
			// leafness, which calc or scoped calcs apply.
			mcr = ((MemberImpl) members[calcDimensionIndex]).getMemberCalcFeature(evaluator)
					.query(members, allLeaf, evaluator);
		}
		
		if (mcr == null) {
			// no calc
			if (!bbFilterCube.inAll(members)) {
				return null;
			}
			
			if (disableAggTester != null) {
				if (disableAggTester.test(members)) {
					return null;
				}
			}

			return _getDataInCube(evaluator, members, point, allLeaf);
		} else if (mcr.calc != null) {
			// has calc for member in dimension
			if (!this.config.checkLoopDependence) {
				if (mcr.calc instanceof AggregateCalc) {
					if (disableAggTester != null) {
						if (disableAggTester.test(members)) {
							return null;
						}
					}
				}
				return evaluateCalc(evaluator.push(), mcr.calc, point);
			}
			
			// The coordinate stays in calculatingBitSet while its calc runs, so a calc that
			// reaches the same point again through nested lookups throws instead of recursing
			// without end; each normal return after the add removes it.
			if (calculatingBitSet.contains(point.coordinate)) {  //检查循环依赖，即出现递归调用的情况
				throw new OlapException(
						"Calc of member " + members[calcDimensionIndex].getUniqueName()
						+ " recursive invoked: " + mcr.calc.toString());
			}
			calculatingBitSet.add(point.coordinate);
			if (mcr.calc instanceof AggregateCalc) {
				if (disableAggTester != null) {
					if (disableAggTester.test(members)) {
						calculatingBitSet.remove(point.coordinate);
						return null;
					}
				}
			}
			Object value = evaluateCalc(evaluator.push(), mcr.calc, point);
			calculatingBitSet.remove(point.coordinate);
			return value;
		} else {
			// getByEvaluator passes the evaluator's current members as members, so this tests the
			// same point being resolved.
			if (disableAggTester != null) {
				if (disableAggTester.test(evaluator.getCurrentMembers())) { //是否禁用聚合
					return null;
				}
			}
			// Non-leaf scoped calcs are used only when FOREAS is set; otherwise the leaf list is
			// used if present, and a result with neither usable list throws below.
			if (mcr.notLeafScopedCalcList != null && config.FOREAS) {
				ScopedCalc[] scs = null;	
				if (mcr.leafScopedCalcList == null) {  //只有非叶子范围计算
					scs = mcr.notLeafScopedCalcList.toArray(new ScopedCalc[mcr.notLeafScopedCalcList.size()]);
					if (scs.length == 1) {
						final ScopedCalc sc = scs[0];
						final BBFilterIndex bbFilter = sc.getBBFilter();
						
						final int[] ordinals = sc.getDimOrdinals();   //范围计算涉及的维度序号
						// Bit i of ordinalsFlag marks dimension i as covered by the scope;
						// ordinals {0, 2} give 1 | 4 = 5.
						int ordinalsFlag = 0;
						for (int i = 0; i < ordinals.length; i++) {
							ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));  //按位标记这些维度
						}
						
						// othersLeaf is true when every dimension outside the scope holds a leaf;
						// with flag 5 over three dimensions only dimension 1 is checked.
						boolean othersLeaf = true;
						for (int i = 0; i < members.length; i++) {
							if ((ordinalsFlag & (1L << i)) != 0) {
								continue;
							}
							if (!members[i].isLeaf()) {
								othersLeaf = false;
								break;
							}
						}
						return _getByNotLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
					} else {
						// For several scopes the bounding filters are gathered in scope order and
						// the dimension bits are unioned, so scopes over {0} and {2} give 5.
						final BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
						int overlapedOrdinalsFlag = 0;
						for (int i = 0; i < scs.length; i++) {
							bbFilters[i] = scs[i].getBBFilter();
							final int[] ordinals = scs[i].getDimOrdinals();
							int ordinalsFlag = 0;
							for (int j = 0; j < ordinals.length; j++) {
								ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
							}
							overlapedOrdinalsFlag |= ordinalsFlag;  //所有范围计算维度的并集
						}
						
						boolean othersLeaf = true;
						for (int i = 0; i < members.length; i++) {
							if ((overlapedOrdinalsFlag & (1L << i)) != 0) {
								continue;
							}
							if (!members[i].isLeaf()) {
								othersLeaf = false;
								break;
							}
						}
						return _getByNotLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
					}
				} else {
					// Non-leaf scopes come first and leaf scopes are appended unless already
					// listed, so each scope appears once; the multi-scope walkers try scopes in
					// this order, so a non-leaf scope wins when several validate.
					final List<ScopedCalc> list = new ArrayList<>();
					list.addAll(mcr.notLeafScopedCalcList);
					for (ScopedCalc sc : mcr.leafScopedCalcList) {
						if (!list.contains(sc)) {
							list.add(sc);
						}
					}
					
					scs = list.toArray(new ScopedCalc[list.size()]);
					// The combined walkers do not branch on leafness, so no othersLeaf is computed
					// on this path.
					if (scs.length == 1) {
						final ScopedCalc sc = scs[0];
						final BBFilterIndex bbFilter = sc.getBBFilter();
						final int[] ordinals = sc.getDimOrdinals();
						int ordinalsFlag = 0;
						for (int i = 0; i < ordinals.length; i++) {
							ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));
						}
						return _getByBothScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag);
					} else {
						final BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
						int overlapedOrdinalsFlag = 0;
						for (int i = 0; i < scs.length; i++) {
							bbFilters[i] = scs[i].getBBFilter();
							final int[] ordinals = scs[i].getDimOrdinals();
							int ordinalsFlag = 0;
							for (int j = 0; j < ordinals.length; j++) {
								ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
							}
							overlapedOrdinalsFlag |= ordinalsFlag;
						}
						return _getByBothScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
					}
				}
			} else if (mcr.leafScopedCalcList != null) {  //叶子范围计算
				// Same dispatch as above for the leaf-only list: one scope uses its own flag and
				// othersLeaf, several use the union flag.
				ScopedCalc[] scs = mcr.leafScopedCalcList.toArray(new ScopedCalc[mcr.leafScopedCalcList.size()]);
				if (scs.length == 1) {
					final ScopedCalc sc = scs[0];
					final BBFilterIndex bbFilter = sc.getBBFilter();
					final int[] ordinals = sc.getDimOrdinals();
					int ordinalsFlag = 0;
					for (int i = 0; i < ordinals.length; i++) {
						ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));
					}
					boolean othersLeaf = true;
					for (int i = 0; i < members.length; i++) {
						if ((ordinalsFlag & (1L << i)) != 0) {
							continue;
						}
						if (!members[i].isLeaf()) {
							othersLeaf = false;
							break;
						}
					}
					return _getByLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
				} else {
					BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
					int overlapedOrdinalsFlag = 0;
					for (int i = 0; i < scs.length; i++) {
						bbFilters[i] = scs[i].getBBFilter();
						int[] ordinals = scs[i].getDimOrdinals();
						int ordinalsFlag = 0;
						for (int j = 0; j < ordinals.length; j++) {
							ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
						}
						overlapedOrdinalsFlag |= ordinalsFlag;
					}
					boolean othersLeaf = true;
					for (int i = 0; i < members.length; i++) {
						if ((overlapedOrdinalsFlag & (1L << i)) != 0) {
							continue;
						}
						if (!members[i].isLeaf()) {
							othersLeaf = false;
							break;
						}
					}
					return _getByLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
				}
			} else {
				// Reached when the leaf list is null and either FOREAS is off or the non-leaf list
				// is null too.
				throw new OlapException("Shouldn't go here.");
			}
		} 
	}
	
	/**
	 * Aggregates a point under one scope that applies to leaf and non-leaf points alike. It drills
	 * into the first scope dimension whose member has children; each child point takes, in order,
	 * nothing if known null, the cached value, the scope's calc if it validates, a recursive drill
	 * if the bounding filter holds it, or stored data if the child has data. Each value is
	 * weighted and merged. If no scope dimension has children, the dimensions outside the scope
	 * are aggregated instead.
	 */
	protected Object _getByBothScopedCalc(Evaluator evaluator, Member[] members,
			ScopedCalc sc, BBFilterIndex bbFilter, int[] ordinals, int ordinalsFlag) {
		Object values = null;
		
		// ms is the working point: one slot is overwritten per child while the others keep the
		// incoming members.
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		
		boolean processed = false;
		BigInteger coordinate= BIG_NULL_VALUE;
		for (int i = 0; i < ordinals.length; i++) {
			Member[] children = ((MemberImpl) members[ordinals[i]]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[ordinals[i]] = children[j];
				coordinate=calcCoordinate(coordy, ms);
				Object vs = null;
				if(!this.nullBitSet.contains(coordinate)) {
					vs = getCache(coordinate);
					if (vs == null) {
						if (sc.validate(ms)) {
							vs = sc.calc.evaluate(evaluator.push(ms));
						} else {
							if (bbFilter.get(ms)) {
								vs = _getByBothScopedCalc(evaluator, ms, sc, bbFilter, ordinals, ordinalsFlag); 
							} else if(ms[ordinals[i]].hasData()) {
								vs = _getDataInCube(evaluator, ms);
							}
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, ordinals[i]);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			
			// Only the first scope dimension with children is drilled; processed tells the code
			// below that no fallback is needed.
			processed = true;
			break;
		}
		if (!processed) {
			return _aggByBothScopedCalc(evaluator, members, ms, sc, bbFilter, ordinalsFlag);
		}
		return values;
	}
	
	/**
	 * Allocates the working array and hands it to the overload that does the work.
	 */
	private Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members,
			ScopedCalc sc, BBFilterIndex bbFilter, int ordinalsFlag) {
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		return _aggByBothScopedCalc(evaluator, members, ms,sc, bbFilter, ordinalsFlag);
	}
	
	/**
	 * Drills the first dimension outside the scope that has children, with the same per-child
	 * order as _getByBothScopedCalc, and returns right after it; with no such dimension the result
	 * is null. tempMs is first overwritten from members, so a caller may pass an array it has
	 * already changed.
	 */
	private Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members,Member[] tempMs,
			ScopedCalc sc, BBFilterIndex bbFilter, int ordinalsFlag) {
		Object values = null;
		
		final Member[] ms = tempMs;
		System.arraycopy(members, 0, ms, 0, ms.length);
		BigInteger coordinate= BIG_NULL_VALUE;
		for (int i = 0; i < members.length; i++) {
			if ((ordinalsFlag & (1L << i)) != 0) {
				continue;
			}
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				coordinate=calcCoordinate(coordy, ms);
				Object vs = null;
				if(!this.nullBitSet.contains(coordinate)) {
					vs = getCache(coordinate);
					if (vs == null) {
						if (sc.validate(ms)) {
							vs = sc.calc.evaluate(evaluator.push(ms));
						} else {
							if (bbFilter.get(ms)) {
								// The recursion goes through the copying overload because this
								// loop is still rewriting ms.
								vs = _aggByBothScopedCalc(evaluator, ms, sc, bbFilter, ordinalsFlag); 
							} else if(ms[i].hasData()) {
								vs = _getDataInCube(evaluator, ms);
							}
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			
			return values;
		}

		return values;
	}
	
	/**
	 * Narrows baseScs to the flagged entries and re-dispatches: one selected scope goes to the
	 * single-scope leaf walker with its own flag and othersLeaf, several go to the multi-scope
	 * walker with the union flag. The callers in this class pass flags from inBBFilter with at
	 * least one but not all set.
	 */
	protected Object _getByLeafScopedCalc(Evaluator evaluator, Member[] members, 
			ScopedCalc[] baseScs, boolean[] scSelecteds) {
		
		final ArrayList<ScopedCalc> list = new ArrayList<>();
		for (int i = 0; i < scSelecteds.length; i++) {
			if (scSelecteds[i]) {
				list.add(baseScs[i]);
			}
		}
		if (list.size() == 1) {
			final ScopedCalc sc = list.get(0);
			final BBFilterIndex bbFilter = sc.getBBFilter();
			final int[] ordinals = sc.getDimOrdinals();   //范围计算涉及的维度序号
			int ordinalsFlag = 0;   //维度位标记
			for (int i = 0; i < ordinals.length; i++) {
				ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));
			}
			boolean othersLeaf = true;
			
			for (int i = 0; i < members.length; i++) {
				if ((ordinalsFlag & (1L << i)) != 0) {
					continue;
				}
				if (!members[i].isLeaf()) {
					othersLeaf = false;
					break;
				}
			}
			return _getByLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
		} else {
			final ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
			final BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
			int overlapedOrdinalsFlag = 0;
			for (int i = 0; i < scs.length; i++) {
				bbFilters[i] = scs[i].getBBFilter();
				final int[] ordinals = scs[i].getDimOrdinals();
				int ordinalsFlag = 0;
				for (int j = 0; j < ordinals.length; j++) {
					ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
				}
				overlapedOrdinalsFlag |= ordinalsFlag;  //维度位标记的并集
			}
			 
			boolean othersLeaf = true;
			for (int i = 0; i < members.length; i++) {
				if ((overlapedOrdinalsFlag & (1L << i)) != 0) {
					continue;
				}
				if (!members[i].isLeaf()) {
					othersLeaf = false;
					break;
				}
			}
			return _getByLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
		}
	}
	
	/**
	 * Same narrowing as the leaf variant, re-dispatching to the single- or multi-scope non-leaf
	 * walker.
	 */
	protected Object _getByNotLeafScopedCalc(Evaluator evaluator, Member[] members, 
			ScopedCalc[] baseScs, boolean[] scSelecteds) {
		
		final ArrayList<ScopedCalc> list = new ArrayList<>();
		for (int i = 0; i < scSelecteds.length; i++) {
			if (scSelecteds[i]) {
				list.add(baseScs[i]);
			}
		}
		if (list.size() == 1) {
			final ScopedCalc sc = list.get(0);
			final BBFilterIndex bbFilter = sc.getBBFilter();
			final int[] ordinals = sc.getDimOrdinals();
			int ordinalsFlag = 0;
			for (int i = 0; i < ordinals.length; i++) {
				ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));
			}
			boolean othersLeaf = true;
			for (int i = 0; i < members.length; i++) {
				if ((ordinalsFlag & (1L << i)) != 0) {
					continue;
				}
				if (!members[i].isLeaf()) {
					othersLeaf = false;
					break;
				}
			}
			return _getByNotLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
		} else {
			final ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
			final BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
			int overlapedOrdinalsFlag = 0;
			for (int i = 0; i < scs.length; i++) {
				bbFilters[i] = scs[i].getBBFilter();
				final int[] ordinals = scs[i].getDimOrdinals();
				int ordinalsFlag = 0;
				for (int j = 0; j < ordinals.length; j++) {
					ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
				}
				overlapedOrdinalsFlag |= ordinalsFlag;
			}
			
			boolean othersLeaf = true;
			for (int i = 0; i < members.length; i++) {
				if ((overlapedOrdinalsFlag & (1L << i)) != 0) {
					continue;
				}
				
				if (!members[i].isLeaf()) {
					othersLeaf = false;
					break;
				}
			}
			return _getByNotLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
		}
	}
	
	/**
	 * Narrows the scopes and also picks the walker from their leafFeature: for one scope ALL uses
	 * the both-walker, LEAF the leaf walker and any other value the non-leaf walker. For several
	 * scopes a mix of leaf and non-leaf coverage uses the both-walker.
	 */
	protected Object _getByBothScopedCalc(Evaluator evaluator, Member[] members, 
			ScopedCalc[] baseScs, boolean[] scSelecteds) {
		
		final ArrayList<ScopedCalc> list = new ArrayList<>();
		for (int i = 0; i < scSelecteds.length; i++) {
			if (scSelecteds[i]) {
				list.add(baseScs[i]);
			}
		}
		if (list.size() == 1) {
			final ScopedCalc sc = list.get(0);
			final BBFilterIndex bbFilter = sc.getBBFilter();
			final int[] ordinals = sc.getDimOrdinals();
			int ordinalsFlag = 0;
			for (int i = 0; i < ordinals.length; i++) {
				ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));
			}
			boolean othersLeaf = true;
			// Only the leaf and non-leaf walkers take othersLeaf, so it is not computed for an ALL
			// scope.
			if (sc.leafFeature != LeafFeature.ALL) {
				for (int i = 0; i < members.length; i++) {
					if ((ordinalsFlag & (1L << i)) != 0) {
						continue;
					}
					if (!members[i].isLeaf()) {
						othersLeaf = false;
						break;
					}
				}
			}
			switch (sc.leafFeature) {
			case ALL:
				return _getByBothScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag);
			case LEAF:
				return _getByLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
			default:
				return _getByNotLeafScopedCalc(evaluator, members, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
			}
		} else {
			final ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
			final BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
			int overlapedOrdinalsFlag = 0;
			boolean hasLeaf = false;
			boolean hasNotLeaf = false;
			for (int i = 0; i < scs.length; i++) {
				// Collects whether any scope covers leaf points and whether any covers non-leaf
				// points.
				hasLeaf = hasLeaf || scs[i].leafFeature.contains(true);
				hasNotLeaf = hasNotLeaf || scs[i].leafFeature.contains(false);
				
				bbFilters[i] = scs[i].getBBFilter();
				final int[] ordinals = scs[i].getDimOrdinals();
				int ordinalsFlag = 0;
				for (int j = 0; j < ordinals.length; j++) {
					ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
				}
				overlapedOrdinalsFlag |= ordinalsFlag;
			}
			
			boolean othersLeaf = true;
			if (!(hasLeaf && hasNotLeaf)) {
				for (int i = 0; i < members.length; i++) {
					if ((overlapedOrdinalsFlag & (1L << i)) != 0) {
						continue;
					}
					if (!members[i].isLeaf()) {
						othersLeaf = false;
						break;
					}
				}
			}		
			if (hasLeaf && hasNotLeaf) {
				return _getByBothScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
			} else if (hasLeaf) {
				return _getByLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
			} else {
				return _getByNotLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
			}
		}
	}

	/**
	 * Aggregates under one scope whose calc targets non-leaf points. In the first scope dimension
	 * with children, a child whose other dimensions are leaves (othersLeaf) and that has a leaf in
	 * some scope dimension is read from stored data; other children go through nullBitSet, cache,
	 * calc, bounding-filter recursion or stored data. Weighted values are merged, and with no
	 * drillable scope dimension the dimensions outside the scope are aggregated instead.
	 */
	private Object _getByNotLeafScopedCalc(Evaluator evaluator, Member[] members,
			ScopedCalc sc, BBFilterIndex bbFilter, int[] ordinals, int ordinalsFlag, boolean othersLeaf) {
		Object values = null;
		
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		boolean processed = false;
		BigInteger coordinate=BIG_NULL_VALUE;
	
		for (int i = 0; i < ordinals.length; i++) {
			Member[] children = ((MemberImpl) members[ordinals[i]]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[ordinals[i]] = children[j];
				coordinate=calcCoordinate(coordy, ms);
				Object vs = null;
				// isNotLeaf(ms, ordinals) is true only when every scope dimension is non-leaf, so
				// its negation picks children with at least one leaf there; with scope {0,2},
				// ms[0] leaf and ms[2] non-leaf, the child is read directly.
				if (othersLeaf && !isNotLeaf(ms, ordinals)) {
					if (ms[ordinals[i]].hasData()) {
						vs = _getDataInCube(evaluator, ms);
					}
				} else {
					if(!this.nullBitSet.contains(coordinate)) {
						vs = getCache(coordinate);
						if (vs == null) {
							if (sc.validate(ms)) {
								vs = sc.calc.evaluate(evaluator.push(ms));
								// Calc and recursion results are cached, empty ones in nullBitSet,
								// so a later walk that reaches this child skips the work.
								putCacheIncludeNull(coordinate, vs);
							} else {
								if (bbFilter.get(ms)) {
									vs = _getByNotLeafScopedCalc(evaluator, ms, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf);
									putCacheIncludeNull(coordinate, vs);
								} else if(ms[ordinals[i]].hasData()) {
									vs = _getDataInCube(evaluator, ms);
								}
							}
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, ordinals[i]);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			processed = true;
			break;
		}
		if (!processed) {
			return _aggByNotLeafScopedCalc(evaluator, members, ms,sc, bbFilter, ordinalsFlag);
		}
		return values;
	}
	
	/**
	 * Aggregates under one scope whose calc targets leaf points. In the first scope dimension with
	 * children, a child that is a leaf in every dimension gets the calc when the scope validates
	 * and stored data otherwise; other children recurse when the bounding filter holds them or
	 * read stored data. Nothing is cached here.
	 */
	private Object _getByLeafScopedCalc(Evaluator evaluator, Member[] members,
			ScopedCalc sc, BBFilterIndex bbFilter, int[] ordinals, int ordinalsFlag, boolean othersLeaf) {
		Object values = null;
		
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		
		boolean processed = false;
		for (int i = 0; i < ordinals.length; i++) {
			Member[] children = ((MemberImpl) members[ordinals[i]]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[ordinals[i]] = children[j];
				Object vs = null;
				// isLeaf(ms, ordinals) checks only the scope dimensions; since othersLeaf covers
				// the rest and only scope slots change, together they mean the whole child point
				// is a leaf.
				if (othersLeaf && isLeaf(ms, ordinals)) {
					if (sc.validate(ms)) {
						vs = sc.calc.evaluate(evaluator.push(ms));
					} else {
						if (ms[ordinals[i]].hasData()) {
							vs = _getDataInCube(evaluator, ms);
						}
					}
				} else {
					if (bbFilter.get(ms)) {
						vs = _getByLeafScopedCalc(evaluator, ms, sc, bbFilter, ordinals, ordinalsFlag, othersLeaf); 
					} else if(ms[ordinals[i]].hasData()) {
						vs = _getDataInCube(evaluator, ms);
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, ordinals[i]);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			processed = true;
			break;
		}
		
		// Fallback when no scope member has children: the first dimension outside the scope that
		// has children is drilled instead, and the method returns after it.
		if (!processed) {
			for (int i = 0; i < members.length; i++) {
				if ((ordinalsFlag & (1L << i)) != 0) {
					continue;
				}
				
				Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
				if (children == null || children.length <= 0) {
					continue;
				}
				
				for (int j = 0; j < children.length; j++) {
					ms[i] = children[j];
					Object vs = null;
					if (ms[i].isLeaf() && isLeaf(ms)) {
						// The calc is tried only for an all-leaf point that the scope validates
						// and the disable-calc tester does not block; otherwise stored data is
						// used if the child has data.
						if (sc.validate(ms) && (disableCalcTester == null || !disableCalcTester.test(ms))) {
							vs = sc.calc.evaluate(evaluator.push(ms));
						} else {
							if (ms[i].hasData()) {
								vs = _getDataInCube(evaluator, ms);
							}
						}
					} else {
						if (bbFilter.get(ms)) {
							// Recursion uses a pushed evaluator set to ms and the copying
							// overload, because this loop keeps rewriting ms.
							vs = _aggByLeafScopedCalc(evaluator.push(ms),
									ms, sc, bbFilter, ordinalsFlag); 
						} else if(ms[i].hasData()) {
							vs = _getDataInCube(evaluator, ms);
						}
					}
					if (vs != null) {
						vs = calcWeight(ms, vs, i);
						if (vs != null) {
							values = (values == null ? vs : appendAggregator(values, vs));
						}
					}
				}
				return values;
			}
		}
		return values;
	}
	
	/**
	 * True when every member is a leaf; an empty array gives true.
	 */
	protected boolean isLeaf(Member[] members) {
		for (int i = 0; i < members.length; i++) {
			if (!members[i].isLeaf()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * True only when no member is a leaf, so !isNotLeaf means at least one leaf; an empty array
	 * gives true.
	 */
	protected boolean isNotLeaf(Member[] members) {
		for (int i = 0; i < members.length; i++) {
			if (members[i].isLeaf()) {
				return false;
			}
		}
		return true;
	}
	

	/**
	 * Same test as isLeaf, limited to the positions listed in ordinals.
	 */
	protected boolean isLeaf(Member[] members, int[] ordinals) {
		for (int i = 0; i < ordinals.length; i++) {
			if (!members[ordinals[i]].isLeaf()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Same test as isNotLeaf, limited to the positions listed in ordinals.
	 */
	protected boolean isNotLeaf(Member[] members, int[] ordinals) {
		for (int i = 0; i < ordinals.length; i++) {
			if (members[ordinals[i]].isLeaf()) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Multi-scope leaf walker over the union of scope dimensions. An all-leaf child takes the calc
	 * of the first scope in scs order that validates, otherwise the detail value. Other children
	 * are routed by how many scope filters hold them: all keep the same set, some narrow it
	 * through the flag-array overload, none falls back to stored data.
	 */
	protected Object _getByLeafScopedCalc(Evaluator evaluator, Member[] members, 
			ScopedCalc[] scs, BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag, boolean othersLeaf) {
		
		Object values = null;
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		
		boolean processed = false;
		// The lowest-index dimension in the union that has children is drilled, whichever scope it
		// belongs to.
		for (int i = 0; i < members.length; i++) {
			if ((overlapedOrdinalsFlag & (1L << i)) == 0) {
				continue;
			}
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				Object vs = null;
				boolean found = false;
				if (othersLeaf && isLeaf(ms)) {
					for (ScopedCalc sc : scs) {
						if (sc.validate(ms)) {
							vs = sc.calc.evaluate(evaluator.push(ms));
							found = true;
							break;
						}
					}
					if (!found && ms[i].hasData()) {
						// The child is all-leaf here, so the detail map is read directly by
						// getCoordinate.
						vs = bigDetailCubeData.get(getCoordinate(ms));
					}
				} else {
					// 选出包含当前点的范围计算
					boolean[] scSelecteds = new boolean[scs.length];
					int count = 0;
					for (int m = 0; m < scs.length; m++) {
						if (scs[m].inBBFilter(ms)) {
							scSelecteds[m] = true;
							count++;
						}
					}
					if (count == scs.length) {
						vs = _getByLeafScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
					} else if (count > 0) {
						vs = _getByLeafScopedCalc(evaluator, ms, scs, scSelecteds);
					} else {
						if (ms[i].hasData()) {
							vs = _getDataInCube(evaluator, ms);
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			
			processed = true;
			break;
		}
		
		if (!processed) {
			return _aggByLeafScopedCalc(evaluator, members, ms,scs, bbFilters, overlapedOrdinalsFlag);
		}
		return values;
	}
	
	/**
	 * Multi-scope non-leaf walker. Children with a leaf member, while othersLeaf holds, read
	 * stored data; others try nullBitSet, cache, the first validating scope (cached, nulls
	 * included), then routing by how many scope filters hold the child. Without a drillable union
	 * dimension, the dimensions outside all scopes are aggregated.
	 */
	protected Object _getByNotLeafScopedCalc(Evaluator evaluator, Member[] members, 
			ScopedCalc[] scs, BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag, boolean othersLeaf) {
		Object values = null;
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		
		boolean processed = false;
		BigInteger coordinate= BIG_NULL_VALUE;
		for (int i = 0; i < members.length; i++) {
			if ((overlapedOrdinalsFlag & (1L << i)) == 0) {
				continue;
			}
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				coordinate=calcCoordinate(coordy, ms);
				Object vs = null;
				boolean found = false;
				// Here !isNotLeaf(ms) tests the whole point, not only the scope dimensions: any
				// leaf member, with othersLeaf, sends the child to stored data.
				if (othersLeaf && !isNotLeaf(ms)) {
					if (ms[i].hasData()) {
						vs = _getDataInCube(evaluator, ms);
					}
				} else {
					if(!this.nullBitSet.contains(coordinate)) {
						vs = getCache(coordinate);
						if (vs == null) {
							for (ScopedCalc sc : scs) {
								if (sc.validate(ms)) {
									vs = sc.calc.evaluate(evaluator.push(ms));
									putCacheIncludeNull(coordinate, vs);
									found = true;
									break;
								}
							}
							
							if (!found) {
								boolean[] scSelecteds = new boolean[scs.length];
								int count = 0;
								for (int m = 0; m < scs.length; m++) {
									if (scs[m].inBBFilter(ms)) {
										scSelecteds[m] = true;
										count++;
									}
								}
								if (count == scs.length) {
									vs = _getByNotLeafScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag, othersLeaf);
								} else if (count > 0) {
									vs = _getByNotLeafScopedCalc(evaluator, ms, scs, scSelecteds);
								} else {
									if (ms[i].hasData()) {
										vs = _getDataInCube(evaluator, ms);
									}
								}
							}
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			processed = true;
			break;
		}
		if (!processed) {
			return _aggByNotLeafScopedCalc(evaluator, members, ms, scs, bbFilters, overlapedOrdinalsFlag);
		}
		return values;
	}
	
	/**
	 * Multi-scope walker for scopes covering leaf and non-leaf points: per child, nullBitSet,
	 * cache, the first validating scope, then routing by filter count or stored data. Calc results
	 * are not cached on this path.
	 */
	protected Object _getByBothScopedCalc(Evaluator evaluator, Member[] members, 
			ScopedCalc[] scs, BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
		Object values = null;
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		
		boolean processed = false;
		BigInteger coordinate= BIG_NULL_VALUE;
		for (int i = 0; i < members.length; i++) {
			if ((overlapedOrdinalsFlag & (1L << i)) == 0) {
				continue;
			}
			
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				coordinate=calcCoordinate(coordy, ms);
				Object vs = null;
				if(!this.nullBitSet.contains(coordinate)) {
					vs = getCache(coordinate);
					if (vs == null) {
						boolean found = false;
						for (ScopedCalc sc : scs) {
							if (sc.validate(ms)) {
								vs = sc.calc.evaluate(evaluator.push(ms));
								found = true;
								break;
							}
						}
						if (!found) {
							boolean[] scSelecteds = new boolean[scs.length];
							int count = 0;
							for (int m = 0; m < scs.length; m++) {
								if (scs[m].inBBFilter(ms)) {
									scSelecteds[m] = true;
									count++;
								}
							}
							if (count == scs.length) {
								vs = _getByBothScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag);
							} else if (count > 0) {
								vs = _getByBothScopedCalc(evaluator, ms, scs, scSelecteds);
							} else {
								if (ms[i].hasData()) {
									vs = _getDataInCube(evaluator, ms);
								}
							}
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			processed = true;
			break;
		}
		
		if (!processed) {
			return _aggByBothScopedCalc(evaluator, members, ms, scs, bbFilters, overlapedOrdinalsFlag);
		}
		return values;
	}

	/**
	 * Allocates the working array and delegates to the overload that does the work.
	 */
	private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs,
			BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
		final Member[] tempMs = new Member[members.length];
		System.arraycopy(members, 0, tempMs, 0, tempMs.length);
		return _aggByLeafScopedCalc(evaluator, members, tempMs, scs, bbFilters, overlapedOrdinalsFlag);
	}

	/**
	 * Allocates the working array and delegates to the overload that does the work.
	 */
	private Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs,
			BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
		final Member[] tempMs = new Member[members.length];
		System.arraycopy(members, 0, tempMs, 0, tempMs.length);
		return _aggByNotLeafScopedCalc(evaluator, members, tempMs, scs, bbFilters, overlapedOrdinalsFlag);
	}

	/**
	 * Drills the first dimension outside every scope that has children and returns after it.
	 * All-leaf children take the first validating scope's calc or the detail value; others are
	 * routed by how many scope filters hold them.
	 */
	private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs, ScopedCalc[] scs,
			BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
		Object values = null;
		final Member[] ms = tempMs;
		for (int i = 0; i < members.length; i++) {
			if ((overlapedOrdinalsFlag & (1L << i)) != 0) {
				continue;
			}
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				Object vs = null;
				boolean found = false;
				if (ms[i].isLeaf() && isLeaf(ms)) {
					for (ScopedCalc sc : scs) {
						if (sc.validate(ms)) {
							vs = sc.calc.evaluate(evaluator.push(ms));
							found = true;
							break;
						}
					}
					if (!found && ms[i].hasData()) {
						vs = bigDetailCubeData.get(getCoordinate(ms));
					}
				} else {
					boolean[] scSelecteds = new boolean[scs.length];
					int count = 0;
					for (int m = 0; m < scs.length; m++) {
						if (scs[m].inBBFilter(ms)) {
							scSelecteds[m] = true;
							count++;
						}
					}
					if (count == scs.length) {
						vs = _aggByLeafScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag);
					} else if (count > 0) {
						vs = _aggByLeafScopedCalc(evaluator, ms, scs, scSelecteds);
					} else {
						if (ms[i].hasData()) {
							vs = _getDataInCube(evaluator, ms);
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			
			return values;
		}
		
		return values;
	}
	
	/**
	 * Non-leaf counterpart of the outside-dimension walker: children that are leaves in the
	 * drilled slot and have some leaf member read stored data; others use nullBitSet, cache, the
	 * first validating scope with caching, then routing by filter count.
	 */
	protected Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs, ScopedCalc[] scs, 
			BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
		Object values = null;
		final Member[] ms = tempMs;
		
		BigInteger coordinate= BIG_NULL_VALUE;
		for (int i = 0; i < members.length; i++) {
			if ((overlapedOrdinalsFlag & (1L << i)) != 0) {
				continue;
			}
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				coordinate=calcCoordinate(coordy, ms);
				Object vs = null;
				boolean found = false;
				if (ms[i].isLeaf() && !isNotLeaf(ms)) {
					if (ms[i].hasData()) {
						vs = _getDataInCube(evaluator, ms);
					}
				} else {
					if(!this.nullBitSet.contains(coordinate)) {
						vs = getCache(coordinate);
						if (vs == null) {
							for (ScopedCalc sc : scs) {
								if (sc.validate(ms)) {
									vs = sc.calc.evaluate(evaluator.push(ms));
									putCacheIncludeNull(coordinate, vs);
									found = true;
									break;
								}
							}
							if (!found) {
								boolean[] scSelecteds = new boolean[scs.length];
								int count = 0;
								for (int m = 0; m < scs.length; m++) {
									if (scs[m].inBBFilter(ms)) {
										scSelecteds[m] = true;
										count++;
									}
								}
								if (count == scs.length) {
									vs = _aggByNotLeafScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag);
								} else if (count > 0) {
									vs = _aggByNotLeafScopedCalc(evaluator, ms, scs, scSelecteds);
								} else {
									if (ms[i].hasData()) {
										vs = _getDataInCube(evaluator, ms);
									}
								}
							}
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			
			return values;
		}
		
		return values;
	}
	
	/**
	 * Allocates the working array and delegates to the overload that does the work.
	 */
	protected Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] scs, 
			BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
			final Member[] ms = new Member[members.length];
			System.arraycopy(members, 0, ms, 0, ms.length);
			return 	_aggByBothScopedCalc(evaluator, members, ms, scs, bbFilters,overlapedOrdinalsFlag);
	}
	/**
	 * Drills the first dimension outside every scope that has children, with the same per-child
	 * order as the multi-scope both-walker, and returns after it.
	 */
	private Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members,Member[] tempMs, ScopedCalc[] scs, 
			BBFilterIndex[] bbFilters, int overlapedOrdinalsFlag) {
		Object values = null;
		
		final Member[] ms = tempMs;
		
		BigInteger coordinate= BIG_NULL_VALUE;
		for (int i = 0; i < members.length; i++) {
			if ((overlapedOrdinalsFlag & (1L << i)) != 0) {
				continue;
			}
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				coordinate=calcCoordinate(coordy, ms);
				Object vs = null;
				if(!this.nullBitSet.contains(coordinate)) {
					vs = getCache(coordinate);
					if (vs == null) {
						boolean found = false;
						for (ScopedCalc sc : scs) {
							if (sc.validate(ms)) {
								vs = sc.calc.evaluate(evaluator.push(ms));
								found = true;
								break;
							}
						}
						if (!found) {
							boolean[] scSelecteds = new boolean[scs.length];
							int count = 0;
							for (int m = 0; m < scs.length; m++) {
								if (scs[m].inBBFilter(ms)) {
									scSelecteds[m] = true;
									count++;
								}
							}
							if (count == scs.length) {
								vs = _aggByBothScopedCalc(evaluator, ms, scs, bbFilters, overlapedOrdinalsFlag);
							} else if (count > 0) {
								vs = _aggByBothScopedCalc(evaluator, ms, scs, scSelecteds);
							} else {
								if (ms[i].hasData()) {
									vs = _getDataInCube(evaluator, ms);
								}
							}
						}
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			
			return values;
		}
		
		return values;
	}
	
	/**
	 * Narrows baseScs to the flagged entries and continues aggregating outside the scope
	 * dimensions, with the single-scope walker for one scope or the union flag for several.
	 */
	protected Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, boolean[] scSelecteds) {
		final ArrayList<ScopedCalc> list = new ArrayList<>();
		for (int i = 0; i < scSelecteds.length; i++) {
			if (scSelecteds[i]) {
				list.add(baseScs[i]);
			}
		}
		if (list.size() == 1) { 
			final ScopedCalc sc = list.get(0);
			final BBFilterIndex bbFilter = sc.getBBFilter();
			final int[] ordinals = sc.getDimOrdinals();
			int ordinalsFlag = 0;
			for (int i = 0; i < ordinals.length; i++) {
				ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));
			}
			return _aggByLeafScopedCalc(evaluator, members, sc, bbFilter, ordinalsFlag);
		} else {
			final ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
			final BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
			int overlapedOrdinalsFlag = 0;
			for (int i = 0; i < scs.length; i++) {
				bbFilters[i] = scs[i].getBBFilter();
				final int[] ordinals = scs[i].getDimOrdinals();
				int ordinalsFlag = 0;
				for (int j = 0; j < ordinals.length; j++) {
					ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
				}
				overlapedOrdinalsFlag |= ordinalsFlag;
			}
			return _aggByLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
		}
	}
	
	/**
	 * Same narrowing as the leaf variant, for the non-leaf outside-dimension walkers.
	 */
	protected Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, boolean[] scSelecteds) {
		final ArrayList<ScopedCalc> list = new ArrayList<>();
		for (int i = 0; i < scSelecteds.length; i++) {
			if (scSelecteds[i]) {
				list.add(baseScs[i]);
			}
		}
		
		if (list.size() == 1) {
			final ScopedCalc sc = list.get(0);
			final BBFilterIndex bbFilter = sc.getBBFilter();
			final int[] ordinals = sc.getDimOrdinals();
			int ordinalsFlag = 0;
			for (int i = 0; i < ordinals.length; i++) {
				ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));
			}
			return _aggByNotLeafScopedCalc(evaluator, members, sc, bbFilter, ordinalsFlag);
		} else {
			final ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
			final BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
			int overlapedOrdinalsFlag = 0;
			for (int i = 0; i < scs.length; i++) {
				bbFilters[i] = scs[i].getBBFilter();
				final int[] ordinals = scs[i].getDimOrdinals();
				int ordinalsFlag = 0;
				for (int j = 0; j < ordinals.length; j++) {
					ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
				}
				overlapedOrdinalsFlag |= ordinalsFlag;
			}
			return _aggByNotLeafScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
		}
	}
	
	/**
	 * Same narrowing as the leaf variant, for the outside-dimension walkers that cover leaf and
	 * non-leaf points.
	 */
	protected Object _aggByBothScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc[] baseScs, boolean[] scSelecteds) {
		final ArrayList<ScopedCalc> list = new ArrayList<>();
		for (int i = 0; i < scSelecteds.length; i++) {
			if (scSelecteds[i]) {
				list.add(baseScs[i]);
			}
		}
		if (list.size() == 1) {
			final ScopedCalc sc = list.get(0);
			final BBFilterIndex bbFilter = sc.getBBFilter();
			final int[] ordinals = sc.getDimOrdinals();
			int ordinalsFlag = 0;
			for (int i = 0; i < ordinals.length; i++) {
				ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[i]));
			}
			return _aggByBothScopedCalc(evaluator, members, sc, bbFilter, ordinalsFlag);
		} else {
			final ScopedCalc[] scs = list.toArray(new ScopedCalc[list.size()]);
			final BBFilterIndex[] bbFilters = new BBFilterIndex[scs.length];
			int overlapedOrdinalsFlag = 0;
			for (int i = 0; i < scs.length; i++) {
				bbFilters[i] = scs[i].getBBFilter();
				final int[] ordinals = scs[i].getDimOrdinals();
				int ordinalsFlag = 0;
				for (int j = 0; j < ordinals.length; j++) {
					ordinalsFlag = (int) (ordinalsFlag | (1L << ordinals[j]));
				}
				overlapedOrdinalsFlag |= ordinalsFlag;
			}
			return _aggByBothScopedCalc(evaluator, members, scs, bbFilters, overlapedOrdinalsFlag);
		}
	}
	
	/**
	 * Copies members into a working array for the overload that does the work.
	 */
	private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc sc,
			BBFilterIndex bbFilter, int ordinalsFlag) {
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		return _aggByLeafScopedCalc(evaluator, members,ms, sc, bbFilter,ordinalsFlag);
	}
	/**
	 * Copies members into a working array for the overload that does the work.
	 */
	private Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, ScopedCalc sc,
			BBFilterIndex bbFilter, int ordinalsFlag) {
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		return _aggByNotLeafScopedCalc(evaluator, members,ms, sc, bbFilter,ordinalsFlag);
	}
	
	/**
	 * Aggregates a point over the first dimension outside the scope that has children, returning
	 * after it. Calc and recursion results are cached with nulls, so a repeated walk over the same
	 * children reuses them.
	 */
	private Object _aggByNotLeafScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs,ScopedCalc sc,
			BBFilterIndex bbFilter, int ordinalsFlag) {
		Object values = null;
		final Member[] ms =tempMs;
		BigInteger coordinate= BIG_NULL_VALUE;
	
		for (int i = 0; i < members.length; i++) {
			if ((ordinalsFlag & (1L << i)) != 0) {
				continue;
			}
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				coordinate=calcCoordinate(coordy, ms);
				Object vs = null;
				// Children whose drilled member is a leaf and that have at least one leaf member
				// are read straight from the cube. Children already known to be null add nothing.
				if (ms[i].isLeaf()&&!isNotLeaf(ms)) {
					if (ms[i].hasData()) {
						vs = _getDataInCube(evaluator, ms);
					}
				} else if (this.nullBitSet.contains(coordinate)) {
					continue;
				} else {
					vs = getCache(coordinate);
					if (vs == null) {
						if (sc.validate(ms)) {
							vs = sc.calc.evaluate(evaluator.push(ms));
							putCacheIncludeNull(coordinate, vs);
						} else {
							if (bbFilter.get(ms)) {
								vs = _aggByNotLeafScopedCalc(evaluator, ms, sc, bbFilter,ordinalsFlag);
								putCacheIncludeNull(coordinate, vs);
							} 
							else if(ms[i].hasData()) {
								vs = _getDataInCube(evaluator, ms);
							}
						}
					} else if(ms[i].hasData()) {
						vs = _getDataInCube(evaluator, ms);
					}
				}
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			
			return values;
		}
		
		return values;
	}
	
	/**
	 * Drills the first dimension whose flag bit is clear and that has children, returning after
	 * it. All-leaf children take the calc if the scope validates and the disable-calc tester
	 * allows it, otherwise the detail value; others recurse when the bounding filter holds them or
	 * read stored data.
	 */
	private Object _aggByLeafScopedCalc(Evaluator evaluator, Member[] members, Member[] tempMs,ScopedCalc sc, BBFilterIndex bbFilter, int ordinalsFlag) {
		Object values = null;
		final Member[] ms =tempMs;
		for (int i = 0; i < members.length; i++) {
			if ((ordinalsFlag & (1L << i)) == 0) {
				Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
				if (children == null || children.length <= 0) {
					continue;
				}
				
				for (int j = 0; j < children.length; j++) {
					ms[i] = children[j];
					Object vs = null;
					if (ms[i].isLeaf() && isLeaf(ms)) {
						if (sc.validate(ms) && (disableCalcTester == null || !disableCalcTester.test(ms))) {
							vs = sc.calc.evaluate(evaluator.push(ms));
						} else {
							if (ms[i].hasData()) {
								vs = bigDetailCubeData.get(getCoordinate(ms));
							}
						}
					} else {
						if (bbFilter.get(ms)) {
							vs = _aggByLeafScopedCalc(evaluator, ms, sc, bbFilter, ordinalsFlag);
						} else if(ms[i].hasData()) {
							vs = _getDataInCube(evaluator, ms);
						}
					}
					if (vs != null) {
						vs = calcWeight(ms, vs, i);
						if (vs != null) {
							values = (values == null ? vs : appendAggregator(values, vs));
						}
					}
				}
				
				return values;
			}
		}
		
		return values;
	}
	
	/**
	 * Adds the point's recorded non-leaf value to the aggregated one when supportSelfData is on
	 * and any such value exists. Without a value for this point the aggregate is returned
	 * unchanged; a null aggregate returns the self value alone. Children summing to 15 plus a self
	 * value of 2 give 17 when appendValue adds.
	 */
	protected Object appendSelf(BigPointWithMembers point, Object values) {
		if (this.config.supportSelfData && !bigSelfData.isEmpty() ){
			Object vs = bigSelfData.get(point.coordinate);
			if (vs == null) {
				return values;
			}
			if (values != null) {
				vs= appendValue(vs, values);
			}
			return vs;
		}
		return values;
	}
	
	/**
	 * Entry for child points: a point outside the bounding filter is rejected before its
	 * coordinate is built.
	 */
	private Object _getDataInCube(Evaluator evaluator, Member[] members) throws OlapException {
		if (!bbFilterCube.inAll(members)) {
			return null;
		}
		final BigPointWithMembers point = new BigPointWithMembers(coordy, members, false);
		return _getDataInCube(evaluator, members, point);
	}
	
	/**
	 * Any member without data makes the point empty; otherwise it records whether every member is
	 * a leaf.
	 */
	private Object _getDataInCube(Evaluator evaluator, Member[] members, BigPointWithMembers point) throws OlapException {
		boolean allLeaf = true;
		for (int i = 0; i < members.length; i++) {
			if (!members[i].hasData()) {
				return null;
			}
			if (!members[i].isLeaf()) {
				allLeaf = false;
			}
		}
		
		return _getDataInCube(evaluator, members, point, allLeaf);
	}
	
	/**
	 * Leaf points read detail data; other points use nullBitSet and the cache before aggregating.
	 */
	@SuppressWarnings("deprecation")
	private Object _getDataInCube(Evaluator evaluator, Member[] members, BigPointWithMembers point, boolean allLeaf) throws OlapException {
		if (allLeaf) {
			return getDetailData(point, evaluator);
		} 
		
		// calc for sub members
		if (nullBitSet.contains(point.coordinate)) {
			return null;
		}
		Object values = bigCalcCache.get(point.coordinate);
		if (values != null) {
			return values;
		}
		
		return aggInCube(evaluator, members, point);
	}
	/**
	 * Aggregates a non-leaf point from the children of its first dimension that has children,
	 * skipping children without data and reading each through _getDataInCube, which recurses down
	 * to leaves. The merged value plus any self value is stored directly in bigCalcCache without
	 * the cacheSize check, or the coordinate is recorded as null. Region R with children A=10 and
	 * B=5 and leaves elsewhere gives 15 when the aggregator adds.
	 */
	private Object aggInCube(Evaluator evaluator, Member[] members, BigPointWithMembers point) throws OlapException {
		Object values = null;
		final Member[] ms = new Member[members.length];
		System.arraycopy(members, 0, ms, 0, ms.length);
		for (int i = 0; i < members.length; i++) {
			Member[] children = ((MemberImpl) members[i]).getRealOrOriginChildren();
			if (children == null || children.length <= 0) {
				continue;
			}
			
			for (int j = 0; j < children.length; j++) {
				ms[i] = children[j];
				
				// if a direct child member has data, compute for it.
				if (!ms[i].hasData()) {
					continue;
				}
				Object vs = _getDataInCube(evaluator, ms);
				if (vs != null) {
					vs = calcWeight(ms, vs, i);
					if (vs != null) {
						values = (values == null ? vs : appendAggregator(values, vs));
					}
				}
			}
			
			// Only the first dimension with children is drilled; the others keep their current
			// members.
			break;
		}
		
		values = appendSelf(point, values);
		if (values == null) {
			if (point.coordinate.compareTo(BIG_NULL_VALUE) != 0) {
				nullBitSet.add(point.coordinate);
			}
			return null;
		}
		bigCalcCache.put(point.coordinate, values);  //把计算结果按照点坐标放入缓存
		return values;
	}
	
	/**
	 * Evaluates an all-leaf point for TempCalcEvaluatorImpl and throws NotLeafException otherwise.
	 * It checks the evaluator's detail cache, then the default calc of the calc dimension's
	 * member, then that member's scoped calcs, where the last one that validates wins since the
	 * loop does not break. With no calc it returns the stored detail value; results are not
	 * written to calcDetailCache here.
	 */
	@SuppressWarnings("deprecation")
	public Object _getByTempCalc(TempCalcEvaluatorImpl evaluator) {
		Member[] members = evaluator.getCurrentMembers();
		boolean allLeaf = true;
		for (int i = 0; i < members.length; i++) {
			if (!members[i].isLeaf()) {
				allLeaf = false;
			}
		}
		
		if (!allLeaf) {
			throw new NotLeafException();
		}
		
		// keepMembers is true here, while lookups in calcDetailCache match on the coordinate only.
		final BigPointWithMembers point = new BigPointWithMembers(coordy, members, true);
		Object values = evaluator.calcDetailCache.get(point);
		if (values != null) {
			return values;
		}
		Calc calc = evaluator.defaultMemberCalcsMap.get(members[calcDimensionIndex]);
		if (calc == null) {
			List<ScopedCalc> list = evaluator.memberScopedCalcMap.get(members[calcDimensionIndex]);
			if (list != null) {
				for (ScopedCalc sc : list) {
					if (sc.validate(members,evaluator)) {
						calc = sc.getCalc();
					}
				}
			}
		}
		
		if (calc == null) {
			return bigDetailCubeData.get(point.coordinate);
		}
		
		return calc.evaluate(evaluator.push());
	}
	
	/**
	 * Passes the index of the dimension just drilled to the weight calculation; without weights
	 * the value is returned unchanged.
	 */
	private Object calcWeight(Member[] ms, Object vs, int index) {
		return wc == null ? vs : wc.calc(ms, vs, index);
	}
	
	/**
	 * Merges two aggregated values with the first measure's aggregator only.
	 */
	public Object appendAggregator (Object value1, Object value2) throws OlapException {
		return aggs[0].appendAggregator(value1, value2);
	}
	
	/**
	 * Combines record values, and self values with aggregates, using the first measure's
	 * aggregator.
	 */
	public Object appendValue (Object value1, Object value2) throws OlapException {
		return aggs[0].appendValue(value1, value2);
	}
	
	/**
	 * Unlike calcCoordinate, this does not turn global order -1 into the sentinel.
	 */
	public BigInteger getCoordinate(Member[] members) {  //按成员全局序号计算坐标
		final int[] keys = new int[members.length];
		for (int i = 0; i < keys.length; i++) {
			keys[i] = members[i].getGlobalOrder();
		}
		return coordy.getCoord(keys);
	}

	/**
	 * Logs the statistics once the data has been built.
	 */
	@Override
	public void finishBuildData(Stats stats) throws OlapException {

		logger.info("After finish build data:");
		printStatistics(stats);
	}
	
	/**
	 * Clears the three value maps; nullBitSet, calculatingBitSet and cacheSize keep their
	 * contents.
	 */
	@Override
	public void release() {
		bigDetailCubeData.clear();
		bigSelfData.clear();
		bigCalcCache.clear();
	}
	
	/**
	 * Logs and records sizes: the total adds the three value maps, and the cache, self, null and
	 * in-progress counts are reported only when non-empty.
	 */
	@Override
	public void printStatistics(Stats stats) {
		String message = "All Cuba Data size:"
		+ (bigDetailCubeData.size() + bigCalcCache.size() + bigSelfData.size());
		println(message);
		stats.appendMessage(message);
		
		message = "    detail data size:"
				+ (bigDetailCubeData.size());
		println(message);
		stats.appendMessage(message);
		
		if (!bigCalcCache.isEmpty()) {
			message = " cache data size:" + bigCalcCache.size();
			println(message);
			stats.appendMessage(message);
		}
		if (!bigSelfData.isEmpty()) {
			message = "    --not detail data size:" + bigSelfData.size();
			println(message);
			stats.appendMessage(message);
		}
		if (!nullBitSet.isEmpty()) {
			message = "    --nullBitSet data size:" + nullBitSet.size();
			println(message);
			stats.appendMessage(message);
		}
		if (!calculatingBitSet.isEmpty()) {
			message = "    --calculatingBitSet data size:" + calculatingBitSet.size();
			println(message);
			stats.appendMessage(message);
		}
		
	}
	
	protected void println(String message) {
		logger.info(message);
	}

	/**
	 * The given indexes are ignored; lookups here use the bbFilterCube built in trimEmptyMember.
	 */
	@Override
	public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes) {
	}

	/**
	 * Cell iteration is not available from this class and always throws.
	 */
	@Override
	public Iterator<Cell> cellIterator() {
		throw new OlapException("Not supported, only support with olapConfig.onlyRollupCubes=true");
	}
	
	/**
	 * Evaluator that routes evaluateCurrent to _getByTempCalc. All three maps must be set before
	 * evaluating.
	 */
	class TempCalcEvaluatorImpl extends EvaluatorImpl {
		/**
		 * Keyed by BigPointWithMembers, whose equality uses only the coordinate.
		 */
		private HashMap<BigPointWithMembers, Object> calcDetailCache;
		/**
		 * Scoped calcs per calc-dimension member, scanned by _getByTempCalc when the member has no
		 * default calc.
		 */
		private HashMap<MemberImpl, List<ScopedCalc>> memberScopedCalcMap;
		/**
		 * Default calc per calc-dimension member, checked before the scoped calcs.
		 */
		private HashMap<MemberImpl, Calc> defaultMemberCalcsMap;

		public void setCalcCache(HashMap<BigPointWithMembers, Object> calcCache) {
			this.calcDetailCache = calcCache;
		}
		public void setLeafScopedCalcsMap(HashMap<MemberImpl, List<ScopedCalc>> leafScopedCalcsMap) {
			this.memberScopedCalcMap = leafScopedCalcsMap;
		}
		public void setDefaultMemberCalcsMap(HashMap<MemberImpl, Calc> defaultMemberCalcsMap) {
			this.defaultMemberCalcsMap = defaultMemberCalcsMap;
		}

		public TempCalcEvaluatorImpl(EvaluateContext context, Cube cube, CellReader cellReader) throws OlapException {
			super(context, cube, cellReader);
		}

		public TempCalcEvaluatorImpl(EvaluateContext context, Cube cube, Member[] cloneCurrentMembers,
				TempCalcEvaluatorImpl source) {
			super(context, cube, cloneCurrentMembers, source);
		}

		/**
		 * Clones the current members so the pushed evaluator gets its own array, and stays a
		 * TempCalcEvaluatorImpl so its reads also go to _getByTempCalc.
		 */
		@Override
		public Evaluator push() {
			final Member[] cloneCurrentMembers = this.currentMembers.clone();
			return new TempCalcEvaluatorImpl(context, cube, cloneCurrentMembers, this);
		}
		
		/**
		 * Each cell read through this evaluator is resolved by _getByTempCalc.
		 */
		@Override
		public Object evaluateCurrent() throws OlapException {
			return _getByTempCalc(this);
		}
	}
	
	/**
	 * Scans all members; if any has global order -1 the result is BIG_NULL_VALUE, otherwise the
	 * coordinate that coordy builds from the global orders.
	 */
	public static BigInteger calcCoordinate(BigCoordy coordy, Member[] members) {
		final int[] keys = new int[members.length];
		boolean isFake = false;
		for (int i = 0; i < keys.length; i++) {
			keys[i] = members[i].getGlobalOrder(); 
			if(keys[i] ==-1) {
				isFake = true;
			}
			
		}
		
		if (isFake){
			return BIG_NULL_VALUE;
		}
		
		return coordy.getCoord(keys);
	}
	
	/**
	 * Point key holding its coordinate and, when asked, a copy of its members; hashing and
	 * equality use only the coordinate.
	 */
	public static class BigPointWithMembers {
		BigInteger coordinate;
		Member[] ms;
		private boolean isFake;
		
		/**
		 * With keepMembers false ms stays null and only the coordinate is kept.
		 */
		public BigPointWithMembers(BigCoordy coordy, Member[] members, boolean keepMembers) {
			if (keepMembers) {
				this.ms = new Member[members.length];
				System.arraycopy(members, 0, ms, 0, members.length);
			}
			
			final int[] keys = new int[members.length];
			for (int i = 0; i < keys.length; i++) {
				keys[i] = members[i].getGlobalOrder();
				if(keys[i]==-1) {
					isFake = true;
				}
			}
			if (isFake) {
				this.coordinate= BIG_NULL_VALUE;
			}else {
				this.coordinate= coordy.getCoord(keys);
			}
			
			
		}
		
		@Override
		public int hashCode() {
			return coordinate.hashCode();
		}
		
		/**
		 * Coordinates are compared with compareTo, so points built from different member arrays
		 * but with the same coordinate are equal.
		 */
		@Override
		public boolean equals(Object x) {
			if (x == null) {
				return false;
			}
			
			final BigPointWithMembers other = (BigPointWithMembers) x;
			return this.coordinate.compareTo(other.coordinate)==0;
		}
	}
	
	
}
