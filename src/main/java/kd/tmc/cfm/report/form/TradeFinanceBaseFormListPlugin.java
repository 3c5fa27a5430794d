/*
 * Drives the filter panel of a trade-finance report: it validates the query filters, reruns the
 * query when some filters change, and keeps the creditor-nature, creditor-type and creditor fields
 * consistent. Clicking the creditor field opens a lookup list chosen by the creditor type,
 * narrowed by custom filters and params. The lookup's selection returns through closedCallBack,
 * which writes semicolon-separated names and ids into filter_creditor and filter_creditorid.
 * Subclasses reuse the protected hooks, such as reSearch, creditorNatureChanged and the add*
 * filter methods.
 */
package kd.tmc.cfm.report.form;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.filter.ReportFilter;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.tmc.fbp.common.enums.CreditorTypeEnum;
import kd.tmc.fbp.common.helper.TmcOrgDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * @Description: FormPlugin : 报表的列表插件
 */
public class TradeFinanceBaseFormListPlugin extends AbstractReportFormPlugin {

	/**
	 * Action id given to the lookup's CloseCallBack; closedCallBack acts only on a closing form
	 * that carries this id.
	 */
	private static final String CLOSECALLBACK_ACTION_ID = "REPORT_BD_F7ACTIONID";

	@Override
	public void registerListener(EventObject evt) {
		super.registerListener(evt);
		// The creditor field is handled through click instead of a basedata lookup, because its
		// lookup form depends on the chosen creditor type.
		addClickListeners("filter_creditor");// 债权人
		initF7();
	}

	/**
	 * 过滤条件变化时的联动处理
	 * 
	 * @param propertyChangedArgs
	 */
	@Override
	public void propertyChanged(PropertyChangedArgs propertyChangedArgs) {
		super.propertyChanged(propertyChangedArgs);
		String propName = propertyChangedArgs.getProperty().getName();
		ChangeData[] valSet = propertyChangedArgs.getChangeSet();
		switch (propName) {
		case "filter_statdim":
		case "filter_currencyunit":
		case "filter_statcurrency":
			// A change to dimension, currency unit or statistics currency reruns the query at
			// once, without waiting for the search button.
			this.reSearch();
			break;
        case "filter_lendernature":
           	setValuesWhenCreditorNatureChanged(valSet);
            // Changing the nature clears the creditor type, because the allowed types differ
            // between in-group and external natures.
            getModel().setValue("filter_creditortype", null);
            break;
        case "filter_creditortype":
        	// Name and id are cleared together so the displayed creditor never points at ids of a
        	// different type.
        	getModel().setValue("filter_creditor", null);
        	getModel().setValue("filter_creditorid", null);
            break;
        case "filter_creditor":
        	getModel().setValue("filter_creditorid", null);
            break;
        case "filter_settlecenter":
        	// Selected settlement centers are copied into the creditor name and id fields.
        	setCreditor();
        	break;
        default:
            break;
		}
	}

	protected void setCreditor() {
		DynamicObjectCollection value = (DynamicObjectCollection) this.getModel().getValue("filter_settlecenter");
		// Both lists grow in step, one entry per selected row. For example, centers with ids 10
		// and 20 named X and Y give "X;Y" and "10;20", with no trailing separator.
		List<String> settId = new ArrayList<>(value.size());
		List<String> settName = new ArrayList<>(value.size());
		for (DynamicObject dynamicObject : value) {
			DynamicObject object = dynamicObject.getDynamicObject("fbasedataid");
			settId.add(String.valueOf(object.getLong("id")));
			settName.add(object.getString("name"));
		}
		if(settId.size()>0&&settName.size()>0) {
			getModel().setValue("filter_creditor", String.join(";", settName));
	       	getModel().setValue("filter_creditorid", String.join(";", settId));
		}else {
			// An empty selection writes empty strings rather than null into both creditor fields.
			getModel().setValue("filter_creditor", "");
	       	getModel().setValue("filter_creditorid", "");
		}
		
		
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		String creditorNature = (String) getModel().getValue("filter_lendernature");
		// On first bind the combo is filled from the stored nature. Only the exact value
		// ",ingroup," selects the in-group creditor types.
		setCreditorTypeComboItem(",ingroup,".equals(creditorNature)); 
	}

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        String fieldName = ((Control) evt.getSource()).getKey();
        if (StringUtils.equals(fieldName, "filter_creditor")) {
            String creditorType = (String) getModel().getValue("filter_creditortype");
            // A creditor type must be chosen first, because the lookup form depends on it. The two
            // loan report forms get the borrower wording of the prompt.
            if (EmptyUtil.isEmpty(creditorType)) {
            	if (getView().getFormShowParameter().getFormId().equals("cfm_epeloandetail_rpt") || getView().getFormShowParameter().getFormId().equals("cfm_epeloancollect_rpt")) {
            		getView().showTipNotification(ResManager.loadKDString("请先选择借款人类型。", "TradeFinanceFromListPlugin_4", "tmc-cfm-report", new Object[0]));
				} else {
					getView().showTipNotification(ResManager.loadKDString("请先选择债权人类型。", "TradeFinanceFromListPlugin_2", "tmc-cfm-report", new Object[0]));
				}
                return;
            }
            // 其他类型 不进行F7
			if (!getTypeOtherValue().equals(creditorType)) {
				showF7(creditorType);
			}
        }
    }

	/**
	 * 点击查询时校验
	 * 
	 * @param param
	 * @return
	 */
	@Override
	public boolean verifyQuery(ReportQueryParam param) {
		// The parent's result is not used. The checks run in a fixed order (cutoff date, creditor
		// nature, statistics currency, dimension), and only the first missing value is reported.
		super.verifyQuery(param);

		Date cutoffDate = (Date) getModel().getValue("filter_cutoffdate");
		if (EmptyUtil.isEmpty(cutoffDate)) {
			getView().showTipNotification(ResManager.loadKDString("请选择截止日期。", "TradeFinanceFromListPlugin_0", "tmc-cfm-report", new Object[0]));
			return false;
		}
		if (EmptyUtil.isEmpty(getModel().getValue("filter_lendernature"))) {
			getView().showTipNotification(ResManager.loadKDString("请选择债权人性质。", "TradeFinanceFromListPlugin_3", "tmc-cfm-report", new Object[0]));
			return false;
		}
		if (EmptyUtil.isEmpty(getModel().getValue("filter_statcurrency"))) {
			getView().showTipNotification(ResManager.loadKDString("请选择统计币别。", "TradeFinanceFromListPlugin_1", "tmc-cfm-report", new Object[0]));

			return false;
		}
		if (EmptyUtil.isEmpty(getModel().getValue("filter_statdim"))) {
			getView().showTipNotification(ResManager.loadKDString("请选择统计维度。", "TradeFinanceFromListPlugin_5", "tmc-cfm-report", new Object[0]));
			return false;
		}

		return true;
	}

	/**
	 * 重新查询
	 */
	protected void reSearch() {
		ReportFilter rptFilter = this.getControl("reportfilterap");
		// Nothing happens when the form has no reportfilterap control.
		if (!EmptyUtil.isEmpty(rptFilter)) {
			try {
				rptFilter.search();
			} catch (KDBizException bizEx) {
				// 捕获search()查询异常
				this.getView().showErrorNotification(bizEx.getMessage());
			}
		}
	}

	/**
	 * 设置债权人类型值
	 * 
	 * @param valSet 值改变的事件参数
	 */
	protected void setValuesWhenCreditorNatureChanged(ChangeData[] valSet) {
		// Only the first change entry is read, taken as the new multi-select nature string.
		String newValue = (String) valSet[0].getNewValue();
		creditorNatureChanged(newValue);
	}
	
	protected void creditorNatureChanged(String newValue) {
		if (EmptyUtil.isEmpty(newValue)) {
			return;
		}
		// String.split drops trailing empty strings, so ",ingroup," splits into ["", "ingroup"]
		// (length 2) and values[1] is "ingroup". A value with three options, such as ",a,b,c,",
		// gives length 4. Only a length of exactly 3 counts as all selected.
		String[] values = newValue.split(",");
		boolean notCheckAll = !isCheckAll(values);
		// When all natures are selected, the creditor type and creditor fields are hidden.
		// Otherwise they are shown and the type combo is refilled.
		this.getView().setVisible(notCheckAll, "filter_creditortype","filter_creditor");
		if(notCheckAll) {
			String creditorNature = values[1];
		    setCreditorTypeComboItem("ingroup".equals(creditorNature)); 
		}
	}

	protected void setCreditorTypeComboItem(boolean inGroup) {
		List<ComboItem> comboItems = new ArrayList<>(4);
		// In-group natures offer internal unit and settlement center. Any other nature offers
		// bank, financial organization, customer and other. Labels come from
		// CreditorTypeEnum.getName.
		if (inGroup) {
			comboItems.add(new ComboItem(new LocaleString(CreditorTypeEnum.getName(CreditorTypeEnum.INNERUNIT.getValue())), CreditorTypeEnum.INNERUNIT.getValue()));
			comboItems.add(new ComboItem(new LocaleString(CreditorTypeEnum.getName(CreditorTypeEnum.SETTLECENTER.getValue())), CreditorTypeEnum.SETTLECENTER.getValue()));
			
		} else {
			comboItems.add(new ComboItem(new LocaleString(CreditorTypeEnum.getName(CreditorTypeEnum.BANK.getValue())), CreditorTypeEnum.BANK.getValue()));
			comboItems.add(new ComboItem(new LocaleString(CreditorTypeEnum.getName(CreditorTypeEnum.FINORG.getValue())), CreditorTypeEnum.FINORG.getValue()));
			comboItems.add(new ComboItem(new LocaleString(CreditorTypeEnum.getName(CreditorTypeEnum.CUSTOM.getValue())), CreditorTypeEnum.CUSTOM.getValue()));
			comboItems.add(new ComboItem(new LocaleString(CreditorTypeEnum.getName(CreditorTypeEnum.OTHER.getValue())), CreditorTypeEnum.OTHER.getValue()));
		}
		ComboEdit creditorTypeControl = this.getControl("filter_creditortype");
        creditorTypeControl.setComboItems(comboItems);
	}
	
	protected void showF7(String creditorType) {
		String f7FormId = getF7FormId(creditorType);
		// Opens the list form mapped to the creditor type. The custom filter and params are added
		// before the form is shown, so they apply to its first load.
		ListShowParameter lsp = ShowFormHelper.createShowListForm(f7FormId, true, 3, true);
		addCustomFilter(creditorType, lsp);
		addCustomParam(creditorType, lsp);
		CloseCallBack closeCallBack = new CloseCallBack(this, CLOSECALLBACK_ACTION_ID);
		lsp.setCloseCallBack(closeCallBack);
		this.getView().showForm(lsp);
	}
	
	protected String getF7FormId(String type) {
		// The type is lower-cased before the enum lookup.
		return CreditorTypeEnum.getFormIdByValue(type.toLowerCase());
	}

	protected String getTypeOtherValue() {
		return CreditorTypeEnum.OTHER.getValue();
	}

	protected void addCustomParam(String type, ListShowParameter lsp) {
		if (CreditorTypeEnum.INNERUNIT.getValue().equals(type)) {
			// Only the internal-unit lookup receives the orgFuncId param.
			lsp.setCustomParam("orgFuncId", "08");
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		if (CLOSECALLBACK_ACTION_ID.equals(event.getActionId())) {
			// The return data is cast to the list's selected rows. An empty or missing selection
			// leaves the creditor fields unchanged.
			ListSelectedRowCollection selectedRowCol = (ListSelectedRowCollection) event.getReturnData();
			if (EmptyUtil.isEmpty(selectedRowCol)) {
				return;
			}
			StringBuilder creditorName = new StringBuilder();
			StringBuilder creditorId = new StringBuilder();
			for (ListSelectedRow row : selectedRowCol) {
				// Each row is followed by ';', so two rows A (id 1) and B (id 2) give "A;B;" and
				// "1;2;". This differs from setCreditor, which joins without a trailing ';'.
				creditorName.append(row.getName()).append(';');
				creditorId.append(row.getPrimaryKeyValue()).append(';');
			}
			getModel().setValue("filter_creditor", creditorName.toString());
			getModel().setValue("filter_creditorid", creditorId.toString());
		}
	}

	protected void addCustomFilter(String type, ListShowParameter lsp) {
		List<QFilter> lspQFilter = lsp.getListFilterParameter().getQFilters();
		String finOrgType = "finorgtype.type";
		// Bank, settlement center and financial organization narrow the list by finorgtype.type.
		// Other types get no type filter.
		if (CreditorTypeEnum.BANK.getValue().equals(type)) {
			lspQFilter.add(new QFilter(finOrgType, "=", "0"));
		} else if (CreditorTypeEnum.SETTLECENTER.getValue().equals(type)) {
			lspQFilter.add(new QFilter(finOrgType, "=", "1"));
		} else if(CreditorTypeEnum.FINORG.getValue().equals(type)){
			lspQFilter.add(new QFilter(finOrgType, "not in", Arrays.asList("0", "1")));
		}
		// The enabled-only filter is added for every creditor type.
		lspQFilter.add(new QFilter("enable", "=", "1"));
	}

	private boolean isCheckAll(String[] values) {
        // Tied to the split behaviour in creditorNatureChanged: a length of 3 means the split
        // produced one leading empty string plus two values.
        return values.length == 3; //3就是全选
    }
	
	protected void initF7() {
		BasedataEdit company = this.getControl("filter_org");
		// Whenever the org lookup opens, its list is restricted to the org ids that
		// TmcOrgDataHelper returns as authorized for the current user.
		company.addBeforeF7SelectListener(
				beforeF7SelectEvent -> {
			        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
			        String appId = this.getView().getFormShowParameter().getAppId();
			        // Falls back to "cfm" when the form has no app id, so the permission lookup
			        // always receives an app.
			        appId = EmptyUtil.isNoEmpty(appId) ? appId : "cfm";
			        List<Long> comIdList = TmcOrgDataHelper.getAuthorizedBankOrgId(RequestContext.get().getCurrUserId(),
			        		appId,this.getModel().getDataEntityType().getName(),"47150e89000000ac");
			        showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", comIdList));
		});
	}
}
