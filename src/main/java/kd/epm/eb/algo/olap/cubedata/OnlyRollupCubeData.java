package kd.epm.eb.algo.olap.cubedata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.Aggregator;
import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.BBFilterIndexes;
import kd.epm.eb.algo.olap.impl.CellKey;
import kd.epm.eb.algo.olap.impl.CellValues;
import kd.epm.eb.algo.olap.impl.CubeEvaluateContext;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.Stats;
import kd.epm.eb.algo.olap.impl.WeightCalculation;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.MdxQuery;

/**
 * Cube data with no calcs: the records kept by the default cube's rules are rolled up, once, into
 * every ancestor combination of their points, weighted as they climb, and every such cell can be
 * iterated.
 */
public class OnlyRollupCubeData extends CubeData implements CubeDataReader {
    private final CellValues cellValues = new CellValues();
    private final Map<PurePoint, Object> records = new LinkedHashMap<PurePoint, Object>();
    private final Set<PurePoint> selfPoints = new HashSet<PurePoint>();
    private final OlapConfig config;
    private final WeightCalculation wc;
    private final DisableAggTester disableAggTester;

    public OnlyRollupCubeData(MetadataAPIImpl metadataApi, Cube cube, OlapConfig config) throws OlapException {
        super(cube);
        this.config = config;
        WeightCalculation weights = new WeightCalculation(cube);
        wc = weights.hasWeight() ? weights : null;
        disableAggTester = DisableAggTester.get(cube);
        measures = cube.getMeasures();
        aggs = new Aggregator[measures.length];
        for (int i = 0; i < aggs.length; i++) {
            aggs[i] = Aggregator.getAggregator((String) measures[i].getProperty("aggregator"));
        }
    }

    /**
     * As BigCubeData keeps it: a record on a non-leaf point only with self data used or supported,
     * and a repeated point's last record with useLastData, else their merge.
     */
    @Override
    public void addRecord(Member[] members, Object[] values) throws OlapException {
        boolean isLeaf = true;
        for (Member member : members) {
            isLeaf = isLeaf && member.isLeaf();
        }
        if (!isLeaf && !config.useSelfData && !config.supportSelfData) {
            return;
        }
        PurePoint p = new PurePoint(members);
        if (!isLeaf && config.useSelfData) {
            selfPoints.add(p);
        }
        if (config.useLastData) {
            records.put(p, values[0]);
        } else {
            records.compute(p, (k, v) -> aggs[0].appendValue(v, values[0]));
        }
    }

    /**
     * Rolls up each kept record. With useSelfData, a non-leaf record stands for its point, so the
     * records below it count in no combination above it.
     */
    @Override
    public void finishAddRecord(Stats stats) {
        for (Map.Entry<PurePoint, Object> entry : records.entrySet()) {
            if (entry.getValue() == null) {
                continue;
            }
            List<Member[]> selfAbove = new ArrayList<Member[]>();
            for (PurePoint p : selfPoints) {
                if (!p.equals(entry.getKey()) && covers(p.getMembers(), entry.getKey().getMembers())) {
                    selfAbove.add(p.getMembers());
                }
            }
            rollup(entry.getKey().getMembers().clone(), 0, entry.getValue(), selfAbove);
        }
        records.clear();
        selfPoints.clear();
    }

    /**
     * Puts each member from position index on, and each of its ancestors, in its place in turn,
     * weighting the value by each member it climbs from. No cell is kept for a tuple that holds a
     * non-leaf member with disableAgg, or that is at or above a point of selfAbove.
     */
    private void rollup(Member[] members, int index, Object value, List<Member[]> selfAbove) {
        if (index == members.length) {
            if (disableAggTester != null && disableAggTester.test(members)) {
                return;
            }
            for (Member[] p : selfAbove) {
                if (covers(members, p)) {
                    return;
                }
            }
            CellKey key = new CellKey(members);
            RollupCell cell = (RollupCell) cellValues.get(key);
            if (cell == null) {
                cell = new RollupCell(key.getMembers());
                cellValues.put(key, cell);
            }
            cell.value = cell.value == null ? value : aggs[0].appendAggregator(cell.value, value);
            return;
        }
        Member member = members[index];
        for (Member m = member; m != null; m = m.getParentMember()) {
            members[index] = m;
            rollup(members, index + 1, value, selfAbove);
            if (wc != null) {
                value = wc.calc(members, value, index);
            }
        }
        members[index] = member;
    }

    /**
     * True when each member of upper is the member of lower at its place or one of its ancestors.
     */
    private static boolean covers(Member[] upper, Member[] lower) {
        for (int i = 0; i < upper.length; i++) {
            Member m = lower[i];
            while (m != null && !m.equals(upper[i])) {
                m = m.getParentMember();
            }
            if (m == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Object getByEvaluator(Evaluator evaluator) {
        Cell cell = (Cell) cellValues.get(new CellKey(evaluator.getCurrentMembers()));
        return cell == null ? null : cell.getValue();
    }

    @Override
    public Iterator<Cell> cellIterator() {
        return cellValues.cellIterator();
    }

    @Override
    public void finishBuildData(Stats stats) {
        printStatistics(stats);
    }

    @Override
    public void afterBuild(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery,
                           List<Map<String, Member>> allLinkMembers) {
    }

    @Override
    public void release() {
        cellValues.clear();
    }

    @Override
    public void printStatistics(Stats stats) {
        stats.appendMessage("Rollup cells:" + cellValues.getValueSize());
    }

    @Override
    public void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes) {
    }

    private static class RollupCell implements Cell, java.io.Serializable {
        private static final long serialVersionUID = 1L;

        private final Member[] members;
        private Object value;

        RollupCell(Member[] members) {
            this.members = members;
        }

        @Override
        public Object getValue() {
            return value;
        }

        @Override
        public Member[] getMembers() {
            return members;
        }
    }
}
