// Stand-in for the platform layer: the base of the product's validators on bills; its own check is empty, and
// subclasses call it first.
package kd.swc.hsbp.opplugin.validator;

public class SWCCoreBaseBillValidator extends SWCDataBaseValidator {
}
