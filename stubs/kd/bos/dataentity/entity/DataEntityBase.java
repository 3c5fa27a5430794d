// Stand-in of the host platform's data entity base, written from this project's calls: getPkValue; serializable, as filter values are.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase implements java.io.Serializable {

    public abstract Object getPkValue();
}
