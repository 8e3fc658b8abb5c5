/*
 * A measure's fact column and aggregator name; Aggregator.getAggregator accepts sum or count.
 */
package kd.epm.eb.algo.olap.def;

public class MeasureDef {
    public String name;
    public String column;
    public String aggregator;
}
