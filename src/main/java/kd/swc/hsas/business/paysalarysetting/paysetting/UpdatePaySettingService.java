/*
 * Rewrites the bank card references on the pay setting entries of the given persons to match their
 * bank card records. Two maps come from hrpi_perbankcard. The first holds the current, undeleted
 * card id by boid, along with the first such card per person. The second maps every card version
 * id to its boid. Each entry is then filled or moved to the current version as the two flags
 * allow, and only settings with a changed entry are saved.
 */
package kd.swc.hsas.business.paysalarysetting.paysetting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员银行卡变化后，同步其薪资档案的发薪设置（hsas_paysetting，分录 entryentity 的 perbankcard）
 */
public class UpdatePaySettingService {

    /**
     * 同步人员的发薪设置
     *
     * @param personIds 人员id
     * @param fillEmptyCard 未选银行卡的分录填上人员的当前银行卡
     * @param replaceCardVersion 分录上已不是当前版本的银行卡换成该卡的当前版本
     */
    public void synUpdatePaySetting(List<Long> personIds, Boolean fillEmptyCard, Boolean replaceCardVersion) {
        SWCDataServiceHelper cardHelper = new SWCDataServiceHelper("hrpi_perbankcard");
        QFilter cardFilter = new QFilter("person", "in", personIds);
        cardFilter.and(new QFilter("iscurrentversion", "=", "1"));
        cardFilter.and(new QFilter("isdelete", "=", "0"));
        Map<Long, Long> currentByBoid = new HashMap<>(16);
        Map<Long, Long> firstByPerson = new HashMap<>(16);
        for (DynamicObject card : cardHelper.query("id,boid,person", new QFilter[] {cardFilter})) {
            currentByBoid.put(card.getLong("boid"), card.getLong("id"));
            // putIfAbsent keeps the first current card returned for a person. The query sets no
            // order, so when a person has several cards, the row order of the result decides which
            // one is used.
            firstByPerson.putIfAbsent(card.getLong("person.id"), card.getLong("id"));
        }
        Map<Long, Long> boidByVersion = new HashMap<>(16);
        // No version or delete filter is applied here, so older card ids on the entries can still
        // be traced to their boid.
        for (DynamicObject card : cardHelper.query("id,boid", new QFilter[] {new QFilter("person", "in", personIds)})) {
            boidByVersion.put(card.getLong("id"), card.getLong("boid"));
        }
        SWCDataServiceHelper settingHelper = new SWCDataServiceHelper("hsas_paysetting");
        DynamicObject[] settings = settingHelper.query("id,salaryfile.person.id,entryentity.perbankcard",
            new QFilter[] {new QFilter("salaryfile.person.id", "in", personIds)});
        List<DynamicObject> changed = new ArrayList<>(settings.length);
        for (DynamicObject setting : settings) {
            boolean isChanged = false;
            for (DynamicObject entry : setting.getDynamicObjectCollection("entryentity")) {
                long cardId = entry.getLong("perbankcard.id");
                Long newCardId = null;
                // Boolean.TRUE.equals treats a null flag as false.
                if (cardId == 0L && Boolean.TRUE.equals(fillEmptyCard)) {
                    newCardId = firstByPerson.get(setting.getLong("salaryfile.person.id"));
                } else if (cardId != 0L && Boolean.TRUE.equals(replaceCardVersion)) {
                    // An older card id is mapped to its boid and then to the current card for that
                    // boid; if either step finds nothing, the entry is left as it is.
                    newCardId = currentByBoid.get(boidByVersion.get(cardId));
                }
                // Entries already on the target card do not count as changed.
                if (newCardId != null && newCardId != cardId) {
                    entry.set("perbankcard", newCardId);
                    isChanged = true;
                }
            }
            if (isChanged) {
                changed.add(setting);
            }
        }
        settingHelper.update(changed);
    }
}
