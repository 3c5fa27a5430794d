// Stand-in of the host platform's operation, written from this project's calls: the key of an operation about to run.
package kd.bos.form.operate;

public class AbstractOperate {

    private final String operateKey;

    public AbstractOperate(String operateKey) {
        this.operateKey = operateKey;
    }

    public String getOperateKey() {
        return operateKey;
    }
}
