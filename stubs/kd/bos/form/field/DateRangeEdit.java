// Stand-in of the host platform's date range edit, written from this project's calls: a date range field with a latest date.
package kd.bos.form.field;

import java.util.Date;

public class DateRangeEdit extends FieldEdit {

    private Date maxDate;

    public void setMaxDate(Date maxDate) {
        this.maxDate = maxDate;
    }
}
