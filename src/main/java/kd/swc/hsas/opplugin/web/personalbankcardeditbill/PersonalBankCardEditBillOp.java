/*
 * Runs after a personal bank card edit bill operation's transaction and applies its effects in a
 * fixed order. First the bill status is set for submit, audit pass and audit not pass, and a
 * discard abandons the bill's running workflow. On audit pass, the first entry row of each bill
 * becomes a card record, which is validated and sent to the hrpi bank card service under a
 * distributed lock. Any failure reason is written back to the bill's failmsg field before the
 * bills are saved. Last, when the global switch is on, pay settings are refreshed for persons
 * whose bills carry no failmsg.
 */
package kd.swc.hsas.opplugin.web.personalbankcardeditbill;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.workflow.WorkflowServiceHelper;
import kd.swc.hsas.business.modifybankaccount.helper.PerBankCardEditBillHelper;
import kd.swc.hsas.business.paysalarysetting.paysetting.UpdatePaySettingService;
import kd.swc.hsas.opplugin.validator.personalbankcardeditbill.PersonalBankCardEditBillValidator;
import kd.swc.hsbp.business.perbankcard.PerBankCardVerifyHelper;
import kd.swc.hsbp.business.perbankcard.PerBankcardServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.common.vo.PerBankCardVO;
import kd.swc.hsbp.opplugin.web.SWCDataBaseOp;

public class PersonalBankCardEditBillOp extends SWCDataBaseOp {

    private static Log LOGGER = LogFactory.getLog(PersonalBankCardEditBillOp.class);

    /**
     * Operation keys that change bill status; submit is left out of the later save because
     * updateBillStatus already saves its own queried copies.
     */
    private static Set<String> OPERATION_KEY_SET = new HashSet<>(3);

    static {
        OPERATION_KEY_SET.add("submit");
        OPERATION_KEY_SET.add("wfauditpass");
        OPERATION_KEY_SET.add("wfauditnotpass");
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Each key here matches a field that this class reads or sets on the data entities, so
        // dropping one leaves that value unloaded when the steps below use it.
        e.getFieldKeys().add("billstatus");
        e.getFieldKeys().add("failmsg");
        e.getFieldKeys().add("entryentity");
        e.getFieldKeys().add("entryentity.perbankcard");
        e.getFieldKeys().add("entryentity.perbankcard.boid");
        e.getFieldKeys().add("entryentity.perbankcard.number");
        e.getFieldKeys().add("entryentity.modifycardpurposemul");
        e.getFieldKeys().add("entryentity.modifycardpurposemul.fbasedataid_id");
        e.getFieldKeys().add("entryentity.modifybank");
        e.getFieldKeys().add("entryentity.modifybank.id");
        e.getFieldKeys().add("entryentity.modifyreltype");
        e.getFieldKeys().add("entryentity.modifyreltype.id");
        e.getFieldKeys().add("entryentity.modifybankaccount");
        e.getFieldKeys().add("entryentity.description");
        e.getFieldKeys().add("entryentity.modifyreceivername");
        e.getFieldKeys().add("person.id");
        e.getFieldKeys().add("employee.id");
        e.getFieldKeys().add("edittype");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // The bill validator is added after the base class's validators.
        args.addValidator(new PersonalBankCardEditBillValidator());
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // The order of the steps matters: modifyBankCard writes failmsg onto the entities before
        // they are saved, and updatePaySetting skips bills whose failmsg is set, so moving the
        // save or the pay-setting step earlier would lose those messages or ignore them.
        DynamicObject[] dataEntities = e.getDataEntities();
        String operationKey = e.getOperationKey();

        // 更新单据状态
        updateBillStatus(operationKey, dataEntities);
        // 作废---终止工作流
        handleWorkFlow(operationKey, dataEntities);
        // 审批通过---更新员工银行卡
        modifyBankCard(operationKey, dataEntities);
        // 审批不通过/审批通过---保存单据
        if (OPERATION_KEY_SET.contains(operationKey) && !"submit".equals(operationKey)) {
            // Only audit pass and audit not pass save the in-memory entities here; discard is not
            // saved by this plugin.
            PerBankCardEditBillHelper.savePersonalBankCardEditBill(dataEntities);
        }
        // 更新发薪设置
        if (PerBankcardServiceHelper.getUpdateSettingStatus()) {
            // Pay settings are touched only when the bank card service reports that updates are
            // switched on.
            updatePaySetting(operationKey, dataEntities);
        }
    }

    private void updateBillStatus(String operationKey, DynamicObject[] dataEntities) {
        // Operation keys outside the set, discard included, leave the bill status unchanged.
        if (OPERATION_KEY_SET.contains(operationKey)) {
            if ("submit".equals(operationKey)) {
                // 更新单据状态、更新单据时间
                SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_perbceditbill");
                // Submit does not change the passed entities; it queries fresh copies by distinct
                // id (two entities with id 7 give one query id), sets status D and the modify
                // time, and saves those copies.
                DynamicObject[] bills =
                    helper.query(Arrays.stream(dataEntities).map(dataEntity -> dataEntity.getLong("id")).distinct().toArray());
                for (DynamicObject bill : bills) {
                    bill.set("billstatus", "D");
                    bill.set("modifytime", new Date());
                }
                PerBankCardEditBillHelper.savePersonalBankCardEditBill(bills);
            } else {
                // Audit pass sets C and audit not pass sets E on the passed entities, which are
                // saved later in endOperationTransaction.
                for (DynamicObject bill : dataEntities) {
                    if ("wfauditpass".equals(operationKey)) {
                        bill.set("billstatus", "C");
                    } else {
                        bill.set("billstatus", "E");
                    }
                }
            }
        }
    }

    private void handleWorkFlow(String operationKey, DynamicObject[] dataEntities) {
        if ("discard".equals(operationKey)) {
            // The abandon runs in its own new transaction; any exception rolls that transaction
            // back and is rethrown so the whole operation fails, and the handle is always closed.
            TXHandle txHandle = TX.requiresNew();
            try {
                for (DynamicObject data : dataEntities) {
                    String businessKey = data.getString("id");
                    // The business key is the bill id as a string, and only workflows still in
                    // process are abandoned.
                    if (WorkflowServiceHelper.inProcess(businessKey)) {
                        WorkflowServiceHelper.abandonByBusienssKey(businessKey);
                    }
                }
            } catch (Exception exception) {
                LOGGER.error("abandon workflow error:", exception);
                txHandle.markRollback();
                throw exception;
            } finally {
                txHandle.close();
            }
        }
    }

    /**
     * 修改银行卡信息
     */
    @SuppressWarnings("unchecked")
    private void modifyBankCard(String operationKey, DynamicObject[] dataEntities) {
        if (!"wfauditpass".equals(operationKey)) {
            return;
        }
        // 获取单据对应的附件
        TXHandle txHandle = TX.requiresNew();
        // Attachments are read in a new transaction and keyed by bill id; a failure here rolls
        // back and is rethrown before any card is touched.
        Map<Long, List<Map<String, Object>>> attachmentIdListMap = new HashMap<>(dataEntities.length);
        try {
            for (DynamicObject data : dataEntities) {
                Long id = data.getLong("id");
                attachmentIdListMap.put(id, getAttachmentList(id));
            }
        } catch (Exception exception) {
            LOGGER.error("saveAttachment error:", exception);
            txHandle.markRollback();
            throw exception;
        } finally {
            txHandle.close();
        }
        // 用于要传递的数据
        List<PerBankCardVO> addBankCardList = new ArrayList<>(dataEntities.length);
        List<PerBankCardVO> modifyBankCardList = new ArrayList<>(dataEntities.length);
        // 用于更新单据的失败原因
        Map<Long, List<DynamicObject>> bankCardBillMap = new HashMap<>(16);
        Map<String, Object> bankcardParam = new HashMap<>(16);
        bankcardParam.put("ishasright", "true");
        // 用于获取任意个人，构造加锁的key
        String personId = "";
        // 获取银行卡id
        long[] perBankCardIds = ORM.create().genLongIds("hrpi_perbankcard", dataEntities.length);
        for (int index = 0; index < dataEntities.length; index++) {
            DynamicObject data = dataEntities[index];
            DynamicObjectCollection entrys = data.getDynamicObjectCollection("entryentity");
            // A bill without entry rows gets no card record and stays out of bankCardBillMap, so
            // no failure message can reach it.
            if (CollectionUtils.isEmpty(entrys)) {
                continue;
            }
            String editType = data.getString("edittype");
            // Only the first entry row of each bill is used; any further rows are ignored.
            DynamicObject entry = entrys.get(0);
            // 获取银行卡信息
            DynamicObject perBankCard = entry.getDynamicObject("perbankcard");

            PerBankCardVO perBankCardVO = new PerBankCardVO();
            long bankCardId;
            // Edit type "0" creates a card with a generated id; any other value edits the existing
            // card identified by its boid, and its card number is sent as well.
            if ("0".equals(editType)) {
                // 新增
                bankCardId = perBankCardIds[index];
                addBankCardList.add(perBankCardVO);
            } else {
                bankCardId = perBankCard.getLong("boid");
                perBankCardVO.setNumber(perBankCard.getString("number"));
                // 变更银行卡传银行卡号
                modifyBankCardList.add(perBankCardVO);
            }
            // 记录该银行卡对应的单据
            List<DynamicObject> billList = bankCardBillMap.getOrDefault(bankCardId, new ArrayList<>());
            billList.add(data);
            bankCardBillMap.put(bankCardId, billList);
            perBankCardVO.setId(bankCardId);
            perBankCardVO.setBankCardNum(entry.getString("modifybankaccount"));
            perBankCardVO.setUserName(entry.getString("modifyreceivername"));
            // 开户行
            perBankCardVO.setBankDepositId(entry.getLong("modifybank.id"));
            // 用途
            List<Long> cardPurposeList = entry.getDynamicObjectCollection("modifycardpurposemul").stream()
                .map(obj -> obj.getLong("fbasedataid_id")).collect(Collectors.toList());
            perBankCardVO.setCardPurposeIds(cardPurposeList);
            // 开户关系
            perBankCardVO.setAccountRelationId(entry.getLong("modifyreltype.id"));
            // 描述
            perBankCardVO.setDescription(entry.getString("description"));
            // 人员id
            perBankCardVO.setPersonId(data.getLong("person.id"));
            // 任职经历id
            perBankCardVO.setEmployeeId(data.getLong("employee.id"));
            // 获取附件
            perBankCardVO.setAttachmentDatas(attachmentIdListMap.get(data.getLong("id")));
            // The person id is overwritten on each bill with entries, so the lock key comes from
            // the last such bill.
            personId = data.getString("person.id");
        }
        String lockKey = "_updatePerBankCard_" + personId;
        try (DLock lock = DLock.create(lockKey)) {
            // 限时加锁
            if (lock.tryLock(5000L)) {
                // 新增处理
                if (!CollectionUtils.isEmpty(addBankCardList)) {
                    // The validation stores an error message on each failing record;
                    // setBillFailMsg then marks those bills and returns only the passing records
                    // as maps, and the service is called only if any remain.
                    PerBankCardVerifyHelper.saveValidate(addBankCardList);
                    // 将校验失败的错误记录返回
                    List<Map<String, Object>> addMapList = setBillFailMsg(addBankCardList, bankCardBillMap);
                    if (!addMapList.isEmpty()) {
                        bankcardParam.put("dataList", addMapList);
                        // The service result is a map that the three-argument setBillFailMsg reads
                        // for its success flag, message and per-record errors.
                        Map<String, Object> result = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("hrpi",
                            "IHRPIPerBankCardService", "addPerBankCardResult", new Object[] {bankcardParam});
                        // 设置服务端的错误信息到单据上
                        setBillFailMsg(result, addMapList, bankCardBillMap);
                    }
                }
                // 变更处理
                if (!CollectionUtils.isEmpty(modifyBankCardList)) {
                    // Edits follow the same validate, filter and call sequence as additions, using
                    // the change validation and the modify service.
                    PerBankCardVerifyHelper.changeValidate(modifyBankCardList);
                    List<Map<String, Object>> modifyMapList = setBillFailMsg(modifyBankCardList, bankCardBillMap);
                    if (!modifyMapList.isEmpty()) {
                        bankcardParam.put("dataList", modifyMapList);
                        Map<String, Object> result = (Map<String, Object>)SWCMServiceUtils.invokeHRMPService("hrpi",
                            "IHRPIPerBankCardService", "modifyPerBankCardResult", new Object[] {bankcardParam});
                        // 设置服务端的错误信息到单据上
                        setBillFailMsg(result, modifyMapList, bankCardBillMap);
                    }
                }

            } else {
                // 加锁超时，将失败原因设置到所有单据上
                setBillFailMsg(ResManager.loadKDString("银行卡正在被其他单据更新，请稍后重试", "PersonalBankCardEditBillOp_1",
                    "swc-hsas-opplugin", new Object[0]), bankCardBillMap);
            }
        } catch (Exception e) {
            // 将错误信息截断后，设置到单据上
            String message = e.getMessage();
            // Any exception, from the lock or the service, is kept to its first 100 characters (a
            // 250-character message keeps 100) and written to every mapped bill; it is not
            // rethrown, so the bills are still saved with that reason.
            if (message != null && message.length() > 100) {
                message = message.substring(0, 100);
            }
            setBillFailMsg(message, bankCardBillMap);
        }
    }

    private List<Map<String, Object>> getAttachmentList(Long pkId) {
        // An empty attachment result becomes an empty list, so every card record carries a list.
        List<Map<String, Object>> attachmentData = AttachmentServiceHelper.getAttachments(
                "hsas_perbceditbill", pkId, "attachmentpanel");
        if (CollectionUtils.isEmpty(attachmentData)) {
            return new ArrayList<>(0);
        }
        return attachmentData;
    }

    /**
     * 将校验失败的错误记录到单据上，返回校验通过的数据
     * 
     * @param bankCardList 要校验的银行卡数据
     */
    private List<Map<String, Object>> setBillFailMsg(List<PerBankCardVO> bankCardList,
        Map<Long, List<DynamicObject>> bankCardBillMap) {
        List<Map<String, Object>> dataList = new ArrayList<>(10);
        for (PerBankCardVO perBankCard : bankCardList) {
            String errorMsg = perBankCard.getErrorMsg();
            if (SWCStringUtils.isNotEmpty(errorMsg)) {
                // 更新单据对应的失败原因
                List<DynamicObject> billList = bankCardBillMap.get(perBankCard.getId());
                for (DynamicObject bill : billList) {
                    String failMsg = String.format(Locale.ROOT, ResManager
                            .loadKDString("更新银行卡失败: %s。", "PersonalBankCardEditBillOp_0", "swc-hsas-opplugin", new Object[0]),
                            errorMsg);
                    bill.set("failmsg", failMsg);
                }
            } else {
                // The map form of each passing record is what goes into the service call's data
                // list.
                dataList.add(perBankCard.toMap());
            }
        }
        return dataList;
    }

    /**
     * 将错误信息设置到所有单据上
     */
    private void setBillFailMsg(String errorMsg, Map<Long, List<DynamicObject>> bankCardBillMap) {
        // The same formatted message is written to the bills of every card in the map.
        for (List<DynamicObject> billList : bankCardBillMap.values()) {
            for (DynamicObject bill : billList) {
                String failMsg = String.format(Locale.ROOT, ResManager
                        .loadKDString("更新银行卡失败: %s。", "PersonalBankCardEditBillOp_0", "swc-hsas-opplugin", new Object[0]),
                        errorMsg);
                bill.set("failmsg", failMsg);
            }
        }
    }

    /**
     * 设置服务端的错误信息到单据上
     */
    private void setBillFailMsg(Map<String, Object> result, List<Map<String, Object>> dataList,
        Map<Long, List<DynamicObject>> bankCardBillMap) {
        // Only a successful service call whose data is an OperationResult is read for per-record
        // errors. A result without "success", or with false, puts the service's message on the
        // bills of every card sent in that call.
        if ((Boolean)result.getOrDefault("success", Boolean.FALSE)) {
            // The data is read as an OperationResult, and each error info is matched to bills by
            // its primary key value; infos whose key is not a mapped card id are skipped.
            OperationResult operationResult = (OperationResult)result.get("data");
            if (!operationResult.isSuccess()) {
                List<IOperateInfo> infoList = operationResult.getAllErrorOrValidateInfo();
                for (IOperateInfo operateInfo : infoList) {
                    List<DynamicObject> billList = bankCardBillMap.get(operateInfo.getPkValue());
                    if (billList != null) {
                        billList.forEach(bill -> {
                            String failMsg = String.format(Locale.ROOT, ResManager
                                .loadKDString("更新银行卡失败: %s。", "PersonalBankCardEditBillOp_0", "swc-hsas-opplugin", new Object[0]),
                                operateInfo.getMessage());
                            bill.set("failmsg", failMsg);
                        });
                    }
                }
            }
        } else {
            // A failed call marks only the bills whose cards were in this call's data list: if
            // three cards were added, one failed validation and two were sent, the service message
            // goes to those two bills and the third keeps its validation reason.
            Map<Long, List<DynamicObject>> sentBillMap = new HashMap<>(16);
            dataList.forEach(data -> sentBillMap.put((Long)data.get("id"), bankCardBillMap.get(data.get("id"))));
            setBillFailMsg(String.valueOf(result.get("message")), sentBillMap);
        }
    }

    /**
     * 更新人员发薪设置信息
     */
    private void updatePaySetting(String operationKey, DynamicObject[] dataEntities) {
        // Pay settings are refreshed only on audit pass.
        if (!"wfauditpass".equals(operationKey)) {
            return;
        }

        UpdatePaySettingService updatePaySettingService = new UpdatePaySettingService();
        List<Long> personIds = new ArrayList<>(dataEntities.length);
        for (DynamicObject data : dataEntities) {
            // A bill with a failure reason is skipped, so its person's pay setting is not updated.
            if (!SWCStringUtils.isEmpty(data.getString("failmsg"))) {
                continue;
            }
            Long personId = data.getLong("person.id");
            personIds.add(personId);
        }
        if (personIds.isEmpty()) {
            return;
        }

        // The key uses the first collected person and the same prefix as modifyBankCard, so the
        // two steps wait on each other for that person.
        String lockKey = "_updatePerBankCard_" + personIds.get(0);
        try (DLock lock = DLock.create(lockKey)) {
            // 限时加锁
            if (lock.tryLock(5000L)) {
                // If the lock is not acquired within 5000 ms, the update is skipped without any
                // message, and exceptions are only logged at info level.
                updatePaySettingService.synUpdatePaySetting(personIds, Boolean.FALSE, Boolean.TRUE);
            }
        } catch (Exception e) {
            LOGGER.info("_updatePerBankCard_error :{}", e.getMessage());
        }

    }
}
