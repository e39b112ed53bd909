// Stand-in for the platform layer: the base of the product's validators on base data; its own check is empty, and
// subclasses call it first.
package kd.swc.hsbp.opplugin.validator;

import kd.bos.entity.validate.AbstractValidator;

public class SWCDataBaseValidator extends AbstractValidator {

    @Override
    public void validate() {
    }
}
