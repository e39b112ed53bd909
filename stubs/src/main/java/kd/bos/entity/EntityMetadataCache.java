// Stand-in for the host platform: the metadata of an entity, named by its entity number.
package kd.bos.entity;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
