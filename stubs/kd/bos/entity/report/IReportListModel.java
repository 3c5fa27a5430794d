// Stand-in of the host platform's report list model, written from this project's calls: a row of the shown report.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public interface IReportListModel {

    DynamicObject getRowData(int rowIndex);
}
