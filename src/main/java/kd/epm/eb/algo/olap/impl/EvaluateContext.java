package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.SchemaReader;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * What expressions are compiled and evaluated against: the schema reader and its cube.
 */
public class EvaluateContext {
    protected final SchemaReaderImpl schemaReader;

    public EvaluateContext(SchemaReaderImpl schemaReader) {
        this.schemaReader = schemaReader;
    }

    public SchemaReader getSchemaReader() {
        return schemaReader;
    }

    public Cube getCube() {
        return schemaReader.cube;
    }

    /**
     * Compiles a resolved expression; scalar tells that its value, not a set, is wanted.
     */
    public Calc compileExpression(Exp exp, boolean scalar) throws OlapException {
        return exp.compile(this);
    }
}
