/*
 * Checks migration templates according to the operate key. Save, and submit with isList equal to
 * "false", run the save checks. Each template has its start and end lines checked, then each
 * entry's column letters and duplicate item numbers; unless the "save" variable is "true", numbers
 * are resolved to item ids and data types, and the preset entries (item type "0") are rebuilt
 * inside the entry collection being saved. Submit from a list resolves entry item ids in batch and
 * reports unmatched ones. Unaudit refuses templates that import tasks refer to.
 */
package kd.swc.hsas.opplugin.validator.migrationtpl;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hsas.business.migrationtpl.MigrationTemplateHelper;
import kd.swc.hsas.common.enums.PresetItemEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.validator.SWCDataBaseValidator;

public class MigrationTemplateValidator extends SWCDataBaseValidator{
	
	/**
	 * Used with matches(), so the whole value must be upper-case letters: "AB" passes, "a1" fails,
	 * and an empty value also passes because * allows zero letters.
	 */
	public static final String regex = "[A-Z]*";

	@Override
	public void validate() {
		String operateKey = getOperateKey();
		// Operate keys other than save, submit and unaudit add no errors.
		if(SWCStringUtils.equals("save", operateKey)) {
			checkSaveAll();
		}else if(SWCStringUtils.equals("submit", operateKey)) {
			Map<String, String> variables = getOption().getVariables();
			String isList = variables.get("isList");
			// Only the exact string "false" sends a submit through the full save checks; any other
			// value of isList takes the batch submit check.
			if (StringUtils.equals(isList, Boolean.FALSE.toString())) {
				checkSaveAll();
			} else {
				checkSubmitAll();
			}
		}else if(SWCStringUtils.equals("unaudit", operateKey)) {
			checkUnAuidt();
		}
		
	}

	private void checkUnAuidt() {
		// Ids of the whole batch go into one query, so there is a single lookup of import tasks
		// for all templates.
		List<Long> idList = Arrays.stream(dataEntities).map(dataEntitie -> dataEntitie.getDataEntity().getLong("id")).collect(Collectors.toList());
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_importtask");
		DynamicObjectCollection importTasks = helper.queryOriginalCollection("migrationtpl.id", 
				new QFilter[]{new QFilter("migrationtpl.id", "in", idList)});
		
		// A template referenced by several tasks lands in the set once, and any member blocks
		// unaudit.
		Set<Long> usedTemplateIdSet = new HashSet<>(idList.size());
		for (DynamicObject importTask : importTasks) {
			usedTemplateIdSet.add(importTask.getLong("migrationtpl.id"));
		}
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			if (usedTemplateIdSet.contains(dataEntity.getDataEntity().getLong("id"))) {
				addErrorMessage(dataEntity, ResManager.loadKDString("模板已被迁移任务引用，不允许反审核。\n", "MigrationTemplateValidator_14", "swc-hsas-opplugin", new Object[0]));
			}
		}
	}

	private void checkSubmitAll() {
		// Item types "1" to "4" map to salary, support, business and fetch items, matching the
		// entities passed at the getItemParamMap calls below. Ids are gathered across the whole
		// batch so each item entity is queried once.
		List<Long> sLItemIdList = new ArrayList<>(10);
		List<Long> sPItemIdList = new ArrayList<>(10);
		List<Long> bSItemIdList = new ArrayList<>(10);
		List<Long> fTItemIdList = new ArrayList<>(10);
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject data = dataEntity.getDataEntity();
			DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
			for (DynamicObject entry : matchEntrys) {
				String itemType = entry.getString("itemtype");
				if(SWCStringUtils.equals(itemType, "1")) {
					sLItemIdList.add(entry.getLong("itemid"));
				}else if(SWCStringUtils.equals(itemType, "2")) {
					sPItemIdList.add(entry.getLong("itemid"));
				}else if(SWCStringUtils.equals(itemType, "3")) {
					bSItemIdList.add(entry.getLong("itemid"));
				}else if(SWCStringUtils.equals(itemType, "4")) {
					fTItemIdList.add(entry.getLong("itemid"));
				}
			}
		}
		// The four results are merged into one map that checkSubmit looks up with a "type-id"
		// string key.
		Map<String,Map<String,Object>> itemParamMapFromId = new HashMap<>(16);
		itemParamMapFromId.putAll(MigrationTemplateHelper.getItemParamMap(sLItemIdList,"1","hsbs_salaryitem",null));
		itemParamMapFromId.putAll(MigrationTemplateHelper.getItemParamMap(sPItemIdList,"2","hsbs_supportitem",null));
		itemParamMapFromId.putAll(MigrationTemplateHelper.getItemParamMap(bSItemIdList,"3","hsbs_bizitem",null));
		itemParamMapFromId.putAll(MigrationTemplateHelper.getItemParamMap(fTItemIdList,"4","hsbs_fetchitem",null));
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			checkSubmit(dataEntity,itemParamMapFromId);
		}
	}
	
	private void checkSubmit(ExtendedDataEntity dataEntity, Map<String, Map<String, Object>> itemParamMapFromId) {
		DynamicObject data = dataEntity.getDataEntity();
		DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
		for (DynamicObject entry : matchEntrys) {
			String itemType = entry.getString("itemtype");
			Long itemId = entry.getLong("itemid");
			String itemNumber = entry.getString("itemnumber");
			// Type "0" entries are the preset rows that createPresetEntry adds, so they are not
			// looked up.
			if(SWCStringUtils.equals(itemType, "0")) {
				continue;
			}
			// For example, item type "2" with item id 57 gives the key "2-57".
			String key = itemType+'-'+itemId;
			Map<String, Object> itemParam = itemParamMapFromId.get(key);
			if(itemParam == null) {
				String error = "";
				if(SWCStringUtils.equals(itemType, "1")) {
					error = ResManager.loadKDString("分录第{0}行“薪酬项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_0", "swc-hsas-opplugin", new Object[0]);
				}else if(SWCStringUtils.equals(itemType, "2")) {
					error = ResManager.loadKDString("分录第{0}行“支持项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_1", "swc-hsas-opplugin", new Object[0]);
				}else if(SWCStringUtils.equals(itemType, "3")) {
					error = ResManager.loadKDString("分录第{0}行“业务项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_2", "swc-hsas-opplugin", new Object[0]);
				}else if(SWCStringUtils.equals(itemType, "4")) {
					error = ResManager.loadKDString("分录第{0}行“取数项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_3", "swc-hsas-opplugin", new Object[0]);
				}else {
					continue;
				}
				// {0} receives the entry's seq and {1} its item number.
				error = MessageFormat.format(error, entry.getInt("seq"), itemNumber);
				addErrorMessage(dataEntity, error);
			}
		}
	}
	
	private void checkSaveAll() {
		ExtendedDataEntity[] dataEntities = getDataEntities();
		List<Long> idList = Arrays.stream(dataEntities).map(dataEntity1 -> dataEntity1.getDataEntity().getLong("id")).collect(Collectors.toList());
		// One query finds which templates already exist in hsas_migrationtpl. New ones are not
		// found, so they skip the clearing of old preset rows later.
		Set<Long> existDataIdSet = getExistDataSet(idList);
		
		for (ExtendedDataEntity dataEntity : dataEntities) {
			this.checkSave(dataEntity,existDataIdSet.contains(dataEntity.getDataEntity().getLong("id")));
		}
	}
	
	private void checkSave(ExtendedDataEntity dataEntity,boolean isExist) {
		DynamicObject data = dataEntity.getDataEntity();
		Integer startLine = data.getInt("startline");
		Integer endLine = data.getInt("endline");
		// Only the first failing rule is reported. Start 1 fails the first rule; start 5 with end
		// 3 fails the second; start 2 with end 1000003 gives a gap of 1000001 and fails the third.
		// checkEntry runs whatever the result.
		if(startLine <= 1 || endLine <= 1) {
			addErrorMessage(dataEntity, ResManager.loadKDString("数据起始行与数据结束行必须大于1。\n", "MigrationTemplateValidator_4", "swc-hsas-opplugin", new Object[0]));
		}else if(startLine > endLine) {
			addErrorMessage(dataEntity, ResManager.loadKDString("数据结束行不能小于数据起始行。\n", "MigrationTemplateValidator_5", "swc-hsas-opplugin", new Object[0]));
		}else if(endLine-startLine > 1000000) {
			addErrorMessage(dataEntity, ResManager.loadKDString("数据起始行与数据结束行的差值不得超过100万。\n", "MigrationTemplateValidator_6", "swc-hsas-opplugin", new Object[0]));
		}
		
		checkEntry(dataEntity, isExist);
	}

	private void checkEntry(ExtendedDataEntity dataEntity, boolean isExist) {
		DynamicObject data = dataEntity.getDataEntity();
		DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
		// The per-type number lists catch duplicates and are later passed to checkImportData for
		// the item lookups.
		List<String> sLNumberList = new ArrayList<>(matchEntrys.size());
		List<String> sPNumberList = new ArrayList<>(matchEntrys.size());
		List<String> bSNumberList = new ArrayList<>(matchEntrys.size());
		List<String> fTNumberList = new ArrayList<>(matchEntrys.size());
		boolean hasUnPresetData = false;
		for (DynamicObject entry : matchEntrys) {
			String itemType = entry.getString("itemtype");
			String matchColumn = entry.getString("matchcolumn");
			String itemNumber = entry.getString("itemnumber");
			if (!checkMatchColumn(matchColumn)) {
				String errorMsg = ResManager.loadKDString("分录第{0}行对应列只能由大写字母组成。\n", "MigrationTemplateValidator_7", "swc-hsas-opplugin", new Object[0]);
				errorMsg = MessageFormat.format(errorMsg, entry.getInt("seq"));
				addErrorMessage(dataEntity, errorMsg);
			}
			String errorMsg;
			if (SWCStringUtils.equals(itemType, "1")) {
				// A number repeated under the same type is reported from its second occurrence
				// onward. The same number under two different types is accepted, for example
				// "S001" as both type "1" and type "2".
				if (!sLNumberList.contains(itemNumber)) {
					sLNumberList.add(itemNumber);
					// Set only by the first occurrence of a type "1" to "4" number; preset rows
					// and unknown types never set it.
					hasUnPresetData |= true;
					continue;
				}else {
					errorMsg = ResManager.loadKDString("分录第{0}行“薪酬项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_9", "swc-hsas-opplugin", new Object[0]);
				}
			}else if(SWCStringUtils.equals(itemType, "2")) {
				if (!sPNumberList.contains(itemNumber)) {
					sPNumberList.add(itemNumber);
					hasUnPresetData |= true;
					continue;
				}else {
					errorMsg = ResManager.loadKDString("分录第{0}行“支持项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_10", "swc-hsas-opplugin", new Object[0]);
				}
			}else if(SWCStringUtils.equals(itemType, "3")) {
				if (!bSNumberList.contains(itemNumber)) {
					bSNumberList.add(itemNumber);
					hasUnPresetData |= true;
					continue;
				}else {
					errorMsg = ResManager.loadKDString("分录第{0}行“业务项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_11", "swc-hsas-opplugin", new Object[0]);
				}
			}else if(SWCStringUtils.equals(itemType, "4")) {
				if (!fTNumberList.contains(itemNumber)) {
					fTNumberList.add(itemNumber);
					hasUnPresetData |= true;
					continue;
				}else {
					errorMsg = ResManager.loadKDString("分录第{0}行“取数项目”中该“{1}”重复导入。\n", "MigrationTemplateValidator_12", "swc-hsas-opplugin", new Object[0]);
				}
			}else {
				continue;
			}
			errorMsg = MessageFormat.format(errorMsg, entry.getInt("seq"), itemNumber);
			addErrorMessage(dataEntity, errorMsg);
		}
		
		// A template with no mapping of type "1" to "4" gets this error, even when it has preset
		// rows.
		if (!hasUnPresetData) {
			addErrorMessage(dataEntity, ResManager.loadKDString("请新增映射关系配置。\n", "MigrationTemplateValidator_8", "swc-hsas-opplugin", new Object[0]));
		}
		Map<String, String> variables = getOption().getVariables();
		String isSave = variables.get("save");
		// When the "save" variable is exactly "true", the checks stop here, skipping item lookup
		// and the preset rebuild.
		if (StringUtils.equals(isSave, Boolean.TRUE.toString())) {
			return;
		} else {
			checkImportData(dataEntity, sLNumberList, sPNumberList, bSNumberList, fTNumberList, isExist);
		}
	}

	private void checkImportData(ExtendedDataEntity dataEntity, List<String> sLNumberList, List<String> sPNumberList, List<String> bSNumberList, List<String> fTNumberList, boolean isExist) {
		DynamicObject data = dataEntity.getDataEntity();
		DynamicObjectCollection matchEntrys = data.getDynamicObjectCollection("hsas_migrationtplent");
		// The organisation scopes the lookups for types "1" to "3"; fetch items (type "4") are
		// looked up with no organisation.
		Long orgId = data.getDynamicObject("org").getLong("id");
		boolean isArchivedData = data.getBoolean("isarchiveddata");
		Map<String,Map<String,Object>> sLItemParamMap = MigrationTemplateHelper.getItemParamMap("number",sLNumberList,"1","hsbs_salaryitem",null,orgId);

		Map<String,Map<String,Object>> sPItemParamMap = MigrationTemplateHelper.getItemParamMap("number",sPNumberList,"2","hsbs_supportitem",null,orgId);
		Map<String,Map<String,Object>> bSItemParamMap = MigrationTemplateHelper.getItemParamMap("number",bSNumberList,"3","hsbs_bizitem",null,orgId);
		Map<String,Map<String,Object>> fTItemParamMap = MigrationTemplateHelper.getItemParamMap("number",fTNumberList,"4","hsbs_fetchitem",null,null);
		boolean checkResult = true;
		String writeTaskType = data.getString("writetasktype");
		// When the data is not archived, user entries have their seq raised by 4 when
		// writetasktype is "0" and by 12 otherwise, so seq 1 becomes 5 or 13. The preset rows
		// created later are numbered from 1.
		int addSeqValue = 0;
		if (SWCStringUtils.equals(writeTaskType,"0")) {
			addSeqValue = 4;
		} else {
			addSeqValue = 12;
		}
		SWCDataServiceHelper dataTypeHelper = new SWCDataServiceHelper("hsbs_datatype");
		for (DynamicObject entry : matchEntrys) {
			String itemType = entry.getString("itemtype");
			String itemNumber = entry.getString("itemnumber");
			Map<String, Map<String, Object>> itemParamMap;
			String error;
			if(SWCStringUtils.equals(itemType, "1")) {
				itemParamMap = sLItemParamMap;
				error = ResManager.loadKDString("分录第{0}行“薪酬项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_0", "swc-hsas-opplugin", new Object[0]);
			}else if(SWCStringUtils.equals(itemType, "2")) {
				itemParamMap = sPItemParamMap;
				error = ResManager.loadKDString("分录第{0}行“支持项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_1", "swc-hsas-opplugin", new Object[0]);
			}else if(SWCStringUtils.equals(itemType, "3")) {
				itemParamMap = bSItemParamMap;
				error = ResManager.loadKDString("分录第{0}行“业务项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_2", "swc-hsas-opplugin", new Object[0]);
			}else if(SWCStringUtils.equals(itemType, "4")) {
				itemParamMap = fTItemParamMap;
				error = ResManager.loadKDString("分录第{0}行“取数项目”中该“{1}”无对应项目。\n", "MigrationTemplateValidator_3", "swc-hsas-opplugin", new Object[0]);
			}else {
				// Entries outside "1" to "4", including preset type "0", only raise an error when
				// their itemid is 0.
				if(entry.getLong("itemid") == 0) {
					error = ResManager.loadKDString("分录第{0}行项目类别不存在。\n", "MigrationTemplateValidator_13", "swc-hsas-opplugin", new Object[0]);
					error = MessageFormat.format(error, entry.getInt("seq"));
					addErrorMessage(dataEntity, error);
				}
				continue;
			}
			error = MessageFormat.format(error, entry.getInt("seq"), itemNumber);
			// Each item-parameter map here is keyed by item number, since the lookups above were
			// made by "number".
			Map<String, Object> itemParam = itemParamMap.get(itemNumber);
			if(itemParam == null) {
				// Any unresolved entry clears checkResult, which stops the preset rows from being
				// rebuilt for this template.
				checkResult = false;
				error = MessageFormat.format(error, itemNumber);
				addErrorMessage(dataEntity, error);
			}else {
				// The resolved item id and data type are written back into the entry, so the save
				// stores them. The seq shift applies only to non-archived data.
				entry.set("itemid", itemParam.get("id"));
				entry.set("datatype", dataTypeHelper.generateDynamicObject(itemParam.get("dataTypeId"), "id"));
				if(!isArchivedData) {
					entry.set("seq", entry.getInt("seq")+addSeqValue);
				}
			}
		}
		
		if (checkResult) {
			// For an existing template, the old type "0" rows are removed first, so the rebuild
			// does not add a second set.
			if (isExist) {
				clearPresetItem(matchEntrys);
			}
			createPresetEntry(matchEntrys, isArchivedData,writeTaskType);
		}
		
	}
	
	/**
	 * Removing through the iterator is what allows rows to be deleted while walking the
	 * collection.
	 */
	private void clearPresetItem(DynamicObjectCollection matchEntrys) {
		Iterator<DynamicObject> iterator = matchEntrys.iterator();
		while (iterator.hasNext()) {
			DynamicObject entry = iterator.next();
			if (SWCStringUtils.equals("0",entry.getString("itemtype"))) {
				iterator.remove();
			}
		}
	}

	private void createPresetEntry(DynamicObjectCollection matchEntrys,boolean isArchivedData, String writeTaskType) {
		// Archived data gets no preset rows, and an empty preset list for the write task type adds
		// none.
		if(!isArchivedData) {
			int index = 1;
			MainEntityType mainType ;
			EntityType type ;
			mainType = EntityMetadataCache.getDataEntityType("hsas_migrationtpl");
			type = mainType.getAllEntities().get("hsas_migrationtplent");
			List<PresetItemEnum> presetItemEnumList = MigrationTemplateHelper.getPresetItemEnumList(writeTaskType);
			if (CollectionUtils.isEmpty(presetItemEnumList)) {
				return;
			}
			for (PresetItemEnum presetItemEnum : presetItemEnumList) {
				// Each preset becomes a new entry instance built from the entry's metadata, typed
				// "0", with seq counting up from 1 in list order.
				DynamicObject newEntry = type.createInstance();
				newEntry.set("seq", index);
				newEntry.set("matchcolumn", presetItemEnum.getMatchColumn());
				newEntry.set("itemtype", "0");
				newEntry.set("itemid", presetItemEnum.getItemId());
				newEntry.set("datatype", presetItemEnum.getDataTypeId());
				newEntry.set("comment", presetItemEnum.getComment().getLocaleString());
				matchEntrys.add(newEntry);
				index ++;
			}
		}
	}

	private boolean checkMatchColumn(String matchColumn) {
		Pattern compile = Pattern.compile(regex);
		Matcher matcher = compile.matcher(matchColumn);
		return matcher.matches();
	}
	
	// 获取表中指定数据集合里存在的数据
	private Set<Long> getExistDataSet(List<Long> idLst) {
		SWCDataServiceHelper helper = new SWCDataServiceHelper("hsas_migrationtpl");
		DynamicObjectCollection datas = helper.queryOriginalCollection("id", new QFilter[] { new QFilter("id", "in", idLst) });
		if (CollectionUtils.isEmpty(datas)) {
			return new HashSet<>(0);
		}
		// Only ids found in the table are returned; ids with no row are left out.
		return datas.stream().map(data -> data.getLong("id")).collect(Collectors.toSet());
	}

}
