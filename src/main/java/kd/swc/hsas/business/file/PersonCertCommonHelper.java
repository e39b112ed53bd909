/*
 * Keeps each person's certificate rows consistent so that exactly one row is marked major, and
 * lists which persons have any certificate at all. The normalising method loads all rows for the
 * given persons and groups them per person in query order. For each person it picks the first row
 * already flagged major, or else the first row. It flips the flags that disagree and writes back
 * only the changed rows in one update.
 */
package kd.swc.hsas.business.file;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 人员证件（hsas_personcert：人员、证件类型、证件号码、是否主证件）帮助类
 */
public final class PersonCertCommonHelper {

    private static final String PERSONCERT = "hsas_personcert";

    private PersonCertCommonHelper() {
    }

    /**
     * 补全人员认证：每个人员须有且仅有一张主证件，未指定主证件时取其第一张证件为主证件
     *
     * @param personIds 人员id
     */
    public static void calPersonCertByPersonId(List<Long> personIds) {
        if (personIds == null || personIds.isEmpty()) {
            return;
        }
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PERSONCERT);
        DynamicObject[] certs = helper.query("id,person,ismajor", new QFilter[] {new QFilter("person.id", "in", personIds)});
        // The linked map keeps persons in query order; each list holds at least one row because it
        // is created only when a row is added, so get(0) below cannot fail.
        Map<Long, List<DynamicObject>> personCerts = new LinkedHashMap<>(16);
        for (DynamicObject cert : certs) {
            personCerts.computeIfAbsent(cert.getLong("person.id"), key -> new ArrayList<>(10)).add(cert);
        }
        List<DynamicObject> changed = new ArrayList<>(10);
        for (List<DynamicObject> certList : personCerts.values()) {
            // Example: rows c1, c2, c3 flagged false, true, true keep c2 as major; c3 is set to
            // false and is the only row changed. With no flagged row, c1 becomes major.
            DynamicObject major = certList.stream().filter(cert -> cert.getBoolean("ismajor")).findFirst().orElse(certList.get(0));
            for (DynamicObject cert : certList) {
                // Identity comparison is enough, since major is one of the list's own objects.
                boolean isMajor = cert == major;
                if (cert.getBoolean("ismajor") != isMajor) {
                    cert.set("ismajor", isMajor);
                    changed.add(cert);
                }
            }
        }
        // Nothing is written when every person already has exactly one major row.
        if (!changed.isEmpty()) {
            helper.update(changed);
        }
    }

    /**
     * 已维护证件的人员
     */
    public static Set<Long> getPersonIdsWithCert(Collection<Long> personIds) {
        SWCDataServiceHelper helper = new SWCDataServiceHelper(PERSONCERT);
        // Only the person reference is fetched; a person with several rows appears once in the
        // set, and persons without rows are absent.
        DynamicObject[] certs = helper.query("person", new QFilter[] {new QFilter("person.id", "in", personIds)});
        Set<Long> result = new HashSet<>(16);
        for (DynamicObject cert : certs) {
            result.add(cert.getLong("person.id"));
        }
        return result;
    }
}
