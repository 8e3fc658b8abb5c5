/*
 * Result of an MDX query: axes, a slicer axis, cells addressed by position, overflow information
 * and a cell iterator; close declares no checked exception.
 */
package kd.epm.eb.algo.olap;

import java.io.Serializable;
import java.util.Iterator;

import kd.epm.eb.algo.olap.mdx.MdxQuery;

public interface MdxResult extends Serializable, AutoCloseable {
    MdxQuery getQuery();

    Axis[] getAxes(); // 查询结果轴维度及位置一一对应

    Axis getSlicerAxis(); // 切片维轴

    /**
     * pos holds one position per axis, in the order of getAxes.
     */
    Cell getCell(int[] pos);

    @Override
    void close();

    ResultOverflowInfo getOverflowInfo();

    void setOverflowInfo(ResultOverflowInfo info);

    /**
     * return cell iterator
     */
    Iterator<Cell> getCellIterator();

    /**
     * return cell count
     */
    int getCellCount();
}
