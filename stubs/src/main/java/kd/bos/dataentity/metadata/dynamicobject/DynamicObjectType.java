// Stand-in for the host platform: the type of a DynamicObject, named by its entity number.
package kd.bos.dataentity.metadata.dynamicobject;

public class DynamicObjectType {

    private final String name;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** A new empty object of this type. */
    public Object createInstance() {
        return new kd.bos.dataentity.entity.DynamicObject(this);
    }
}
