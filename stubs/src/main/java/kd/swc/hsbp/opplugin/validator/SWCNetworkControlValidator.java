// Stand-in for the platform layer: refuses an operation while another runs on the same data elsewhere; there is
// one process here, where operations run one after another, so it has nothing to refuse.
package kd.swc.hsbp.opplugin.validator;

public class SWCNetworkControlValidator extends SWCDataBaseValidator {
}
