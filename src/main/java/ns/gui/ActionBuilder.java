package ns.gui;

import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.KeyStroke;

/**
 * Builds an {@link Action} (also in the sense of the builder pattern).<br>
 * Call {@link #init(Action)} with a new action, chain the setters, then call
 * {@link #get()} to obtain the configured action.
 * <p>
 * WARNING: an instance is not thread safe - each thread gets its own instance
 * from {@link #getInstance()}. Best used for short lived objects, i.e. before
 * dispatching from a method.
 */
public class ActionBuilder {
    public static final Logger log = Logger.getLogger(ActionBuilder.class.getName());

    private static ThreadLocal<ActionBuilder> tl = new ThreadLocal<ActionBuilder>() {
        protected ActionBuilder initialValue() {
            return new ActionBuilder();
        }
    };

    private Action action;

    public static ActionBuilder getInstance() {
        return tl.get();
    }

    public ActionBuilder init(Action action) {
        this.action = action;
        return this;
    }

    public ActionBuilder command(String command) {
        action.putValue(Action.ACTION_COMMAND_KEY, command);
        return this;
    }

    public ActionBuilder mnemonicKey(int keyEvent) {
        action.putValue(Action.MNEMONIC_KEY, keyEvent);
        return this;
    }

    public ActionBuilder keyStroke(KeyStroke ks) {
        action.putValue(Action.ACCELERATOR_KEY, ks);
        return this;
    }

    public ActionBuilder name(String actionName) {
        action.putValue(Action.NAME, actionName);
        return this;
    }

    public ActionBuilder tooltip(String tooltip) {
        action.putValue(Action.SHORT_DESCRIPTION, tooltip);
        return this;
    }

    public ActionBuilder icon(Icon icon) {
        action.putValue(Action.SMALL_ICON, icon);
        return this;
    }

    public Action get() {
        return action;
    }
}
