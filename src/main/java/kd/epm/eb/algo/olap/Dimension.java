/*
 * A dimension element whose weight and disable-aggregation flags can be set.
 */
package kd.epm.eb.algo.olap;

public interface Dimension extends OlapElement {
    void setHasWeight(boolean hasWeight);

    void setHasDisableAgg(boolean hasDisableAgg);
}
