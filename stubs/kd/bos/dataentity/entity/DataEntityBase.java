// Stand-in of the host platform's data entity base, written from this project's calls: getPkValue.
package kd.bos.dataentity.entity;

public abstract class DataEntityBase {

    public abstract Object getPkValue();
}
