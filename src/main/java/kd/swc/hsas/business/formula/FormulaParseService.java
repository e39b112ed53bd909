/*
 * Checks a formula's source text against a small expression grammar by recursive descent, and
 * builds the result forms in one pass. The split nodes, minus comments, become the token list. The
 * parse methods run from or down to single operands and advance a shared position. They copy
 * tokens into the execution list, replace element references and function names with unique codes,
 * and record each reference in the result's dependency sets. After a full parse, a second walk
 * over all nodes, comments included, rewrites element names in brackets to give the unique-key
 * text. Instance fields hold per-call state, so one instance cannot run two parses at once.
 */
package kd.swc.hsas.business.formula;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsas.business.formula.helper.FormulaDataServiceHelper;
import kd.swc.hsas.business.formula.helper.FormulaFormatHelper;
import kd.swc.hsas.business.formula.helper.FormulaSplitHelper;
import kd.swc.hsas.common.formula.vo.FormulaInfo;
import kd.swc.hsas.common.formula.vo.OriginalNode;
import kd.swc.hsas.common.formula.vo.OriginalNode.NodeType;

/**
 * 公式解析：按语法检查原始公式（originalexp），把引用的元素换成唯一编码，并收集各类依赖。
 * 语法：表达式由数字、"字符串"、[元素名称]、true/false、函数名(参数, ...)、括号，以及运算符
 * （一元 - ! not，二元 * / %、+ -、比较 = == != <> < <= > >=、and &&、or ||）组成；注释不参与解析。
 * 语法不对、元素或函数不存在、元素名称在多个类别中重名时抛出IllegalArgumentException。
 */
public class FormulaParseService {

    /**
     * Comparison operators accepted after an additive operand; matched by exact text, whereas
     * isOperator ignores case.
     */
    private static final List<String> COMPARES = List.of("=", "==", "!=", "<>", "<", "<=", ">", ">=");

    /**
     * Tokens without comments; pos indexes the next unread token.
     */
    private List<OriginalNode> code;

    private int pos;

    /**
     * Category code, then reference name, then element data; function entries live under the FC
     * key.
     */
    private Map<String, Map<String, Map<String, Object>>> dataMap;

    private FormulaInfo info;

    public FormulaInfo parseFormula(DynamicObject formula, Map<String, Map<String, Map<String, Object>>> dataMap) {
        String originalExp = formula.getString("originalexp");
        List<OriginalNode> nodes = new FormulaSplitHelper().getOriginalNodesWithComment(originalExp);
        this.dataMap = dataMap;
        this.info = new FormulaInfo();
        this.code = new ArrayList<>(nodes.size());
        for (OriginalNode node : nodes) {
            if (node.getType() != NodeType.COMMENT) {
                code.add(node);
            }
        }
        // A formula that holds only comments or whitespace is rejected here.
        if (code.isEmpty()) {
            throw new IllegalArgumentException("empty formula");
        }
        pos = 0;
        List<OriginalNode> execNodes = new ArrayList<>(code.size());
        parseOr(execNodes);
        // Leftover tokens mean the top-level expression ended early; for example, 1 2 stops after
        // 1 and fails on 2.
        if (pos < code.size()) {
            throw new IllegalArgumentException("unexpected " + code.get(pos).getText());
        }
        List<OriginalNode> uniqueNodes = new ArrayList<>(nodes.size());
        // Walks the nodes with comments again so the unique-key text keeps them; resolve cannot
        // fail here, because the full parse already resolved every element token.
        for (OriginalNode node : nodes) {
            uniqueNodes.add(node.getType() == NodeType.ELEMENT
                ? new OriginalNode(NodeType.ELEMENT, '[' + resolve(node.getElementName())[1] + ']') : node);
        }
        info.setOriginalCode(originalExp);
        info.setUniqueKeyCode(FormulaFormatHelper.formatFormula(uniqueNodes));
        info.setExecuteCode(FormulaFormatHelper.formatFormula(execNodes));
        return info;
    }

    /**
     * Lowest precedence: or chains of and-expressions, left to right; tokens are copied unchanged,
     * so the execution text keeps the user's operator spelling.
     */
    private void parseOr(List<OriginalNode> out) {
        parseAnd(out);
        while (isOperator("||", "or")) {
            out.add(code.get(pos++));
            parseAnd(out);
        }
    }

    private void parseAnd(List<OriginalNode> out) {
        parseNot(out);
        while (isOperator("&&", "and")) {
            out.add(code.get(pos++));
            parseNot(out);
        }
    }

    /**
     * Not binds looser than comparison, so not a = b negates the whole comparison. Only one
     * comparison is allowed per level: in a < b < c the second < is left unread and the caller
     * fails on it.
     */
    private void parseNot(List<OriginalNode> out) {
        if (isOperator("!", "not")) {
            out.add(code.get(pos++));
            parseNot(out);
            return;
        }
        parseAdd(out);
        if (pos < code.size() && code.get(pos).getType() == NodeType.OPERATOR && COMPARES.contains(code.get(pos).getText())) {
            out.add(code.get(pos++));
            parseAdd(out);
        }
    }

    private void parseAdd(List<OriginalNode> out) {
        parseMul(out);
        while (isOperator("+", "-")) {
            out.add(code.get(pos++));
            parseMul(out);
        }
    }

    private void parseMul(List<OriginalNode> out) {
        parseUnary(out);
        while (isOperator("*", "/", "%")) {
            out.add(code.get(pos++));
            parseUnary(out);
        }
    }

    /**
     * Prefix signs are handled here, below multiplication, so -a * b applies the sign to a only;
     * repeated signs such as --1 recurse.
     */
    private void parseUnary(List<OriginalNode> out) {
        if (isOperator("-", "+")) {
            out.add(code.get(pos++));
            parseUnary(out);
            return;
        }
        if (pos >= code.size()) {
            throw new IllegalArgumentException("formula ends too early");
        }
        OriginalNode node = code.get(pos++);
        switch (node.getType()) {
            case NUMBER:
            case STRING:
                out.add(node);
                return;
            // Example: [Base pay] found under SL with unique code SL_001 adds SL_001 to the SL set
            // and emits it as a bare identifier in the execution text.
            case ELEMENT:
                String[] element = resolve(node.getElementName());
                info.getUniqueCodeSet(element[0]).add(element[1]);
                out.add(new OriginalNode(NodeType.IDENT, element[1]));
                return;
            case LPAREN:
                out.add(node);
                parseOr(out);
                expect(NodeType.RPAREN, out);
                return;
            // A name is a function only when a left parenthesis follows it; otherwise only true or
            // false are accepted, lower-cased for output.
            case IDENT:
                if (pos < code.size() && code.get(pos).getType() == NodeType.LPAREN) {
                    parseFunction(node, out);
                    return;
                }
                String word = node.getText().toLowerCase(Locale.ROOT);
                if ("true".equals(word) || "false".equals(word)) {
                    out.add(new OriginalNode(NodeType.IDENT, word));
                    return;
                }
                throw new IllegalArgumentException("unknown name " + node.getText());
            default:
                throw new IllegalArgumentException("unexpected " + node.getText());
        }
    }

    private void parseFunction(OriginalNode name, List<OriginalNode> out) {
        // Looks up the name as written, then upper-cased, so sum( finds a function stored as SUM;
        // a missing FC category behaves as an empty map.
        Map<String, Object> function = dataMap.getOrDefault("FC", Map.of()).get(name.getText());
        if (function == null) {
            function = dataMap.getOrDefault("FC", Map.of()).get(name.getText().toUpperCase(Locale.ROOT));
        }
        if (function == null) {
            throw new IllegalArgumentException("unknown function " + name.getText());
        }
        String uniqueCode = String.valueOf(function.get("uniquecode"));
        info.getFcUniqueCodeSet().add(uniqueCode);
        out.add(new OriginalNode(NodeType.IDENT, uniqueCode));
        expect(NodeType.LPAREN, out);
        // An empty argument list is allowed; otherwise arguments are full expressions separated by
        // commas, and a trailing comma fails in the next parse.
        if (pos < code.size() && code.get(pos).getType() == NodeType.RPAREN) {
            out.add(code.get(pos++));
            return;
        }
        parseOr(out);
        while (pos < code.size() && code.get(pos).getType() == NodeType.COMMA) {
            out.add(code.get(pos++));
            parseOr(out);
        }
        expect(NodeType.RPAREN, out);
    }

    /**
     * 元素名称对应的类别和唯一编码；函数不作为元素
     */
    private String[] resolve(String name) {
        // Checks every non-function category so that a name defined in two categories is reported
        // rather than one being picked; the single match supplies the category and unique code.
        String[] found = null;
        for (String[] element : FormulaDataServiceHelper.ELEMENTS) {
            if ("FC".equals(element[0])) {
                continue;
            }
            Map<String, Object> data = dataMap.getOrDefault(element[0], Map.of()).get(name);
            if (data != null) {
                if (found != null) {
                    throw new IllegalArgumentException("element name " + name + " is ambiguous");
                }
                found = new String[] {element[0], String.valueOf(data.get("uniquecode"))};
            }
        }
        if (found == null) {
            throw new IllegalArgumentException("unknown element " + name);
        }
        return found;
    }

    private void expect(NodeType type, List<OriginalNode> out) {
        // Example message: a missing right parenthesis at the end reads expected RPAREN at end.
        if (pos >= code.size() || code.get(pos).getType() != type) {
            throw new IllegalArgumentException("expected " + type + (pos < code.size() ? " before " + code.get(pos).getText() : " at end"));
        }
        out.add(code.get(pos++));
    }

    /**
     * Operators are compared ignoring case, so AND, And and and all match; identifier tokens never
     * match, even with the same text.
     */
    private boolean isOperator(String... texts) {
        if (pos >= code.size() || code.get(pos).getType() != NodeType.OPERATOR) {
            return false;
        }
        String text = code.get(pos).getText();
        for (String candidate : texts) {
            if (candidate.equalsIgnoreCase(text)) {
                return true;
            }
        }
        return false;
    }
}
