// Stand-in for the host platform: the entry rows of a DynamicObject.
package kd.bos.dataentity.entity;

import java.util.ArrayList;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {

    private static final long serialVersionUID = 1L;

    private final DynamicObjectType type;

    private DynamicObject parent;

    public DynamicObjectCollection() {
        this(new DynamicObjectType(""));
    }

    public DynamicObjectCollection(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The rows, held and added, get the object that holds them as their parent. */
    void setParent(DynamicObject parent) {
        this.parent = parent;
        forEach(row -> row.setParent(parent));
    }

    @Override
    public boolean add(DynamicObject row) {
        if (parent != null && row != null) {
            row.setParent(parent);
        }
        return super.add(row);
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }
}
