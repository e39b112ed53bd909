/*
 * Serialises the display settings of a difference-analysis scheme into its advanceinfo field as
 * JSON. LinkedHashMap keeps the key order of the output stable.
 */
package kd.swc.hsas.business.salaryrpt;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 薪酬报表服务
 */
public final class SalaryRptService {

    private SalaryRptService() {
    }

    /**
     * 组装差异分析方案的高级信息（advanceinfo，JSON）：差值、增长率是否显示，及各字段的维度/指标标记
     */
    public static void setSchemeAdvanceInfo(DynamicObject schemeDyn) {
        Map<String, Object> advanceInfo = new LinkedHashMap<>(4);
        advanceInfo.put("isdiffvalshow", schemeDyn.getBoolean("isdiffvalshow"));
        advanceInfo.put("isdiffrateshow", schemeDyn.getBoolean("isdiffrateshow"));
        List<Map<String, Object>> fields = new ArrayList<>(16);
        for (DynamicObject fieldDyn : schemeDyn.getDynamicObjectCollection("entryentity")) {
            Map<String, Object> field = new LinkedHashMap<>(4);
            field.put("field", fieldDyn.getString("fieldalias"));
            String fieldTag = fieldDyn.getString("fieldtag");
            // An empty fieldtag falls back to the entry's isdimension value, so each field still
            // gets a tag.
            field.put("fieldtag", SWCStringUtils.isEmpty(fieldTag) ? fieldDyn.getString("isdimension") : fieldTag);
            fields.add(field);
        }
        advanceInfo.put("fields", fields);
        // Any earlier advanceinfo is overwritten, and the scheme object is changed in memory only.
        schemeDyn.set("advanceinfo", JSON.toJSONString(advanceInfo));
    }
}
