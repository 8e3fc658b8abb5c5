/*
 * Holds the text of one expression.
 */
package kd.epm.eb.algo.olap.def;

public class ExpressionDef {
    String text;

    public String getText() {
        return text;
    }
}
