// Stand-in for the host platform: which base data an org may use: data it uses or created, or data shared with
// all orgs (control strategy "5").
package kd.bos.servicehelper.basedata;

import kd.bos.orm.query.QFilter;

public final class BaseDataServiceHelper {

    private BaseDataServiceHelper() {
    }

    public static QFilter getBaseDataFilter(String entityName, Long orgId) {
        return new QFilter("useorg.id", "=", orgId).or("createorg.id", "=", orgId).or("ctrlstrategy", "=", "5");
    }
}
