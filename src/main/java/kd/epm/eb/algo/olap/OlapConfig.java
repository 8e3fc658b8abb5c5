package kd.epm.eb.algo.olap;

/**
 * Switches of one build.
 */
public class OlapConfig {
    /** Non-leaf scoped calcs are used when cells above their scope are drilled. */
    public boolean FOREAS;
    /** Build an OnlyRollupCubeData: every record rolled up, no calcs. */
    public boolean onlyRollupCubes;
    /** A repeated point keeps its last record instead of merging them. */
    public boolean useLastData;
    /** A record on a non-leaf point stands for that point. */
    public boolean useSelfData;
    /** A record on a non-leaf point is added to what its children give. */
    public boolean supportSelfData;
    /** A calc that reaches its own cell again throws instead of recursing. */
    public boolean checkLoopDependence;
    /** Most calculated values kept in a cube's cache. */
    public int CUBE_CALC_CACHE_MAXSIZE = 1000000;
}
