package uk.co.braleria.yago;

/**
 * The command line does not fit the options it is parsed with.
 */
public class ParseException extends Exception {
    public ParseException(String message) {
        super(message);
    }
}
