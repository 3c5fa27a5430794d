// Stand-in of the host platform's platform exception, written from this project's calls: a runtime exception with a message.
package kd.bos.exception;

public class KDException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public KDException(String message) {
        super(message);
    }
}
