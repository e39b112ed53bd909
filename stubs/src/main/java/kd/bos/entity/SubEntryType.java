// Stand-in for the host platform: the metadata of an entry held in the rows of another entry.
package kd.bos.entity;

public class SubEntryType extends EntryType {

    public SubEntryType(String name) {
        super(name);
    }
}
