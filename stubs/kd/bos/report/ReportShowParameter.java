// Stand-in of the host platform's report show parameter, written from this project's calls: a report that opens.
package kd.bos.report;

import kd.bos.form.FormShowParameter;

public class ReportShowParameter extends FormShowParameter {
}
