// Stand-in for the platform layer: the base of the product's operation plug-ins on base data; it adds nothing to
// the host's plug-in.
package kd.swc.hsbp.opplugin.web;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;

public class SWCDataBaseOp extends AbstractOperationServicePlugIn {
}
