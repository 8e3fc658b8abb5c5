/*
 * Signals a tuple that is not made up of leaf members only; the message is fixed.
 */
package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.OlapException;

public class NotLeafException extends OlapException {
    private static final long serialVersionUID = 1L;

    public NotLeafException() {
        super("The tuple is not all leaf.");
    }
}
