/*
 * Publishes a synchronization message to the hpdi_opsync_queue queue for the supported operations
 * on the current entity. beginOperationTransaction picks a message builder by operation key. Save
 * and formsubmit send the first entity as an addnew, full update or partial update, delete sends
 * ids, and the status and enable operations send per-id field values. Every builder returns a map
 * of tag, data and entity, with hsas in the entity name replaced by hpdi. An empty map or an
 * unlisted operation sends nothing.
 */
package kd.swc.hsas.opplugin.web.cloudcolla;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.mq.MQFactory;
import kd.bos.mq.MessagePublisher;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * <p>云协同数据同步
 */
public class CloudCollaSyncOp extends AbstractOperationServicePlugIn {

	/**
	 * Loads datastatus and sourcevid so the statuschange message built for submit, unsubmit, audit
	 * and unaudit carries their values.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		e.getFieldKeys().add("datastatus");
		e.getFieldKeys().add("sourcevid");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		Map<String, Object> messageData = null;
		String entityId = this.billEntityType.getName();
		String operationKey = e.getOperationKey();
		switch (operationKey) {
			case "save":
				// Save and formsubmit send only the first data entity, so a batch of several
				// records yields one message.
				messageData = getsyncMessageData(e.getDataEntities()[0], entityId, operationKey);
				break;
			case "formsubmit":
				messageData = getsyncMessageData(e.getDataEntities()[0], entityId, operationKey);
				break;
			case "delete":
				messageData = getDeleteMesageData(e.getDataEntities(), entityId);
				break;
			case "submit":
			case "unsubmit":
			case "audit":
			case "unaudit":
				// All four status operations share one builder and tag; each record contributes
				// status, datastatus and sourcevid under its id.
				messageData = getStatusOrEnableChangeMessageData(e.getDataEntities(), "statuschange", Stream.of("status", "datastatus", "sourcevid").collect(Collectors.toList()), entityId);
				break;
			case "disable":
			case "enable":
				messageData = getStatusOrEnableChangeMessageData(e.getDataEntities(), "enablechange", Stream.of("enable").collect(Collectors.toList()), entityId);
				break;
			default:
				break;
		}
		// A null map comes only from an unlisted operation key, and an empty map from a builder
		// that found no data; neither is published.
		if (null != messageData && !messageData.isEmpty()) {
			publishSyncMsg(messageData);
		}
	}

	/**
	 * 发布同步消息
	 * @param messageData	消息体
	 */
	private void publishSyncMsg(Map<String, Object> messageData){
		// A new publisher for the hpdi_opsync_queue queue is created on each call and closed in
		// the finally block even when publishing throws.
		MessagePublisher publisher = MQFactory.get().createSimplePublisher("swc", "hpdi_opsync_queue");
		try {
			publisher.publishInDbTranscation("swc", messageData);
		}
		finally {
			publisher.close();
		}
	}

	/**
	 * 获取同步体（包括新增和更新）
	 * @param dataEntity 单据数据
	 * @param pageEntityId 入口实体
	 * @param operationKey 操作标识
	 * @return 消息体
	 */
	private Map<String,Object> getsyncMessageData(DynamicObject dataEntity,String pageEntityId,String operationKey){
		Map<String,Object> messageData = null;
		// Whether the update option variable is present, not its value, decides between an update
		// and an addnew message.
		Boolean isUpdate = this.getOption().containsVariable("update");
		if (isUpdate) {
			String status = dataEntity.getString("status");
			if(SWCStringUtils.equals(operationKey, "save")) {
				// For save, status A sends the full record and any other status sends only id,
				// alias and description. Example: saving a record in status C yields tag update
				// with data {entity: {id, alias, description}}.
				switch (status) {
					case "A":
						messageData = getAllUpdateMessageData(dataEntity, pageEntityId);
						break;
					default:
						messageData = getSomeUpdateMessageData(dataEntity, pageEntityId);
						break;
				}
			}
			else {
				// Formsubmit with the update option sends the full record whatever the status.
				messageData = getAllUpdateMessageData(dataEntity, pageEntityId);
			}
		} else {
			messageData = getAddNewMessageData(dataEntity, pageEntityId);
		}
		return messageData;
	}

	/**
	 * 获取新增消息体
	 * @param dyobj 单据数据
	 * @param pageEntityId 入口实体
	 * @return 消息体
	 */
	private Map<String,Object> getAddNewMessageData(DynamicObject dyobj,String pageEntityId){
		Map<String,Object> syncData = getAllFieldData(dyobj, pageEntityId);
		Map<String,Object> messageData = new HashMap<>(16);
		if(!syncData.isEmpty()){
			assembleMessageData(messageData, "addnew", syncData,pageEntityId);
		}
		return messageData;
	}

	/**
	 * 获取整单更新消息体
	 * @param dyobj 单据数据
	 * @param pageEntityId 入口实体
	 * @return 消息体
	 */
	private Map<String,Object> getAllUpdateMessageData(DynamicObject dyobj,String pageEntityId){
		Map<String,Object> syncData = getAllFieldData(dyobj, pageEntityId);
		Map<String,Object> messageData = new HashMap<>(16);
		if(!syncData.isEmpty()){
			assembleMessageData(messageData, "update", syncData,pageEntityId);
		}
		return messageData;
	}

	/**
	 * <p>获取所有字段数据
	 * @param dyobj 单据数据
	 * @param pageEntityId 入口实体
	 * @return 所有字段数据
	 */
	private Map<String,Object> getAllFieldData(DynamicObject dyobj,String pageEntityId){
		//获取所有关联实体
		MainEntityType mainEntityType = (MainEntityType) dyobj.getDataEntityType();
		// Walks every entity of the record's main entity type; entities that are neither basedata
		// nor entry types add nothing.
		Map<String, EntityType> entityTypeMap = mainEntityType.getAllEntities();
		Map<String, Object> syncData = new HashMap<>(16);
		for (Map.Entry<String, EntityType> entityTypeEntry : entityTypeMap.entrySet()) {
			String entityId = entityTypeEntry.getKey();
			EntityType entityType = entityTypeEntry.getValue();
			//获取实体所有字段
			Map<String, IDataEntityProperty> fieldMap = entityType.getFields();
			if (entityType instanceof BasedataEntityType) {//基础资料
				Map<String, Object> data = genBasedataEntityTypeData(dyobj, fieldMap);
				if(!data.isEmpty()){
					// The header data is keyed by its entity name with hsas replaced by hpdi,
					// while entry rows below keep their own name unchanged.
					syncData.put(replaceHsasToHpdi(entityId), data);
				}
			}
			else if (entityType instanceof SubEntryType) {//单据体明细实体
				// Sub-entries are skipped; testing them first keeps them out of the EntryType
				// branch.
				continue;
			}
			else if (entityType instanceof EntryType){//单据体
				List<Map<String,Object>> datas = genEntryTypeData(entityId, dyobj, fieldMap);
				if (!datas.isEmpty()){
					// An entry with no rows gives an empty list and is left out of the message.
					syncData.put(entityId, datas);
				}
			}
		}
		return syncData;
	}

	/**
	 * 获取单据体明细实体数据
	 * @param entryentityId 单据体标识
	 * @param dyobj 单据数据
	 * @param fieldMap 实体字段配置列表
	 * @return 单据体明细实体数据
	 */
	private List<Map<String,Object>> genEntryTypeData(String entryentityId,DynamicObject dyobj,Map<String, IDataEntityProperty> fieldMap){
		// The entity key doubles as the property name of the entry collection on the record.
		DynamicObjectCollection entryentities = dyobj.getDynamicObjectCollection(entryentityId);
		List<Map<String,Object>> datas = new ArrayList<>();
		for (DynamicObject entryentity : entryentities) {
			Map<String,Object> data = new HashMap<>(16);
			for (Map.Entry<String,IDataEntityProperty> fieldEntry : fieldMap.entrySet()) {
				String fieldKey = fieldEntry.getKey();
				IDataEntityProperty prop = fieldEntry.getValue();
				// Basedata fields send only the referenced id, read through the fieldKey.id path,
				// not the whole referenced object.
				if (prop instanceof BasedataProp) {//基础资料字段
					data.put(fieldKey, entryentity.get(fieldKey+".id"));
				}
				else if (prop instanceof TextProp) {//多语字段
					data.put(fieldKey, entryentity.getString(fieldKey));
				}
				else {
					data.put(fieldKey, entryentity.get(fieldKey));
				}
			}
			//单据体明细实体id和seq
			data.put("id", entryentity.get("id"));
			// The row id and seq are put after the fields, so they overwrite any field with the
			// same key.
			data.put("seq", entryentity.get("seq"));
			datas.add(data);
		}
		return datas;
	}

	/**
	 * 获取基础资料字段数据
	 * @param dyobj 单据数据
	 * @param fieldMap 实体字段配置列表
	 * @return 基础资料字段数据
	 */
	private Map<String,Object> genBasedataEntityTypeData(DynamicObject dyobj,Map<String, IDataEntityProperty> fieldMap){
		Map<String,Object> data = new HashMap<>(16);
		for (Map.Entry<String,IDataEntityProperty> fieldEntry : fieldMap.entrySet()) {
			String fieldKey = fieldEntry.getKey();
			IDataEntityProperty prop = fieldEntry.getValue();
			if (prop instanceof BasedataProp) {//基础资料字段
				// Same mapping as for entry rows, but read from the record itself; the record id
				// is added last.
				data.put(fieldKey, dyobj.get(fieldKey+".id"));
			}
			else if (prop instanceof TextProp) {//多语字段
				data.put(fieldKey, dyobj.getString(fieldKey));
			}
			else {
				data.put(fieldKey, dyobj.get(fieldKey));
			}
		}
		//单据id
		data.put("id", dyobj.get("id"));
		return data;
	}

	/**
	 * <p>获取部分更新消息体
	 * @param dyobj 单据数据
	 * @param pageEntityId 入口实体
	 * @return 部分更新消息体
	 */
	private Map<String,Object> getSomeUpdateMessageData(DynamicObject dyobj,String pageEntityId){
		Map<String,Object> data = new HashMap<>(16);
		// The partial update carries only these three values, so other field changes made by this
		// save are not sent.
		data.put("id", dyobj.getLong("id"));
		data.put("alias", dyobj.getString("alias"));
		data.put("description", dyobj.getString("description"));
		Map<String,Object> syncData = new HashMap<>(16);
		syncData.put(replaceHsasToHpdi(pageEntityId), data);
		Map<String,Object> messageData = new HashMap<>(16);
		if(!syncData.isEmpty()){
			assembleMessageData(messageData, "update", syncData,pageEntityId);
		}
		return messageData;
	}

	/**
	 * 获取删除消息体
	 * @param dyobjs 单据数据
	 * @param pageEntityId 单据标识
	 * @return 消息体
	 */
	private Map<String,Object> getDeleteMesageData(DynamicObject[] dyobjs,String pageEntityId){
		// Each data entity adds its id; the message data is the plain id list under tag delete.
		List<Long> deleteIds = new ArrayList<>(10);
		for (DynamicObject dyobj : dyobjs) {
			deleteIds.add(dyobj.getLong("id"));
		}
		Map<String,Object> messageData = new HashMap<>(16);
		if (!deleteIds.isEmpty()) {
			assembleMessageData(messageData, "delete", deleteIds,pageEntityId);
		}
		return messageData;
	}

	/**
	 * 获取状态变化消息体
	 * @param dyobjs 单据数据
	 * @param collaTag 标识
	 * @param FieldKeys 要同步的字段列表
	 * @param pageEntityId 入口实体
	 * @return 状态变化消息体
	 */
	private Map<String,Object> getStatusOrEnableChangeMessageData(DynamicObject[] dyobjs,String collaTag,List<String> FieldKeys,String pageEntityId){
		Map<Long,Object> updateIdStatusRel = new HashMap<>(16);
		for (DynamicObject dyobj : dyobjs) {
			Map<String,Object> tempValue = new HashMap<>(FieldKeys.size());
			for (String fieldKey : FieldKeys) {
				tempValue.put(fieldKey, dyobj.get(fieldKey));
			}
			// Records are keyed by id, so a repeated id keeps only the last record's values.
			// Example: auditing records 7 and 8 gives data {7: {status, datastatus, sourcevid}, 8:
			// {...}} under tag statuschange.
			updateIdStatusRel.put(dyobj.getLong("id"), tempValue);
		}
		Map<String,Object> messageData = new HashMap<>(16);
		if (!updateIdStatusRel.isEmpty()) {
			assembleMessageData(messageData, collaTag, updateIdStatusRel,pageEntityId);
		}
		return messageData;
	}

	/**
	 * 组装消息体
	 * @param messageData 消息体
	 * @param collaTag 标识
	 * @param collaData 消息数据
	 * @param pageEntityId 入口实体
	 */
	private void assembleMessageData(Map<String,Object> messageData,String collaTag,Object collaData,String pageEntityId){
		// Every message has these three keys: tag names the kind of change, data holds the payload
		// and entity names the target.
		messageData.put("tag", collaTag);
		messageData.put("data", collaData);
		messageData.put("entity", replaceHsasToHpdi(pageEntityId));
	}

	/**
	 * 替换标识审算管中的hsas成hpdi
	 * @param entityId 标识
	 * @return id
	 */
	private String replaceHsasToHpdi(String entityId){
		// String.replace changes every occurrence, not just a prefix; for example hsas_item
		// becomes hpdi_item, and a name without hsas stays as it is.
		return entityId.replace("hsas", "hpdi");
	}
}
