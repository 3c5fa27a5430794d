// Stand-in of the host platform's bill show parameter, written from this project's calls: opens one bill by primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return super.toString() + ", pkId=" + pkId;
    }
}
