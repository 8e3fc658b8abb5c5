/*
 * Holds the table of functions a member expression may call. Each entry is keyed by its lower-case
 * name and carries the allowed argument count and a compiler that turns already-compiled arguments
 * into a Calc. Resolution only checks the name and count and returns the call unchanged;
 * FunCall.compile later looks up the same entry to build the calc. The arithmetic operators sit in
 * the same table, so "+" passes the same checks as Children(...).
 */
package kd.epm.eb.algo.olap.mdx;

import java.util.HashMap;
import java.util.Map;

import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.collection.IMemberList;
import kd.epm.eb.algo.olap.impl.EvaluateContext;
import kd.epm.eb.algo.olap.mdx.calc.Calc;
import kd.epm.eb.algo.olap.mdx.calc.ListCalc;
import kd.epm.eb.algo.olap.mdx.calc.MemberCalc;
import kd.epm.eb.algo.olap.mdx.calc.StringCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.AbstractMemberListCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.ArithmeticCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.func.AggregateCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.func.AllLeafDescendantsCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.func.LeafDescendantsCalc;
import kd.epm.eb.algo.olap.mdx.calc.impl.func.SiblingsCalc;

/**
 * Resolves a call against the function table, which holds each function's argument count and how
 * it is compiled.
 */
public class DelegatingExpResolver implements ExpResolver {

    interface Compiler {
        Calc compile(FunCall call, Calc[] args, EvaluateContext context) throws OlapException;
    }

    static class FunDef {
        final int minArgs;
        final int maxArgs;
        final Compiler compiler;

        FunDef(int minArgs, int maxArgs, Compiler compiler) {
            this.minArgs = minArgs;
            this.maxArgs = maxArgs;
            this.compiler = compiler;
        }
    }

    /**
     * Filled once in the static block and only read afterwards; keys are lower case to match the
     * lower-casing in getFunDef.
     */
    private static final Map<String, FunDef> functions = new HashMap<String, FunDef>();

    static {
        functions.put("children", new FunDef(1, 1, (call, args, context) -> new AbstractMemberListCalc(call, args) {
            @Override
            public IMemberList evaluateMemberList(Evaluator evaluator) {
                // Works out the children on each evaluation: the argument yields a member, and the
                // evaluator's schema reader supplies its children.
                return evaluator.getSchemaReader().getMemberChildren(((MemberCalc) args[0]).evaluateMember(evaluator));
            }
        }));
        functions.put("aggregate", new FunDef(1, 1,
                (call, args, context) -> new AggregateCalc((ListCalc) args[0], context.getCube())));
        // The optional second argument is the dataset; LeafDescendants and ILeafDescendants differ
        // only in the boolean passed on.
        functions.put("leafdescendants", new FunDef(1, 2, (call, args, context) ->
                new LeafDescendantsCalc(call, (MemberCalc) args[0], false, dataset(args))));
        functions.put("ileafdescendants", new FunDef(1, 2, (call, args, context) ->
                new LeafDescendantsCalc(call, (MemberCalc) args[0], true, dataset(args))));
        functions.put("siblings", new FunDef(1, 1,
                (call, args, context) -> new SiblingsCalc(call, (MemberCalc) args[0], false)));
        functions.put("isiblings", new FunDef(1, 1,
                (call, args, context) -> new SiblingsCalc(call, (MemberCalc) args[0], true)));
        // The first argument must compile to a ListCalc, or the cast fails when the call is
        // compiled.
        functions.put("allleafdescendants", new FunDef(1, 2, (call, args, context) ->
                new AllLeafDescendantsCalc(call, (ListCalc) args[0], dataset(args))));
        for (String operator : new String[] {"+", "-", "*", "/"}) {
            // Each loop pass captures its own operator, so each entry builds an ArithmeticCalc
            // with its own symbol.
            functions.put(operator, new FunDef(2, 2, (call, args, context) -> new ArithmeticCalc(operator, args[0], args[1])));
        }
    }

    private static StringCalc dataset(Calc[] args) {
        // When present, the second argument must compile to a StringCalc; with one argument the
        // calcs receive null.
        return args.length > 1 ? (StringCalc) args[1] : null;
    }

    static FunDef getFunDef(String name) throws OlapException {
        // Lower-cases the name, so Children, CHILDREN and children all reach the same entry.
        FunDef def = functions.get(name.toLowerCase());
        if (def == null) {
            throw new OlapException("Unknown function: " + name);
        }
        return def;
    }

    @Override
    public Exp resolveFunCall(FunCall call) throws OlapException {
        FunDef def = getFunDef(call.getName());
        int count = call.getArgs().length;
        if (count < def.minArgs || count > def.maxArgs) {
            // For LeafDescendants with three arguments the message reads "Function LeafDescendants
            // takes 1 to 2 arguments, not 3"; for Children with none it reads "takes 1 arguments,
            // not 0".
            throw new OlapException("Function " + call.getName() + " takes " + def.minArgs
                    + (def.minArgs == def.maxArgs ? "" : " to " + def.maxArgs) + " arguments, not " + count);
        }
        // The same call is returned; FunCall.resolve has already resolved its arguments in place.
        return call;
    }
}
