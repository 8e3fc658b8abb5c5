/*
 * A serializable mutable boolean holder, so one flag can be shared and set by reference.
 */
package kd.epm.eb.algo.olap.impl;

import java.io.Serializable;

public class HasData implements Serializable {
    private static final long serialVersionUID = 1L;

    public boolean hasData;
}
