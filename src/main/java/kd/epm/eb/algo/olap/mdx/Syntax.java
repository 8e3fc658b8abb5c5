package kd.epm.eb.algo.olap.mdx;

/**
 * How a function is written: Name(args), arg.Name or arg Name arg.
 */
public enum Syntax {
    Function, Property, Infix
}
