// Stand-in for the host platform: a code rule, which numbers the new entities of one entity.
package kd.bos.coderule.api;

public class CodeRuleInfo {

    private Long id;

    private String number;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
