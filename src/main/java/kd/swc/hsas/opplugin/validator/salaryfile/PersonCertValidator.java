/*
 * Reads every person id first, so that PersonCertCommonHelper is queried once for the whole batch.
 * It then walks the files again, adding a warning for each file whose person has no certificate
 * and collecting names for one summary text.
 */
package kd.swc.hsas.opplugin.validator.salaryfile;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsas.business.file.PersonCertCommonHelper;

/**
 * 薪资档案生效时的人员证件校验：人员未维护证件时给出提醒（不阻止操作），提醒经操作参数 showWarningTip 带到操作结果
 */
public class PersonCertValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        List<Long> personIds = new ArrayList<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            personIds.add(dataEntity.getDataEntity().getLong(personKey(dataEntity.getDataEntity()) + ".id"));
        }
        Set<Long> certPersonIds = PersonCertCommonHelper.getPersonIdsWithCert(personIds);
        List<String> names = new ArrayList<>(10);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject fileDy = dataEntity.getDataEntity();
            String personKey = personKey(fileDy);
            if (!certPersonIds.contains(fileDy.getLong(personKey + ".id"))) {
                String name = fileDy.getString(personKey + ".name");
                String number = fileDy.getString(personKey + ".number");
                addWarningMessage(dataEntity, ResManager.loadKDString("{0}（{1}）：未维护证件信息，请及时补充。",
                    "PersonCertValidator_0", "swc-hsas-opplugin", name, number));
                // A person on two files is added twice, so the summary can repeat a name.
                names.add(name);
            }
        }
        // Set only when at least one name was found; for names A and B the summary lists them
        // joined by 、.
        if (!names.isEmpty()) {
            getOption().setVariableValue("showWarningTip", ResManager.loadKDString("以下人员未维护证件信息：{0}。",
                "PersonCertValidator_1", "swc-hsas-opplugin", String.join("、", names)));
        }
    }

    /** 档案未填人员时取员工上的人员 */
    private static String personKey(DynamicObject fileDy) {
        // Both passes call this, so the id lookup and the warning read the same path for a given
        // file.
        return fileDy.getLong("person.id") == 0 ? "employee.person" : "person";
    }
}
