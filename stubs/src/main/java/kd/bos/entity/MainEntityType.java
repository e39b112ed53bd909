// Stand-in for the host platform: the metadata of a form's main entity. The stand-in has no form metadata: it
// learns the fields and entries from the entity's objects in the store and those the case hands in; an entity whose
// objects carry no "billno" counts as base data, and its display name is the name the store's "bos_entityobject" gives
// its number.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.host.Case;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }

    /** The main entity and its entries by name; an entry not in the data is made when asked for. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<String, EntityType>() {
            private static final long serialVersionUID = 1L;

            @Override
            public EntityType get(Object key) {
                return key instanceof String ? computeIfAbsent((String) key, EntryType::new) : null;
            }
        };
        List<DynamicObject> objs = Store.query(getName());
        Case.HANDED.stream().filter(obj -> getName().equals(obj.getDataEntityType().getName())).forEach(objs::add);
        boolean bill = objs.stream().anyMatch(obj -> obj.containsProperty("billno"));
        EntityType main = bill ? new MainEntityType(getName()) : new BasedataEntityType(getName());
        all.put(getName(), main);
        for (DynamicObject obj : objs) {
            main.learnFields(obj);
            obj.getValues().forEach((name, value) -> {
                if (value instanceof DynamicObjectCollection) {
                    EntityType entry = all.get(name);
                    ((DynamicObjectCollection) value).forEach(entry::learnFields);
                }
            });
        }
        return all;
    }

    public LocaleString getDisplayName() {
        List<DynamicObject> found = Store.query("bos_entityobject", new QFilter("number", "=", getName()));
        return new LocaleString(found.isEmpty() ? getName() : found.get(0).getString("name"));
    }
}
