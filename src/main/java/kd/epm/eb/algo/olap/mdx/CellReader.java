package kd.epm.eb.algo.olap.mdx;

public interface CellReader {
    /**
     * The value of the cell at the evaluator's current members.
     */
    Object getByEvaluator(Evaluator evaluator);
}
