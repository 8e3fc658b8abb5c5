package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.dbsource.Table;

/**
 * Reads the member of one dimension from the current row of a fact table.
 */
public interface DimensionFetch {
    /**
     * Null when the row names no member.
     */
    MemberImpl fetch(Table table) throws OlapException;

    /**
     * Called once all rows are read.
     */
    default void finish() {
    }
}
