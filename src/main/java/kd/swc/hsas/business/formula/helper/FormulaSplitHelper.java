/*
 * Splits formula source into typed nodes by scanning left to right and choosing a branch from the
 * character at the current index. Whitespace is skipped. Comments, bracketed element names and
 * quoted strings are cut at their closing marker, and digits and letters are read as runs.
 * Parentheses and commas become single nodes, and anything else must start a listed operator.
 * Element, string and comment nodes keep their delimiters in the text. Most errors carry the index
 * where the bad token starts.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.ArrayList;
import java.util.List;

import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.OriginalNode.NodeType;

/**
 * 公式文本拆分：项目写作[名称]，字符串写作"文本"，注释写作//到行尾或／*...*／
 */
public class FormulaSplitHelper {

    /**
     * Two-character operators come first so the longest match wins: <= is taken whole rather than
     * as < followed by =.
     */
    private static final String[] OPERATORS = {"==", "!=", "<>", "<=", ">=", "&&", "||", "+", "-", "*", "/", "%", "<",
        ">", "=", "!"};

    /**
     * 拆分公式文本为节点，保留注释；无法识别的字符、未闭合的方括号、字符串或注释抛出IllegalArgumentException
     */
    public List<OriginalNode> getOriginalNodesWithComment(String code) {
        List<OriginalNode> nodes = new ArrayList<>(16);
        int i = 0;
        // A null formula is treated as empty and yields no nodes.
        int length = code == null ? 0 : code.length();
        while (i < length) {
            char c = code.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (code.startsWith("//", i)) {
                // A line comment runs to the newline or to the end of the text; the newline itself
                // is left for the whitespace branch, and the comment text is trimmed.
                int end = code.indexOf('\n', i);
                end = end < 0 ? length : end;
                nodes.add(new OriginalNode(NodeType.COMMENT, code.substring(i, end).trim()));
                i = end;
            } else if (code.startsWith("/*", i)) {
                int end = closing(code, "*/", i + 2, "comment");
                nodes.add(new OriginalNode(NodeType.COMMENT, code.substring(i, end + 2)));
                i = end + 2;
            } else if (c == '[') {
                int end = closing(code, "]", i + 1, "element");
                String name = code.substring(i + 1, end);
                // A blank name, a nested [ or a line break inside is rejected; a ] cannot appear,
                // since the first one closes the name.
                if (name.trim().isEmpty() || name.indexOf('[') >= 0 || name.indexOf('\n') >= 0) {
                    throw new IllegalArgumentException("bad element name at " + i);
                }
                nodes.add(new OriginalNode(NodeType.ELEMENT, code.substring(i, end + 1)));
                i = end + 1;
            } else if (c == '"') {
                // There are no escape sequences: the first following quote ends the string, so a
                // string cannot contain a quote.
                int end = closing(code, "\"", i + 1, "string");
                nodes.add(new OriginalNode(NodeType.STRING, code.substring(i, end + 1)));
                i = end + 1;
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < length && Character.isDigit(code.charAt(i + 1)))) {
                int end = i;
                while (end < length && (Character.isDigit(code.charAt(end)) || code.charAt(end) == '.')) {
                    end++;
                }
                String number = code.substring(i, end);
                // Accepts 12, 1.5, .5 and 3., but rejects runs with two dots such as 1.2.3.
                if (!number.matches("\\d*\\.?\\d+|\\d+\\.")) {
                    throw new IllegalArgumentException("bad number " + number);
                }
                nodes.add(new OriginalNode(NodeType.NUMBER, number));
                i = end;
            } else if (Character.isLetter(c) || c == '_') {
                int end = i;
                while (end < length && (Character.isLetterOrDigit(code.charAt(end)) || code.charAt(end) == '_')) {
                    end++;
                }
                String word = code.substring(i, end);
                // The words and, or and not, in any case, become operators; all other words,
                // including true, false and function names, stay identifiers for the parser to
                // judge.
                boolean operator = word.equalsIgnoreCase("and") || word.equalsIgnoreCase("or") || word.equalsIgnoreCase("not");
                nodes.add(new OriginalNode(operator ? NodeType.OPERATOR : NodeType.IDENT, word));
                i = end;
            } else if (c == '(' || c == ')' || c == ',') {
                nodes.add(new OriginalNode(c == '(' ? NodeType.LPAREN : c == ')' ? NodeType.RPAREN : NodeType.COMMA, String.valueOf(c)));
                i++;
            } else {
                // Any other character must start a listed operator, or the scan stops with its
                // index; a lone & or | fails, because only && and || are listed.
                String operator = operatorAt(code, i);
                nodes.add(new OriginalNode(NodeType.OPERATOR, operator));
                i += operator.length();
            }
        }
        return nodes;
    }

    private static String operatorAt(String code, int index) {
        for (String operator : OPERATORS) {
            if (code.startsWith(operator, index)) {
                return operator;
            }
        }
        throw new IllegalArgumentException("unknown character '" + code.charAt(index) + "' at " + index);
    }

    private static int closing(String code, String close, int from, String what) {
        int end = code.indexOf(close, from);
        if (end < 0) {
            throw new IllegalArgumentException("unclosed " + what + " at " + (from - 1));
        }
        return end;
    }
}
