package uk.co.braleria.yago;

/**
 * A command line option, given as <code>-s</code> or <code>--longName</code>.
 * An option with no {@link ArgReader} is a flag; one with a reader takes a
 * value, which the reader turns into {@link #getArgValue()}.
 */
public class Option<T> {
    private final String name;
    private final boolean required;
    private final char shortName;
    private final String longName;
    private final ArgReader<T> argReader;
    private final String description;
    private boolean set;
    private T argValue;

    public Option(String name, boolean required, char shortName, String longName,
            ArgReader<T> argReader, String description) {
        this.name = name;
        this.required = required;
        this.shortName = shortName;
        this.longName = longName;
        this.argReader = argReader;
        this.description = description;
    }

    public String getName() {
        return name;
    }

    public boolean isRequired() {
        return required;
    }

    public char getShortName() {
        return shortName;
    }

    public String getLongName() {
        return longName;
    }

    public String getDescription() {
        return description;
    }

    public boolean takesArg() {
        return argReader != null;
    }

    public boolean isSet() {
        return set;
    }

    public T getArgValue() {
        return argValue;
    }

    /** Marks the option as given, reading its value if it takes one. */
    public void set(String value) throws InvalidArgException {
        argValue = argReader == null ? null : argReader.readArg(value);
        set = true;
    }

    /** Forgets what an earlier parse set. */
    public void reset() {
        set = false;
        argValue = null;
    }
}
