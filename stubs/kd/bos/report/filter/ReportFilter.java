// Stand-in of the host platform's report filter panel, written from this project's calls: search re-runs the query.
package kd.bos.report.filter;

import kd.bos.form.control.Control;

public class ReportFilter extends Control {

    private final Runnable searcher;

    public ReportFilter(Runnable searcher) {
        this.searcher = searcher;
    }

    public void search() {
        searcher.run();
    }
}
