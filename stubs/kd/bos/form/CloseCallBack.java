// Stand-in of the host platform's close callback, written from this project's calls: the plug-in and action id answered when a form closes.
package kd.bos.form;

public class CloseCallBack {

    private final String actionId;

    // The runner answers the callback on the report's own form plug-in.
    public CloseCallBack(Object plugin, String actionId) {
        this.actionId = actionId;
    }

    public String getActionId() {
        return actionId;
    }
}
