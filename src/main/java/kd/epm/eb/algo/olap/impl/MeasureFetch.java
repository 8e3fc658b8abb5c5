package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.dbsource.Table;
import kd.epm.eb.algo.olap.def.MeasureDef;

/**
 * Reads a measure's column from the current row of a fact table.
 */
public class MeasureFetch {
    private final String column;

    public MeasureFetch(MemberImpl measure, MeasureDef measureDef) {
        this.column = measureDef.column;
    }

    public Object fetch(Table table) throws OlapException {
        return table.getObject(column);
    }
}
