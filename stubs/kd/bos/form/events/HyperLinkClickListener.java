// Stand-in of the host platform's hyperlink click listener, written from this project's calls: told of a click on a report cell.
package kd.bos.form.events;

public interface HyperLinkClickListener {

    void hyperLinkClick(HyperLinkClickEvent evt);
}
