// Stand-in for the host platform: the metadata of an entry of an entity.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
