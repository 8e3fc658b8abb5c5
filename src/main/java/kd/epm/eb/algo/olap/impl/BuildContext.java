/*
 * Carries what building a schema needs: the table source, the configuration and the per-dimension
 * key maps that DimensionBuilder leaves for later fact-table lookups.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.dbsource.TableManager;

public class BuildContext {
    private final TableManager tableManager;
    public final OlapConfig config;
    /** Filled by DimensionBuilder, one per dimension name. */
    final Map<String, DimensionBuildResult> dimensionResults = new HashMap<String, DimensionBuildResult>();

    public BuildContext(TableManager tableManager, OlapConfig config) {
        this.tableManager = tableManager;
        this.config = config;
    }

    public TableManager getTableManager() {
        return tableManager;
    }

    /**
     * Null for an unknown name, and for a dimension that DimensionBuilder has not yet finished
     * building.
     */
    public DimensionBuildResult getDimensionResult(String name) {
        return dimensionResults.get(name);
    }
}
