// Stand-in for the host platform: a property of an entity's metadata.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
}
