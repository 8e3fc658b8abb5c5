package kd.epm.eb.algo.olap.impl;

import java.util.HashMap;

/**
 * The members of a built dimension by the text of their keys.
 */
public class DimensionBuildResult extends HashMap<String, MemberImpl> {
    private static final long serialVersionUID = 1L;
}
