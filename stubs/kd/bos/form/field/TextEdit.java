// Stand-in of the host platform's text edit, written from this project's calls: a text field that can be clicked.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
