package uk.co.braleria.yago;

/**
 * Thrown by an {@link ArgReader} for a value it cannot read.
 */
public class InvalidArgException extends ParseException {
    public InvalidArgException(String message, String argValue) {
        super(message + " (got '" + argValue + "')");
    }
}
