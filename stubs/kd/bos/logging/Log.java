// Stand-in of the host platform's log, written from this project's calls: info and error lines with {} placeholders.
package kd.bos.logging;

public interface Log {

    void info(String message, Object... args);

    void error(String message, Object... args);
}
