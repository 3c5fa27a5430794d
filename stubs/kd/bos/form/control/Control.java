// Stand-in of the host platform's control, written from this project's calls: a control of a form, known by its key.
package kd.bos.form.control;

public class Control {

    private String key;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }
}
