/*
 * Evaluates cells at a position made of one current member per cube dimension, reading values
 * through the cell reader. push makes a child evaluator on a copy of the members, sharing the
 * context, cube and cell reader. Changes to the child's array therefore leave the parent
 * untouched.
 */
package kd.epm.eb.algo.olap.impl;

import kd.epm.eb.algo.olap.Cube;
import kd.epm.eb.algo.olap.Dimension;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.CellReader;
import kd.epm.eb.algo.olap.mdx.Evaluator;
import kd.epm.eb.algo.olap.mdx.SchemaReader;

public class EvaluatorImpl implements Evaluator {
    protected final EvaluateContext context;
    protected final Cube cube;
    protected final Member[] currentMembers;
    private final CellReader cellReader;

    /**
     * Starts at the first root of each dimension of the cube.
     */
    public EvaluatorImpl(EvaluateContext context, Cube cube, CellReader cellReader) throws OlapException {
        this.context = context;
        this.cube = cube;
        this.cellReader = cellReader;
        Dimension[] dims = cube.getDimensions();
        this.currentMembers = new Member[dims.length];
        for (int i = 0; i < dims.length; i++) {
            // Each dimension needs at least one root or this throws. roots[0] is the first root
            // row of the dimension table.
            currentMembers[i] = ((DimensionImpl) dims[i]).roots[0];
        }
    }

    public EvaluatorImpl(EvaluateContext context, Cube cube, Member[] currentMembers, EvaluatorImpl source) {
        this.context = context;
        this.cube = cube;
        // The array is kept as given, not copied; push clones it before calling here.
        this.currentMembers = currentMembers;
        this.cellReader = source.cellReader;
    }

    public EvaluateContext getContext() {
        return context;
    }

    @Override
    public SchemaReader getSchemaReader() {
        return context.getSchemaReader();
    }

    @Override
    public Member[] getCurrentMembers() {
        // Returns the live array, so writing into it moves this evaluator's position.
        return currentMembers;
    }

    @Override
    public Evaluator push() {
        return push(currentMembers);
    }

    @Override
    public Evaluator push(Member[] members) {
        // The clone is what isolates the new evaluator: the caller's array can change afterwards
        // without moving it.
        return new EvaluatorImpl(context, cube, members.clone(), this);
    }

    @Override
    public Object evaluateCurrent() throws OlapException {
        // The value depends on the current members at the time of the call.
        return cellReader.getByEvaluator(this);
    }
}
