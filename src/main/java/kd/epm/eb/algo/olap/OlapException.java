/*
 * Unchecked exception of the engine; the two-argument form keeps the cause, as Table does with
 * SQLExceptions.
 */
package kd.epm.eb.algo.olap;

public class OlapException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OlapException(String message) {
        super(message);
    }

    public OlapException(String message, Throwable cause) {
        super(message, cause);
    }
}
