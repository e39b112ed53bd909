// Stand-in for the host platform: the metadata of a form's main entity.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name) {
        super(name);
    }
}
