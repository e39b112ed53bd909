/*
 * Carries the result of parsing one formula: three string forms set through setters, and eight
 * insertion-ordered sets of the unique codes it depends on, one set per category. The sets are
 * created with the object, are final, and are handed out as the live instances, so parsers fill
 * them by adding to what a getter returns. A LinkedHashSet keeps a code at its first position and
 * drops repeats. getUniqueCodeSet and the typed getters reach the same sets, so a code added
 * through one is seen through the other.
 */
package kd.swc.hsas.common.formula.vo;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 公式解析结果：原始公式、以唯一编码表示的公式、执行公式，及按类别的依赖唯一编码
 */
public class FormulaInfo {

    private String originalCode;

    private String uniqueKeyCode;

    private String executeCode;

    private final Set<String> fcUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> slUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> bsUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> spUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> dmUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> acUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> ftUniqueCodeSet = new LinkedHashSet<>();

    private final Set<String> bspUniqueCodeSet = new LinkedHashSet<>();

    public String getOriginalCode() {
        return originalCode;
    }

    public void setOriginalCode(String originalCode) {
        this.originalCode = originalCode;
    }

    public String getUniqueKeyCode() {
        return uniqueKeyCode;
    }

    public void setUniqueKeyCode(String uniqueKeyCode) {
        this.uniqueKeyCode = uniqueKeyCode;
    }

    public String getExecuteCode() {
        return executeCode;
    }

    public void setExecuteCode(String executeCode) {
        this.executeCode = executeCode;
    }

    /**
     * 某类别（FC、SL、BS、SP、DM、AC、FT、BSP）的依赖唯一编码
     */
    public Set<String> getUniqueCodeSet(String type) {
        // Matches the category code exactly and case-sensitively: "FC" returns the same set as
        // getFcUniqueCodeSet, "fc" or any other text throws IllegalArgumentException naming the
        // code, and a null code throws NullPointerException from the string switch.
        switch (type) {
            case "FC":
                return fcUniqueCodeSet;
            case "SL":
                return slUniqueCodeSet;
            case "BS":
                return bsUniqueCodeSet;
            case "SP":
                return spUniqueCodeSet;
            case "DM":
                return dmUniqueCodeSet;
            case "AC":
                return acUniqueCodeSet;
            case "FT":
                return ftUniqueCodeSet;
            case "BSP":
                return bspUniqueCodeSet;
            default:
                throw new IllegalArgumentException(type);
        }
    }

    public Set<String> getFcUniqueCodeSet() {
        return fcUniqueCodeSet;
    }

    public Set<String> getSlUniqueCodeSet() {
        return slUniqueCodeSet;
    }

    public Set<String> getBsUniqueCodeSet() {
        return bsUniqueCodeSet;
    }

    public Set<String> getSpUniqueCodeSet() {
        return spUniqueCodeSet;
    }

    public Set<String> getDmUniqueCodeSet() {
        return dmUniqueCodeSet;
    }

    public Set<String> getAcUniqueCodeSet() {
        return acUniqueCodeSet;
    }

    public Set<String> getFtUniqueCodeSet() {
        return ftUniqueCodeSet;
    }

    public Set<String> getBspUniqueCodeSet() {
        return bspUniqueCodeSet;
    }
}
