package kd.epm.eb.algo.olap.cubedata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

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
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.MdxQuery;

/**
 * Cube data with no calcs: each record is rolled up, once, into every ancestor combination of its
 * point, and every such cell can be iterated.
 */
public class OnlyRollupCubeData extends CubeData implements CubeDataReader {
    private final CellValues cellValues = new CellValues();

    public OnlyRollupCubeData(MetadataAPIImpl metadataApi, Cube cube, OlapConfig config) throws OlapException {
        super(cube);
        measures = cube.getMeasures();
        aggs = new Aggregator[measures.length];
        for (int i = 0; i < aggs.length; i++) {
            aggs[i] = Aggregator.getAggregator((String) measures[i].getProperty("aggregator"));
        }
    }

    @Override
    public void addRecord(Member[] members, Object[] values) throws OlapException {
        rollup(members.clone(), 0, values[0]);
    }

    /**
     * Puts each member from position index on, and each of its ancestors, in its place in turn.
     */
    private void rollup(Member[] members, int index, Object value) {
        if (index == members.length) {
            CellKey key = new CellKey(members);
            RollupCell cell = (RollupCell) cellValues.get(key);
            if (cell == null) {
                cell = new RollupCell(key.getMembers());
                cellValues.put(key, cell);
            }
            cell.value = aggs[0].appendValue(cell.value, value);
            return;
        }
        Member member = members[index];
        for (Member m = member; m != null; m = m.getParentMember()) {
            members[index] = m;
            rollup(members, index + 1, value);
        }
        members[index] = member;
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
    public void finishAddRecord(Stats stats) {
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
