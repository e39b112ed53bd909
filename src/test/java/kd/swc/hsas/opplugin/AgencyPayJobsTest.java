/*
 * Runs agency pay, hold bill, bank card change and bank offer scenarios from JSON case files
 * through Cases. It checks the stored records, the error messages for each id, and the messages
 * sent. Most assertions read one field of one record through state. One test holds a distributed
 * lock on a second thread to check that a concurrent bank card update is refused and leaves the
 * card untouched.
 */
package kd.swc.hsas.opplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dlock.DLock;

class AgencyPayJobsTest {

    /**
     * Row-level message templates whose %s slot takes a row number, as in
     * String.format(ROW_CHANGED, 2).
     */
    private static final String ROW_CHANGED = "代发分录第%s行：数据发生变化，不符合添加条件，请确认调整。";

    private static final String NOT_AVAILABLE = "第%s行：选中数据已在付款流程中或已进行停缓发或已在进行银行卡变更或已废弃或不需要银行卡信息，无法变更银行卡。";

    /**
     * Reads straight from the stored record, so it throws NullPointerException for a deleted
     * record; absence is checked with run.stored instead.
     */
    private static String state(Cases run, String entity, long id, String field) {
        return run.stored(entity, id).getString(field);
    }

    @Test
    void saveLinksEntryDetailsReleasesRemovedOnesAndRefusesAbandonedDetail() {
        Cases run = Cases.run("agencypay/save.json");
        // Entry row 2 is refused as changed; details kept on the bill take agency pay state 1, and
        // the removed details 103 and 104 go back to 0.
        assertEquals(List.of(String.format(ROW_CHANGED, 2)), run.errors(2));
        assertEquals("1", state(run, "hsas_paydetail", 101, "agencypaybill"));
        assertEquals("1", state(run, "hsas_paydetail", 102, "agencypaystate"));
        assertEquals("0", state(run, "hsas_paydetail", 104, "agencypaystate"));
        assertEquals("0", state(run, "hsas_paydetail", 103, "agencypaystate"));
        assertEquals("4", state(run, "hsas_calperson", 501, "paystatus"));
        assertEquals("5", state(run, "hsas_calperson", 502, "paystatus"));
        assertEquals("1", state(run, "hsas_calperson", 503, "paystatus"));
        assertNull(run.stored("hsas_agencypaybill", 2));
    }

    @Test
    void submitSetsStatusesAndPayingAndRefusesBillInPayment() {
        Cases run = Cases.run("agencypay/submit.json");
        assertEquals("B", state(run, "hsas_agencypaybill", 1, "auditstatus"));
        // Submitting bill 1 moves its detail and calculation person to pay state 2; bill 2 is
        // already in payment and is refused, and its detail 103 stays at 1.
        assertEquals("2", state(run, "hsas_paydetail", 101, "paystate"));
        assertEquals("2", state(run, "hsas_calperson", 502, "paystatus"));
        assertEquals(List.of("代发单已提交财务付款中，无法重复提交。"), run.errors(2));
        assertEquals("1", state(run, "hsas_paydetail", 103, "paystate"));
    }

    @Test
    void deleteHandsDetailToOtherBillWithItsEntryStateOrUnlinksIt() {
        Cases run = Cases.run("agencypay/delete.json");
        assertNull(run.stored("hsas_agencypaybill", 1));
        // Detail 101 passes to bill 3 with pay state 5, while detail 103 is unlinked and its
        // agencypaybill reads 0.
        assertEquals(3L, run.stored("hsas_paydetail", 101).getJSONObject("agencypaybill").getLongValue("id"));
        assertEquals("5", state(run, "hsas_paydetail", 101, "paystate"));
        assertEquals("0", state(run, "hsas_paydetail", 102, "agencypaystate"));
        assertEquals("0", state(run, "hsas_paydetail", 103, "agencypaybill"));
        assertEquals("5", state(run, "hsas_calperson", 501, "paystatus"));
        assertEquals("1", state(run, "hsas_calperson", 502, "paystatus"));
    }

    @Test
    void bankOfferInvalidStampsReasonTakesEntryStateAndPassesOverPaidDetail() {
        Cases run = Cases.run("agencypay/invalid.json");
        JSONObject first = run.stored("hsas_paydetail", 101);
        assertEquals("2", first.getString("bankofferstatus"));
        // The first reason is followed by two whitespace-free tokens that vary between runs, hence
        // the regex; the earlier reason after the semicolon must match exactly.
        assertTrue(first.getString("bankofferfailureres").matches("卡号错误 \\S+ \\S+; 户名有误 2024-01-02 10:00:00"));
        assertEquals("5", first.getString("paystate"));
        assertEquals("1", state(run, "hsas_paydetail", 102, "paystate"));
        assertEquals("1", state(run, "hsas_paydetail", 103, "bankofferstatus"));
        assertEquals("5", state(run, "hsas_calperson", 501, "paystatus"));
    }

    @Test
    void editBillApprovalAddsAndVersionsCardsUpdatesPaySettingAndRecordsBadAccount() throws InterruptedException {
        Cases run = Cases.run("agencypay/editbill.json");
        assertEquals("C", state(run, "hsas_perbceditbill", 1, "billstatus"));
        assertEquals("C", state(run, "hsas_perbceditbill", 2, "billstatus"));
        // Bill 3 raises no operation error but records the card failure in failmsg, so a bad
        // account number shows on the bill rather than as a refused operation.
        assertTrue(run.errors(3).isEmpty());
        assertEquals("更新银行卡失败: 银行账号格式不正确。", state(run, "hsas_perbceditbill", 3, "failmsg"));
        List<JSONObject> cards = run.stored("hrpi_perbankcard");
        assertEquals(3, cards.size());
        // Versioning retires card 301 and adds a card whose sourcevid is 301; the pay setting's
        // first entry must point at that new card's id.
        assertEquals("0", state(run, "hrpi_perbankcard", 301, "iscurrentversion"));
        JSONObject changed = cards.stream().filter(c -> c.getLongValue("sourcevid") == 301).findFirst().get();
        assertEquals("6222000055556666", changed.getString("bankcardnum"));
        assertTrue(cards.stream().anyMatch(c -> "6222000033334444".equals(c.getString("bankcardnum")) && c.getLongValue("person") == 910));
        assertEquals(changed.getLongValue("id"),
            run.stored("hsas_paysetting", 70).getJSONArray("entryentity").getJSONObject(0).getLongValue("perbankcard"));
        // held makes the main thread wait until the helper owns the lock. done keeps the lock for
        // the whole locked run, and releasing done lets the thread leave try-with-resources, which
        // closes the lock.
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch done = new CountDownLatch(1);
        new Thread(() -> {
            try (DLock lock = DLock.create("_updatePerBankCard_900")) {
                // A wait of 0 tries the lock once without blocking.
                lock.tryLock(0L);
                held.countDown();
                done.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }).start();
        held.await();
        Cases locked = Cases.run("agencypay/editbill-locked.json");
        done.countDown();
        // While the lock is held, bill 2 records the busy failure and card 301 stays the current
        // version.
        assertEquals("更新银行卡失败: 银行卡正在被其他单据更新，请稍后重试。", state(locked, "hsas_perbceditbill", 2, "failmsg"));
        assertEquals("1", state(locked, "hrpi_perbankcard", 301, "iscurrentversion"));
    }

    @Test
    void editBillRejectTakesBillsTheApprovalChecksWouldRefuse() {
        Cases run = Cases.run("agencypay/editbill-notpass.json");
        assertEquals("E", state(run, "hsas_perbceditbill", 77, "billstatus"));
        assertEquals("E", state(run, "hsas_perbceditbill", 78, "billstatus"));
    }

    @Test
    void holdSubmitHoldsCalRowsAndDetailsRecordsFileSendsMessageAndRefusesReversedDates() {
        Cases run = Cases.run("agencypay/onholdsubmit.json");
        assertEquals("1", state(run, "hsas_onholdbill", 1, "status"));
        assertEquals("4", state(run, "hsas_onholdbill", 2, "status"));
        // Bill 1's calculation persons, pay detail and allot detail become status 1, while
        // calculation person 503 stays null.
        assertEquals("1", state(run, "hsas_calperson", 501, "onholdstatus"));
        assertEquals("1", state(run, "hsas_calperson", 502, "onholdstatus"));
        assertNull(state(run, "hsas_calperson", 503, "onholdstatus"));
        assertEquals("1", state(run, "hsas_paydetail", 102, "onholdstatus"));
        assertEquals("1", state(run, "hsas_allotdetail", 801, "onholdstatus"));
        // Exactly one hold file is recorded, for salary file 60, and one message is sent, for bill
        // 1.
        List<JSONObject> files = run.stored("hsas_onholdfile");
        assertEquals(1, files.size());
        assertEquals(60L, files.get(0).getLongValue("salaryfile"));
        assertEquals(1, run.sent().size());
        assertEquals(1L, run.sent().get(0).getLongValue("bizDataId"));
        // Bill 3 fails the end-before-start step of OnHoldBillSubmitValidator and stays in status
        // 0.
        assertEquals(List.of("编号为F070的档案：结束日期不能早于开始日期。"), run.errors(3));
        assertEquals("0", state(run, "hsas_onholdbill", 3, "status"));
    }

    @Test
    void stopPayStopsBoundAndFileRowsAndRefusesReleasedBill() {
        Cases run = Cases.run("agencypay/onholdstoppay.json");
        assertEquals("3", state(run, "hsas_onholdbill", 2, "status"));
        assertEquals("3", state(run, "hsas_onholdfile", 601, "status"));
        assertEquals("3", state(run, "hsas_calperson", 501, "onholdstatus"));
        assertEquals("3", state(run, "hsas_calperson", 502, "onholdstatus"));
        assertEquals("3", state(run, "hsas_paydetail", 102, "onholdstatus"));
        // Bill 3 is refused by OnHoldBillStopPayValidator with its person's name and calculation
        // person 701 stays at 2; the sent message carries the stop-pay title.
        assertEquals(List.of("Wang Wu：只有暂停发放或待发放的停缓发单可以停发。"), run.errors(3));
        assertEquals("2", state(run, "hsas_calperson", 701, "onholdstatus"));
        assertEquals("停发通知", run.sent().get(0).getString("title"));
    }

    @Test
    void releaseReleasesHeldRowsAndRefusesStoppedBill() {
        Cases run = Cases.run("agencypay/onholdrelease.json");
        assertEquals("2", state(run, "hsas_onholdbill", 1, "status"));
        assertEquals("2", state(run, "hsas_paydetail", 101, "onholdstatus"));
        // Bill 2 is refused by OnHoldBillReleaseValidator, so calculation person 502 stays at 3
        // and only one message is sent.
        assertEquals(List.of("Han Mei：只有暂停发放或待发放的停缓发单可以解扣。"), run.errors(2));
        assertEquals("3", state(run, "hsas_calperson", 502, "onholdstatus"));
        assertEquals(1, run.sent().size());
    }

    @Test
    void unsubmitRefusesUnsubmittedBillAndBillInCashierPayment() {
        Cases run = Cases.run("agencypay/unsubmit.json");
        assertEquals("A", state(run, "hsas_agencypaybill", 1, "billstatus"));
        // Bill 1 returns to status A; bill 2 is past the cashier step and bill 3 was never
        // submitted, and each gets its own message.
        assertEquals(List.of("代发单已进入出纳付款流程，无法撤销。"), run.errors(2));
        assertEquals(List.of("代发单还未提交财务，无法操作撤销。"), run.errors(3));
    }

    @Test
    void createBillChecksEachReasonAndLetsCardWithoutNeedPass() {
        Cases run = Cases.run("agencypay/createbill.json");
        // Errors are keyed by pay detail id: details 101 and 102 pass, and 103 to 106 each fail
        // for a different reason.
        assertTrue(run.errors(101).isEmpty());
        assertTrue(run.errors(102).isEmpty());
        assertEquals(List.of("编号为F103的档案：发放明细缺少必填的薪资卡，无法生成代发单。"), run.errors(103));
        assertEquals(List.of("编号为F104的档案：发放明细已停发或暂停发放，无法生成代发单。"), run.errors(104));
        assertEquals(List.of("编号为F105的档案：发放明细不是待付款或付款失败状态，或已生成代发单，无法生成代发单。"), run.errors(105));
        assertEquals(List.of("编号为F106的档案：发放明细正在进行银行卡变更，无法生成代发单。"), run.errors(106));
    }

    @Test
    void modifyPayDetailUpdateAllowsOnlyFailedUpdates() {
        Cases run = Cases.run("agencypay/modifypaydetail.json");
        assertTrue(run.errors(1).isEmpty());
        // Only a change bill whose update failed may update pay details; the message starts with
        // the bill number.
        assertEquals(List.of("MB02: 只可对更新状态为“更新失败”的变更单操作更新发放明细。"), run.errors(2));
    }

    @Test
    void modifySaveRefusesMissingReasonAndDetailsInPaymentOrOtherChange() {
        Cases run = Cases.run("agencypay/modifysave.json");
        assertTrue(run.errors(1).isEmpty());
        // Bill 3 collects three messages in order, the missing reason first and then both
        // unavailable rows, and it is not stored.
        assertEquals(List.of("第2行：请先填写变更原因。", String.format(NOT_AVAILABLE, 1), String.format(NOT_AVAILABLE, 2)), run.errors(3));
        assertNull(run.stored("hsas_bankaccountmodifybill", 3));
    }

    @Test
    void bankCardImportRefusesBadNumberKnownCardAndFileOfDeniedOrg() {
        Cases run = Cases.run("agencypay/bankcardimport.json");
        assertTrue(run.errors(1).isEmpty());
        // Messages end with a newline; row 4 gets the no-permission message twice and row 5 gets
        // it once.
        assertEquals(List.of("“银行账号”字段格式不正确。\n"), run.errors(2));
        assertEquals(List.of("银行卡号已存在，请重新填写。\n"), run.errors(3));
        String noFile = "您没有关联的人员薪资档案的权限，无法导入该人员的银行卡。\n";
        assertEquals(List.of(noFile, noFile), run.errors(4));
        assertEquals(List.of(noFile), run.errors(5));
    }

    @Test
    void fetchConfigDeleteKeepsConfigUsedByTemplate() {
        Cases run = Cases.run("agencypay/fetchconfigdelete.json");
        // Config 1 is kept because a bank offer template field uses it, while config 2 is deleted.
        assertEquals(List.of("“银行报盘模板”的字段“字段取值”引用了此数据，不能被删除。"), run.errors(1));
        assertEquals("FC01", state(run, "hsas_bankofferfetchconfig", 1, "number"));
        assertNull(run.stored("hsas_bankofferfetchconfig", 2));
    }

    @Test
    void offerLogInvalidRefusesInvalidatedAndOthersLogs() {
        Cases run = Cases.run("agencypay/loginvalid.json");
        assertTrue(run.errors(1).isEmpty());
        // Log 2 is already invalid and log 3 was run by another user; each message is prefixed
        // with the log number.
        assertEquals(List.of("BO02: 报盘记录已失效，无需重复操作。"), run.errors(2));
        assertEquals(List.of("BO03: 不允许对非本人操作的报盘记录进行报盘失效。"), run.errors(3));
    }

    @Test
    void resultRecordRefusesOthersOffer() {
        Cases run = Cases.run("agencypay/resultrecord.json");
        assertTrue(run.errors(1).isEmpty());
        assertEquals(List.of("BO02: 不允许对非本人操作的银行报盘进行结果记录。"), run.errors(2));
    }
}
