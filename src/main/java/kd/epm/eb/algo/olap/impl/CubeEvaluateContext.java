package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.OlapConfig;
import kd.epm.eb.algo.olap.mdx.CellReader;
import kd.epm.eb.algo.olap.mdx.Evaluator;

/**
 * The context of a built cube: its evaluators read cells through the cube data.
 */
public class CubeEvaluateContext extends EvaluateContext {
    private final CellReader cellReader;
    public final OlapConfig config;

    public CubeEvaluateContext(SchemaReaderImpl schemaReader, CellReader cellReader, OlapConfig config) {
        super(schemaReader);
        this.cellReader = cellReader;
        this.config = config;
    }

    public Evaluator createEvaluator() {
        return new EvaluatorImpl(this, schemaReader.cube, cellReader);
    }
}
