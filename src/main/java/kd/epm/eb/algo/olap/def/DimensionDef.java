package kd.epm.eb.algo.olap.def;

/**
 * A dimension whose members are the rows of a table: key, parent key (null for a root) and name.
 */
public class DimensionDef {
    public String name;
    public String table;
    public String keyColumn;
    public String parentColumn;
    public String nameColumn;
    /** "TimeDimension" for a time dimension. */
    public String type;
    /** Top down, one per depth. */
    public LevelDef[] levels;
}
