/*
 * A recursive-descent parser whose text and cursor live in fields, so one instance parses one text
 * at a time. parseSum handles + and -, parseProduct handles * and /, and parseFactor handles the
 * rest. This gives * and / higher precedence and makes both levels left-associative. Member names
 * are looked up in the schema while parsing, so an unknown member fails here, but function names
 * are not checked until resolve. Errors carry the cursor position and the whole text.
 */
package kd.epm.eb.algo.olap.mdx;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import kd.epm.eb.algo.olap.Member;
import kd.epm.eb.algo.olap.OlapException;
import kd.epm.eb.algo.olap.mdx.elementexp.MemberExpr;

/**
 * Turns the text of a member expression or a scope into an unresolved Exp: numbers, "strings",
 * ( ), + - * /, member names such as [A].[Total].[Revenue], Name(args) and member.Name.
 */
public class ExpParser {
    private final SchemaReader schemaReader;
    private String text;
    private int pos;

    public ExpParser(SchemaReader schemaReader) {
        this.schemaReader = schemaReader;
    }

    public Exp parse(String text) throws OlapException {
        this.text = text;
        this.pos = 0;
        Exp exp = parseSum();
        // After a complete expression only white space may remain; for "1 2" parsing stops at
        // position 2 with "Unexpected '2'".
        if (peek() != 0) {
            throw error("Unexpected '" + text.charAt(pos) + "'");
        }
        return exp;
    }

    private Exp parseSum() {
        Exp exp = parseProduct();
        for (char c = peek(); c == '+' || c == '-'; c = peek()) {
            pos++;
            // Left-associative: "8-3-2" builds -(-(8,3),2), which is 3, not 7.
            exp = new FunCall(String.valueOf(c), new Exp[] {exp, parseProduct()}, Syntax.Infix);
        }
        return exp;
    }

    private Exp parseProduct() {
        Exp exp = parseFactor();
        for (char c = peek(); c == '*' || c == '/'; c = peek()) {
            pos++;
            exp = new FunCall(String.valueOf(c), new Exp[] {exp, parseFactor()}, Syntax.Infix);
        }
        return exp;
    }

    private Exp parseFactor() {
        char c = peek();
        Exp exp;
        if (c == '-') {
            pos++;
            // Unary minus becomes 0 minus the factor and binds to that factor only, so "-2*3"
            // parses as (0-2)*3 and "--5" nests twice.
            return new FunCall("-", new Exp[] {new Literal(BigDecimal.ZERO), parseFactor()}, Syntax.Infix);
        } else if (c == '(') {
            pos++;
            exp = parseSum();
            expect(')');
        } else if (c == '"') {
            // There is no escape: the string ends at the next quote, so a string literal cannot
            // contain a quote.
            int end = text.indexOf('"', pos + 1);
            if (end < 0) {
                throw error("Unclosed string");
            }
            exp = new Literal(text.substring(pos + 1, end));
            pos = end + 1;
        } else if (Character.isDigit(c) || c == '.') {
            int start = pos;
            // Digits and dots are taken greedily, so a text such as 1.2.3 is handed whole to
            // BigDecimal and rejected there.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) {
                pos++;
            }
            exp = new Literal(new BigDecimal(text.substring(start, pos)));
        } else if (c == '[') {
            StringBuilder uniqueName = new StringBuilder(bracketed());
            // Parts are joined only while a dot is followed directly by [; in "[A].[B].Name" the
            // member is [A].[B], and .Name is left to the property loop below.
            while (peek() == '.' && text.startsWith("[", pos + 1)) {
                pos++;
                uniqueName.append('.').append(bracketed());
            }
            // The joined name, brackets included, is looked up as a unique name.
            Member member = schemaReader.getMemberByUniqueName(uniqueName.toString());
            if (member == null) {
                throw new OlapException("Unknown member: " + uniqueName);
            }
            exp = new MemberExpr(member);
        } else if (Character.isLetter(c)) {
            // A name is accepted only when a ( follows it, so a bare identifier fails with "'('
            // expected".
            String name = identifier();
            expect('(');
            List<Exp> args = new ArrayList<Exp>();
            if (peek() != ')') {
                args.add(parseSum());
                while (peek() == ',') {
                    pos++;
                    args.add(parseSum());
                }
            }
            expect(')');
            exp = new FunCall(name, args.toArray(new Exp[args.size()]), Syntax.Function);
        } else {
            throw error(c == 0 ? "Unexpected end" : "Unexpected '" + c + "'");
        }
        // Each .Name suffix wraps the expression so far in a one-argument Property call, so
        // "[A].[B].Children" becomes Children([A].[B]); the peek skips white space after the dot.
        while (peek() == '.') {
            pos++;
            peek();
            exp = new FunCall(identifier(), new Exp[] {exp}, Syntax.Property);
        }
        return exp;
    }

    private String bracketed() {
        // Searches from pos, which points at the [, so the returned part keeps both brackets, e.g.
        // "[Total]".
        int end = text.indexOf(']', pos);
        if (end < 0) {
            throw error("Unclosed '['");
        }
        String name = text.substring(pos, end + 1);
        pos = end + 1;
        return name;
    }

    private String identifier() {
        int start = pos;
        while (pos < text.length() && Character.isLetterOrDigit(text.charAt(pos))) {
            pos++;
        }
        // Fails when the cursor is not on a letter or digit, e.g. a dot followed by "(".
        if (start == pos) {
            throw error("Name expected");
        }
        return text.substring(start, pos);
    }

    private void expect(char c) {
        if (peek() != c) {
            throw error("'" + c + "' expected");
        }
        pos++;
    }

    /**
     * Skips white space; 0 at the end of the text.
     */
    private char peek() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos < text.length() ? text.charAt(pos) : 0;
    }

    private OlapException error(String message) {
        // The position in the message is the zero-based index of the cursor in the text.
        return new OlapException(message + " at " + pos + " in expression: " + text);
    }
}
