// Stand-in of the host platform's data model, written from this project's calls: field values of the filter panel.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    void setValue(String key, Object value);

    void beginInit();

    void endInit();

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();
}
