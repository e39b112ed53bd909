// Stand-in for the host platform: the metadata of an entry held in the rows of another entry. The stand-in learns
// no such entries from the data, so no metadata is of this kind.
package kd.bos.entity;

public interface SubEntryType {
}
