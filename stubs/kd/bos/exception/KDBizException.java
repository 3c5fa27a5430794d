// Stand-in of the host platform's business exception, written from this project's calls: thrown with a message.
package kd.bos.exception;

public class KDBizException extends KDException {

    private static final long serialVersionUID = 1L;

    public KDBizException(String message) {
        super(message);
    }
}
