/*
 * Parses an argument array against a fixed set of Option objects, storing the outcome in those
 * options rather than returning it. parse first resets every option, then reads each argument as a
 * long or short option, taking its value from after '=' or from the next argument, and calls
 * Option.set. Once all arguments are read, it checks required options, then every at-least-one
 * group, then every exclusive group, throwing on the first rule broken. Groups must be added
 * before parse runs. parseOrDie wraps parse and turns a failure into a printed usage text and exit
 * status 1.
 */
package uk.co.braleria.yago.parsers;

import java.util.ArrayList;
import java.util.List;

import uk.co.braleria.yago.Option;
import uk.co.braleria.yago.ParseException;

/**
 * Parses GNU style command lines: <code>-p value</code>, <code>--pass value</code>,
 * <code>--pass=value</code>, and flags such as <code>-e</code> or <code>--encrypt</code>.
 */
public class GnuParser {
    /**
     * Options are shared with the caller, so values set here are read back through the same Option
     * objects after parse returns.
     */
    private final Option<?>[] options;
    private final List<Option<?>[]> atLeastOneGroups = new ArrayList<Option<?>[]>();
    private final List<Option<?>[]> exclusiveGroups = new ArrayList<Option<?>[]>();

    public GnuParser(Option<?>... options) {
        this.options = options;
    }

    /** At least one of the given options must be set. */
    public void createAtLeastOneOptionGroup(Option<?>... group) {
        atLeastOneGroups.add(group);
    }

    /** No two of the given options may be set together. */
    public void createExclusiveOptionGroup(Option<?>... group) {
        exclusiveGroups.add(group);
    }

    public void parse(String[] args) throws ParseException {
        // Clears earlier results so that running parse again on the same options reports only the
        // new arguments.
        for (Option<?> option : options) {
            option.reset();
        }
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            String value = null;
            Option<?> option = null;
            // A bare "--" has length 2 and goes on to the short form branch, so it only matches an
            // option whose short name is '-'.
            if (arg.startsWith("--") && arg.length() > 2) {
                String name = arg.substring(2);
                // Splits at the first '=', so "--pass=a=b" gives the name "pass" and the value
                // "a=b".
                int eq = name.indexOf('=');
                if (eq >= 0) {
                    value = name.substring(eq + 1);
                    name = name.substring(0, eq);
                }
                // The loop does not stop at a match, so if two options share a long name the last
                // one in the array wins.
                for (Option<?> o : options) {
                    if (name.equals(o.getLongName())) {
                        option = o;
                    }
                }
            } else if (arg.length() == 2 && arg.charAt(0) == '-') {
                for (Option<?> o : options) {
                    if (arg.charAt(1) == o.getShortName()) {
                        option = o;
                    }
                }
            } else {
                // Any argument that is neither "--name" nor "-x" is rejected, including a lone "-"
                // and words that are not options.
                throw new ParseException("Unexpected argument: " + arg);
            }
            if (option == null) {
                throw new ParseException("Unknown option: " + arg);
            }
            if (option.takesArg() && value == null) {
                // The next argument is taken as it stands even if it looks like an option, so "-p
                // -e" sets the value to "-e" and leaves -e unset.
                if (++i == args.length) {
                    throw new ParseException("Missing value for " + arg);
                }
                value = args[i];
            } else if (!option.takesArg() && value != null) {
                throw new ParseException("Option " + option.getLongName() + " takes no value");
            }
            option.set(value);
        }
        // Required options are checked before the groups, so a missing required option is reported
        // even when a group rule is also broken.
        for (Option<?> option : options) {
            if (option.isRequired() && !option.isSet()) {
                throw new ParseException("Missing required option: " + option.getName());
            }
        }
        for (Option<?>[] group : atLeastOneGroups) {
            if (countSet(group) == 0) {
                throw new ParseException("One of " + names(group) + " is required");
            }
        }
        for (Option<?>[] group : exclusiveGroups) {
            if (countSet(group) > 1) {
                throw new ParseException("Only one of " + names(group) + " may be given");
            }
        }
    }

    /**
     * Parses the arguments; if they do not fit, prints the reason and the usage
     * to standard error and exits with status 1.
     */
    public void parseOrDie(String header, String footer, String[] args) {
        try {
            parse(args);
        } catch (ParseException e) {
            System.err.println(e.getMessage());
            System.err.println(header);
            for (Option<?> o : options) {
                // For an option named "pass" with short name 'p' that takes a value, this prints "
                // -p <pass>, --pass <pass>", plus " (required)" if required.
                String value = o.takesArg() ? " <" + o.getName() + ">" : "";
                System.err.println("  -" + o.getShortName() + value + ", --" + o.getLongName() + value
                        + (o.isRequired() ? " (required)" : ""));
                System.err.println("        " + o.getDescription());
            }
            System.err.println(footer);
            System.exit(1);
        }
    }

    private static int countSet(Option<?>[] group) {
        int count = 0;
        for (Option<?> o : group) {
            if (o.isSet()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Joins the long names with commas, e.g. "--encrypt, --decrypt" for a group of those two
     * options.
     */
    private static String names(Option<?>[] group) {
        StringBuilder sb = new StringBuilder();
        for (Option<?> o : group) {
            sb.append(sb.length() == 0 ? "" : ", ").append("--").append(o.getLongName());
        }
        return sb.toString();
    }
}
