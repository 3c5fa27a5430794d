// Stand-in of the host platform's report form plug-in base, written from this project's calls: the events the report runtime fires
// on a filter panel plug-in, with no behaviour of their own, and access to view, model and controls.
package kd.bos.report.plugin;

import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.report.IReportView;
import kd.bos.report.ReportView;
import kd.bos.report.events.SortAndFilterEvent;

public abstract class AbstractReportFormPlugin {

    private ReportView view;

    public void setView(ReportView view) {
        this.view = view;
    }

    public IReportView getView() {
        return view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public IPageCache getPageCache() {
        return view.getPageCache();
    }

    public <T extends Control> T getControl(String key) {
        return view.getControl(key);
    }

    public ReportQueryParam getQueryParam() {
        return view.getQueryParam();
    }

    /**
     * Only records the keys on the view. No control fires itemClick or click by itself, unlike the
     * platform, where registered controls raise these events when the user acts; ReportRunner
     * raises them instead.
     */
    public void addItemClickListeners(String... keys) {
        view.getItemClickKeys().addAll(java.util.Arrays.asList(keys));
    }

    public void addClickListeners(String... keys) {
        view.getClickKeys().addAll(java.util.Arrays.asList(keys));
    }

    public void registerListener(EventObject e) {
    }

    public void initDefaultQueryParam(ReportQueryParam queryParam) {
    }

    public void afterCreateNewData(EventObject e) {
    }

    public void beforeBindData(EventObject e) {
    }

    public void afterBindData(EventObject e) {
    }

    public void propertyChanged(PropertyChangedArgs e) {
    }

    public boolean verifyQuery(ReportQueryParam queryParam) {
        return true;
    }

    public void beforeQuery(ReportQueryParam queryParam) {
    }

    public void click(EventObject evt) {
    }

    public void itemClick(ItemClickEvent evt) {
    }

    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
    }

    public void closedCallBack(ClosedCallBackEvent evt) {
    }

    public void setSortAndFilter(List<SortAndFilterEvent> allColumns) {
    }
}
