// Stand-in for the platform layer: the data type of a time-axis operation's answer.
package kd.hr.hbp.business.domain.model.newhismodel;

public class VersionChangeRespData {
}
