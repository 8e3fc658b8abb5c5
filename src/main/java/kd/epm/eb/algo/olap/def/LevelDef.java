package kd.epm.eb.algo.olap.def;

public class LevelDef {
    public String name;
    /** 2 year, 3 quarter, 4 half-year. */
    public int levelType;
}
