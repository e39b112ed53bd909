// Stand-in for the host platform: a field that refers to base data.
package kd.bos.entity.property;

public class BasedataProp extends FieldProp {

    public BasedataProp(String name) {
        super(name);
    }
}
