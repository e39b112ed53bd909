// Stand-in for the host platform: a code rule, which numbers the new entities of one entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {
}
