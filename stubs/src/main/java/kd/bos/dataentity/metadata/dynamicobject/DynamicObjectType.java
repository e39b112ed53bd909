// Stand-in for the host platform: the type of a DynamicObject, named by its entity number.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A new empty object of this type. */
    public DynamicObject createInstance() {
        return new DynamicObject(this);
    }
}
