/*
 * A hierarchy element: its dimension and the name and caption of its all member.
 */
package kd.epm.eb.algo.olap;

public interface Hierarchy extends OlapElement {
    Dimension getDimension();

    String getAllMemberName();

    String getAllMemberCaption();
}
