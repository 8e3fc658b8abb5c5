package kd.epm.eb.algo.olap.util;

import kd.epm.eb.algo.olap.OlapElement;

public class UniqueNameUtil {

    /**
     * The parent's unique name and the bracketed name: [A].[Total] and Revenue give
     * [A].[Total].[Revenue].
     */
    public static String makeUniqueName(OlapElement parent, String name) {
        return parent.getUniqueName() + ".[" + name + "]";
    }
}
