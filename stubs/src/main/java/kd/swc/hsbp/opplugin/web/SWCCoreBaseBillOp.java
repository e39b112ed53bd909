// Stand-in for the platform layer: the base of the product's operation plug-ins on bills; it adds nothing to the
// host's plug-in.
package kd.swc.hsbp.opplugin.web;

public class SWCCoreBaseBillOp extends SWCDataBaseOp {
}
