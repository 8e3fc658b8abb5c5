/*
 * Registers calculation metadata on a schema's members. Expressions are parsed against the schema
 * reader, checked against the function table and compiled by an EvaluateContext built over the
 * same reader. Scopes are made with the returned builder and then registered by name with
 * addMemberSope. Scoped expressions look a scope up by that name, so a scope must be added before
 * any expression that names it. Default expressions are stored on the member as parsed Exp, while
 * scoped ones are compiled at once.
 */
package kd.epm.eb.algo.olap.impl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.epm.eb.algo.olap.LeafFeature;
import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.MemberScope;
import kd.epm.eb.algo.olap.MemberScopeBuilder;
import kd.epm.eb.algo.olap.MetadataAPI;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.DelegatingExpResolver;
import kd.epm.eb.algo.olap.mdx.Exp;
import kd.epm.eb.algo.olap.mdx.ExpParser;
import kd.epm.eb.algo.olap.mdx.calc.Calc;

/**
 * Adds member scopes and member expressions, written in MDX, to the members of a schema.
 */
public class MetadataAPIImpl implements MetadataAPI {
    private final SchemaReaderImpl schemaReader;
    private final EvaluateContext context;
    /**
     * Scopes by name; adding a second scope under the same name replaces the first for later
     * lookups, while expressions added earlier keep the scope object they were given.
     */
    private final Map<String, MemberScope> scopes = new HashMap<String, MemberScope>();
    private Set<Member> disableCalcDimMembers;
    private Set<Member> disableCalcMembers;

    public MetadataAPIImpl(SchemaReaderImpl schemaReader) {
        this.schemaReader = schemaReader;
        this.context = new EvaluateContext(schemaReader);
    }

    /**
     * Parse errors and unknown members or functions surface here as OlapException, before anything
     * is attached to a member.
     */
    Calc compile(String expression) throws OlapException {
        return context.compileExpression(parse(expression), true);
    }

    private Exp parse(String expression) throws OlapException {
        // A fresh parser for each expression, because ExpParser keeps the text and cursor in
        // fields; resolve checks each call's name and argument count.
        return new ExpParser(schemaReader).parse(expression).resolve(new DelegatingExpResolver());
    }

    /**
     * Throws instead of passing on the reader's null, so callers always get a member for a name
     * such as [A].[Total].[Revenue].
     */
    private MemberImpl getMember(String uniqueName) throws OlapException {
        Member member = schemaReader.getMemberByUniqueName(uniqueName);
        if (member == null) {
            throw new OlapException("Unknown member: " + uniqueName);
        }
        return (MemberImpl) member;
    }

    @Override
    public MemberScopeBuilder getMemberScopeBuilder() {
        // Each call returns a new builder with its own state; dimensions and expressions are
        // paired by index, so a dimension added twice gets two entries.
        return new MemberScopeBuilder() {
            private String name;
            private final List<String> dimensions = new ArrayList<String>();
            private final List<String> expressions = new ArrayList<String>();

            @Override
            public void setName(String name) {
                this.name = name;
            }

            @Override
            public void addExpression(String dimensionName, String expression) {
                dimensions.add(dimensionName);
                expressions.add(expression);
            }

            /**
             * Each dimension's expression is compiled now and evaluated when the scope is first
             * used.
             */
            @Override
            public MemberScope build() throws OlapException {
                int[] ordinals = new int[dimensions.size()];
                Calc[] calcs = new Calc[ordinals.length];
                List<DimensionImpl> dims = Arrays.asList(schemaReader.cube.dims);
                for (int i = 0; i < ordinals.length; i++) {
                    // When the looked-up dimension is not among the cube's dims, indexOf gives -1
                    // and the build stops with the scope's name in the message.
                    ordinals[i] = dims.indexOf(schemaReader.cube.getDimension(dimensions.get(i)));
                    if (ordinals[i] < 0) {
                        throw new OlapException("Unknown dimension " + dimensions.get(i) + " in member scope " + name);
                    }
                    // Compiling here makes a bad expression fail the build rather than the scope's
                    // first use.
                    calcs[i] = compile(expressions.get(i));
                }
                return new MemberScopeImpl(name, ordinals, calcs);
            }
        };
    }

    @Override
    public void addMemberSope(MemberScope scope) {
        scopes.put(scope.getName(), scope);
    }

    @Override
    public void addDefaultMemberExpression(String uniqueName, String expression, LeafFeature leafFeature)
            throws OlapException {
        // The member gets the parsed Exp, not a Calc, together with the leaf feature.
        getMember(uniqueName).setExpression(parse(expression), leafFeature);
    }

    @Override
    public void addScopedMemberExpression(String uniqueName, String scopeName, String expression,
                                          LeafFeature leafFeature) throws OlapException {
        MemberImpl member = getMember(uniqueName);
        MemberScope scope = scopes.get(scopeName);
        if (scope == null) {
            throw new OlapException("Unknown member scope: " + scopeName);
        }
        // Unlike the default expression, the scoped one is compiled now and attached with its
        // scope and leaf feature.
        member.addScopedCalc(scope, compile(expression), leafFeature);
    }

    public Set<Member> getDisableCalcDimMembers() {
        return disableCalcDimMembers;
    }

    public Set<Member> getDisableCalcMembers() {
        return disableCalcMembers;
    }
}
