// Stand-in for the platform layer: a person's bank card as handed to the person service; toMap gives the
// card's fields by their names on "hrpi_perbankcard".
package kd.swc.hsbp.common.vo;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerBankCardVO {

    private long id;

    private String number;

    private String bankCardNum;

    private String userName;

    private long bankDepositId;

    private List<Long> cardPurposeIds;

    private long accountRelationId;

    private String description;

    private long personId;

    private long employeeId;

    private List<Map<String, Object>> attachmentDatas;

    private String errorMsg;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getBankCardNum() {
        return bankCardNum;
    }

    public void setBankCardNum(String bankCardNum) {
        this.bankCardNum = bankCardNum;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setBankDepositId(long bankDepositId) {
        this.bankDepositId = bankDepositId;
    }

    public void setCardPurposeIds(List<Long> cardPurposeIds) {
        this.cardPurposeIds = cardPurposeIds;
    }

    public void setAccountRelationId(long accountRelationId) {
        this.accountRelationId = accountRelationId;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setPersonId(long personId) {
        this.personId = personId;
    }

    public void setEmployeeId(long employeeId) {
        this.employeeId = employeeId;
    }

    public void setAttachmentDatas(List<Map<String, Object>> attachmentDatas) {
        this.attachmentDatas = attachmentDatas;
    }

    public String getErrorMsg() {
        return errorMsg;
    }

    public void setErrorMsg(String errorMsg) {
        this.errorMsg = errorMsg;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("id", id);
        map.put("number", number);
        map.put("bankcardnum", bankCardNum);
        map.put("accountname", userName);
        map.put("bankdeposit", bankDepositId);
        map.put("cardpurpose", cardPurposeIds);
        map.put("accountrelation", accountRelationId);
        map.put("description", description);
        map.put("person", personId);
        map.put("employee", employeeId);
        map.put("attachments", attachmentDatas);
        return map;
    }
}
