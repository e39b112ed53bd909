// Stand-in for the host platform: the attachments of a form's record, kept in the store as "bos_attachment" rows
// (formid, interid, attachmentpanel, name, url).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public final class AttachmentServiceHelper {

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        QFilter filter = new QFilter("formid", "=", formId).and("interid", "=", pkId).and("attachmentpanel", "=", attachKey);
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (DynamicObject attachment : Store.query("bos_attachment", filter)) {
            attachments.add(new LinkedHashMap<>(attachment.getValues()));
        }
        return attachments;
    }
}
