/*
 * Hands out the one shared DefaultListFactory.
 */
package kd.epm.eb.algo.olap.collection;

public class ListFactoryFactory {

    public static DefaultListFactory getListFactory() {
        return DefaultListFactory.instance;
    }
}
