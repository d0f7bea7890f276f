/*
 * Starts the Swing window through GuiMain.main once per test class and works it through its menu
 * items, buttons and dialogs the way a user would, checking the text area, the passphrase field,
 * saved preferences and files. The window, passphrase field and text area are found once and kept
 * in static fields that every test shares, so each test first sets both fields itself with type.
 * Actions run on the event dispatch thread: click waits for an action to finish, while clickLater
 * only queues an action that opens a modal dialog, which dialog then waits for and answer or
 * choose closes.
 */
package uk.co.braleria.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.util.function.Predicate;
import java.util.prefs.Preferences;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/** Drives the window that GuiMain.main opens, as a user would. */
public class GuiMainTest {
    private static GuiMain frame;
    private static JPasswordField passphrase;
    private static JTextArea text;

    @BeforeClass
    public static void openWindow() throws Exception {
        GuiMain.main(new String[0]);
        // Polls up to 100 times at 100 ms, about ten seconds, for a showing GuiMain frame, because
        // main may create the window asynchronously and return before it appears.
        for (int i = 0; i < 100 && frame == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f instanceof GuiMain && f.isShowing()) {
                    frame = (GuiMain) f;
                }
            }
        }
        passphrase = find(frame, JPasswordField.class, c -> true);
        text = find(frame, JTextArea.class, c -> true);
    }

    @Test
    public void scrambleThenUnscrambleGivesTheTextBack() throws Exception {
        type("secret", "Meet me at noon");
        // Scramble is pressed through a button in the content pane, while Unscramble below goes
        // through the menu bar.
        onEdt(() -> find(frame.getContentPane(), AbstractButton.class, b -> "Scramble".equals(b.getText())).doClick());
        String scrambled = text.getText();
        // The scrambled text may only hold base64 characters and whitespace, and the command line
        // decrypt with -b must read it back, so the window and the command line produce compatible
        // output.
        assertTrue(scrambled, scrambled.matches("[A-Za-z0-9+/=\\s]+"));
        assertEquals("Meet me at noon", new String(MainTest.cs(scrambled.getBytes(), "-d", "-b", "-p", "secret")));
        click("Unscramble");
        assertEquals("Meet me at noon", text.getText());
    }

    @Test
    public void lockScramblesAndEmptiesThePassphrase() throws Exception {
        type("secret", "Meet me at noon");
        click("Lock");
        assertNotEquals("Meet me at noon", text.getText());
        assertEquals(0, passphrase.getPassword().length);
    }

    @Test
    public void emptyPassphraseOrTextGivesAMessageAndChangesNothing() throws Exception {
        type("", "Meet me at noon");
        // clickLater is needed because this action shows a modal message, and invokeAndWait would
        // not return until that dialog closed.
        clickLater("Scramble");
        answer(dialog(), "OK");
        assertEquals("Meet me at noon", text.getText());
        type("secret", "");
        clickLater("Unscramble");
        answer(dialog(), "OK");
        assertEquals("", text.getText());
        type("secret", "Meet me at noon");
        click("Scramble");
        String scrambled = text.getText();
        // A wrong passphrase must bring up a message and leave the scrambled text in place.
        type("wrong", scrambled);
        clickLater("Unscramble");
        answer(dialog(), "OK");
        assertEquals(scrambled, text.getText());
    }

    @Test
    public void clearEmptiesTheText() throws Exception {
        type("secret", "Meet me at noon");
        click("Clear");
        assertEquals("", text.getText());
    }

    @Test
    public void textSizeChangesTheFontAndIsKept() throws Exception {
        Preferences prefs = Preferences.userNodeForPackage(GuiMain.class);
        // Resets first so a size stored in preferences by an earlier run cannot change the
        // numbers; the default is 12 and each step moves 4 points, so 12 goes up to 16 and then
        // two steps down reach 8.
        click("Set default text size");
        click("Increase text size");
        assertEquals(16, text.getFont().getSize());
        assertEquals(16f, prefs.getFloat("fontsize", 0), 0);
        click("Decrease text size");
        click("Decrease text size");
        assertEquals(8f, prefs.getFloat("fontsize", 0), 0);
        click("Set default text size");
        assertEquals(12, text.getFont().getSize());
        assertEquals(12f, prefs.getFloat("fontsize", 0), 0);
    }

    @Test
    public void findSelectsEachMatchWrappingToTheTop() throws Exception {
        // In "one two one two" the matches of "two" span 4 to 7 and 12 to 15, and a third search
        // from 12 wraps back to 4.
        type("secret", "one two one two");
        onEdt(() -> text.setCaretPosition(0));
        find("two");
        assertEquals("4 7", text.getSelectionStart() + " " + text.getSelectionEnd());
        click("Find Again");
        assertEquals(12, text.getSelectionStart());
        click("Find Again");
        assertEquals(4, text.getSelectionStart());
        find("three");
        JDialog notFound = dialog();
        assertTrue(find(notFound, JOptionPane.class, c -> true).getMessage().toString().contains("not found"));
        answer(notFound, "OK");
    }

    @Test
    public void openReadsAFileAndSaveWritesOne() throws Exception {
        File dir = Files.createTempDirectory("gui").toFile();
        File in = new File(dir, "in.txt");
        Files.writeString(in.toPath(), "from a file\nline two");
        clickLater("Open..");
        choose(in);
        assertEquals("from a file\nline two", text.getText());

        File out = new File(dir, "out.txt");
        type("secret", "to a file");
        clickLater("Save..");
        choose(out);
        assertEquals("to a file", Files.readString(out.toPath()));

        // Opening a file that does not exist must show an error message and keep the text from
        // before.
        clickLater("Open..");
        choose(new File(dir, "missing.txt"));
        JDialog error = dialog();
        assertEquals(JOptionPane.ERROR_MESSAGE, find(error, JOptionPane.class, c -> true).getMessageType());
        answer(error, "OK");
        assertEquals("to a file", text.getText());
    }

    private static void type(String pass, String input) throws Exception {
        onEdt(() -> {
            passphrase.setText(pass);
            text.setText(input);
        });
    }

    /** Picks Find and answers its question with the text to look for. */
    private static void find(String searchText) throws Exception {
        // Find asks a question in a modal dialog, so it is queued rather than awaited, and its
        // text field is filled on the event thread before OK is pressed.
        clickLater("Find");
        JDialog question = dialog();
        onEdt(() -> find(question, JTextField.class, c -> true).setText(searchText));
        answer(question, "OK");
    }

    /** Picks the menu item with that name, and waits for its action to finish. */
    private static void click(String item) throws Exception {
        onEdt(() -> menuItem(item).doClick());
    }

    /** Picks the menu item with that name, for an action that asks a question before it finishes. */
    private static void clickLater(String item) {
        SwingUtilities.invokeLater(() -> menuItem(item).doClick());
    }

    private static AbstractButton menuItem(String name) {
        // A JMenu is itself an AbstractButton, so menus are excluded to stop a menu titled with
        // the same text from matching before the item.
        return find(frame.getJMenuBar(), AbstractButton.class, b -> name.equals(b.getText()) && !(b instanceof JMenu));
    }

    /** Waits for the modal dialog that is showing, failing after ten seconds. */
    private static JDialog dialog() throws Exception {
        // Returns the first showing JDialog it finds, trying 100 times with 100 ms between tries.
        for (int i = 0; i < 100; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    return (JDialog) w;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no dialog showed");
    }

    /** Presses a dialog's button, and waits until the action that opened it is done. */
    private static void answer(JDialog dialog, String button) throws Exception {
        onEdt(() -> find(dialog, AbstractButton.class, b -> button.equals(b.getText())).doClick());
        // The empty task runs only after the event thread has finished the action that was waiting
        // on the dialog, so the checks that follow see its result.
        onEdt(() -> { });
    }

    private static void choose(File file) throws Exception {
        // The chooser is located inside its showing dialog; setting the file and approving run
        // together on the event thread, just as a user picking a file would.
        JFileChooser chooser = find(dialog(), JFileChooser.class, c -> true);
        onEdt(() -> {
            chooser.setSelectedFile(file);
            chooser.approveSelection();
        });
        // Waits for the event thread to finish the open or save that the approved chooser let
        // continue, so the file or text is ready to check.
        onEdt(() -> { });
    }

    private static void onEdt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        // The items of a JMenu sit in its popup rather than among its components, so
        // getMenuComponents is used to reach them.
        Component[] children = root instanceof JMenu ? ((JMenu) root).getMenuComponents() : root.getComponents();
        for (Component c : children) {
            if (type.isInstance(c) && test.test(type.cast(c))) {
                return type.cast(c);
            }
            // Searches depth first and returns the first match in component order, or null when
            // nothing in the tree matches.
            T found = c instanceof Container ? find((Container) c, type, test) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
