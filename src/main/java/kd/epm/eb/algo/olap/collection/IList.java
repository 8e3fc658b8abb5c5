/*
 * A sized, indexed list that can be iterated.
 */
package kd.epm.eb.algo.olap.collection;

import java.util.Iterator;

public interface IList {
    int size();

    Object get(int index);

    boolean isEmpty();

    Iterator iterator();
}
