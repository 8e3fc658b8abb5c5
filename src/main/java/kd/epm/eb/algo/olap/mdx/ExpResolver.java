package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;

public interface ExpResolver {
    /**
     * Called with a call whose arguments are resolved already.
     */
    Exp resolveFunCall(FunCall call) throws OlapException;
}
