/*
 * Resolves one cube dimension for a fact row: it reads the usage's foreign-key column and looks
 * its text up in the built dimension's key map.
 */
package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.dbsource.Table;
import kd.epm.eb.algo.olap.def.DimensionUsageDef;

/**
 * Looks the foreign-key value of the row up among the dimension's member keys.
 */
public class DimensionUsageFetch implements DimensionFetch {
    private final DimensionBuildResult result;
    private final String foreignKey;

    public DimensionUsageFetch(DimensionBuildResult result, DimensionImpl dim, DimensionUsageDef usageDef,
                               OlapConfig config) {
        this.result = result;
        this.foreignKey = usageDef.foreignKey;
    }

    @Override
    public MemberImpl fetch(Table table) throws OlapException {
        Object key = table.getObject(foreignKey);
        // A null column value, or a key with no member, gives null. Matching is by text, so an
        // Integer 7 and a Long 7 both find the member keyed 7.
        return key == null ? null : result.get(key.toString());
    }
}
