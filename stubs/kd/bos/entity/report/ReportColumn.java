// Stand-in of the host platform's report column, written from this project's calls: field key, type, currency field, width and display
// flags.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.LocaleString;

/**
 * Type, currency field, zero-show, hyperlink, scale and width are only stored here; the platform
 * draws the column from them.
 */
public class ReportColumn extends AbstractReportColumn {

    private String fieldKey;
    private String fieldType;
    private String currencyField;
    private boolean zeroShow;
    private boolean hide;
    private boolean hyperlink;
    private int scale;
    private LocaleString width;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public void setFieldType(String fieldType) {
        this.fieldType = fieldType;
    }

    public void setCurrencyField(String currencyField) {
        this.currencyField = currencyField;
    }

    public void setZeroShow(boolean zeroShow) {
        this.zeroShow = zeroShow;
    }

    public boolean isHide() {
        return hide;
    }

    public void setHide(boolean hide) {
        this.hide = hide;
    }

    public void setHyperlink(boolean hyperlink) {
        this.hyperlink = hyperlink;
    }

    public void setScale(int scale) {
        this.scale = scale;
    }

    public void setWidth(LocaleString width) {
        this.width = width;
    }
}
