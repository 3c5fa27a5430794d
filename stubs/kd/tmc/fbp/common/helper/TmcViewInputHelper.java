// Stand-in of the host platform's view input helper, written from this project's calls: required
// fields and values set without a property-changed event.
package kd.tmc.fbp.common.helper;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.field.FieldEdit;

public class TmcViewInputHelper {

    public static void registerMustInput(IFormView view, boolean mustInput, String[] keys) {
        for (String key : keys) {
            FieldEdit edit = view.getControl(key);
            edit.setMustInput(mustInput);
        }
    }

    public static void setValWithoutPropChgEvt(IFormView view, IDataModel model, String key, Object value) {
        model.beginInit();
        model.setValue(key, value);
        model.endInit();
        view.updateView(key);
    }
}
