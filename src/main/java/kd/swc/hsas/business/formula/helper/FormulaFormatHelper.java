/*
 * Rebuilds formula text from nodes with normalised spacing. A single pass appends each node's text
 * and tracks two things: whether the previous node ended an operand, and whether it was an
 * identifier. Those flags decide whether an operator is binary or unary and whether a parenthesis
 * belongs to a function call. Two small helpers add one space before a token or strip trailing
 * spaces, and the final trim removes spaces at both ends.
 */
package kd.swc.hsas.business.formula.helper;

import java.util.List;

import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.OriginalNode.NodeType;

/**
 * 公式格式化：二元运算符两侧各一空格，逗号后一空格，函数名与括号相连，行注释独占到行尾
 */
public final class FormulaFormatHelper {

    private FormulaFormatHelper() {
    }

    public static String formatFormula(List<OriginalNode> nodes) {
        StringBuilder text = new StringBuilder();
        // True after a value or a right parenthesis; an operator then counts as binary and gets a
        // space on each side.
        boolean afterOperand = false;
        boolean afterIdent = false;
        for (OriginalNode node : nodes) {
            NodeType type = node.getType();
            if (type == NodeType.COMMENT) {
                // Line comments end with a newline so that following tokens cannot fall into the
                // comment; block comments just get a trailing space.
                if (node.getText().startsWith("//")) {
                    separate(text, false).append(node.getText()).append('\n');
                } else {
                    separate(text, false).append(node.getText()).append(' ');
                }
                continue;
            }
            switch (type) {
                case OPERATOR:
                    if (afterOperand) {
                        trimEnd(text).append(' ').append(node.getText()).append(' ');
                    } else {
                        separate(text, true).append(node.getText());
                        if (Character.isLetter(node.getText().charAt(0))) {
                            text.append(' ');
                        }
                    }
                    afterOperand = false;
                    break;
                case COMMA:
                    // Any spaces before a comma are removed first, giving f(a, b).
                    trimEnd(text).append(", ");
                    afterOperand = false;
                    break;
                case LPAREN:
                    // After an identifier the parenthesis is glued, giving SUM(; elsewhere it is
                    // spaced off like an operand, except right after another ( or a unary sign.
                    if (!afterIdent) {
                        separate(text, true);
                    }
                    text.append('(');
                    afterOperand = false;
                    break;
                case RPAREN:
                    trimEnd(text).append(')');
                    afterOperand = true;
                    break;
                default:
                    separate(text, true).append(node.getText());
                    afterOperand = true;
                    break;
            }
            afterIdent = type == NodeType.IDENT;
        }
        return text.toString().trim();
    }

    /**
     * 与前文隔开一个空格；tight为true时，紧跟左括号或一元运算符不加空格
     */
    private static StringBuilder separate(StringBuilder text, boolean tight) {
        if (text.length() > 0) {
            char last = text.charAt(text.length() - 1);
            // Example: after a unary -, the operand 1 is appended as -1; after a binary operator
            // the text already ends in a space, so no second one is added. Comments pass tight as
            // false and are always spaced.
            boolean glued = tight && (last == '(' || last == '-' || last == '+' || last == '!');
            if (last != ' ' && last != '\n' && !glued) {
                text.append(' ');
            }
        }
        return text;
    }

    private static StringBuilder trimEnd(StringBuilder text) {
        while (text.length() > 0 && text.charAt(text.length() - 1) == ' ') {
            text.setLength(text.length() - 1);
        }
        return text;
    }
}
