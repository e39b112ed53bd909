// Stand-in for the platform layer: checks bank cards before they go to the person service; a card that fails
// gets its error message.
package kd.swc.hsbp.business.perbankcard;

import java.util.List;

import kd.swc.hsbp.common.vo.PerBankCardVO;

public final class PerBankCardVerifyHelper {

    private PerBankCardVerifyHelper() {
    }

    public static void saveValidate(List<PerBankCardVO> cards) {
        cards.forEach(PerBankCardVerifyHelper::check);
    }

    /** A change also needs the number of the card it changes. */
    public static void changeValidate(List<PerBankCardVO> cards) {
        for (PerBankCardVO card : cards) {
            check(card);
            if (card.getErrorMsg() == null && (card.getNumber() == null || card.getNumber().isEmpty())) {
                card.setErrorMsg("银行卡编码不能为空");
            }
        }
    }

    private static void check(PerBankCardVO card) {
        String num = card.getBankCardNum();
        if (num == null || num.isEmpty()) {
            card.setErrorMsg("银行账号不能为空");
        } else if (!num.matches("[0-9]{1,50}")) {
            card.setErrorMsg("银行账号格式不正确");
        } else if (card.getUserName() == null || card.getUserName().isEmpty()) {
            card.setErrorMsg("账户名不能为空");
        }
    }
}
