/*
 * Holds cells keyed by CellKey in a serializable HashMap. put replaces any cell under an equal
 * key, get returns null when absent, and iteration follows hash order, not insertion order.
 */
package kd.epm.eb.algo.olap.impl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;

import kd.epm.eb.algo.olap.Cell;

public class CellValues implements Serializable {

    private static final long serialVersionUID = -5232613152003990676L;

    /**
     * Presized at 8192 buckets to reduce rehashing as many cells are added.
     */
    private HashMap<CellKey, Cell> values = new HashMap<>(8192);

    public void put(CellKey key, Cell value) {
        values.put(key, value);
    }

    public Object get(CellKey key) {
        return values.get(key);
    }

    public void clear() {
        this.values.clear();
    }

    public Iterator<Cell> cellIterator() {
        return values.values().iterator();
    }

    public int getValueSize() {
        return values.size();
    }

}
