package uk.co.braleria.yago;

/**
 * Turns the text given for an option on the command line into its value.
 */
public interface ArgReader<T> {
    T readArg(String argValue) throws InvalidArgException;
}
