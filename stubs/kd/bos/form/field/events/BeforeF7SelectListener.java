// Stand-in of the host platform's F7 select listener, written from this project's calls: told before a picker opens.
package kd.bos.form.field.events;

public interface BeforeF7SelectListener {

    void beforeF7Select(BeforeF7SelectEvent event);
}
