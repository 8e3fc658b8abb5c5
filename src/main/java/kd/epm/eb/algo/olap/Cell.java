/*
 * A cube cell: its value and the members that locate it.
 */
package kd.epm.eb.algo.olap;

public interface Cell {
    Object getValue();

    Member[] getMembers();
}
