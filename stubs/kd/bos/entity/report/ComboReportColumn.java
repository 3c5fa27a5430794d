// Stand-in of the host platform's combo report column, written from this project's calls: a column showing values by their item names.
package kd.bos.entity.report;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.ValueMapItem;

public class ComboReportColumn extends ReportColumn {

    private List<ValueMapItem> comboItems = new ArrayList<>();

    public void setComboItems(List<ValueMapItem> comboItems) {
        this.comboItems = comboItems;
    }
}
