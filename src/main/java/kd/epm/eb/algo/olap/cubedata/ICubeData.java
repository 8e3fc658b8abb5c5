/*
 * The contract that the builder, Database and the evaluators share over a cube's cells;
 * getByEvaluator comes from CellReader.
 */
package kd.epm.eb.algo.olap.cubedata;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.epm.eb.algo.olap.Cell;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.BBFilterIndexes;
import kd.epm.eb.algo.olap.impl.CubeEvaluateContext;
import kd.epm.eb.algo.olap.impl.MetadataAPIImpl;
import kd.epm.eb.algo.olap.impl.Stats;
import kd.epm.eb.algo.olap.mdx.CellReader;
import kd.epm.eb.algo.olap.mdx.MdxQuery;

/**
 * The cells of a cube: records are added, then the data is finished, and cells are read through
 * evaluators.
 */
public interface ICubeData extends CellReader {
    /**
     * In OnlyRollupCubeData, members form one point and values[0] is merged with the first
     * measure's aggregator.
     */
    void addRecord(Member[] members, Object[] values) throws OlapException;

    /**
     * OnlyRollupCubeData rolls up its kept records here and clears its record buffers.
     */
    void finishAddRecord(Stats stats) throws OlapException;

    void finishBuildData(Stats stats) throws OlapException;

    /**
     * Database calls this once, after the evaluate context exists, with null query and link
     * members.
     */
    void afterBuild(CubeEvaluateContext evaluateContext, MetadataAPIImpl metadataAPI, MdxQuery mdxQuery,
                    List<Map<String, Member>> allLinkMembers);

    void release();

    void printStatistics(Stats stats);

    void setCalcBBFilterIndexes(BBFilterIndexes bbIndexes);

    /**
     * Yields every stored cell with its members and value; Example counts them.
     */
    Iterator<Cell> cellIterator();
}
