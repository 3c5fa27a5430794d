// Stand-in of the host platform's base data show parameter, written from this project's calls: opens one record by primary key.
package kd.bos.base;

import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends FormShowParameter {

    private Object pkId;

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    @Override
    public String toString() {
        return super.toString() + ", pkId=" + pkId;
    }
}
