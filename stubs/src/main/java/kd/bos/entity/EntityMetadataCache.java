// Stand-in for the host platform: the metadata of the entities, by entity number.
package kd.bos.entity;

public final class EntityMetadataCache {

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityNumber) {
        return new MainEntityType(entityNumber);
    }
}
