/*
 * One token of formula text, kept as an immutable pair of node type and exact source text, and
 * printed as TYPE:text.
 */
package kd.swc.hsas.common.formula.vo;

/**
 * 公式文本拆分出的一个节点：项目（[名称]）、数字、字符串、标识符（函数名等）、运算符、括号、逗号或注释
 */
public class OriginalNode {

    /**
     * 节点类型
     */
    public enum NodeType {
        ELEMENT, NUMBER, STRING, IDENT, OPERATOR, LPAREN, RPAREN, COMMA, COMMENT
    }

    private final NodeType type;

    private final String text;

    public OriginalNode(NodeType type, String text) {
        this.type = type;
        this.text = text;
    }

    public NodeType getType() {
        return type;
    }

    public String getText() {
        return text;
    }

    /**
     * 项目节点中的名称，即去掉方括号的文本
     */
    public String getElementName() {
        // Assumes one bracket on each side, as for ELEMENT nodes: "[Base]" gives "Base"; text
        // shorter than two characters throws.
        return text.substring(1, text.length() - 1);
    }

    @Override
    public String toString() {
        return type + ":" + text;
    }
}
