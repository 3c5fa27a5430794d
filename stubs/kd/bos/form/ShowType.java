// Stand-in of the host platform's form show type, written from this project's calls: how an opened form is shown.
package kd.bos.form;

public enum ShowType {
    MainNewTabPage, Modal
}
