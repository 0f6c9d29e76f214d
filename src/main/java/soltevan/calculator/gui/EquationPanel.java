/*
 * Builds one row of a calculator's equation list. The row has an enable check box, up to three
 * equation text fields, and a read-only result field with a copy button. When License.isGC3() is
 * true it also has a color dot, a relation combo box and slider controls that write a variable
 * assignment into the first field. Edits, Enter, focus changes, double clicks and toggles all go
 * out as DialogEvent objects to registered DialogListener instances through fireDialogEvent. All
 * panels share one static reference to the last focused panel, so only one row is highlighted
 * yellow at a time, and the lock flag mutes listener reports while code rather than the user
 * changes the combo box or slider.
 */
package soltevan.calculator.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.LinearGradientPaint;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Point2D;
import java.math.BigDecimal;
import java.math.MathContext;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Represents a panel with a series of gui controls for an equation.
 */
public class EquationPanel extends JPanel {
    private static final long serialVersionUID = 1L;
    /**
     * Background that marks a switched-off equation. setTextBackground compares against this exact
     * instance to decide whether to disable the fields, so another gray Color object would not
     * disable them.
     */
    private static final Color GRAY = new Color(.7f, .7f, .7f);
    /**
     * Shared by every panel: the panel highlighted last, which updateTextFieldBackColor turns back
     * to white when another panel takes focus.
     */
    private static EquationPanel lastEquationPanel = null;
    /**
     * Sent to listeners whenever this panel takes focus, through focusThis.
     */
    private final DialogEvent gainedEvent = new DialogEvent(this, 4);
    /**
     * Colors for the dot drawn by updateEqPanelColor; null until setEqColors is called.
     */
    private List<Color> colors = null;
    /**
     * Strings inserted by Ctrl+1, Ctrl+2 and Ctrl+3; a key whose index is past the array length
     * does nothing, so the empty default turns all three off.
     */
    private String[] varKeys = new String[0];
    /**
     * Variable names used for the combo box entries and the parametric labels; while null,
     * setParametric keeps the default x=, y= and z= labels.
     */
    private String[] graphVariables = null;
    /**
     * System.nanoTime() of the last animation step or animation toggle, used by animateSlider to
     * size time-based steps.
     */
    private long time;
    /**
     * Direction of animation, +1 or -1, flipped by animateSlider when the slider reaches an end.
     */
    private int increment = 1;
    /**
     * When true a multi-color dot gets a vertical gradient; otherwise it gets a horizontal one.
     */
    private boolean isColorAlongZAxis = false;
    /**
     * Set just before a programmatic setText so that the document listener skips the single remove
     * event the call causes.
     */
    private boolean ignoreRemoveEventOnce = false;

    /**
     * When multiple events are being set in a method lock is set to true.
     */
    private boolean lock = false;

    private JCheckBox eqCheckBox = null;
    /**
     * Current textfield with focus.
     */
    private JTextField eqTextField = null;
    /**
     * The first field is created in every mode and also receives the slider assignment; the second
     * and third are shown only in parametric mode.
     */
    private JTextField eqTextField1 = null;
    private JTextField eqTextField2 = null;
    private JTextField eqTextField3 = null;
    private JTextField eqResultTextField = null;
    private JLabel xLabel;
    private JLabel yLabel;
    private JLabel zLabel;
    private JPanel eqColorPanel = null;
    private JComboBox<String> eqComboBox = null;
    private JSlider slider = null;
    private JTextField minTextField = null;
    private JTextField maxTextField = null;
    private JToggleButton animButton = null;
    private JButton copyButton;

    /**
     * Builds the controls, then hides the extended set when License.isGC3() is true, so they stay
     * hidden until setParametric, setSliderMode or setEqColorVisible show them.
     */
    public EquationPanel() {
        initialize();
        if (License.isGC3()) {
            eqComboBox.setVisible(false);
            eqColorPanel.setVisible(false);
            eqTextField2.setVisible(false);
            eqTextField3.setVisible(false);
            minTextField.setVisible(false);
            maxTextField.setVisible(false);
            xLabel.setVisible(false);
            yLabel.setVisible(false);
            zLabel.setVisible(false);
        }
        // cap the height at the preferred height so the text boxes don't grow taller
        setMaximumSize(new Dimension(Short.MAX_VALUE, getPreferredSize().height));
    }

    /**
     * Lays the controls out on one GridBagLayout grid. Row 0 holds columns 0 to 10: check box,
     * color dot, combo box, first label, first field, result, copy button, min field, slider, max
     * field and play button. Rows 1 and 2 hold the y and z labels and fields in columns 3 and 4.
     * Components in the License.isGC3() blocks exist only when it returns true, so the methods
     * that use them need that condition. Field initializers such as the listeners have run before
     * the constructor calls this, so addTextFieldListeners never receives a null listener.
     */
    private void initialize() {
        // On Windows each control gets a 2-pixel gap below and to the right; on other systems it
        // gets none.
        int pad = License.isWinOS() ? 2 : 0;
        setLayout(new GridBagLayout());
        GridBagConstraints gridBagConstraints;
        // control that turns off or on the equation
        {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 0;
            gridBagConstraints.gridy = 0;
            add(getEqCheckBox(), gridBagConstraints);
        }

        {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridy = 0;
            gridBagConstraints.gridx = 4;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            // Weight 1.0, against 0.5 for the result, min, slider and max columns, gives this
            // field the largest share of any extra width.
            gridBagConstraints.weightx = 1.0;
            gridBagConstraints.insets = new Insets(0, 0, pad, pad);
            add(getEqTextField1(), gridBagConstraints);
        }
        {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 5;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
            gridBagConstraints.weightx = 0.5;
            gridBagConstraints.insets = new Insets(0, 0, pad, pad);
            add(getEqResultTextField(), gridBagConstraints);
        }
        {
            gridBagConstraints = new GridBagConstraints();
            gridBagConstraints.gridx = 6;
            gridBagConstraints.gridy = 0;
            gridBagConstraints.insets = new Insets(0, 0, pad, pad);
            add(getCopyButton(), gridBagConstraints);
        }
        if (License.isGC3()) {
            GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
            gridBagConstraints2.gridx = 1;
            gridBagConstraints2.gridy = 0;
            gridBagConstraints2.insets = new Insets(0, 0, pad, 0);
            // The negative left inset pulls the color dot 3 pixels toward the check box.
            gridBagConstraints2.insets.left = -3;
            add(getEqColorPanel(), gridBagConstraints2);
        }

        if (License.isGC3()) {
            {
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.insets = new Insets(0, 0, pad, pad);
                gridBagConstraints2.gridx = 2;
                gridBagConstraints2.gridy = 0;
                add(getEqComboBox(), gridBagConstraints2);
            }
            {
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.gridy = 0;
                gridBagConstraints2.insets = new Insets(0, 0, pad, pad);
                gridBagConstraints2.gridx = 3;
                xLabel = new JLabel("x=");
                add(xLabel, gridBagConstraints2);
            }
            {
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints2.weightx = 0.5;
                gridBagConstraints2.insets = new Insets(0, 0, pad, pad);
                gridBagConstraints2.gridx = 7;
                gridBagConstraints2.gridy = 0;
                add(getMinTextField(), gridBagConstraints2);
            }
            {
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints2.weightx = 0.5;
                gridBagConstraints2.gridx = 8;
                gridBagConstraints2.gridy = 0;
                add(getSlider(), gridBagConstraints2);
            }
            {
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints2.weightx = 0.5;
                gridBagConstraints2.insets = new Insets(0, 0, pad, pad);
                gridBagConstraints2.gridx = 9;
                gridBagConstraints2.gridy = 0;
                add(getMaxTextField(), gridBagConstraints2);
            }
            {
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.insets = new Insets(0, 0, pad, 0);
                gridBagConstraints2.gridx = 10;
                gridBagConstraints2.gridy = 0;
                add(getAnimButton(), gridBagConstraints2);
            }
            {
                GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
                gridBagConstraints3.gridx = 3;
                gridBagConstraints3.insets = new Insets(0, 0, pad, pad);
                gridBagConstraints3.gridy = 1;
                yLabel = new JLabel("y=");
                add(yLabel, gridBagConstraints3);
            }
            {
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.gridx = 3;
                gridBagConstraints2.insets = new Insets(0, 0, 0, pad);
                gridBagConstraints2.gridy = 2;
                zLabel = new JLabel("z=");
                add(zLabel, gridBagConstraints2);
            }// hidden until needed
            {
                // The y and z fields sit in column 4 of rows 1 and 2, directly under the first
                // equation field, so the parametric components line up.
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints2.gridy = 1;
                gridBagConstraints2.weightx = 1.0;
                gridBagConstraints2.insets = new Insets(0, 0, pad, pad);
                gridBagConstraints2.gridx = 4;
                add(getEqTextField2(), gridBagConstraints2);
            }
            {
                GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
                gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
                gridBagConstraints2.gridy = 2;
                gridBagConstraints2.weightx = 1.0;
                gridBagConstraints2.insets = new Insets(0, 0, pad, pad);
                gridBagConstraints2.gridx = 4;
                add(getEqTextField3(), gridBagConstraints2);
            }
        }

    }

    /**
     * LISTENER STUFF
     */
    protected EventListenerList listenerList = new EventListenerList();

    public void addDialogListener(DialogListener listener) {
        listenerList.add(DialogListener.class, listener);
    }

    public void removeDialogListener(DialogListener listener) {
        listenerList.remove(DialogListener.class, listener);
    }

    /**
     * Walks the class/listener pairs of listenerList two entries at a time and hands the event to
     * each DialogListener in the order they were added. A null event is replaced by a plain
     * DialogEvent for this panel.
     */
    private void fireDialogEvent(DialogEvent event) {
        if (event == null) {
            event = new DialogEvent(this);
        }
        Object[] listeners = listenerList.getListenerList();
        for (int i = 0; i < listeners.length; i += 2) {
            if (listeners[i] == DialogListener.class) {
                ((DialogListener) listeners[i + 1]).dialogEventOccurred(event);
            }
        }
    }

    /**
     * Creates the enable box once, selected and not focusable, so clicking it never takes keyboard
     * focus from the equation field.
     */
    public JCheckBox getEqCheckBox() {
        if (eqCheckBox == null) {
            eqCheckBox = new JCheckBox();
            eqCheckBox.setSelected(true);
            eqCheckBox.setFocusable(false);
            final DialogEvent event = new DialogEvent(this, 5);
            eqCheckBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    // Unchecking grays out and disables the fields and forces the text to black.
                    // updateTextFieldBackColor then redoes the highlight, which turns yellow only
                    // if the box is checked. After that the listeners get the event and focusThis
                    // reports this panel as focused.
                    if (!eqCheckBox.isSelected()) {
                        setTextBackground(GRAY);
                        eqTextField1.setForeground(Color.BLACK);
                        if (License.isGC3()) {
                            eqTextField2.setForeground(Color.BLACK);
                            eqTextField3.setForeground(Color.BLACK);
                        }
                    }
                    // When the box is checked again, this call is what re-enables the fields,
                    // because it passes yellow, a non-GRAY color, to setTextBackground.
                    updateTextFieldBackColor();

                    fireDialogEvent(event);
                    focusThis();
                }
            });
        }
        return eqCheckBox;
    }

    /**
     * Returns whichever equation, min or max field took focus last; insertText writes into it.
     */
    public JTextField getEqTextFieldCurrent() {
        return eqTextField;
    }

    /**
     * Maps 1, 2 and 3 to the three equation fields; any other index gives null.
     */
    public JTextField getEqTextField(int equationIndex) {
        if (equationIndex == 1) {
            return eqTextField1;
        }
        if (equationIndex == 2) {
            return eqTextField2;
        }
        if (equationIndex == 3) {
            return eqTextField3;
        }
        return null;
    }

    private JTextField getEqTextField1() {
        if (eqTextField1 == null) {
            eqTextField1 = new JTextField();
            eqTextField1.setColumns(7);
            addTextFieldListeners(eqTextField1);
            // The first field becomes the current field as soon as it is created, so insertText
            // has a target before any focus event.
            eqTextField = eqTextField1;
        }
        return eqTextField1;
    }

    /**
     * All text fields of one panel share the same listener instances. Min and max get no document
     * listener, so their text is reported only after focusLost has checked that it parses as a
     * number.
     */
    private void addTextFieldListeners(JTextField textField) {
        textField.addActionListener(actionListener);

        textField.addFocusListener(focusListener);
        textField.addMouseListener(mouseListener);
        textField.addKeyListener(keyListener);
        if (textField != minTextField && textField != maxTextField) {
            textField.getDocument().addDocumentListener(documentListener);
        }
    }

    /**
     * Sent when Enter is pressed in any of the panel's text fields.
     */
    final DialogEvent enterEvent = new DialogEvent(this, 1);

    final ActionListener actionListener = new java.awt.event.ActionListener() {
        @Override
        public void actionPerformed(java.awt.event.ActionEvent e) {
            fireDialogEvent(enterEvent);
        }
    };

    /**
     * Does nothing while MainPanel reports that a file is loading, so loading neither moves the
     * highlight nor sends focus events.
     */
    private void focusThis() {
        if (MainPanel.getInstance().isFileLoading()) {
            return;
        }
        updateTextFieldBackColor();
        fireDialogEvent(gainedEvent);
    }

    /**
     * Suppose focus moves from panel A to panel B. A's fields turn white unless A is switched off
     * (gray), then B's fields turn yellow if its box is checked, and B becomes the shared last
     * panel. Both colors go through setTextBackground, which also enables the fields.
     */
    private void updateTextFieldBackColor() {
        if (lastEquationPanel != null && !lastEquationPanel.getTextBackground().equals(GRAY)) {
            lastEquationPanel.setTextBackground(Color.WHITE);
        }
        if (eqCheckBox.isSelected()) {
            setTextBackground(Color.YELLOW);
        }
        lastEquationPanel = this;
    }

    final FocusAdapter focusListener = new FocusAdapter() {
        // One adapter serves every field of the panel, so this holds the text of whichever min or
        // max field was focused last.
        String prevMinMaxText = "";

        @Override
        public void focusGained(FocusEvent e) {
            // The source becomes the current field. A min or max field saves its text for a later
            // revert and selects it all, so typing replaces the value. On macOS an equation field
            // has its caret set again to its current position on a later pass of the event queue.
            eqTextField = (JTextField) e.getSource();
            if (eqTextField != minTextField && eqTextField != maxTextField) {

                if (License.isMacOS()) {
                    SwingUtilities.invokeLater(new Runnable() {
                        @Override
                        public void run() {
                            eqTextField.setCaretPosition(eqTextField.getCaretPosition());
                        }
                    });
                }
            } else {
                prevMinMaxText = eqTextField.getText();
                eqTextField.selectAll();
            }
            focusThis();
        }

        @Override
        public void focusLost(FocusEvent e) {
            // Only min and max fields are checked here. A changed value must pass the evaluator's
            // createNumber, and then editedEvent goes out. If createNumber throws, the stack trace
            // is printed and the field reverts to the text it had when it gained focus.
            final JTextField eqTextField = (JTextField) e.getSource();
            String text = eqTextField.getText();
            if (!text.equals(prevMinMaxText)) {
                if (eqTextField == minTextField || eqTextField == maxTextField) {
                    try {
                        Evaluator.getInstance().getMath().createNumber(text);
                        fireDialogEvent(editedEvent);
                    } catch (Exception err) {
                        err.printStackTrace();
                        eqTextField.setText(prevMinMaxText);
                    }
                }
            }
        }
    };

    /**
     * Shared by document edits, validated min and max changes and animation toggles.
     */
    final DialogEvent editedEvent = new DialogEvent(this, 2);

    final MouseAdapter mouseListener = new java.awt.event.MouseAdapter() {
        @Override
        public void mouseReleased(MouseEvent e) {
            // The field takes focus from a click only while the equation is enabled. Any button
            // other than the first opens the popup that MainPanel builds for this panel, at the
            // click point.
            if (eqCheckBox.isSelected()) {
                ((JTextField) e.getSource()).requestFocusInWindow();
            }
            if (e.getButton() != MouseEvent.BUTTON1) {
                MainPanel.getInstance().newEqPanelPopup(EquationPanel.this)
                        .show((JTextComponent) e.getSource(), e.getX(), e.getY());
            }
        }

        // Sent on a double click in any of the panel's text fields.
        final DialogEvent doubleClickEvent = new DialogEvent(EquationPanel.this, 8);

        @Override
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {
                fireDialogEvent(doubleClickEvent);
            }
        }
    };
    final KeyAdapter keyListener = new KeyAdapter() {
        @Override
        public void keyPressed(KeyEvent e) {
            // Ctrl+R inserts √, and Ctrl+1 to Ctrl+3 insert the matching entry of varKeys.
            if (e.isControlDown()) {
                int key = e.getKeyCode();
                if (key == KeyEvent.VK_R) {
                    insertText("√");
                } else if (key == KeyEvent.VK_1) {
                    if (varKeys.length > 0) {
                        insertText(varKeys[0]);
                    }
                } else if (key == KeyEvent.VK_2) {
                    if (varKeys.length > 1) {
                        insertText(varKeys[1]);
                    }
                } else if (key == KeyEvent.VK_3) {
                    if (varKeys.length > 2) {
                        insertText(varKeys[2]);
                    }
                }
            } else if (e.getKeyCode() == KeyEvent.VK_UP) {
                // With License.isGC3() true, Up from the first field, min or max jumps to the
                // previous panel in FunctionManager's list and lands on its lowest visible
                // equation field. On the first panel it does nothing. Every other case uses normal
                // backward focus traversal.
                if (License.isGC3() && (e.getSource() == getEqTextField1() || e.getSource() == getMinTextField() || e
                        .getSource() == getMaxTextField())) {
                    ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance().getEqPanels();
                    int i = eqPanels.indexOf(EquationPanel.this);
                    if (i == 0) {
                        return;
                    }
                    EquationPanel equationPanel = eqPanels.get(i - 1);
                    if (equationPanel.getEqTextField3().isVisible()) {
                        equationPanel.getEqTextField3().requestFocusInWindow();
                    } else if (equationPanel.getEqTextField2().isVisible()) {
                        equationPanel.getEqTextField2().requestFocusInWindow();
                    } else {
                        equationPanel.getEqTextField1().requestFocusInWindow();
                    }
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusPreviousComponent();
                }
            } else if (e.getKeyCode() == KeyEvent.VK_DOWN) {
                // In slider mode, Down from the first field or min moves focus to the component
                // after the max field, skipping the rest of this row; otherwise it uses normal
                // forward traversal.
                if (License.isGC3() && getMinTextField().isVisible()) {
                    if (e.getSource() == getEqTextField1() || e.getSource() == getMinTextField()) {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager()
                        .focusNextComponent(getMaxTextField());
                    } else {
                        KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                    }
                } else {
                    KeyboardFocusManager.getCurrentKeyboardFocusManager().focusNextComponent();
                }
            }
        }
    };
    /**
     * Sends editedEvent for each insert and remove in the equation fields; attribute changes are
     * ignored.
     */
    final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void changedUpdate(DocumentEvent e) {
        }

        @Override
        public void insertUpdate(DocumentEvent e) {
            fireDialogEvent(editedEvent);
        }

        @Override
        public void removeUpdate(DocumentEvent e) {
            // ignore remove event since using setText and select
            if (!ignoreRemoveEventOnce) {
                fireDialogEvent(editedEvent);
            }
            // The flag is cleared after every remove, so it suppresses at most one event.
            ignoreRemoveEventOnce = false;
        }
    };

    /**
     * Replaces the current field's selection with txt and puts the caret after it; "←" acts as
     * backspace. For example, with "12+3" and the caret at 3, i is 2 and the text becomes "12" +
     * "" + "3" = "123" with the caret at 2. If "12+3" has a selection from 1 to 3, the character
     * before the selection is removed as well, leaving "3".
     */
    public void insertText(String txt) {
        int selectionStart = eqTextField.getSelectionStart();
        int selectionEnd = eqTextField.getSelectionEnd();
        int i;
        if (txt.equals("←")) {
            txt = "";
            i = Math.max(0, selectionStart - 1);
        } else {
            i = selectionStart;
        }
        String s = eqTextField.getText().substring(0, i);
        s += txt;
        s += eqTextField.getText().substring(selectionEnd);
        eqTextField.setText(s);
        final int caret = i + txt.length();
        eqTextField.setCaretPosition(caret);
        eqTextField.requestFocusInWindow();
        // On macOS with look-and-feel setting 0, the caret is set again on a later pass of the
        // event queue.
        if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    eqTextField.setCaretPosition(caret);
                }
            });
        }
    }

    /**
     * Returns the read-only field that shows the equation's result.
     * 
     * @return JTextField
     */
    public JTextField getEqResultTextField() {
        if (eqResultTextField == null) {
            eqResultTextField = new JTextField();
            eqResultTextField.setEditable(false);
            eqResultTextField.setColumns(1);
            // Uses the panel's background and takes no focus, so keyboard traversal skips it.
            eqResultTextField.setBackground(getBackground());
            eqResultTextField.setFocusable(false);
        }
        return eqResultTextField;
    }

    /**
     * Each call builds a new button and stores it in copyButton, so setEqResultVisible acts on the
     * button built last. The button's side comes from resize, and a click copies the result field
     * through CopyPopup.copyAll.
     */
    public JButton getCopyButton() {
        copyButton = new JButton(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/copy.gif")));
        copyButton.setFocusable(false);
        copyButton.setToolTipText("Copy result");
        resize(copyButton);
        copyButton.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                CopyPopup.copyAll(eqResultTextField);
            }
        });
        return copyButton;
    }

    /**
     * Shows or hides the result field and copy button together; both exist once the constructor
     * has run initialize.
     */
    public void setEqResultVisible(boolean b) {
        eqResultTextField.setVisible(b);
        copyButton.setVisible(b);
    }

    public void setEqColorVisible(boolean b) {
        eqColorPanel.setVisible(b);
        repaint();
    }

    private JPanel getEqColorPanel() {
        if (eqColorPanel == null) {
            // The panel paints its normal background first, then updateEqPanelColor draws the dot
            // over it.
            eqColorPanel = new JPanel() {
                private static final long serialVersionUID = 1L;

                @Override
                public void paint(Graphics g) {
                    super.paint(g);
                    updateEqPanelColor(this, g);
                }
            };
            eqColorPanel.setLayout(new GridBagLayout());
            eqColorPanel.setBackground(new Color(238, 238, 238));
            eqColorPanel.setMinimumSize(new Dimension(10, 20));
            eqColorPanel.setPreferredSize(new Dimension(20, 20));
            eqColorPanel.setMaximumSize(new Dimension(10, 20));
            eqColorPanel.setVisible(true);
        }
        return eqColorPanel;
    }

    /**
     * Draws a 14-pixel circle centered in the panel; a 20x20 panel gives x = y = 3. A single color
     * is filled and outlined in black. Several colors get a gradient fill with no outline, and an
     * empty list draws nothing. setEqColors must have been called before the first paint.
     */
    private void updateEqPanelColor(JPanel colorPanel, Graphics g2) {
        Graphics2D g = (Graphics2D) g2;
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        int r1 = 14;
        int x = (colorPanel.getWidth() - r1) / 2;
        int y = (colorPanel.getHeight() - r1) / 2;
        if (colors.size() == 1) {
            g.setColor(colors.get(0));
            g.fillOval(x, y, r1, r1);
            g.setColor(Color.black);
            g.drawOval(x, y, r1, r1);
        } else {
            Point2D start, end;
            // Along the z axis the gradient runs from the bottom of the preferred height to the
            // top; otherwise it runs left to right across the preferred width.
            if (isColorAlongZAxis) {
                start = new Point2D.Float(0, colorPanel.getPreferredSize().height);
                end = new Point2D.Float(0, 0);
            } else {
                start = new Point2D.Float(0, 0);
                end = new Point2D.Float(colorPanel.getPreferredSize().width, 0);
            }
            if (!colors.isEmpty()) {
                // Two colors stop at .3 and .7. With more colors the first stop is .2 and the last
                // .8, and each inner stop is .5 + sign(d)·d², where d = (i - (n-1)/2)/(n-1). This
                // keeps the stops increasing, as LinearGradientPaint requires. With n = 3 the
                // stops are .2, .5 and .8; with n = 4, d = ±1/6 gives .2, about .472, about .528
                // and .8.
                float[] dist = new float[colors.size()];
                if (colors.size() == 2) {
                    dist[0] = .3f;
                    dist[1] = .7f;
                } else {
                    dist[0] = .2f;
                    for (int i = 1; i < dist.length - 1; i++) {
                        double d = (i - ((dist.length - 1) / 2.)) / (dist.length - 1);
                        dist[i] = (float) (.5 + Math.signum(d) * d * d);
                    }
                    dist[dist.length - 1] = .8f;
                }
                g.setPaint(new LinearGradientPaint(start, end, dist,
                        colors.toArray(new Color[colors.size()])));
                g.fillOval(x, y, r1, r1);
            }
        }
    }

    /**
     * Stores the list as given; the new colors show on the next repaint of the dot.
     */
    public void setEqColors(List<Color> colors, boolean zAxis) {
        this.colors = colors;
        isColorAlongZAxis = zAxis;
    }

    public JComboBox<String> getEqComboBox() {
        if (eqComboBox == null) {
            eqComboBox = new JComboBox<String>();
            eqComboBox.setMaximumRowCount(10);
            eqComboBox.addItem("x=");
            eqComboBox.addItem("y=");
            eqComboBox.addItem("z=");
            // A separate edited event for the combo box. The item listener skips it while lock is
            // set, so setGraphVariables can rebuild the entries silently.
            final DialogEvent editedEvent = new DialogEvent(this, 2);
            eqComboBox.addItemListener(new java.awt.event.ItemListener() {
                @Override
                public void itemStateChanged(java.awt.event.ItemEvent e) {
                    if (!lock) {
                        fireDialogEvent(editedEvent);
                    }
                }
            });
        }
        return eqComboBox;
    }

    private JTextField getEqTextField2() {
        if (eqTextField2 == null) {
            eqTextField2 = new JTextField();
            eqTextField2.setColumns(7);
            addTextFieldListeners(eqTextField2);
        }
        return eqTextField2;
    }

    private JTextField getEqTextField3() {
        if (eqTextField3 == null) {
            eqTextField3 = new JTextField();
            eqTextField3.setColumns(7);
            addTextFieldListeners(eqTextField3);
        }
        return eqTextField3;
    }

    /**
     * Renames the labels from graphVariables, shows the y field in parametric mode and the z field
     * only in parametric 3D mode. The combo box is hidden in parametric mode, and this method
     * never makes it visible again.
     */
    public void setParametric(boolean parametric, boolean mode3D) {
        if (graphVariables != null) {
            xLabel.setText(graphVariables[0] + "=");
            yLabel.setText(graphVariables[1] + "=");
        }
        if (graphVariables != null && graphVariables.length > 2) {
            zLabel.setText(graphVariables[2] + "=");
        }

        eqComboBox.setVisible(!parametric && eqComboBox.isVisible());
        xLabel.setVisible(parametric);
        yLabel.setVisible(parametric);
        eqTextField2.setVisible(parametric);
        zLabel.setVisible(parametric && mode3D);
        eqTextField3.setVisible(parametric && mode3D);
        int h, n;
        if (parametric && mode3D) {
            h = 87;
            n = 3;
        } else if (parametric) {
            h = 61;
            n = 2;
        } else {
            h = 30;
            n = 1;
        }

        if (Config.getInstance().getLookAndFeel() == 2) {
            h += 4 * n;
        }
        // The maximum height is taken from the preferred height as it stands after the visibility
        // changes above, so the row fits one, two or three field rows.
        h = getPreferredSize().height;
        setMaximumSize(new Dimension(Short.MAX_VALUE, h));
    }

    /**
     * Shows or hides the min, max, slider and play controls together. The dot, combo box, x label
     * and result are hidden on entering slider mode, and this method never shows them again.
     */
    public void setSliderMode(boolean sliderMode) {
        minTextField.setVisible(sliderMode);
        maxTextField.setVisible(sliderMode);
        slider.setVisible(sliderMode);
        animButton.setVisible(sliderMode);
        eqColorPanel.setVisible(eqColorPanel.isVisible() && !sliderMode);
        eqComboBox.setVisible(eqComboBox.isVisible() && !sliderMode);
        xLabel.setVisible(xLabel.isVisible() && !sliderMode);
        eqResultTextField.setVisible(eqResultTextField.isVisible() && !sliderMode);
    }

    /**
     * Colors every field. Any color other than the GRAY instance enables them, and GRAY disables
     * them; only the first field is touched unless License.isGC3() is true.
     */
    public void setTextBackground(Color color) {
        eqTextField1.setBackground(color);
        boolean b = color != GRAY;
        eqTextField1.setEnabled(b);
        if (License.isGC3()) {
            eqTextField2.setBackground(color);
            eqTextField3.setBackground(color);
            minTextField.setBackground(color);
            maxTextField.setBackground(color);
            eqTextField2.setEnabled(b);
            eqTextField3.setEnabled(b);
            minTextField.setEnabled(b);
            maxTextField.setEnabled(b);
        }
    }

    /**
     * Returns the text background from the first component box
     * 
     * @return Color
     */
    public Color getTextBackground() {
        return eqTextField1.getBackground();
    }

    /**
     * Rebuilds the combo box as "0=" followed by v=, then v>, then v< for each variable v. For {x,
     * y} that gives 0=, x=, y=, x>, y>, x<, y<, which is 7 items. The old index is kept when still
     * in range and otherwise clamped to the last item. lock keeps these changes from reaching
     * listeners.
     */
    public void setGraphVariables(String[] graphVariables) {
        this.graphVariables = graphVariables;
        lock = true;
        int selected = eqComboBox.getSelectedIndex();
        eqComboBox.removeAllItems();

        eqComboBox.addItem("0=");

        for (String s : graphVariables) {
            eqComboBox.addItem(s + "=");
        }
        for (String s : graphVariables) {
            eqComboBox.addItem(s + ">");
        }
        for (String s : graphVariables) {
            eqComboBox.addItem(s + "<");
        }
        eqComboBox.setSelectedIndex(Math.min(selected, eqComboBox.getItemCount() - 1));
        lock = false;
    }

    public void setVariablesKeys(String[] varKeys) {
        this.varKeys = varKeys;
    }

    /**
     * When the state actually changes, the check box's item listener runs just as it does for a
     * click, updating colors and sending events.
     */
    public void setEqEnabled(boolean enabled) {
        getEqCheckBox().setSelected(enabled);
    }

    @Override
    public String toString() {
        return eqTextField1.getText();
    }

    /**
     * The slider runs from 0 to 1000 and is 80 pixels wide. Moves by the user convert the position
     * into the variable assignment, while moves made under lock skip the listener.
     */
    public JSlider getSlider() {
        if (slider == null) {
            slider = new JSlider();
            slider.setMaximum(1000);
            slider.setPreferredSize(new Dimension(80, slider.getPreferredSize().height));

            slider.addChangeListener(new ChangeListener() {
                @Override
                public void stateChanged(ChangeEvent e) {
                    if (lock) {
                        return;
                    }
                    convertSliderToVariable();
                    if (!eqTextField1.hasFocus()) {
                        // give eqTextField1 focus if the slider has focus;
                        // this will go the selected equation panel
                        focusThis();
                        eqTextField1.requestFocusInWindow();
                    }
                }
            });
        }
        return slider;
    }

    /**
     * Min and max fields are 3 columns wide and are validated on focus loss rather than on each
     * keystroke.
     */
    public JTextField getMinTextField() {
        if (minTextField == null) {
            minTextField = new JTextField();
            minTextField.setColumns(3);
            addTextFieldListeners(minTextField);
        }
        return minTextField;
    }

    public JTextField getMaxTextField() {
        if (maxTextField == null) {
            maxTextField = new JTextField();
            maxTextField.setColumns(3);
            addTextFieldListeners(maxTextField);
        }
        return maxTextField;
    }

    public JToggleButton getAnimButton() {
        if (animButton == null) {
            animButton = new JToggleButton();
            animButton.setFocusable(false);
            animButton.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/play.png")));
            animButton.setSelectedIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/pause.gif")));
            resize(animButton);
            if (License.isWinOS()) {
                animButton.setMargin(new Insets(2, 0, 0, 0));
            }
            animButton.addItemListener(new ItemListener() {
                @Override
                public void itemStateChanged(ItemEvent e) {
                    // While playing, the first field cannot take focus. time is reset so that the
                    // first timed step is measured from the toggle, and editedEvent tells
                    // listeners the state changed.
                    getEqTextField1().setFocusable(!animButton.isSelected());
                    time = System.nanoTime();
                    fireDialogEvent(editedEvent);
                }
            });
        }
        return animButton;
    }

    /**
     * Makes the button a square whose side is the first field's preferred height plus 2, so the
     * button matches the text row.
     */
    private void resize(AbstractButton button) {
        int h = 2 + getEqTextField1().getPreferredSize().height;
        button.setPreferredSize(new Dimension(h, h));
    }

    /**
     * Maps a value to a slider position as maximum·(value - min)/(max - min), truncated toward
     * zero; min 0, max 10 and value 2.5 give 250. lock stops the change listener from writing the
     * value back. If min or max fails to parse, the trace is printed, the slider is left as it was
     * and lock is still cleared.
     */
    public void setSliderValue(double value) {
        lock = true;
        try {
            double min = Util.createNumberBig(minTextField.getText()).doubleValue();
            double max = Util.createNumberBig(maxTextField.getText()).doubleValue();
            slider.setValue((int) (slider.getMaximum() * (value - min) / (max - min)));
        } catch (Exception e) {
            e.printStackTrace();
        }
        lock = false;
    }

    /**
     * With steps 0 the step is time based: one unit per 20 ms since the last step, and at least 1,
     * so 50 ms gives 2. Otherwise each call moves maximum/steps, so steps 10 gives 100. The
     * direction flips at either end and the new position is clamped to the range. lock keeps the
     * change listener from also converting and taking focus.
     */
    public void animateSlider(int steps) {
        if (slider.getValue() == slider.getMaximum()) {
            increment = -1;
        } else if (slider.getValue() == slider.getMinimum()) {
            increment = 1;
        }
        long newTime = System.nanoTime();

        int inc;
        if (steps == 0) {
            inc = (int) (increment * Math.max(1, (newTime - time) / 20_000_000));
        } else {
            inc = increment * (slider.getMaximum() / steps);
        }
        time = newTime;
        lock = true;
        int newValue = slider.getValue() + inc;
        if (newValue < slider.getMinimum()) {
            newValue = slider.getMinimum();
        } else if (newValue > slider.getMaximum()) {
            newValue = slider.getMaximum();
        }
        slider.setValue(newValue);
        convertSliderToVariable();
        lock = false;
    }

    /**
     * Value = min + (position/maximum)·(max - min); min 0, max 10 and position 250 give 2.5. The
     * divide has no MathContext and is therefore exact, and with the maximum of 1000 set in
     * getSlider the quotient always terminates.
     */
    protected void convertSliderToVariable() {
        BigDecimal min = Util.createNumberBig(minTextField.getText());
        BigDecimal max = Util.createNumberBig(maxTextField.getText());
        MathContext mc = Config.getInstance().getMathContext();
        BigDecimal diff = max.subtract(min, mc);
        BigDecimal value = new BigDecimal(slider.getValue(), mc).divide(new BigDecimal(slider.getMaximum(), mc))
                .multiply(diff, mc)
                .add(min, mc);
        String s = eqTextField1.getText();
        // The name before '=' is trimmed and kept if it is a valid variable name; otherwise "a" is
        // used. So "b = 1" becomes "b=" followed by the value formatted through roundCalResult,
        // and the field changes only when that text differs.
        int indexOfEq = s.indexOf('=');
        if (indexOfEq != -1) {
            s = s.substring(0, indexOfEq).trim();
        }
        if (!MathExpression.isValidVarName(s)) {
            s = "a";
        }
        s += '=' + Util.roundCalResult(Evaluator.getInstance().getMath().createNumber(value));
        if (!eqTextField1.getText().equals(s)) {
            // setText on a non-empty field fires a remove and then an insert on the document. The
            // flag makes the document listener skip the remove, so the change is reported once,
            // by the insert.
            ignoreRemoveEventOnce = eqTextField1.getDocument().getLength() > 0;
            System.out.println(">>>>" + s);
            // On the event dispatch thread, the value after '=' is also selected; select clamps an
            // end past the text length to the end of the text.
            if (EventQueue.isDispatchThread()) {
                eqTextField1.setText(s);
                eqTextField1.select(s.indexOf('=') + 1, s.length() + 1);
            } else {
                eqTextField1.setText(s);
            }
        }
    }

}
