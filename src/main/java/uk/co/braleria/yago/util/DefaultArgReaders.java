/*
 * Factory methods that each return a new ArgReader: one gives back the option text as it stands,
 * and one turns it into an Integer.
 */
package uk.co.braleria.yago.util;

import uk.co.braleria.yago.ArgReader;
import uk.co.braleria.yago.InvalidArgException;

/**
 * Readers for the common kinds of option value.
 */
public class DefaultArgReaders {

    public static ArgReader<String> createStringReader() {
        return new ArgReader<String>() {
            public String readArg(String argValue) {
                return argValue;
            }
        };
    }

    public static ArgReader<Integer> createIntReader() {
        return new ArgReader<Integer>() {
            public Integer readArg(String argValue) throws InvalidArgException {
                try {
                    // Accepts an optional sign and decimal digits only; input such as "1.5", " 5"
                    // or a number beyond the int range like "3000000000" becomes an
                    // InvalidArgException that quotes the text.
                    return Integer.valueOf(argValue);
                } catch (NumberFormatException e) {
                    throw new InvalidArgException("Not a whole number", argValue);
                }
            }
        };
    }
}
