// Stand-in for the platform layer: the versions a time-axis operation stored.
package kd.hr.hbp.business.domain.model.newhismodel;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

public class VersionChangeRespData {

    private final List<DynamicObject> changedVersions = new ArrayList<>();

    public List<DynamicObject> getChangedVersions() {
        return changedVersions;
    }
}
