// Stand-in of the host platform's report view, written from this project's calls: the form view of a report.
package kd.bos.report;

import kd.bos.form.IFormView;

public interface IReportView extends IFormView {
}
