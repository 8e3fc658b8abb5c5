/*
 * A call node made of a name, argument nodes and how it was written. Resolve replaces each
 * argument with its resolved node and then lets the resolver check the call. Compile compiles the
 * arguments first and hands their calcs to the compiler registered under the name, so arguments
 * are always compiled before the call itself.
 */
package kd.epm.eb.algo.olap.mdx;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.impl.EvaluateContext;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

public class FunCall implements Exp {
    private final String name;
    private final Exp[] args;
    private final Syntax syntax;

    public FunCall(String name, Exp[] args, Syntax syntax) {
        this.name = name;
        this.args = args;
        this.syntax = syntax;
    }

    public String getName() {
        return name;
    }

    public Exp[] getArgs() {
        return args;
    }

    @Override
    public Exp resolve(ExpResolver resolver) throws OlapException {
        for (int i = 0; i < args.length; i++) {
            // The argument array is updated in place, so resolving changes this node.
            args[i] = args[i].resolve(resolver);
        }
        return resolver.resolveFunCall(this);
    }

    @Override
    public Calc compile(EvaluateContext context) throws OlapException {
        Calc[] calcs = new Calc[args.length];
        for (int i = 0; i < args.length; i++) {
            calcs[i] = args[i].compile(context);
        }
        return DelegatingExpResolver.getFunDef(name).compiler.compile(this, calcs, context);
    }

    @Override
    public String toString() {
        // Prints only the name and syntax, e.g. "+(Infix)", not the arguments.
        return name + "(" + syntax + ")";
    }
}
