/*
 * Saves salary file records. Before the save transaction it fills derived fields on each row.
 * After the save, a normal save rebuilds the managing-scope link table; an import instead
 * processes rows in batches keyed by business number. Import rows with status A are merged onto
 * their stored copies and saved again. Rows with status C become new history versions, followed by
 * person-change generation, a refresh of accounting staff and scope data, and a recount of person
 * certificates. A person-change failure message travels through the operation option to
 * afterExecuteOperationTransaction, which appends it to the result message.
 */
package kd.swc.hsas.opplugin.web.file;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.business.domain.model.newhismodel.HisResponse;
import kd.hr.hbp.business.domain.model.newhismodel.VersionChangeRespData;
import kd.hr.hbp.business.util.HRBaseDataConfigUtil;
import kd.swc.hsas.business.file.PersonCertCommonHelper;
import kd.swc.hsas.business.salaryfile.SWCSalaryFileServiceHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileHelper;
import kd.swc.hsas.business.salaryfile.SalaryFileServiceHelper;
import kd.swc.hsas.opplugin.validator.salaryfile.PersonCertValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileCommonValidator;
import kd.swc.hsas.opplugin.validator.salaryfile.SalaryFileSaveValidator;
import kd.swc.hsbp.business.historynew.BaseDataHisHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCHisBaseDataHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;
import kd.swc.hsbp.opplugin.web.SWCCoreBaseBillOp;

import org.apache.commons.collections.MapUtils;

/**
 * 薪资档案保存
 */
public class SalaryFileSaveOp extends SWCCoreBaseBillOp {

	/**
	 * Records the outcome of the link-table save and of each import batch save and version save.
	 */
	private static Log log = LogFactory.getLog(SalaryFileSaveOp.class);

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		// Keys added here are loaded on the data entities the later phases receive, for example
		// employee.person and depemp.laborrelrecord, which beforeExecuteOperationTransaction
		// copies onto each row.
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("status");
		fieldKeys.add("paystatus");
		fieldKeys.add("bsed");
		fieldKeys.add("bsled");
		fieldKeys.add("employee.person");
		fieldKeys.add("person");
		fieldKeys.add("salarycalcstyle.ctrlstrategy");
		fieldKeys.add("useorg");
		fieldKeys.add("employee");
		fieldKeys.add("empposinfo");
		fieldKeys.add("depemp");
		fieldKeys.add("depemp.startdate");
		fieldKeys.add("depemp.enddate");
		fieldKeys.add("depemp.laborrelrecord");
		fieldKeys.add("payrollgroup");
		fieldKeys.add("payrollgroup.firstbsed");
		fieldKeys.add("payrollregion");
		fieldKeys.add("person.personindexid");
		fieldKeys.add("employee.person.personindexid");
		fieldKeys.add("empgroup.bussinessfield");
		fieldKeys.add("adminorg");
		//用于设置adminorgvid
		fieldKeys.add("empposinfo.adminorg");
		fieldKeys.add("empposinfo.adminorgvid");
	}

	@Override
	public void onAddValidators(final AddValidatorsEventArgs args) {

		args.addValidator(new SalaryFileCommonValidator());
		args.addValidator(new SalaryFileSaveValidator());
		// The common and save validators are always added. PersonCertValidator is added only when
		// the salary file entity needs no audit, or when the caller passed status "C" in the
		// option; with audit on and any other status or none, it is skipped.
		final boolean needAudit = HRBaseDataConfigUtil.getAudit("hsas_salaryfile");
		String statusParam = getOption().getVariableValue("status", null);
		if (!needAudit || (statusParam!= null && "C".equals(statusParam))) {
			args.addValidator(new PersonCertValidator());
		}
		super.onAddValidators(args);
	}

	@Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		// Reads "op" from the operateOption field. The value "validate" flags the operation as
		// cancelled so nothing is saved, but the row enrichment below still runs in this method.
		String validate = operateOption.getVariables().get("op");
    	if(SWCStringUtils.equals("validate", validate)) {
    		e.setCancel(true);
    	}
    	DynamicObject[] selectedRows = e.getDataEntities();
        if(ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        for(DynamicObject dataEntity : selectedRows) {
            // Each row's salaryfile field is pointed at its own primary key.
            dataEntity.set("salaryfile", dataEntity.getPkValue());
            // 人员为空时取员工上的人员
            DynamicObject person = dataEntity.getDynamicObject("person");
            if(person == null) {
                // The person is filled from the employee before the name is copied below, so the
                // copied name follows the filled person.
                dataEntity.set("person", dataEntity.get("employee.person"));
            }

            //冗余姓名
            dataEntity.set("name", dataEntity.get("person.name"));
            // The labor relation record is taken from the depemp reference, so it is null when
            // depemp is unset.
            dataEntity.set("laborrelrecord", dataEntity.get("depemp.laborrelrecord"));

            // 启用状态为空时默认启用
            if (SWCStringUtils.isEmpty(dataEntity.getString("enable"))) {
                dataEntity.set("enable", "1");
            }
            
        }
        
        //设置任职经历
        SalaryFileHelper.setEmpposinfo(e.getDataEntities());

        //设置管理范围信息
        SalaryFileHelper.setManagingScope(e.getDataEntities());

        //设置行政组织V ID
        SalaryFileHelper.setAdminorgVid(selectedRows);
	}


	@Override
	public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
		// Marks statusCancel as "cancel" on the operation option at transaction start; the option
		// is shared by every phase of this operation.
		getOption().setVariableValue("statusCancel", "cancel");
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] selectedRows = e.getDataEntities();
        if (ArrayUtils.isEmpty(selectedRows)) {
            return;
        }
        List<DynamicObject> successDys = Arrays.asList(selectedRows);

        String isImport = operateOption.getVariables().get("import");
        // Import saves (import = "1") run dealSaveOpForImport once per batch, so each batch holds
        // at most one row per non-empty number. Other saves only rebuild the managing-scope link
        // table.
        if(SWCStringUtils.equals("1", isImport)) {
        	//数据按照业务主键number分批
        	Map<Integer, List<DynamicObject>> batchDyMap = splitSuccessDysByBoid(successDys);
        	for (Map.Entry<Integer, List<DynamicObject>> entry : batchDyMap.entrySet()) {
        		dealSaveOpForImport(entry.getValue());
			}
        }else {
        	dealSaveOpForAddNew(successDys);
        }

	}
	
	/**
	 * 按 业务主键 number分组，
	 * 分组结果存储的value是一个有序的列表，也就是number相同的多条记录在列表中可以按原顺序排列，
	 * 这样可以保证后面列表结果保存到时间轴时可以按已经保存的顺序生成versionNumber字段的值
	 * @param successDys
	 * @return
	 */
	private Map<Integer, List<DynamicObject>> splitSuccessDysByBoid(List<DynamicObject> successDys) {
		Map<Integer, List<DynamicObject>> batchDyMap = new HashMap<>(16);
    	// Maps each non-empty number to the last batch index handed out for it.
    	Map<String, Integer> numberBatchRls = new HashMap<>(16);
    	for (DynamicObject dy : successDys) {
    		String number = dy.getString("number");
    		Integer batch = numberBatchRls.get(number);
    		if (batch == null) {
    			batch = -1;
    		}
    		//number 为空
    		if (StringUtils.isEmpty(number)) {
    			// Rows with an empty number all go to batch 0, alongside the first row of every
    			// non-empty number.
    			batch = 0;
    		}else {
    			// Example: numbers X, X, Y, X get batches 0, 1, 0, 2, giving batch 0 = [X, Y],
    			// batch 1 = [X] and batch 2 = [X], each list keeping input order.
    			numberBatchRls.put(number, ++batch);
    		}
    		List<DynamicObject>dys = batchDyMap.get(batch);
    		if (dys == null) {
    			dys = new ArrayList<>(10);
    		}
    		dys.add(dy);
    		batchDyMap.put(batch, dys);
		}
		return batchDyMap;
	}
	
	/**
	 * 新增保存操作
	 * @param successDys 保存成功的数据列表
	 */
	private void dealSaveOpForAddNew(List<DynamicObject> successDys) {
		//更新薪资档案和核算任职经历、管理范围的中间表
		refreshSalaryFileEmpAndScopeForWaitAudit(successDys);
	}
	
	/**
	 * 更新薪资档案和核算任职经历、管理范围的中间表
	 * @param fileList
	 */
	private void refreshSalaryFileEmpAndScopeForWaitAudit(List<DynamicObject> fileList) {
		List<DynamicObject> manageScopeList = new ArrayList<>(10);
		List<Long> salaryFileIds = new ArrayList<>(10);
		for (DynamicObject dataEntity : fileList) {
			salaryFileIds.add(dataEntity.getLong("id"));
			//构建核算任职经历中间表关联数据
			getEmpposorgrelObj(dataEntity);
			
			//构建人员管理范围中间表关联数据
			DynamicObject manageScope = getManageScopeObj(dataEntity);
			// A file without a managing scope adds no row, but its id stays in salaryFileIds, so
			// its old scope rows are still deleted by saveByOperation.
			if (manageScope != null) {
				manageScopeList.add(manageScope);
			}
		}
		//保存人员管理范围中间表
		saveByOperation("hsas_filemanagingscope", salaryFileIds, manageScopeList);
	}
	
	/**
	 * 按薪资档案删除中间表旧数据，再通过OperationServiceImpl执行save操作保存中间表
	 * @param entityName
	 * @param salaryFileIds
	 * @param objList
	 */
	private void saveByOperation(String entityName, List<Long> salaryFileIds,List<DynamicObject> objList) {
		// Deletes every existing row of entityName linked to any given file, then saves the new
		// rows in their place.
		QFilter filter = new QFilter("salaryfile", "in", salaryFileIds);
		SWCDataServiceHelper helper = new SWCDataServiceHelper(entityName);
		helper.deleteByFilter(new QFilter[] { filter });

		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operateOption = OperateOption.create();
        // The intermediate save skips right and data permission checks. A failure here fails the
        // outer operation, so the deletion above is rolled back with it.
        operateOption.setVariableValue("ishasright", "true");//无权限校验
        operateOption.setVariableValue("skipCheckDataPermission", "true");//无需校验权限
        // Runs the entity's own save operation, with its plugins and validators, inside the
        // current process.
        OperationResult operationResult = opImpl.localInvokeOperation("save", objList.toArray(new DynamicObject[objList.size()]), operateOption);
        log.info("SalaryFileSaveOp {} operationResult {}" , entityName, operationResult.isSuccess());
        // Any failed save throws KDException carrying the result message.
        if (!operationResult.isSuccess()) {
            throw new KDException(new ErrorCode("", operationResult.getMessage()));
        }
	}
	
	
	/**
	 * 获取人员管理范围对象
	 * @param dataEntity
	 * @return
	 */
	private DynamicObject getManageScopeObj(DynamicObject dataEntity) {
		// The id is read through the reference first and then from managingscope read directly as
		// a long. Zero from both means no scope, and null is returned.
		Long managingscopeId = dataEntity.getLong("managingscope.id");
		if (managingscopeId == 0) {
			managingscopeId = dataEntity.getLong("managingscope");
		}
		if (managingscopeId != 0) {
			// The new link row holds only the file id and the scope id.
			SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_filemanagingscope");
			DynamicObject manageScope = serviceHelper.generateEmptyDynamicObject();
			manageScope.set("salaryfile", dataEntity.getLong("id"));
			manageScope.set("managingscope", managingscopeId);
			return manageScope;
		}
		return null;
	}

	/**
	 * 获取核算任职经历实体对象
	 * @param dataEntity
	 * @return
	 */
	private DynamicObject getEmpposorgrelObj(DynamicObject dataEntity) {
		SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper("hsas_empposorgrel");
		DynamicObject empDyobj = serviceHelper.generateEmptyDynamicObject();
		ORM orm = ORM.create();
		// The row id is taken from the ORM id generator for hsas_empposorgrel when the object is
		// built.
		Long newId = orm.genLongId("hsas_empposorgrel");
		empDyobj.set("id", newId);
		empDyobj.set("salaryfile", dataEntity.getLong("id"));
		empDyobj.set("empposinfo", dataEntity.getLong("empposinfo.id"));
		return empDyobj;
	}
	
	/**
	 * 导入保存，需按照业务主键分组之后传入
	 * @param selectedRows
	 */
	private void dealSaveOpForImport(List<DynamicObject> selectedRows) {
		SWCDataServiceHelper adminHelper = new SWCDataServiceHelper("haos_adminorghr");
		// currUser is a bos_user object holding only the current user id; it is set as the creator
		// of each history row.
		DynamicObject currUser = new SWCDataServiceHelper("bos_user").generateEmptyDynamicObject();
		currUser.set("id", RequestContext.get().getCurrUserId());
		List<DynamicObject> hisDys = new ArrayList<>(10);
		List<DynamicObject> waitSave = new ArrayList<>(10);
		List<Long> waitModifyFileIds = new ArrayList<>(10);
		List<Long> waitChangeFileIds = new ArrayList<>(10);
		//待修改的薪资档案Id
		for (DynamicObject row : selectedRows) {
			// A first pass gathers the ids of status A rows so their stored copies load in one
			// query.
			Long id = row.getLong("id");
			String status = row.getString("status");
			if ("A".equals(status)) {
				waitModifyFileIds.add(id);
			}
		}
		//将薪资档案保存在db中的数据
		SWCDataServiceHelper fileHelper = new SWCDataServiceHelper("hsas_salaryfile");
		DynamicObject[] dbFileDys = fileHelper.loadDynamicObjectArray(waitModifyFileIds.toArray(new Long[waitModifyFileIds.size()]));
		// Stored files indexed by id, so each imported row can find its stored copy.
		Map<Long, DynamicObject> dbFileDyMap = Arrays.stream(dbFileDys).collect(Collectors.toMap(new Function<DynamicObject, Long>() {
			public Long apply(DynamicObject dy) {
				return dy.getLong("id");
			}
		}, Function.identity()));
		for (DynamicObject row : selectedRows) {
			Long id = row.getLong("id");
			String status = row.getString("status");
			if ("A".equals(status)) {
				//属性调整
				DynamicObject adminDy = adminHelper.generateEmptyDynamicObject();
				// adminorg is replaced by an object holding only the id read from the row's
				// adminorg.
				adminDy.set("id", row.getLong("adminorg.id"));
				row.set("adminorg", adminDy);

				//用当前的导入操作覆盖数据库中的数据
				DynamicObject dbFile = dbFileDyMap.get(id);
				// With no stored copy, the imported row itself is saved.
				if (dbFile == null) {
					waitSave.add(row);
				}else {
					Set<String> keySet = new HashSet<>(2);// 不覆盖的字段
					keySet.add("boid");//业务对象ID
					keySet.add("status");//业务状态
					keySet.add("sourcevid");//来源版本ID
					keySet.add("creator");//创建人
					keySet.add("createtime");//创建时间
					// Otherwise the imported values overwrite the stored object except for the
					// five keys above, and the stored object is what gets saved.
					SWCHisBaseDataHelper.transferDynamicObject(row, dbFile, keySet, null);
					waitSave.add(dbFile);
				}

			}
			// A status C row is copied into a new object of the same entity type, marked C, with
			// boid set to the imported row's id, and becomes a version for saveTimeVersion. Rows
			// with any other status are neither saved nor versioned here.
			if ("C".equals(status)) {
				waitChangeFileIds.add(row.getLong("id"));
				String entityNumber = row.getDataEntityType().getName();
				SWCDataServiceHelper serviceHelper = new SWCDataServiceHelper(entityNumber);
				DynamicObject hisDyn = serviceHelper.generateEmptyDynamicObject();
				SWCHisBaseDataHelper.transferDynamicObject(row, hisDyn, null, null);

				hisDyn.set("status", "C");
				hisDyn.set("boid", row.getLong("id"));
				hisDyn.set("creator", currUser);
				hisDyn.set("createtime", new Date());
				hisDys.add(hisDyn);
			}
		}
		OperationServiceImpl opImpl = new OperationServiceImpl();
		OperateOption operateOption = OperateOption.create();
		// Saved with a default option, so the right and data permission flags set in
		// saveByOperation are not set here.
		OperationResult operationResult = opImpl.localInvokeOperation("save", waitSave.toArray(new DynamicObject[waitSave.size()]), operateOption);
		// A null result ends the method before the link-table, version and person-change steps.
		if ( operationResult == null ) {
			return;
		}
		log.info("dealSaveOpForImport   operationResult.isSuccess= {0}",operationResult.isSuccess());
		log.info("dealSaveOpForImport   operationResult.getMessage= {0}",operationResult.getMessage());
		StringBuilder sb = new StringBuilder();
		List<IOperateInfo> errorInfos = operationResult.getAllErrorOrValidateInfo();
		// Error and validation messages are joined with ';', for example "a" and "b" give "a;b".
		for (IOperateInfo operateInfo : errorInfos) {
			if ( sb.length() >=1 ) {
				sb.append(';');
			}
			sb.append(operateInfo.getMessage());
		}
		log.info("dealSaveOpForImport   operationResult.sb.toString= {0}",sb.toString());
		// On failure the joined messages are thrown when there are any; otherwise the result's own
		// message is used.
		if (operationResult == null) {
			throw new KDException(new ErrorCode("", "Batch save error."));
		} else if (!operationResult.isSuccess() && sb.length() >= 1) {
			throw new KDException(new ErrorCode("", sb.toString()));
		} else if (!operationResult.isSuccess()) {
			throw new KDException(new ErrorCode("", operationResult.getMessage()));
		}

		//更新薪资档案和核算任职经历、管理范围的中间表
		refreshSalaryFileEmpAndScopeForWaitAudit(waitSave);

		// The link tables are rebuilt for the saved A rows first. Without any C rows, the method
		// stops here.
		if (hisDys.size() == 0) {
			return;
		}
		//生成时间轴数据
		HisResponse<VersionChangeRespData> res = BaseDataHisHelper.saveTimeVersion(hisDys.toArray(new DynamicObject[hisDys.size()]), true);
		// A version save error fails the import before the person change and refresh steps.
		log.info("dealSaveOpForImport   saveTimeVersion getErrorMessage={0}", res.getErrorMessage());
		if (SWCStringUtils.isNotEmpty(res.getErrorMessage())) {
			throw new KDException(new ErrorCode("", res.getErrorMessage()));
		}

		//生成人员信息变动表，一系列数据校验
		Map<String, Object> result = SalaryFileServiceHelper.genPersonChangeForSalaryFile(hisDys);
		//获取逻辑判断，若为false则接收message展示
		if (null != result && !MapUtils.getBoolean(result, "success")) {
			// A person-change failure does not abort the import; its message is kept in the option
			// for afterExecuteOperationTransaction.
			getOption().setVariableValue("showGenPersonChangeTip", MapUtils.getString(result, "message"));
		}

		//刷新核算人员和管理范围数据
		SWCSalaryFileServiceHelper.refreshSalaryFileEmpAndScope(waitChangeFileIds, false);
		//重新计算一下人员职业资格数据
		List<Long> pIds = hisDys.stream().map(dy -> dy.getLong("person.id")).collect(Collectors.toList());
		PersonCertCommonHelper.calPersonCertByPersonId(pIds);
	}

	@Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // Reads the tip stored by dealSaveOpForImport on the shared option.
        String showGenPersonChangeTip = getOption().getVariableValue("showGenPersonChangeTip", null);
        //生成人员变动失败时，在提示信息中追加失败原因
        if (null != showGenPersonChangeTip) {
            String message = getOperationResult().getMessage();
            // The tip is appended to the existing message with no separator between them.
            getOperationResult().setMessage(message + showGenPersonChangeTip);
        }
    	// The result message is set to be shown on every save, whether or not a tip was added.
    	this.getOperationResult().setShowMessage(true);
    	
    }

}
