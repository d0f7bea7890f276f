/*
 * Builds a Swing window for scrambling and unscrambling the text in a text area with a passphrase,
 * salt and iteration count typed by the user. The constructor creates the actions first, then the
 * components, then wires buttons and menus to those shared actions, so a button and its menu item
 * always enable and fire together. Scramble, Unscramble and Lock all go through buttonPressed,
 * which reads the text as UTF8 bytes, hands them to crypt, and writes the result back into the
 * same text area. Search state is kept in searchText between calls to find, and the chosen font
 * size is stored in user preferences so it survives restarts.
 */
package uk.co.braleria.cs;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.KeyStroke;
import javax.swing.SpinnerNumberModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import ns.gui.ActionBuilder;

public class GuiMain extends JFrame {
    private static final Logger log = Logger.getLogger(GuiMain.class.getName());

    /**
     * Preferences node for this package; holds only the "fontsize" key, written by the three text
     * size actions and read once in the constructor.
     */
    private static final Preferences prefs = Preferences
            .userNodeForPackage(GuiMain.class);
    /**
     * True on macOS, where shortcuts use the Command key (META_MASK) and tooltips show the Command
     * symbol instead of CTRL.
     */
    private static boolean mac = System.getProperty("os.name").toLowerCase()
            .startsWith("mac os x");
    private static int ctrl = mac ? InputEvent.META_MASK
            : InputEvent.CTRL_MASK;

    public static String ctrlname = mac ? "\u2318" : "CTRL"; // apple char \u2318, or cmd
    /**
     * Charset name used in both directions of buttonPressed, so scrambled output and unscrambled
     * input are decoded and encoded the same way.
     */
    private static String encoding = "UTF8";
    private Action findAction;
    /**
     * Last search string; stays null until the first find dialog is confirmed, which makes Find
     * Again fall back to prompting.
     */
    private String searchText;
    private JPanel mainPanel;
    private final KeyStroke ctrlF = KeyStroke.getKeyStroke(KeyEvent.VK_F, ctrl);
    private final KeyStroke ctrlG = KeyStroke.getKeyStroke(KeyEvent.VK_G, ctrl);
    private final KeyStroke ctrlS = KeyStroke.getKeyStroke(KeyEvent.VK_S, ctrl);
    private final KeyStroke ctrlO = KeyStroke.getKeyStroke(KeyEvent.VK_O, ctrl);
    private final KeyStroke ctrlE = KeyStroke.getKeyStroke(KeyEvent.VK_E, ctrl);
    private final KeyStroke ctrlD = KeyStroke.getKeyStroke(KeyEvent.VK_D, ctrl);
    private final KeyStroke ctrlL = KeyStroke.getKeyStroke(KeyEvent.VK_L, ctrl);
    private final KeyStroke ctrlPlus = KeyStroke.getKeyStroke(KeyEvent.VK_EQUALS, ctrl);
    private final KeyStroke ctrlMinus = KeyStroke.getKeyStroke(KeyEvent.VK_MINUS, ctrl);
    private final KeyStroke ctrlZero = KeyStroke.getKeyStroke(KeyEvent.VK_0, ctrl);
    private Action encryptAction;
    private Action decryptAction;
    private Action findAgainAction;
    private Action clearAction;
    private Action saveAction;
    private Action openAction;
    private Action lockAction;
    private Action increaseTextSizeAction;
    private Action decreaseTextSizeAction;
    private Action defaultTextSizeAction;
    private static final int DEFAULT_FONT_SIZE = 12;
    private javax.swing.JButton decrypt;
    private javax.swing.JButton encrypt;
    private javax.swing.JSpinner iterations;
    private javax.swing.JPasswordField passwordField;
    private javax.swing.JTextArea inputTextArea;
    private javax.swing.JTextField salt;

    /** Creates and shows the main window */
    public GuiMain() {
        log.fine("starting");
        // createGui runs later and sets EXIT_ON_CLOSE, which replaces this setting.
        setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
        // Actions must exist before createGui, because createGui builds the lock button from
        // lockAction; reversing the order would give that button no action.
        createActions();
        createGui();
        // Sends standard error to standard output, so stack traces printed by buttonPressed appear
        // there.
        System.setErr(System.out);
        // The buttons are only created in createGui, so they can be bound to their actions only
        // after it has run.
        decrypt.setAction(decryptAction);
        encrypt.setAction(encryptAction);
        // The value is set before the 1..1000 bounds are applied, so the spinner shows the default
        // whichever bounds it had on creation.
        iterations.setValue(Main.DEFAULT_ITERATIONS);
        SpinnerNumberModel spinnerNumberModel = (SpinnerNumberModel)iterations.getModel();
        spinnerNumberModel.setStepSize(1);

        spinnerNumberModel.setMinimum(1);
        spinnerNumberModel.setMaximum(1000);

        // Falls back to 12 when no size has been saved yet.
        float fontSize = prefs.getFloat("fontsize", DEFAULT_FONT_SIZE);
        inputTextArea.setFont(inputTextArea.getFont().deriveFont(fontSize));
        inputTextArea.requestFocus();

        createMenu();
        setVisible(true);
    }

    private void createActions() {
        // One thread-local builder is reused for every action; each init replaces the action it
        // configures, so each chain must end with get before the next init.
        ActionBuilder ab = ActionBuilder.getInstance();

        findAction = ab
        .init(new AbstractAction("Find") {
            public void actionPerformed(ActionEvent e) {
                find(false);
            }
        })
        .keyStroke(ctrlF)
        .tooltip(
                "Searches text and highlights match, use " + ctrlname + "+G to see next match")
                .get();
        findAgainAction = ab.init(new AbstractAction("Find Again") {
            public void actionPerformed(ActionEvent e) {
                find(true);
            }
        }).keyStroke(ctrlG).get();
        encryptAction = ab.init(new AbstractAction("Scramble") {
            public void actionPerformed(ActionEvent e) {
                buttonPressed(true);
            }
        }).keyStroke(ctrlE)
        .mnemonicKey(KeyEvent.VK_S)
        .tooltip("Encrypts text then converts to base64")
        .get();

        decryptAction = ab.init(new AbstractAction("Unscramble") {
            public void actionPerformed(ActionEvent e) {
                buttonPressed(false);
            }
        }).keyStroke(ctrlD)
        .mnemonicKey(KeyEvent.VK_U)
        .tooltip("Converts to binary from base64, then decrypts")
        .get();

        // The icon is loaded from the classpath, so the image must be packaged under that resource
        // path.
        Icon lockIcon = new ImageIcon(getClass().getClassLoader().getResource("icons/16/encrypted.png"));
        lockAction = ab.init(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // The password is cleared even when scrambling stops early for empty text or an
                // empty passphrase, because buttonPressed returns normally in those cases.
                buttonPressed(true);
                passwordField.setText("");
            }
        }).keyStroke(ctrlL).name("Lock").tooltip("Scrambles text and clears password field").icon(lockIcon).get();


        clearAction = ab.init(new AbstractAction("Clear") {
            public void actionPerformed(ActionEvent e) {
                inputTextArea.setText("");
            }
        }).tooltip("Deletes all input text").get();

        // Step in points for the size actions; the decrease action also uses it as the smallest
        // size.
        final int textSizeIncrement = 4;
        increaseTextSizeAction = ab.init(new AbstractAction("Increase text size") {
            public void actionPerformed(ActionEvent e) {
                Font font = inputTextArea.getFont();
                // getSize returns whole points, so a size of 12 becomes 16.0.
                inputTextArea.setFont(font.deriveFont(font.getSize()
                        + (float) textSizeIncrement));
                // The stored value is the whole point size, which the constructor reads back as a
                // float.
                prefs.putFloat("fontsize", inputTextArea.getFont().getSize());
            }
        }).tooltip("Increases text size").keyStroke(ctrlPlus).get();
        decreaseTextSizeAction = ab.init(new AbstractAction("Decrease text size") {
            public void actionPerformed(ActionEvent e) {
                Font font = inputTextArea.getFont();
                // Shrinks by 4 but never below 4: 12 becomes 8, 8 becomes 4, and 4 stays 4 because
                // max(0, 4) is 4.
                inputTextArea.setFont(font.deriveFont(Math.max(font.getSize()
                        - (float) textSizeIncrement, textSizeIncrement)));
                prefs.putFloat("fontsize", inputTextArea.getFont().getSize());
            }
        }).tooltip("Decreases text size").keyStroke(ctrlMinus).get();
        defaultTextSizeAction = ab.init(new AbstractAction("Set default text size") {
            public void actionPerformed(ActionEvent e) {
                Font font = inputTextArea.getFont();
                inputTextArea.setFont(font.deriveFont((float) DEFAULT_FONT_SIZE));
                prefs.putFloat("fontsize", inputTextArea.getFont().getSize());
            }
        }).tooltip("Sets default text size").keyStroke(ctrlZero).get();
        saveAction = ab.init(new AbstractAction("Save..") {
            public void actionPerformed(ActionEvent e) {
                final JFileChooser chooser = new JFileChooser();
                int returnVal = chooser.showSaveDialog(GuiMain.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File f = chooser.getSelectedFile();

                    // FileWriter uses the platform default charset, and try-with-resources closes
                    // the file even when the write fails.
                    try (FileWriter fw = new FileWriter(f)) {
                        fw.write(inputTextArea.getText());
                    } catch (IOException e1) {
                        log.log(Level.WARNING, "exception", e1);
                        JOptionPane.showMessageDialog(GuiMain.this, "Error writing file:\n  " + e1, "Save", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }).tooltip("Save input text to file").keyStroke(ctrlS).get();
        openAction = ab.init(new AbstractAction("Open..") {
            public void actionPerformed(ActionEvent e) {
                final JFileChooser chooser = new JFileChooser();
                int returnVal = chooser.showOpenDialog(GuiMain.this);
                if (returnVal == JFileChooser.APPROVE_OPTION) {
                    File f = chooser.getSelectedFile();

                    try (FileReader reader = new FileReader(f)) {
                        // The buffer holds as many chars as the file has bytes, which is enough
                        // because each char takes at least one byte; a 6-byte UTF-8 file holding
                        // two 3-byte characters fills only 2 slots.
                        char[] cbuf = new char[(int) f.length()];
                        // the file length is in bytes, so fewer chars may be read
                        int total = 0;
                        int count;
                        // Stops when the buffer is full or the reader hits end of file, so a short
                        // read never leaves the loop waiting; only the filled part becomes the
                        // text.
                        while (total < cbuf.length && (count = reader.read(cbuf, total, cbuf.length - total)) != -1) {
                            total += count;
                        }
                        inputTextArea.setText(new String(cbuf, 0, total));
                    } catch (IOException e1) {
                        log.log(Level.WARNING, "exception", e1);
                        JOptionPane.showMessageDialog(GuiMain.this, "Error reading file:\n  " + e1, "Open", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }).tooltip("Read input text from file").keyStroke(ctrlO).get();

    }


    /**
     * Adds every action to the menu bar, so each accelerator set in createActions takes effect
     * through its menu item.
     */
    private void createMenu() {
        JMenuBar menubar = new JMenuBar();
        setJMenuBar(menubar);
        JMenu editMenu = new JMenu("Edit");
        menubar.add(editMenu);
        editMenu.add(openAction);
        editMenu.add(saveAction);
        editMenu.addSeparator();
        editMenu.add(findAction);
        editMenu.add(findAgainAction);
        editMenu.addSeparator();
        editMenu.add(increaseTextSizeAction);
        editMenu.add(decreaseTextSizeAction);
        editMenu.add(defaultTextSizeAction);
        editMenu.addSeparator();
        editMenu.add(clearAction);
        JMenu scrambleMenu = new JMenu("Scramble");
        scrambleMenu.add(encryptAction);
        scrambleMenu.add(decryptAction);
        scrambleMenu.addSeparator();
        scrambleMenu.add(lockAction);
        menubar.add(scrambleMenu);

    }

    /**
     * Shows the search dialog on a plain Find, or on Find Again when nothing has been searched
     * yet; the previous string is offered as the default.
     */
    private void find(boolean isFindAgain) {
        if (!isFindAgain || searchText == null) {
            String s = JOptionPane.showInputDialog(this,
                    "Find (case sensitive, " + ctrlname + "+G for next match):", searchText);
            if (s == null) {
                // cancelled
                return;
            }
            searchText = s;

        }

        try {
            // Searching starts at the end of the current selection, so after a match is selected
            // the next search begins just past it.
            int start = inputTextArea.getSelectionEnd();
            log.fine("find findagain=" + isFindAgain + " searchtext=" + searchText + " start=" + start);
            // search from current position, to end, if not found goto top, loop

            Document d = inputTextArea.getDocument();
            // Search from the start position to the end first, then wrap to the text before it;
            // for "abab" searching "ab" with the selection ending at 4, the first part is empty
            // and the wrapped part finds a match at 0.
            String s = d.getText(start, d.getLength() - start);
            boolean found = findAndHighlight(s, searchText, start);
            if(!found) {
                found = findAndHighlight(d.getText(0, start), searchText, 0);
            }
            // Find Again stays silent when nothing matches; only a plain Find reports it.
            if(!found && !isFindAgain) {
                JOptionPane.showMessageDialog(GuiMain.this, searchText + " not found!");
            }
        } catch (BadLocationException e1) {
            log.log(Level.WARNING, "exception", e1);
        }
    }

    /**
     * Searches s, a slice of the document starting at docOffset, and maps a hit back to document
     * positions by adding that offset; the search is case sensitive.
     */
    private boolean findAndHighlight(String s, String searchText, int docOffset) throws BadLocationException {
        int i = s.indexOf(searchText);
        if (i > -1) {
            int len = searchText.length();
            // Setting the caret and then moving it selects from the match start to its end.
            inputTextArea.setCaretPosition(docOffset + i);
            inputTextArea.moveCaretPosition(docOffset + i + len);
            log.fine("selected i=" + (docOffset + i) + " len=" + len);
            // Scrolls the area so the start of the match is on screen.
            Rectangle r = inputTextArea.modelToView(docOffset + i);
            inputTextArea.scrollRectToVisible(r);
            // Keeps the selection shown even though the dialog may have taken focus from the text
            // area.
            inputTextArea.getCaret().setSelectionVisible(true);
            return true;
        }
        return false;

    }

    private void buttonPressed(boolean isEncrypt) {
        // Disables the four crypt-related actions, and with them their buttons and menu items,
        // until the finally block enables them again on every path, early returns included.
        enableButtons(false); // disable while running
        try {
            String text = inputTextArea.getText();
            if (isEmpty(text)) {
                JOptionPane.showMessageDialog(this,
                        "Please enter some text to " + (isEncrypt ? "scramble" : "unscramble"));
                return;
            }
            // crypt returns null after it has shown its own message, so this method only writes
            // text back on success.
            byte[] bytes = crypt(isEncrypt, text.getBytes(encoding));
            if (bytes == null) {
                return; // error message already given
            }
            // The result replaces the input, so scrambling twice without unscrambling works on
            // already scrambled text.
            inputTextArea.setText(new String(bytes, encoding));
        } catch (UnsupportedEncodingException ex) {
            ex.printStackTrace();
        } finally {
            enableButtons(true);
        }
    }

    private void enableButtons(boolean enabled) {
        // Only these four actions are toggled; find, open, save and text size stay enabled.
        for (Action action:new Action[]{encryptAction, decryptAction, clearAction, lockAction}) {
            action.setEnabled(enabled);

        }
    }

    /**
     * Returns the output bytes, or null after showing a message when the passphrase is empty or
     * the work fails.
     */
    private byte[] crypt(boolean isEncrypt, byte[] inBytes) {
        // The password field returns a char array; it is turned into a String here to pass to
        // doCrypt.
        String pwd = new String(passwordField.getPassword());
        if (isEmpty(pwd)) {
            JOptionPane.showMessageDialog(this,
                    "Please enter a value for the passphrase");
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ByteArrayInputStream in = new ByteArrayInputStream(inBytes);

        String salt = this.salt.getText();
        // The spinner's number model holds an Integer, which is unboxed here.
        int iterationCount = (Integer) iterations.getValue();
        // Passed to doCrypt as its base64 flag, matching the tooltips that describe base64 text.
        boolean base64 = true;
        // doCrypt reads from in and writes to out; a false result leads to the error message and a
        // null return.
        if (!new Main().doCrypt(salt, iterationCount, Main.DEFAULT_ALG, isEncrypt, false,
                in, out, base64, pwd)) {
            JOptionPane.showMessageDialog(this,
                    "Could not " + (isEncrypt ? "scramble" : "unscramble") + " the text");
            return null;
        }

        return out.toByteArray();

    }

    /**
     * Treats null and the empty string alike; text made only of spaces still counts as present.
     */
    private boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /** Creates the components and lays out the window. */
    private void createGui() {
        JScrollPane passFieldScrollpane = new JScrollPane();
        passwordField = new JPasswordField();
        encrypt = new javax.swing.JButton();
        decrypt = new javax.swing.JButton();
        javax.swing.JLabel passphraseLabel = new javax.swing.JLabel();
        passphraseLabel.setVerticalAlignment(javax.swing.SwingConstants.TOP);
        javax.swing.JLabel inputtextLabel = new javax.swing.JLabel();
        javax.swing.JScrollPane inputTextScrollpane = new javax.swing.JScrollPane();
        inputTextArea = new javax.swing.JTextArea();
        javax.swing.JLabel hcsLabel = new javax.swing.JLabel();
        salt = new javax.swing.JTextField();
        javax.swing.JLabel saltLabel = new javax.swing.JLabel();
        iterations = new javax.swing.JSpinner();
        javax.swing.JLabel iterationsLabel = new javax.swing.JLabel();

        // Replaces the DISPOSE_ON_CLOSE set earlier in the constructor, so closing the window ends
        // the program.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
        setTitle("Cryptosaurus CharacterScrambler Turbo 2007");
        // The passphrase field sits in a scroll pane that always shows a horizontal bar and never
        // a vertical one.
        passFieldScrollpane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        passFieldScrollpane.setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_NEVER);
        passFieldScrollpane.setViewportView(passwordField);

        // No horizontal scrolling is needed because the text area wraps lines at word boundaries.
        inputTextScrollpane.setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        passphraseLabel.setText("Passphrase:");
        inputtextLabel.setText("Input text:");
        inputTextArea.setLineWrap(true);
        inputTextArea.setWrapStyleWord(true);
        inputTextArea.setToolTipText("");
        inputTextScrollpane.setViewportView(inputTextArea);

        hcsLabel.setFont(new java.awt.Font(Font.SANS_SERIF, Font.BOLD, 22));
        hcsLabel.setText("Acme Widgets Co.");
        // The salt starts with the default from Main; the label asks for 8 characters.
        salt.setText(Main.DEFAULT_SALT);
        saltLabel.setText("Salt (8 chars):");
        iterationsLabel.setText("Iterations:");

        mainPanel = new JPanel();
        getContentPane().add(mainPanel);
        // The center slot of this border layout takes the middle band, so the text area grows with
        // the window.
        mainPanel.setLayout(new java.awt.BorderLayout());

        JPanel topPan = new JPanel(new BorderLayout(5, 5));
        topPan.add(passphraseLabel, BorderLayout.WEST);
        topPan.add(passFieldScrollpane);

        JPanel midPan = new JPanel(new BorderLayout());
        midPan.add(inputtextLabel, BorderLayout.NORTH);
        midPan.add(inputTextScrollpane);

        FlowLayout fl = new FlowLayout(FlowLayout.RIGHT);
        fl.setHgap(5);
        JPanel rButtonPanel = new JPanel(fl);
        rButtonPanel.add(new JSeparator());
        rButtonPanel.add(encrypt);
        rButtonPanel.add(decrypt);
        // Built from lockAction, so its label, tooltip and icon come from that action.
        final JButton lockButton = new JButton(lockAction);
        rButtonPanel.add(lockButton);

        JPanel bPanel = new JPanel(new BorderLayout(5, 5));
        bPanel.add(rButtonPanel, BorderLayout.EAST);
        FlowLayout fl3 = new FlowLayout(FlowLayout.RIGHT);
        fl3.setHgap(5);
        // This panel is added empty and holds nothing.
        JPanel lButtonPanel = new JPanel(fl3);
        bPanel.add(lButtonPanel, BorderLayout.WEST);
        midPan.add(bPanel, BorderLayout.SOUTH);

        FlowLayout fl1 = new FlowLayout(FlowLayout.LEFT);
        fl1.setHgap(10);
        JPanel loPan = new JPanel(new BorderLayout());
        JPanel lp1 = new JPanel(fl1);
        lp1.add(saltLabel);
        lp1.add(salt);
        lp1.add(iterationsLabel);
        lp1.add(iterations);

        loPan.add(lp1);
        loPan.add(hcsLabel, java.awt.BorderLayout.EAST);

        mainPanel.add(topPan, java.awt.BorderLayout.NORTH);
        mainPanel.add(midPan);
        mainPanel.add(loPan, java.awt.BorderLayout.SOUTH);

        topPan.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        midPan.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        loPan.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
        mainPanel.setBorder(BorderFactory.createEmptyBorder(5, 5, 10, 5));

        setSize(600, 500);
        // Makes the scramble button the root pane's default button.
        getRootPane().setDefaultButton(encrypt);
    }

    /**
    * @param args the command line arguments
    */
    public static void main(String args[]) {
        // The window is built on the event dispatch thread; the constructor has already made it
        // visible.
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new GuiMain().setVisible(true);
            }
        });
    }

}
