package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;

public interface Evaluator {
    SchemaReader getSchemaReader();

    /**
     * One member per cube dimension, in the cube's order.
     */
    Member[] getCurrentMembers();

    Evaluator push();

    Evaluator push(Member[] members);

    Object evaluateCurrent() throws OlapException;
}
