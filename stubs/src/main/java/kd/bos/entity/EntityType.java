// Stand-in for the host platform: an entity's metadata, named by its entity number.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.TextProp;

public class EntityType extends DynamicObjectType {

    private final Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();

    public EntityType(String name) {
        super(name);
    }

    /** The fields of the entity (entries left out), as the stand-in has learnt them from the data. */
    public Map<String, IDataEntityProperty> getFields() {
        return fields;
    }

    /** Learns the plain fields of an object: a reference is base data, a text is a text field. */
    void learnFields(DynamicObject obj) {
        obj.getValues().forEach((name, value) -> {
            if ("id".equals(name) || value instanceof java.util.Collection || fields.containsKey(name)) {
                return;
            }
            fields.put(name, value instanceof DynamicObject ? new BasedataProp(name)
                : value instanceof String ? new TextProp(name) : new FieldProp(name));
        });
    }
}
