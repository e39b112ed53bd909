// Stand-in for the host platform: a plain field of an entity.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class FieldProp implements IDataEntityProperty {

    public FieldProp(String name) {
    }
}
