/*
 * Builds a Swing calculator keypad: a GridBagLayout grid of function, digit, operator, constant
 * and user-assignable shortcut keys, a sorted list of variable and function names, and, when
 * License.isSMC() holds, angle-unit and fraction options. Every JButton placed directly on the
 * grid shares one action listener that turns its label into expression text and inserts it into
 * the equation panel FunctionManager reports as current, plus one hover listener that shows help
 * in a text area supplied through setResultTextArea. Shortcut slots are filled from LibraryDB when
 * the grid is built, and a popup of library functions lets the user reassign a slot, which resizes
 * the key and writes the choice back to LibraryDB. Option changes go to Config and are announced
 * to registered DialogListeners. The constructor builds the grid before init copies saved options
 * into the controls, and setResultTextArea has to be called before the pointer first enters a key.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.event.EventListenerList;

import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.License;

/**
 * The keyboard panel for Calculator
 */
public class Keyboard extends JPanel
{
  private static final long serialVersionUID = 1L;
  
  /**
   * First grid row of the shortcut slots; subtracting it from a gridy gives the slot row, so grid
   * rows 4 to 10 map to slot rows 0 to 6.
   */
  private static final int FIX_ROWS = 4;

  /**
   * Shortcut keys indexed as [grid row - FIX_ROWS][grid column - 5]; the popup handler compares
   * against these entries to tell which column a widened key started in.
   */
  private final JButton[][] shortcutButtons = new JButton[10][2];
  
  /**
   * Groups Deg, Rad and Grad so selecting one clears the other two.
   */
  private final ButtonGroup angleGroup = new ButtonGroup();

  /**
   * Components below are created on the first call of their getters and reused afterwards, so each
   * getter always returns the same instance.
   */
  private JPanel keyPanel = null;
  private JButton funcButton = null;
  private JButton funcButton1 = null;
  private JButton funcButton2 = null;
  private JButton funcButton3 = null;
  private JButton funcButton4 = null;
  private JButton funcButton5 = null;
  private JButton funcButton6 = null;
  private JButton funcButton7 = null;
  private JButton funcButton8 = null;
  private JButton funcButton9 = null;
  private JButton funcButton10 = null;
  private JButton funcButton11 = null;
  private JButton funcButton12 = null;
  private JButton funcButton13 = null;
  private JButton funcButton14 = null;
  private JButton funcButton15 = null;
  private JButton funcButton16 = null;
  private JButton funcButton17 = null;
  private JButton funcButton18 = null;
  private JButton funcButton19 = null;
  private JButton funcButton20 = null;
  private JButton funcButton21 = null;
  private JButton funcButton22 = null;
  private JButton funcButton23 = null;
  private JButton funcButton231 = null;
  private JButton funcButton232 = null;
  private JButton funcButton233 = null;
  private JButton funcButton234 = null;
  private JButton funcButton235 = null;
  private JButton funcButton236 = null;
  private JButton funcButton237 = null;
  private JButton funcButton2351 = null;
  private JButton funcButton24 = null;
  private JButton funcButton25 = null;
  private JButton funcButton26 = null;
  private JButton funcButton27 = null;
  private JButton funcButton28 = null;
  private JButton funcButton29 = null;
  private JButton funcButton30 = null;
  private JButton funcButton31 = null;
  private JButton funcButton32 = null;
  private JButton funcButton33 = null;
  private JButton funcButton34 = null;
  private JButton funcButton35 = null;
  private JButton funcButton36 = null;
  /**
   * Variable keys placed in row 1 only when License.isGC3() held while the grid was built;
   * setVariablesKeys relabels and hides them.
   */
  private JButton xButton = null;
  private JButton yButton = null;
  /**
   * Text area supplied by setResultTextArea; keyHelpListener reads it and replaces its text while
   * the pointer is over a key.
   */
  private JTextArea description = null;
  /**
   * Arrow key in row 1, spanning columns 5 and 6.
   */
  private JButton jButton = null;
  private JScrollPane varScrollPane = null;
  private JList<String> varList = null;
  private JPanel anglePanel = null;
  private JRadioButton degreeRadioButton = null;
  private JRadioButton radianRadioButton = null;
  /**
   * Layout of keyPanel, kept so constraints of keys can be read and changed after they are added.
   */
  private GridBagLayout gridBagLayout;
  private JButton zButton = null;
  private JRadioButton gradianRadioButton = null;
  private JCheckBox fractionCheckBox = null;
  
  /**
   * Display glyphs for subtraction, multiplication and division; actionListener converts them to
   * -, * and / before inserting, and initialize counts them among the keys that keep their font
   * style.
   */
  private static final String SUBTRACT_OP = "\u2212";
  private static final String MULT_OP = "\u00D7";
  private static final String DIV_OP = "\u00F7";
  
  /**
   * Extra bottom inset added to keys; at 0 it adds no gap.
   */
  private final int buttonSpace = 0;
  /**
   * Cleared at the end of the first initialize run so listeners are attached to the keys only
   * once.
   */
  private boolean firstTime = true;

  /**
   * Opens the customize popup for a shortcut key on a Ctrl-click, a right-button (BUTTON3) click,
   * or any click on a key whose label is still empty, so an empty slot can be filled with a plain
   * click. Only the fourteen shortcut keys, seven rows by two columns, get this listener.
   */
  final MouseAdapter libraryFunctionButtonListener = new MouseAdapter()
  {
    @Override
    public void mouseClicked(MouseEvent e)
    {
      if (e.isControlDown() || e.getButton() == MouseEvent.BUTTON3
          || ((JButton) e.getSource()).getText().isEmpty())
        showCustomizeShortkeyPopup(e);
    }
  };
  
  /**
   * Creates the keyboard panel
   */
  public Keyboard(boolean showXY, boolean showVarList)
  {
    super();
    // The grid has to exist before init runs, since init sets the radio buttons and check box that
    // getKeyPanel creates.
    initialize();
    
    // Runs before any DialogListener can be registered, so the change events these selections
    // cause reach nobody.
    init();
  }
  
  /**
   * Set initial selection based on the license and configuration type
   */
  public void init()
  {
    // The option controls exist only when License.isSMC() held while getKeyPanel built the grid,
    // which this same check matches. Each setSelected that changes a state runs that control's
    // item listener, so the value is written back to Config and a DialogEvent fires; angle unit 2
    // selects Deg, 1 Rad and 3 Grad, the same values those listeners store.
    if (License.isSMC())
    {
      degreeRadioButton.setSelected(Config.getInstance().getAngleUnit() == 2);
      radianRadioButton.setSelected(Config.getInstance().getAngleUnit() == 1);
      gradianRadioButton.setSelected(Config.getInstance().getAngleUnit() == 3);
      fractionCheckBox.setSelected(Config.getInstance().isFraction());
    }
  }
  
  /**
   * Holds registered DialogListeners as class and listener pairs, the layout fireDialogEvent
   * walks.
   */
  protected EventListenerList listenerList = new EventListenerList();

  /**
   * Appends a DialogListener
   * 
   * @param listener
   */
  public void addDialogListener(DialogListener listener)
  {
    // Registered listeners hear every angle-unit and fraction change made through the option
    // controls, in the order they were added.
    listenerList.add(DialogListener.class, listener);
  }

  /**
   * Removes a DialogListener
   *
   * @param listener
   */
  public void removeDialogListener(DialogListener listener)
  {
    // Removing a listener that was never added leaves the list as it was.
    listenerList.remove(DialogListener.class, listener);
  }

  /**
   * Notifies the listener with a DialogEvent
   *
   * @param event
   */
  private void fireDialogEvent(DialogEvent event)
  {
    // A null event is replaced by one whose source is this keyboard.
    if (event == null)
      event = new DialogEvent(this);

    // getListenerList returns a flat array alternating listener class and listener, so the loop
    // steps by two and casts the entry after each DialogListener.class marker. With two listeners
    // the array is [DialogListener.class, a, DialogListener.class, b] and a is called before b.
    Object[] listeners = listenerList.getListenerList();
    for (int i = 0; i < listeners.length; i = i + 2)
    {
      if (listeners[i] == DialogListener.class)
        ((DialogListener) listeners[i + 1]).dialogEventOccurred(event);
    }
  }  

  /**
   * This method initializes this
   */
  private void initialize()
  {
    // Builds the grid, sizes the panel, then restyles every JButton on the grid; the loop below
    // relies on getKeyPanel having set keyPanel and gridBagLayout.
    this.setLayout(new BorderLayout());

    this.add(getKeyPanel(), BorderLayout.CENTER);

    // The base size comes from JComponent's own computation, not this class's override. Outside
    // Windows 50 is added twice to the width and once to the height: a base of 300 by 200 becomes
    // 500 by 320, against 400 by 270 on Windows.
    int nonWindowsIncrease = License.isWinOS() ? 0 : 50;
    Dimension preferredSize = new Dimension(
        super.getPreferredSize().width + 100 + nonWindowsIncrease * 2,
        super.getPreferredSize().height + 70 + nonWindowsIncrease);
    this.setPreferredSize(preferredSize);

    // Negative left and right margins cut into the button's own padding, leaving more of a narrow
    // key for its label.
    Insets inset = new Insets(0, -10, 0, -10);
    
    // Zero preferred sizes make the grid split its space by weights and fill rather than by label
    // width.
    Dimension zeroDimension = new Dimension();
    // anglePanel stays null unless License.isSMC() held while the grid was built.
    if (anglePanel != null)
    {
      anglePanel.setPreferredSize(zeroDimension);
      if (License.isMacOS())
      {
        // Every child of anglePanel is a JRadioButton or JCheckBox, so the cast to AbstractButton
        // holds.
        Insets angleInset = new Insets(0,0,0,-2);
        for (Component c : anglePanel.getComponents())
          ((AbstractButton) c).setMargin(angleInset);
      }
    }
    // Visits only direct children of keyPanel, so the controls inside anglePanel and the variable
    // list get no key listeners or restyling.
    for (Component component : keyPanel.getComponents())
    {
      if (component instanceof JButton)
      {
        JButton c = (JButton) component;

        // Listeners go on only during the first run, so a repeated call would not make one click
        // insert text twice.
        if (firstTime)
        {
          c.addActionListener(actionListener);
          c.addMouseListener(keyHelpListener);
        }
        
        c.setPreferredSize(zeroDimension);

        c.setMargin(inset);
        
        // getConstraints hands back a copy, so the change takes effect only after setConstraints
        // stores it again.
        GridBagConstraints constraints = gridBagLayout.getConstraints(c);
        constraints.insets.bottom += buttonSpace;
        constraints.insets.left += 0;        
        gridBagLayout.setConstraints(c, constraints);
        
        // A one-character label that is a digit, separator, operator or bracket keeps whatever
        // font style it already has; every other label, multi-character ones included, is reset to
        // plain at the same size. So "." and, with look-and-feel setting 2, × and ÷ stay bold as
        // their getters made them, while % becomes plain.
        boolean makeBold = false;
        if (c.getText().length() == 1) // make certain simple keys bold
        {
          char keyChr = c.getText().charAt(0);
          char[] bolds = new char[]
          { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '.', ',', '+',
              '-', SUBTRACT_OP.charAt(0), MULT_OP.charAt(0), DIV_OP.charAt(0), '^', ')', '('};

          for (char chr : bolds)
            if (keyChr == chr)
              makeBold = true;
        }
        if (!makeBold)
          changeFont(c, Font.PLAIN);
        
        // set the buttonType property for textured buttons in Mac OS X
        // to make buttons look square instead of round
        if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0)
          c.putClientProperty("JButton.buttonType", "textured");
      }
      
    }
    
    // Cleared after the loop so every key on this first pass has received its listeners.
    firstTime = false;

  }

  /**
   * Zero size reported for the panel while it is hidden.
   */
  private final Dimension dimension = new Dimension();
  /**
   * While hidden the panel reports a zero preferred size so a surrounding layout gives it no room;
   * while visible it returns the size set in initialize.
   */
  @Override
  public Dimension getPreferredSize()
  {
    if (this.isVisible())
      return super.getPreferredSize();
    return dimension;
  }
  /**
   * While visible the minimum equals the preferred size, so a layout cannot squeeze the panel
   * below it; while hidden it is zero as well.
   */
  @Override
  public Dimension getMinimumSize()
  {
    if (this.isVisible())
      return super.getPreferredSize();
    return dimension;
  }

  /**
   * Swaps in a font of the same family and size with the given style; initialize uses it to reset
   * most labels to plain.
   */
  private void changeFont(Component c, int style)
  {
    Font font = c.getFont();
     c.setFont(new Font(font.getFamily(), style, font.getSize()));
  }  
  
  /**
   * This method initializes keyPanel
   * 
   * @return JPanel
   */
  private JPanel getKeyPanel()
  {
    // Builds the key grid once and caches it in keyPanel. Row 1 holds the x, y, z keys or the
    // option strip in columns 0 to 4 and the arrow key in columns 5 and 6; rows 2 to 6 hold
    // functions and rows 7 to 10 digits and operators in columns 0 to 4; columns 5 and 6 hold
    // constants and shortcut slots, and column 7 holds the variable list across rows 1 to 10.
    if (keyPanel == null)
    {
      GridBagConstraints cell0_9Constraints = new GridBagConstraints();
      GridBagConstraints cell1_9Constraints = new GridBagConstraints();
      GridBagConstraints cell2_7Constraints = new GridBagConstraints();
      GridBagConstraints cell1_7Constraints = new GridBagConstraints();
      GridBagConstraints cell0_7Constraints = new GridBagConstraints();
      GridBagConstraints cell2_8Constraints = new GridBagConstraints();
      GridBagConstraints cell1_8Constraints = new GridBagConstraints();
      GridBagConstraints cell0_8Constraints = new GridBagConstraints();
      GridBagConstraints cell2_9Constraints = new GridBagConstraints();
      GridBagConstraints cell1_9SecondConstraints = new GridBagConstraints();
      GridBagConstraints cell0_9SecondConstraints = new GridBagConstraints();
      GridBagConstraints cell4_8Constraints = new GridBagConstraints();
      GridBagConstraints cell4_7Constraints = new GridBagConstraints();
      GridBagConstraints cell3_7Constraints = new GridBagConstraints();
      GridBagConstraints cell3_8Constraints = new GridBagConstraints();
      GridBagConstraints cell4_9Constraints = new GridBagConstraints();
      GridBagConstraints cell3_9Constraints = new GridBagConstraints();
      GridBagConstraints cell4_10Constraints = new GridBagConstraints();
      GridBagConstraints cell3_10Constraints = new GridBagConstraints();
      GridBagConstraints cell4_6Constraints = new GridBagConstraints();
      GridBagConstraints cell3_6Constraints = new GridBagConstraints();
      GridBagConstraints cell1_6Constraints = new GridBagConstraints();
      GridBagConstraints cell2_6Constraints = new GridBagConstraints();
      GridBagConstraints cell4_5Constraints = new GridBagConstraints();
      GridBagConstraints cell3_5Constraints = new GridBagConstraints();
      GridBagConstraints cell0_6Constraints = new GridBagConstraints();
      GridBagConstraints cell0_5Constraints = new GridBagConstraints();
      GridBagConstraints cell4_4Constraints = new GridBagConstraints();
      GridBagConstraints cell3_4Constraints = new GridBagConstraints();
      GridBagConstraints cell2_3Constraints = new GridBagConstraints();
      GridBagConstraints cell1_3Constraints = new GridBagConstraints();
      GridBagConstraints cell0_3Constraints = new GridBagConstraints();
      GridBagConstraints cell4_3Constraints = new GridBagConstraints();
      GridBagConstraints cell3_3Constraints = new GridBagConstraints();
      GridBagConstraints cell2_5Constraints = new GridBagConstraints();
      GridBagConstraints cell2_4Constraints = new GridBagConstraints();
      GridBagConstraints cell1_4Constraints = new GridBagConstraints();
      GridBagConstraints cell0_4Constraints = new GridBagConstraints();
      GridBagConstraints cell4_2Constraints = new GridBagConstraints();
      GridBagConstraints cell3_2Constraints = new GridBagConstraints();
      GridBagConstraints cell2_2Constraints = new GridBagConstraints();
      GridBagConstraints cell1_2Constraints = new GridBagConstraints();
      GridBagConstraints cell0_2Constraints = new GridBagConstraints();

      // GridBag gives each column the largest weightx among its cells, so columns 0 to 4 get 0.1
      // from row 2 while columns 5 and 6 get this value, which is never below the 0.06 of the
      // shortcut cells.
      double LIBRARY_BUTTON_WEIGHTX = License.isMacOS() ? 0.07 : 0.06;

      keyPanel = new JPanel();
      gridBagLayout = new GridBagLayout();

      keyPanel.setLayout(gridBagLayout);
      keyPanel.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
      // Preferred grid size; initialize adds its own margins on top of the panel size derived from
      // it.
      keyPanel.setPreferredSize(new Dimension(243, 180));
      keyPanel.setForeground(Color.black);

      // Variable keys fill columns 0 to 2 of row 1; the z key's right inset of 4 matches the gap
      // after column 2 in the other rows.
      if (License.isGC3())
      {
        GridBagConstraints xConstraint = new GridBagConstraints();
        xConstraint.weighty = 1.0;
        xConstraint.gridx = 0;
        xConstraint.fill = GridBagConstraints.BOTH;
        xConstraint.gridy = 1;
        keyPanel.add(getXButton(), xConstraint);
        GridBagConstraints yConstraint = new GridBagConstraints();

        yConstraint.gridx = 1;
        yConstraint.fill = GridBagConstraints.BOTH;
        yConstraint.gridy = 1;
        keyPanel.add(getYButton(), yConstraint);
        GridBagConstraints zConstraint = new GridBagConstraints();
        zConstraint.gridx = 2;
        zConstraint.fill = GridBagConstraints.BOTH;
        zConstraint.gridy = 1;
        zConstraint.insets = new Insets(0, 0, 0, 4);
        keyPanel.add(getZButton(), zConstraint);

      }

      // Column 0 cells of rows 2 to 10 carry weighty 1.0, and GridBag gives each row the largest
      // weighty of its cells, so those rows share extra height equally while other cells leave it
      // at 0.
      cell0_2Constraints.weightx = .1;
      cell0_2Constraints.gridx = 0;
      cell0_2Constraints.fill = GridBagConstraints.BOTH;
      cell0_2Constraints.ipadx = 0;
      cell0_2Constraints.ipady = 0;
      cell0_2Constraints.weighty = 1.0;
      cell0_2Constraints.gridy = 2;

      cell1_2Constraints.gridx = 1;
      cell1_2Constraints.fill = GridBagConstraints.BOTH;
      cell1_2Constraints.weightx = .1;
      cell1_2Constraints.weighty = 0.0;
      cell1_2Constraints.gridy = 2;

      // A right inset of 4 on the column 2 and column 4 cells opens gaps that split the keys into
      // columns 0 to 2, columns 3 and 4, and the library columns.
      cell2_2Constraints.insets = new Insets(0, 0, 0, 4);
      cell2_2Constraints.gridx = 2;
      cell2_2Constraints.fill = GridBagConstraints.BOTH;
      cell2_2Constraints.weightx = .1;
      cell2_2Constraints.weighty = 0.0;
  
      cell2_2Constraints.gridy = 2;

      cell3_2Constraints.gridx = 3;
      cell3_2Constraints.fill = GridBagConstraints.BOTH;
      cell3_2Constraints.weightx = .1;
      cell3_2Constraints.weighty = 0.0;
      cell3_2Constraints.gridy = 2;
      cell4_2Constraints.insets = new Insets(0, 0, 0, 4);
      cell4_2Constraints.gridx = 4;
      cell4_2Constraints.fill = GridBagConstraints.BOTH;
      cell4_2Constraints.weightx = .1;
      cell4_2Constraints.weighty = 0.0;

      cell4_2Constraints.gridy = 2;

      cell0_4Constraints.gridx = 0;
      cell0_4Constraints.fill = GridBagConstraints.BOTH;
      cell0_4Constraints.weighty = 1.0;
      cell0_4Constraints.gridy = 4;
      cell1_4Constraints.gridx = 1;
      cell1_4Constraints.fill = GridBagConstraints.BOTH;
      cell1_4Constraints.weighty = 0.0;
      cell1_4Constraints.gridy = 4;
      cell2_4Constraints.insets = new Insets(0, 0, 0, 4);
      cell2_4Constraints.gridx = 2;
      cell2_4Constraints.fill = GridBagConstraints.BOTH;
      cell2_4Constraints.weighty = 0.0;
      cell2_4Constraints.gridy = 4;
      cell2_5Constraints.insets = new Insets(0, 0, 0, 4);
      cell2_5Constraints.gridx = 2;
      cell2_5Constraints.fill = GridBagConstraints.BOTH;
      cell2_5Constraints.gridy = 5;

      cell3_3Constraints.gridx = 3;
      cell3_3Constraints.fill = GridBagConstraints.BOTH;
      cell3_3Constraints.weightx = 0.0;
      cell3_3Constraints.weighty = 0.0;
      cell3_3Constraints.gridy = 3;
      cell4_3Constraints.insets = new Insets(0, 0, 0, 4);
      cell4_3Constraints.gridx = 4;
      cell4_3Constraints.fill = GridBagConstraints.BOTH;
      cell4_3Constraints.weightx = 0.0;
      cell4_3Constraints.weighty = 0.0;
      cell4_3Constraints.gridy = 3;
      cell0_3Constraints.gridx = 0;
      cell0_3Constraints.fill = GridBagConstraints.BOTH;
      cell0_3Constraints.weighty = 1.0;
      cell0_3Constraints.weightx = 0.0;
      cell0_3Constraints.gridy = 3;
      cell1_3Constraints.gridx = 1;
      cell1_3Constraints.fill = GridBagConstraints.BOTH;
      cell1_3Constraints.weightx = 0.0;
      cell1_3Constraints.weighty = 0.0;
      cell1_3Constraints.gridy = 3;
      cell2_3Constraints.insets = new Insets(0, 0, 0, 4);
      cell2_3Constraints.gridx = 2;
      cell2_3Constraints.fill = GridBagConstraints.BOTH;
      cell2_3Constraints.weightx = 0.0;
      cell2_3Constraints.weighty = 0.0;
      cell2_3Constraints.gridy = 3;  
      cell3_4Constraints.gridx = 3;
      cell3_4Constraints.fill = GridBagConstraints.BOTH;
      cell3_4Constraints.weighty = 0.0;
      cell3_4Constraints.gridy = 4;

      cell4_4Constraints.insets = new Insets(0, 0, 0, 4);
      cell4_4Constraints.gridx = 4;
      cell4_4Constraints.fill = GridBagConstraints.BOTH;
      cell4_4Constraints.weighty = 0.0;
      cell4_4Constraints.gridy = 4;

      // The fraction key spans columns 0 and 1, leaving column 2 of this row to atan2.
      cell0_5Constraints.gridx = 0;
      cell0_5Constraints.gridwidth = 2;
      cell0_5Constraints.fill = GridBagConstraints.BOTH;
      cell0_5Constraints.weighty = 1.0;
      cell0_5Constraints.gridy = 5;
      // A bottom inset of 4 along row 6 separates the function rows from the digit rows below it.
      cell0_6Constraints.insets = new Insets(0, 0, 4, 0);
      cell0_6Constraints.gridx = 0;
      cell0_6Constraints.fill = GridBagConstraints.BOTH;
      cell0_6Constraints.weighty = 1.0;
      cell0_6Constraints.gridy = 6;
      cell3_5Constraints.gridx = 3;
      cell3_5Constraints.fill = GridBagConstraints.BOTH;
      cell3_5Constraints.gridy = 5;

      cell4_5Constraints.insets = new Insets(0, 0, 0, 4);
      cell4_5Constraints.gridx = 4;
      cell4_5Constraints.fill = GridBagConstraints.BOTH;
      cell4_5Constraints.gridy = 5;


      cell2_6Constraints.insets = new Insets(0, 0, 4, 4);
      cell2_6Constraints.gridx = 2;
      cell2_6Constraints.gridwidth = 1;
      cell2_6Constraints.fill = GridBagConstraints.BOTH;
      cell2_6Constraints.weightx = 0.0;
      cell2_6Constraints.gridy = 6;
      
      cell1_6Constraints.insets = new Insets(0, 0, 4, 0);
      cell1_6Constraints.gridx = 1;
      cell1_6Constraints.fill = GridBagConstraints.BOTH;
      cell1_6Constraints.gridy = 6;

      cell3_6Constraints.insets = new Insets(0, 0, 4, 0);
      cell3_6Constraints.gridx = 3;
      cell3_6Constraints.fill = GridBagConstraints.BOTH;
      cell3_6Constraints.gridy = 6;
      cell4_6Constraints.insets = new Insets(0, 0, 4, 4);
      cell4_6Constraints.gridx = 4;
      cell4_6Constraints.fill = GridBagConstraints.BOTH;
      cell4_6Constraints.gridy = 6;
      cell3_10Constraints.gridx = 3;
      cell3_10Constraints.fill = GridBagConstraints.BOTH;
      cell3_10Constraints.gridy = 10;
      cell4_10Constraints.insets = new Insets(0, 0, 0, 4);
      cell4_10Constraints.gridx = 4;
      cell4_10Constraints.fill = GridBagConstraints.BOTH;
      cell4_10Constraints.gridy = 10;
      cell3_9Constraints.gridx = 3;
      cell3_9Constraints.fill = GridBagConstraints.BOTH;
      cell3_9Constraints.gridy = 9;
      cell4_9Constraints.insets = new Insets(0, 0, 0, 4);
      cell4_9Constraints.gridx = 4;
      cell4_9Constraints.fill = GridBagConstraints.BOTH;
      cell4_9Constraints.gridy = 9;

      cell3_8Constraints.gridx = 3;
      cell3_8Constraints.fill = GridBagConstraints.BOTH;
      cell3_8Constraints.gridy = 8;
      cell3_7Constraints.gridx = 3;
      cell3_7Constraints.fill = GridBagConstraints.BOTH;
      cell3_7Constraints.gridy = 7;
      cell4_7Constraints.insets = new Insets(0, 0, 0, 4);
      cell4_7Constraints.gridx = 4;
      cell4_7Constraints.fill = GridBagConstraints.BOTH;
      cell4_7Constraints.gridy = 7;
      cell4_8Constraints.insets = new Insets(0, 0, 0, 4);
      cell4_8Constraints.gridx = 4;
      cell4_8Constraints.fill = GridBagConstraints.BOTH;
      cell4_8Constraints.gridy = 8;

      cell0_9SecondConstraints.gridx = 0;
      cell0_9SecondConstraints.fill = GridBagConstraints.BOTH;
      cell0_9SecondConstraints.weighty = 1.0;
      cell0_9SecondConstraints.gridy = 9;
      cell1_9SecondConstraints.gridx = 1;
      cell1_9SecondConstraints.fill = GridBagConstraints.BOTH;
      cell1_9SecondConstraints.gridy = 9;
      cell2_9Constraints.insets = new Insets(0, 0, 0, 4);
      cell2_9Constraints.gridx = 2;
      cell2_9Constraints.fill = GridBagConstraints.BOTH;
      cell2_9Constraints.gridy = 9;
      cell0_8Constraints.gridx = 0;
      cell0_8Constraints.fill = GridBagConstraints.BOTH;
      cell0_8Constraints.weighty = 1.0;
      cell0_8Constraints.gridy = 8;
      cell1_8Constraints.gridx = 1;
      cell1_8Constraints.fill = GridBagConstraints.BOTH;
      cell1_8Constraints.gridy = 8;
      cell2_8Constraints.insets = new Insets(0, 0, 0, 4);
      cell2_8Constraints.gridx = 2;
      cell2_8Constraints.fill = GridBagConstraints.BOTH;
      cell2_8Constraints.gridy = 8;
      cell0_7Constraints.gridx = 0;
      cell0_7Constraints.fill = GridBagConstraints.BOTH;
      cell0_7Constraints.weighty = 1.0;
      cell0_7Constraints.gridy = 7;
      cell1_7Constraints.gridx = 1;
      cell1_7Constraints.fill = GridBagConstraints.BOTH;
      cell1_7Constraints.gridy = 7;
      cell2_7Constraints.insets = new Insets(0, 0, 0, 4);
      cell2_7Constraints.gridx = 2;
      cell2_7Constraints.fill = GridBagConstraints.BOTH;
      cell2_7Constraints.gridy = 7;
      cell1_9Constraints.gridx = 1;
      cell1_9Constraints.fill = GridBagConstraints.BOTH;
      cell1_9Constraints.insets = new Insets(1, 1, 1, 1);
      cell1_9Constraints.weighty = 1.0;
      cell1_9Constraints.gridy = 9;
      cell0_9Constraints.gridx = 0;
      cell0_9Constraints.fill = GridBagConstraints.BOTH;
      cell0_9Constraints.insets = new Insets(1, 1, 1, 1);
      cell0_9Constraints.gridy = 9;

      // Function rows: sin cos tan log ln in row 2, sinh cosh tanh √ rootn in row 3, asin acos
      // atan n! abs in row 4, fraction atan2 min max in row 5, and rand int round floor ceil in
      // row 6.
      keyPanel.add(getFuncButton(), cell0_2Constraints);
      keyPanel.add(getFuncButton1(), cell1_2Constraints);
      keyPanel.add(getFuncButton2(), cell2_2Constraints);
      keyPanel.add(getFuncButton3(), cell3_2Constraints);
      keyPanel.add(getFuncButton4(), cell4_2Constraints);
      keyPanel.add(getFuncButton5(), cell0_4Constraints);
      keyPanel.add(getFuncButton6(), cell1_4Constraints);
      keyPanel.add(getFuncButton7(), cell2_4Constraints);
      keyPanel.add(getFuncButton8(), cell2_5Constraints);
      keyPanel.add(getFuncButton9(), cell3_3Constraints);
      keyPanel.add(getFuncButton10(), cell4_3Constraints);
      keyPanel.add(getFuncButton11(), cell0_3Constraints);
      keyPanel.add(getFuncButton12(), cell1_3Constraints);
      keyPanel.add(getFuncButton13(), cell2_3Constraints);
      keyPanel.add(getFuncButton14(), cell3_4Constraints);
      keyPanel.add(getFuncButton15(), cell4_4Constraints);
  
      keyPanel.add(getFuncButton16(), cell0_5Constraints);
      keyPanel.add(getFuncButton17(), cell0_6Constraints);
      keyPanel.add(getFuncButton18(), cell3_5Constraints);
      keyPanel.add(getFuncButton19(), cell4_5Constraints);
      keyPanel.add(getFuncButton20(), cell2_6Constraints);
      keyPanel.add(getFuncButton21(), cell1_6Constraints);
      keyPanel.add(getFuncButton22(), cell3_6Constraints);
      keyPanel.add(getFuncButton23(), cell4_6Constraints);
      // Digit and operator rows: 7 8 9 ( ) in row 7, 4 5 6 ^ % in row 8, 1 2 3 × ÷ in row 9, and 0
      // . + − in row 10, where 0 spans two columns and is added further down with the dot.
      keyPanel.add(getFuncButton231(), cell3_10Constraints);
      keyPanel.add(getFuncButton232(), cell4_10Constraints);
      keyPanel.add(getFuncButton233(), cell3_9Constraints);
      keyPanel.add(getFuncButton234(), cell4_9Constraints);
      keyPanel.add(getFuncButton235(), cell3_8Constraints);
      keyPanel.add(getFuncButton236(), cell3_7Constraints);
      keyPanel.add(getFuncButton237(), cell4_7Constraints);
      keyPanel.add(getFuncButton2351(), cell4_8Constraints);
      keyPanel.add(getFuncButton24(), cell0_9SecondConstraints);
      keyPanel.add(getFuncButton25(), cell1_9SecondConstraints);
      keyPanel.add(getFuncButton26(), cell2_9Constraints);
      keyPanel.add(getFuncButton27(), cell0_8Constraints);
      keyPanel.add(getFuncButton28(), cell1_8Constraints);
      keyPanel.add(getFuncButton29(), cell2_8Constraints);
      keyPanel.add(getFuncButton30(), cell0_7Constraints);
      keyPanel.add(getFuncButton31(), cell1_7Constraints);
      keyPanel.add(getFuncButton32(), cell2_7Constraints);

      // The pi and e keys take columns 5 and 6 of row 2.
      GridBagConstraints cell5_2Constraints = new GridBagConstraints();
      cell5_2Constraints.gridx = 5;
      cell5_2Constraints.fill = GridBagConstraints.BOTH;
      cell5_2Constraints.weightx = LIBRARY_BUTTON_WEIGHTX;
      cell5_2Constraints.weighty = 0.0;
      cell5_2Constraints.gridy = 2;
      keyPanel.add(getFuncButton35(), cell5_2Constraints);
      GridBagConstraints eConstraint = new GridBagConstraints();
      eConstraint.gridx = 6;
      eConstraint.fill = GridBagConstraints.BOTH;
      eConstraint.weightx = LIBRARY_BUTTON_WEIGHTX;
      eConstraint.weighty = 0.0;
      eConstraint.gridy = 2;
      keyPanel.add(getFuncButton36(), eConstraint);

      // One constraints object is reused for every key in columns 5 and 6; this works because
      // GridBagLayout stores a copy, insets included, each time a component is added.
      GridBagConstraints shortcutConstraints = new GridBagConstraints();
      shortcutConstraints.gridx = 5;
      shortcutConstraints.fill = GridBagConstraints.BOTH;
      shortcutConstraints.weightx = 0.06;
      shortcutConstraints.weighty = 0.0;
      shortcutConstraints.gridy = 4;

      // The x and = keys in row 3 stay fixed: they get no customize listener and no entry in
      // shortcutButtons.
      JButton xLibraryButton = createLibraryFuncButton();
      xLibraryButton.setText("x");
      shortcutConstraints.gridx = 5;
      shortcutConstraints.gridy = 3;
      shortcutConstraints.insets.bottom = buttonSpace;
      keyPanel.add(xLibraryButton, shortcutConstraints);

      JButton equalsLibraryButton = createLibraryFuncButton();
      equalsLibraryButton.setText("=");
      shortcutConstraints.gridx = 6;
      shortcutConstraints.gridy = 3;
      shortcutConstraints.insets.bottom = buttonSpace;
      keyPanel.add(equalsLibraryButton, shortcutConstraints);

      // shortcut buttons occupy rows 4..10 in columns 5 and 6
      for (int row = FIX_ROWS; row <= 10; row++)
        for (int col = 5; col <= 6; col++)
        {
          shortcutConstraints.gridx = col;
          shortcutConstraints.gridy = row;

          // The slot's label comes from LibraryDB by slot row and column; a slot with no saved
          // function gets an empty label, which makes a plain click open the customize popup.
          JButton shortcutButton = createLibraryFuncButton();
          shortcutButton.addMouseListener(libraryFunctionButtonListener);
          // Replaces the magenta that createLibraryFuncButton gives, so shortcut keys differ in
          // color from the fixed x and = keys.
          shortcutButton.setForeground(new Color(204, 51, 255)); 

          shortcutButtons[row - FIX_ROWS][col - 5] =
              shortcutButton;

          String functionShortcut =
              LibraryDB.getInstance().getFunctionShortcut(
                  row - FIX_ROWS, col - 5);

          shortcutButton.setText(functionShortcut == null ? "" : functionShortcut);

          // Row 6 of the shortcut columns gets the same bottom gap of 4 as the function keys
          // beside it; other rows set it back because the constraints object is shared.
          if (row == 6)
            shortcutConstraints.insets.bottom = 4;
          else
            shortcutConstraints.insets.bottom = buttonSpace;

          keyPanel.add(shortcutButton, shortcutConstraints);
        }

      // update button widths
      for (int row = FIX_ROWS; row <= 10; row++)
        for (int col = 5; col <= 6; col++)
        {
          JButton shortcutButton =
              shortcutButtons[row - FIX_ROWS][col - 5];

          GridBagConstraints constraints =
              gridBagLayout.getConstraints(shortcutButton);
          // A label longer than two characters makes its key span both columns from column 5, and
          // z-order 0 paints it above the neighbor it now covers. For example a row 5, column 6
          // slot holding abs is re-added at gridx 5 with gridwidth 2 and hides the row 5, column 5
          // key, while a two-letter name such as ln keeps one column.
          if (shortcutButton.getText().length() > 2)
          {
            
            if (constraints.gridx == 6)
              constraints.gridx = 5;
            
            constraints.gridwidth = 2;

            keyPanel.setComponentZOrder(shortcutButton, 0);
            // addLayoutComponent replaces the stored constraints of a key already in the layout.
            gridBagLayout.addLayoutComponent(shortcutButton, constraints);

          }
        }

      // The arrow key's weighty of 1.0 gives row 1 the same share of extra height as the other
      // rows.
      GridBagConstraints jButtonConstraints = new GridBagConstraints();
      jButtonConstraints.gridx = 5;
      jButtonConstraints.gridwidth = 2;
      jButtonConstraints.fill = GridBagConstraints.BOTH;
      jButtonConstraints.weighty = 1.0;
      jButtonConstraints.gridy = 1;
      // The variable list fills column 7 from row 1 through row 10, with a left inset of 4 between
      // it and the keys.
      GridBagConstraints varScrollPaneConstraints = new GridBagConstraints();
      varScrollPaneConstraints.fill = GridBagConstraints.BOTH;
      varScrollPaneConstraints.gridy = 1;
      varScrollPaneConstraints.weightx = 0.1;
      varScrollPaneConstraints.gridheight = 10;
      varScrollPaneConstraints.insets = new Insets(0, 4, 0, 0);
      varScrollPaneConstraints.gridx = 7;
      GridBagConstraints anglePanelConstraints = new GridBagConstraints();
      anglePanelConstraints.insets = new Insets(0, 0, 0, 4);
      anglePanelConstraints.gridx = 0;
      anglePanelConstraints.fill = GridBagConstraints.BOTH;
      anglePanelConstraints.gridwidth = 5;
      anglePanelConstraints.gridy = 1;
      GridBagConstraints cell2_10Constraints = new GridBagConstraints();
      cell2_10Constraints.insets = new Insets(0, 0, 0, 4);
      cell2_10Constraints.gridx = 2;
      cell2_10Constraints.fill = GridBagConstraints.BOTH;
      cell2_10Constraints.gridy = 10;
      GridBagConstraints cell0_10Constraints = new GridBagConstraints();
      cell0_10Constraints.gridx = 0;
      cell0_10Constraints.gridwidth = 2;
      cell0_10Constraints.fill = GridBagConstraints.BOTH;
      cell0_10Constraints.weighty = 1.0;
      cell0_10Constraints.gridy = 10;

      keyPanel.add(getJButton(), jButtonConstraints);
      keyPanel.add(getVarScrollPane(), varScrollPaneConstraints);
      // The option strip spans columns 0 to 4 of row 1 and is created only here, so anglePanel and
      // its controls stay null without License.isSMC().
      if (License.isSMC())
        keyPanel.add(getAnglePanel(), anglePanelConstraints);
      keyPanel.add(getFuncButton33(), cell2_10Constraints);
      keyPanel.add(getFuncButton34(), cell0_10Constraints);

      // Hides the variable list when the grid is narrower than 320 pixels, or 345 outside Windows,
      // and otherwise sets its column weight to the width beyond that line divided by 600: a
      // 620-pixel grid on Windows gives (620 - 320) / 600 = 0.5, and a width exactly on the line
      // gives 0.
      keyPanel.addComponentListener(new ComponentAdapter()
      {
        @Override
        public void componentResized(ComponentEvent e)
        {
          double w = keyPanel.getSize().getWidth();
          int visibilityLine = 320;
          if (!License.isWinOS())
            visibilityLine += 25;
          if (w < visibilityLine)
          {
            varScrollPane.setVisible(false);
          }
          else
          {
            if (!varScrollPane.isVisible())
            {
              varScrollPane.setVisible(true);
            }
            GridBagConstraints con = gridBagLayout.getConstraints(varScrollPane);
            double wx = (w - visibilityLine) / 600;
            con.weightx = Math.max(0, wx);
            gridBagLayout.setConstraints(varScrollPane, con);

          }

          // updateUI reinstalls the look-and-feel delegate of this panel and of keyPanel, which
          // revalidates both so the new visibility and weight take effect.
          updateUI();
          keyPanel.updateUI();
        }

      });

    }
    
    return keyPanel;
  }

  /**
   * Shared by every JButton on the grid: turns the clicked key's label into expression text and
   * inserts it into the current equation panel, doing nothing when FunctionManager has no current
   * panel.
   */
  ActionListener actionListener = new ActionListener()
  {
    public void actionPerformed(java.awt.event.ActionEvent e)
    {
      if ((e.getModifiers() & ActionEvent.CTRL_MASK) != 0)
        return; // ctrl-clicks are used to customize shortcut keys

      if (FunctionManager.getInstance().getCurrentEqPanel() != null)
      {
        String func = ((JButton) e.getSource()).getText();


        // Names found in MathExpression.FUNCTIONS get an opening parenthesis, except √, which
        // takes its operand directly: sin inserts sin( and √ inserts √.
        if (MathExpression.FUNCTIONS.get(func) != null)
        { // built-in function
          if (!func.equals("√")) // no parenthesis for square root
            func += "(";
        }
        else
        { // check if library function needs parenthesis
          // A library function gets a parenthesis only when its definition text has a ( before its
          // first =: f(x)=x^2 has ( at 1 and = at 4, so f inserts f(, while a definition with no
          // (, or with no = at all, leaves the name bare.
          LibraryInfo info = LibraryDB.getInstance().getFunction(func);
          if (info != null)
          {
            int indexOfBracket = info.getFunctions().indexOf('(');         
            if (indexOfBracket != -1 && indexOfBracket < info.getFunctions().indexOf('='))
              func += "(";
          }
        }

        // Display labels become the text the expression uses: the three operator glyphs become -,
        // * and /, n! becomes !, and the <- label shown on Linux becomes the same ← inserted on
        // other systems.
        if (func.equals(SUBTRACT_OP)) 
          func = "-";
        else if (func.equals(MULT_OP)) 
          func = "*";
        else if (func.equals(DIV_OP)) 
          func = "/";
        else if (func.equals("n!"))
          func = "!";
        else if (func.equals("<-"))
          func = "←";

        // Only the translated text is inserted; the key's label stays as it is.
        FunctionManager.getInstance().getCurrentEqPanel()
            .insertText(func);
      }
    }
  };

  /**
   * Shows help for a key in description while the pointer is over it and restores the earlier text
   * when it leaves; orgDescription holds the text to restore and des the help on show, which is
   * null between hovers.
   */
  MouseAdapter keyHelpListener = new MouseAdapter()
  {
    String orgDescription = null;
    String des = null;

    @Override
    public void mouseEntered(MouseEvent e)
    {
      // Saves the text to restore only at the start of a hover, while des is still null from the
      // last exit.
      if (des == null)
        orgDescription = description.getText();
 
      String txt = ((JButton) e.getSource()).getText();
      // Built-in keys get fixed help matched on their label; any label not listed here falls
      // through to the LibraryDB lookup.
      if (txt.equals("sin"))
        des = "Sine: sin(v), where v is the value of angle in radians.\nExample: sin(3.14), sin(x)";
      else if (txt.equals("cos"))
        des = "Cosine: cos(v), where v is the value of angle in radians.\nExample: cos(3.14), cos(x)";
      else if (txt.equals("tan"))
        des = "Tangent: tan(v), where v is the value of angle in radians.\nExample: tan(3.14), tan(x)";
      else if (txt.equals("sinh"))
        des = "Hyperbolic Sine: sinh(v), where v is the value of hyperbolic angle in radians.\nExample: sinh(3.14), sinh(x)";
      else if (txt.equals("cosh"))
        des = "Hyperbolic Cosine: cosh(v), where v is the value of hyperbolic angle in radians.\nExample: cosh(3.14), cosh(x)";
      else if (txt.equals("tanh"))
        des = "Hyperbolic Tangent: tanh(v), where v is the value of hyperbolic angle in radians.\nExample: tanh(3.14), tanh(x)";
      else if (txt.equals("asin"))
        des = "Arcsine: asin(v), where v is a value in [-1,+1] range.\nExample: asin(-0.5), asin(x)";
      else if (txt.equals("acos"))
        des = "Arccosine: acos(v), where v is a value in [-1,+1] range.\nExample: acos(-0.5), acos(x)";
      else if (txt.equals("atan"))
        des = "Arctangent: atan(v), where v is a value in [-1,+1] range.\nExample: atan(-0.5), atan(x)";
      else if (txt.equals("atan2"))
        des = "Arctangent: atan2(v1,v2) is same as atan(v1/v2) but it returns the correct angle for -Pi to +Pi range.\nExample: atan2(2,-3), atan2(x,-2)";
      else if (txt.equals("fraction"))
        des = "fraction(v) returns only the fraction part of the decimal value v. \nExample: fraction(110.025) -> returns 0.025";
      else if (txt.equals("rand"))
        des = "rand() returns a random number in the [0.0,1.0] range.\nExample: rand() -> may return 0.12512615";
      else if (txt.equals("round"))
        des = "round(v) returns closes integer to decimal value v.\nExample: round(5.623) -> returns 6.0";
      else if (txt.equals("int"))
        des = "int(v) returns only the integer part of the decimal value v.\nExample: int(5.623) -> returns 5.0";
      else if (txt.equals("min"))
        des = "min(v1,v2) returns the smallest of values v1 and v2.\nExample: min(5,8), min(x, 10)";
      else if (txt.equals("max"))
        des = "max(v1,v2) returns the largest of values v1 and v2.\nExample: max(5,8), max(x, 10)";
      else if (txt.equals("log"))
        des = "log(v) returns the logarithm base 10 of value v.\nExample: log(125.2), log(x)";
      else if (txt.equals("ln"))
        des = "ln(v) returns the logarithm base e of value v.\nExample: ln(125.2), ln(x)";
      else if (txt.equals("√"))
        des = "√v returns the squared root of value v.\nExample: √25 -> returns 5";
      else if (txt.equals("rootn"))
        des = "rootn(n,v) returns the root base n of value v.\nExample: rootn(3,-8) -> returns -2";
      else if (txt.equals("n!"))
        des = "n! returns the factorial of n.\nExample: 5! -> returns 120";
      else if (txt.equals("abs"))
        des = "abs(v) returns the absolute value of v.\nExample: abs(-4.5), abs(x)";
      else if (txt.equals("ceil"))
        des = "ceil(v) returns the rounded up integer of decimal value v.\nExample: ceil(5.01) -> returns 6.0";
      else if (txt.equals("floor"))
        des = "floor(v) returns the rounded down integer of decimal value v.\nExample: floor(5.99) -> returns 5.0";
      else if (txt.equals("^"))
        des = "x^y raises x to the power of y and returns the result.\nExample: 3^2 -> returns 9";
      else if (txt.equals(MULT_OP))
        des = "x*y multiplies x by y and returns the result.\nExample: 3*2 -> returns 6";
      else if (txt.equals(DIV_OP))
        des = "x/y divides x by y and returns the result.\nExample: 3/2 -> returns 1.5";

      else
      {
        // The help for a library function is its definition up to, but not including, the first =
        // followed by its stored description on a new line.
        LibraryInfo info = LibraryDB.getInstance().getFunction(txt);
        if (info != null)
          des =
              info.getFunctions().subSequence(0, info.getFunctions().indexOf('=')) + "\n"
                  + info.getDescription();
      }

      // A key without help shows its own label, and an empty help text is handled the same way.
      if (des == null || des.equals(""))
        des = txt;
      description.setText(des);
      // Moves the caret to the start so the area shows the help from its beginning.
      description.setCaretPosition(0);
    }

    @Override
    public void mouseExited(MouseEvent e)
    {
      // If the text changed during the hover, for example by other code writing to the area, the
      // new text becomes the one restored instead of the saved one.
      String currtext = description.getText();
      if (!currtext.equals(des))
        orgDescription = currtext;

      description.setText(orgDescription);
      // Clearing des lets the next mouseEntered save the text again.
      des = null;
    }

  };

  /**
   * This method initializes funcButton
   * 
   * @return JButton
   */
  private JButton getFuncButton()
  {
    // Like every key getter here, creates the key on the first call and returns it afterwards; the
    // label set here is what actionListener inserts and keyHelpListener matches, so changing it
    // changes both.
    if (funcButton == null)
    {
      funcButton = new JButton();
      funcButton.setText("sin");
      funcButton.setForeground(Color.blue);
    }
    return funcButton;
  }

  /**
   * This method initializes funcButton1
   * 
   * @return JButton
   */
  private JButton getFuncButton1()
  {
    if (funcButton1 == null)
    {
      funcButton1 = new JButton();
      funcButton1.setText("cos");
      funcButton1.setForeground(Color.blue);
    }
    return funcButton1;
  }

  /**
   * This method initializes funcButton2
   * 
   * @return JButton
   */
  private JButton getFuncButton2()
  {
    if (funcButton2 == null)
    {
      funcButton2 = new JButton();
      funcButton2.setText("tan");
      funcButton2.setForeground(Color.blue);
    }
    return funcButton2;
  }

  /**
   * This method initializes funcButton3
   * 
   * @return JButton
   */
  private JButton getFuncButton3()
  {
    if (funcButton3 == null)
    {
      funcButton3 = new JButton();
      funcButton3.setText("log");
      funcButton3.setForeground(new Color(255, 51, 51));
    }
    return funcButton3;
  }

  /**
   * This method initializes funcButton4
   * 
   * @return JButton
   */
  private JButton getFuncButton4()
  {
    if (funcButton4 == null)
    {
      funcButton4 = new JButton();
      funcButton4.setText("ln");
      funcButton4.setForeground(new Color(255, 51, 51));
    }
    return funcButton4;
  }

  /**
   * This method initializes funcButton5
   * 
   * @return JButton
   */
  private JButton getFuncButton5()
  {
    if (funcButton5 == null)
    {
      funcButton5 = new JButton();
      funcButton5.setText("asin");
      funcButton5.setForeground(Color.blue);
    }
    return funcButton5;
  }

  /**
   * This method initializes funcButton6
   * 
   * @return JButton
   */
  private JButton getFuncButton6()
  {
    if (funcButton6 == null)
    {
      funcButton6 = new JButton();
      funcButton6.setText("acos");
      funcButton6.setForeground(Color.blue);
    }
    return funcButton6;
  }

  /**
   * This method initializes funcButton7
   * 
   * @return JButton
   */
  private JButton getFuncButton7()
  {
    if (funcButton7 == null)
    {
      funcButton7 = new JButton();
      funcButton7.setText("atan");
      funcButton7.setForeground(Color.blue);
    }
    return funcButton7;
  }

  /**
   * This method initializes funcButton8
   * 
   * @return JButton
   */
  private JButton getFuncButton8()
  {
    if (funcButton8 == null)
    {
      funcButton8 = new JButton();
      funcButton8.setText("atan2");

      funcButton8.setForeground(Color.blue);

    }
    return funcButton8;
  }

  /**
   * This method initializes funcButton9
   * 
   * @return JButton
   */
  private JButton getFuncButton9()
  {
    if (funcButton9 == null)
    {
      funcButton9 = new JButton();
      funcButton9.setText("√");
      funcButton9.setForeground(new Color(255, 51, 51));
      funcButton9.setToolTipText("Ctrl+r");
    }
    return funcButton9;
  }

  /**
   * This method initializes funcButton10
   * 
   * @return JButton
   */
  private JButton getFuncButton10()
  {
    if (funcButton10 == null)
    {
      funcButton10 = new JButton();
      funcButton10.setText("rootn");

      funcButton10.setForeground(new Color(255, 51, 51));

    }
    return funcButton10;
  }

  /**
   * This method initializes funcButton11
   * 
   * @return JButton
   */
  private JButton getFuncButton11()
  {
    if (funcButton11 == null)
    {
      funcButton11 = new JButton();
      funcButton11.setText("sinh");
      funcButton11.setForeground(Color.blue);
    }
    return funcButton11;
  }

  /**
   * This method initializes funcButton12
   * 
   * @return JButton
   */
  private JButton getFuncButton12()
  {
    if (funcButton12 == null)
    {
      funcButton12 = new JButton();
      funcButton12.setText("cosh");
      funcButton12.setForeground(Color.blue);
    }
    return funcButton12;
  }

  /**
   * This method initializes funcButton13
   * 
   * @return JButton
   */
  private JButton getFuncButton13()
  {
    if (funcButton13 == null)
    {
      funcButton13 = new JButton();
      funcButton13.setText("tanh");
      funcButton13.setForeground(Color.blue);
    }
    return funcButton13;
  }

  /**
   * This method initializes funcButton14
   * 
   * @return JButton
   */
  private JButton getFuncButton14()
  {
    if (funcButton14 == null)
    {
      funcButton14 = new JButton();
      // actionListener inserts ! for this key, so the label and the inserted text differ.
      funcButton14.setText("n!");
      funcButton14.setForeground(new Color(255, 51, 51));
    }
    return funcButton14;
  }

  /**
   * This method initializes funcButton15
   * 
   * @return JButton
   */
  private JButton getFuncButton15()
  {
    if (funcButton15 == null)
    {
      funcButton15 = new JButton();
      funcButton15.setText("abs");
      funcButton15.setForeground(new Color(255, 51, 51));
    }
    return funcButton15;
  }

  /**
   * This method initializes funcButton16
   * 
   * @return JButton
   */
  private JButton getFuncButton16()
  {
    if (funcButton16 == null)
    {
      funcButton16 = new JButton();
      funcButton16.setText("fraction");

      funcButton16.setForeground(new Color(0, 102, 0));

    }
    return funcButton16;
  }

  /**
   * This method initializes funcButton17
   * 
   * @return JButton
   */
  private JButton getFuncButton17()
  {
    if (funcButton17 == null)
    {
      funcButton17 = new JButton();
      funcButton17.setText("rand");

      funcButton17.setForeground(new Color(0, 102, 0));

    }
    return funcButton17;
  }

  /**
   * This method initializes funcButton18
   * 
   * @return JButton
   */
  private JButton getFuncButton18()
  {
    if (funcButton18 == null)
    {
      funcButton18 = new JButton();
      funcButton18.setText("min");

      funcButton18.setForeground(new Color(0, 102, 0));

    }
    return funcButton18;
  }

  /**
   * This method initializes funcButton19
   * 
   * @return JButton
   */
  private JButton getFuncButton19()
  {
    if (funcButton19 == null)
    {
      funcButton19 = new JButton();
      funcButton19.setText("max");

      funcButton19.setForeground(new Color(0, 102, 0));

    }
    return funcButton19;
  }

  /**
   * This method initializes funcButton20
   * 
   * @return JButton
   */
  private JButton getFuncButton20()
  {
    if (funcButton20 == null)
    {
      funcButton20 = new JButton();
      funcButton20.setText("round");

      funcButton20.setForeground(new Color(0, 102, 0));

    }
    return funcButton20;
  }

  /**
   * This method initializes funcButton21
   * 
   * @return JButton
   */
  private JButton getFuncButton21()
  {
    if (funcButton21 == null)
    {
      funcButton21 = new JButton();
      funcButton21.setText("int");

      funcButton21.setForeground(new Color(0, 102, 0));

    }
    return funcButton21;
  }

  /**
   * This method initializes funcButton22
   * 
   * @return JButton
   */
  private JButton getFuncButton22()
  {
    if (funcButton22 == null)
    {
      funcButton22 = new JButton();
      funcButton22.setText("floor");

      funcButton22.setForeground(new Color(0, 102, 0));

    }
    return funcButton22;
  }

  /**
   * This method initializes funcButton23
   * 
   * @return JButton
   */
  private JButton getFuncButton23()
  {
    if (funcButton23 == null)
    {
      funcButton23 = new JButton();
      funcButton23.setText("ceil");

      funcButton23.setForeground(new Color(0, 102, 0));

    }
    return funcButton23;
  }

  /**
   * This method initializes funcButton231
   * 
   * @return JButton
   */
  private JButton getFuncButton231()
  {
    if (funcButton231 == null)
    {
      funcButton231 = new JButton();
      funcButton231.setText("+");
  
      funcButton231.setForeground(Color.black);

    }
    return funcButton231;
  }

  /**
   * This method initializes funcButton232
   * 
   * @return JButton
   */
  private JButton getFuncButton232()
  {
    if (funcButton232 == null)
    {
      funcButton232 = new JButton();
      // The key shows the minus glyph while actionListener inserts - in its place.
      funcButton232.setText(SUBTRACT_OP);
    
      funcButton232.setForeground(Color.black);

    }
    return funcButton232;
  }

  /**
   * This method initializes funcButton233
   * 
   * @return JButton
   */
  private JButton getFuncButton233()
  {
    if (funcButton233 == null)
    {
      funcButton233 = new JButton();
      Font font = funcButton233.getFont();
      // Look-and-feel setting 2 makes × bold here, and initialize leaves it bold since × is among
      // the single-character keys whose style it keeps.
      if (Config.getInstance().getLookAndFeel() == 2)
        funcButton233.setFont(new Font(font.getFontName(), Font.BOLD,
          font.getSize()));
      funcButton233.setText(MULT_OP);

      
      funcButton233.setForeground(Color.black);

    }
    return funcButton233;
  }

  /**
   * This method initializes funcButton234
   * 
   * @return JButton
   */
  private JButton getFuncButton234()
  {
    if (funcButton234 == null)
    {
      funcButton234 = new JButton();
      Font font = funcButton234.getFont();
      // Same rule as the × key: bold under look-and-feel setting 2, and kept that way by
      // initialize.
      if (Config.getInstance().getLookAndFeel() == 2)
        funcButton234.setFont(new Font(font.getFontName(), Font.BOLD,
          font.getSize()));
      funcButton234.setText(DIV_OP);

      funcButton234.setForeground(Color.black);

    }
    return funcButton234;
  }

  /**
   * This method initializes funcButton235
   * 
   * @return JButton
   */
  private JButton getFuncButton235()
  {
    if (funcButton235 == null)
    {
      funcButton235 = new JButton();
      funcButton235.setText("^");
      
      funcButton235.setForeground(Color.black);

    }
    return funcButton235;
  }

  /**
   * This method initializes funcButton236
   * 
   * @return JButton
   */
  private JButton getFuncButton236()
  {
    if (funcButton236 == null)
    {
      funcButton236 = new JButton();
      funcButton236.setText("(");
    
      funcButton236.setForeground(Color.black);

    }
    return funcButton236;
  }

  /**
   * This method initializes funcButton237
   * 
   * @return JButton
   */
  private JButton getFuncButton237()
  {
    if (funcButton237 == null)
    {
      funcButton237 = new JButton();
      funcButton237.setText(")");
    
      funcButton237.setForeground(Color.black);

    }
    return funcButton237;
  }

  /**
   * This method initializes funcButton2351
   * 
   * @return JButton
   */
  private JButton getFuncButton2351()
  {
    if (funcButton2351 == null)
    {
      funcButton2351 = new JButton();
      // % is not among the characters initialize keeps, so this key ends up plain.
      funcButton2351.setText("%");
      
      funcButton2351.setForeground(Color.black);

    }
    return funcButton2351;
  }

  /**
   * This method initializes funcButton24
   * 
   * @return JButton
   */
  private JButton getFuncButton24()
  {
    if (funcButton24 == null)
    {
      funcButton24 = new JButton();
      funcButton24.setText("1");
     
      funcButton24.setForeground(Color.black);

    }
    return funcButton24;
  }

  /**
   * This method initializes funcButton25
   * 
   * @return JButton
   */
  private JButton getFuncButton25()
  {
    if (funcButton25 == null)
    {
      funcButton25 = new JButton();
      funcButton25.setText("2");
     
      funcButton25.setForeground(Color.black);

    }
    return funcButton25;
  }

  /**
   * This method initializes funcButton26
   * 
   * @return JButton
   */
  private JButton getFuncButton26()
  {
    if (funcButton26 == null)
    {
      funcButton26 = new JButton();
      funcButton26.setText("3");
     
      funcButton26.setForeground(Color.black);

    }
    return funcButton26;
  }

  /**
   * This method initializes funcButton27
   * 
   * @return JButton
   */
  private JButton getFuncButton27()
  {
    if (funcButton27 == null)
    {
      funcButton27 = new JButton();
      funcButton27.setText("4");
  
      funcButton27.setForeground(Color.black);

    }
    return funcButton27;
  }

  /**
   * This method initializes funcButton28
   * 
   * @return JButton
   */
  private JButton getFuncButton28()
  {
    if (funcButton28 == null)
    {
      funcButton28 = new JButton();
      funcButton28.setText("5");
      
      funcButton28.setForeground(Color.black);

    }
    return funcButton28;
  }

  /**
   * This method initializes funcButton29
   * 
   * @return JButton
   */
  private JButton getFuncButton29()
  {
    if (funcButton29 == null)
    {
      funcButton29 = new JButton();
      funcButton29.setText("6");

      funcButton29.setForeground(Color.black);

    }
    return funcButton29;
  }

  /**
   * This method initializes funcButton30
   * 
   * @return JButton
   */
  private JButton getFuncButton30()
  {
    if (funcButton30 == null)
    {
      funcButton30 = new JButton();
      funcButton30.setText("7");
     
      funcButton30.setForeground(Color.black);

    }
    return funcButton30;
  }

  /**
   * This method initializes funcButton31
   * 
   * @return JButton
   */
  private JButton getFuncButton31()
  {
    if (funcButton31 == null)
    {
      funcButton31 = new JButton();
      funcButton31.setText("8");

      funcButton31.setForeground(Color.black);

    }
    return funcButton31;
  }

  /**
   * This method initializes funcButton32
   * 
   * @return JButton
   */
  private JButton getFuncButton32()
  {
    if (funcButton32 == null)
    {
      funcButton32 = new JButton();
      funcButton32.setText("9");

      funcButton32.setForeground(Color.black);

    }
    return funcButton32;
  }

  /**
   * This method initializes funcButton33
   * 
   * @return JButton
   */
  private JButton getFuncButton33()
  {
    if (funcButton33 == null)
    {
      funcButton33 = new JButton();
      Font font = funcButton33.getFont();
      // The dot is always bold here, and initialize keeps that style because . is in its list.
      funcButton33.setFont(new Font(font.getFontName(), Font.BOLD,
          font.getSize()));
      funcButton33.setText(".");
 
      funcButton33.setForeground(Color.black);

    }
    return funcButton33;
  }

  /**
   * This method initializes funcButton34
   * 
   * @return JButton
   */
  private JButton getFuncButton34()
  {
    if (funcButton34 == null)
    {
      funcButton34 = new JButton();
      funcButton34.setText("0");
    
      funcButton34.setForeground(Color.black);

    }
    return funcButton34;
  }

  /**
   * This method initializes funcButton35
   * 
   * @return JButton
   */
  private JButton getFuncButton35()
  {
    if (funcButton35 == null)
    {
      funcButton35 = new JButton();
      funcButton35.setText("pi");

      funcButton35.setForeground(Color.magenta);

    }
    return funcButton35;
  }

  /**
   * This method initializes funcButton36
   * 
   * @return JButton
   */
  private JButton getFuncButton36()
  {
    if (funcButton36 == null)
    {
      funcButton36 = new JButton();
      funcButton36.setText("e");

      funcButton36.setForeground(Color.magenta);

    }
    return funcButton36;
  }

  /**
   * Base for the x, = and shortcut keys in columns 5 and 6: magenta text, and opaque so the button
   * paints its whole background.
   */
  private JButton createLibraryFuncButton()
  {
    JButton button = new JButton();
    button.setForeground(Color.magenta);

    button.setOpaque(true);
    return button;
  }

  /**
   * Variable keys are created on demand even when License.isGC3() did not put them on the grid, so
   * setVariablesKeys can always reach them.
   */
  private JButton getXButton()
  {
    if (xButton == null)
    {
      xButton = new JButton();
      xButton.setText("x");

      xButton.setToolTipText("Ctrl+1");

    }
    return xButton;
  }

  private JButton getYButton()
  {
    if (yButton == null)
    {
      yButton = new JButton();
      yButton.setText("y");

      yButton.setToolTipText("Ctrl+2");

    }
    return yButton;
  }

  /**
   * This method initializes jButton
   * 
   * @return JButton
   */
  private JButton getJButton()
  {
    if (jButton == null)
    {
      jButton = new JButton();
      // On Linux the key shows <-, which actionListener turns into ←; elsewhere it shows ← at 18
      // points, in the Dialog font on Windows with look-and-feel setting 0. initialize later
      // resets its style to plain but keeps the 18-point size.
      if (License.isLinuxOS())
        jButton.setText("<-");
      else
      {
        jButton.setText("←");
        String fontName = jButton.getFont().getFontName();
        if (License.isWinOS() && Config.getInstance().getLookAndFeel() == 0)
          fontName = "Dialog";
        jButton.setFont(new Font(fontName, Font.PLAIN, 18));
      }
    }
    return jButton;
  }

  /**
   * Fills the list with every name in Evaluator's variable and function tables; a name present in
   * both tables appears twice. The tables are read only at call time, so the list changes only
   * when this is called again.
   */
  public void updateVarList()
  {

    // A Vector is built because JList.setListData accepts one directly.
    Vector<String> v = new Vector<String>();
    for (String s : Evaluator.getInstance().getVarTable().keySet())
    {
      v.add(s);
    }

    for (String s : Evaluator.getInstance().getFuncTable().keySet())
    {
      v.add(s);
    }

    // Natural String order goes by character code, so uppercase names sort before lowercase: B
    // comes before a.
    Collections.sort(v);
    varList.removeAll();
    // setListData replaces the list's whole model with these names.
    varList.setListData(v);
  }

  /**
   * This method initializes varScrollPane
   * 
   * @return JScrollPane
   */
  private JScrollPane getVarScrollPane()
  {
    if (varScrollPane == null)
    {
      varScrollPane = new JScrollPane();

      varScrollPane
          .setVerticalScrollBarPolicy(javax.swing.JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
      // The fixed 30-pixel preferred and minimum widths leave the column's extra width to the
      // weight set by the resize listener.
      varScrollPane.setPreferredSize(new Dimension(30, 0));

      varScrollPane.setMinimumSize(new Dimension(30, 0));

      varScrollPane.setViewportView(getVarList());

      varScrollPane
          .setHorizontalScrollBarPolicy(javax.swing.JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
    }
    return varScrollPane;
  }

  private JList<String> getVarList()
  {
    if (varList == null)
    {
      varList = new JList<String>();
      // A double click inserts the selected name into the current equation panel; nothing happens
      // with no selection or no current panel.
      varList.addMouseListener(new MouseAdapter()
      {
        @Override
        public void mouseClicked(MouseEvent e)
        {
          if (e.getClickCount() >= 2)
          {
            String s = varList.getSelectedValue();
            if (s != null && FunctionManager.getInstance().getCurrentEqPanel() != null)
            {
              FunctionManager.getInstance().getCurrentEqPanel().insertText(s);
            }
          }
        }
      });
    }
    return varList;
  }

  /**
   * This method initializes anglePanel
   * 
   * @return JPanel
   */
  private JPanel getAnglePanel()
  {
    if (anglePanel == null)
    {
      anglePanel = new JPanel();
      // Lays out Deg, Rad, Grad and Fraction left to right in that order.
      anglePanel.setLayout(new BoxLayout(anglePanel, BoxLayout.X_AXIS));

      anglePanel.add(getDegreeRadioButton(), null);
      anglePanel.add(getRadianRadioButton(), null);
      anglePanel.add(getGradianRadioButton(), null);
      anglePanel.add(getFractionCheckBox(), null);
    }
    return anglePanel;
  }

  /**
   * This method initializes degreeRadioButton
   * 
   * @return JRadioButton
   */
  private JRadioButton getDegreeRadioButton()
  {
    if (degreeRadioButton == null)
    {
      degreeRadioButton = new JRadioButton();
      // Joining angleGroup keeps this button exclusive with Rad and Grad.
      angleGroup.add(degreeRadioButton);
      degreeRadioButton.setText("Deg");

      degreeRadioButton.setToolTipText("Degrees");
      // Pins the preferred size to the minimum so the strip asks for no more width than its
      // controls need.
      degreeRadioButton.setPreferredSize(degreeRadioButton.getMinimumSize());

      degreeRadioButton.setFocusable(false);

      // Acts only on becoming selected, since deselecting one button of the group also fires an
      // item event; it stores angle unit 2 and notifies DialogListeners.
      degreeRadioButton.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          if (degreeRadioButton.isSelected())
          {
            Config.getInstance().setAngleUnit(2);
            fireDialogEvent(new DialogEvent(this));
          }
        }
      });

    }
    return degreeRadioButton;
  }

  /**
   * This method initializes radianRadioButton
   * 
   * @return JRadioButton
   */
  private JRadioButton getRadianRadioButton()
  {
    if (radianRadioButton == null)
    {
      radianRadioButton = new JRadioButton();
      angleGroup.add(radianRadioButton);
      radianRadioButton.setText("Rad");

      radianRadioButton.setToolTipText("Radians");
      radianRadioButton.setPreferredSize(radianRadioButton.getMinimumSize());

      radianRadioButton.setFocusable(false);

      radianRadioButton.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          // Stores angle unit 1 only when this button becomes selected, ignoring the event fired
          // as it is deselected.
          if (radianRadioButton.isSelected())
          {
            Config.getInstance().setAngleUnit(1);
            fireDialogEvent(new DialogEvent(this));

          }
        }
      });

    }
    return radianRadioButton;
  }

  /**
   * This method initializes zButton
   * 
   * @return JButton
   */
  private JButton getZButton()
  {
    if (zButton == null)
    {
      zButton = new JButton();
      zButton.setText("z");

      zButton.setToolTipText("Ctrl+3");

    }
    return zButton;
  }

  /**
   * This method initializes gradianRadioButton
   * 
   * @return JRadioButton
   */
  private JRadioButton getGradianRadioButton()
  {
    if (gradianRadioButton == null)
    {
      gradianRadioButton = new JRadioButton();
      angleGroup.add(gradianRadioButton);
      gradianRadioButton.setText("Grad");

      gradianRadioButton.setToolTipText("Gradians");
      gradianRadioButton.setPreferredSize(gradianRadioButton.getMinimumSize());
      gradianRadioButton.setFocusable(false);

      gradianRadioButton.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          // Stores angle unit 3 only when this button becomes selected, ignoring the event fired
          // as it is deselected.
          if (gradianRadioButton.isSelected())
          {
            Config.getInstance().setAngleUnit(3);
            fireDialogEvent(new DialogEvent(this));

          }
        }
      });

    }
    return gradianRadioButton;
  }

  /**
   * This method initializes fractionCheckBox
   * 
   * @return JCheckBox
   */
  private JCheckBox getFractionCheckBox()
  {
    if (fractionCheckBox == null)
    {
      fractionCheckBox = new JCheckBox();
      fractionCheckBox.setText("Fraction");

      fractionCheckBox.setToolTipText("Show result in fraction form like 3/4");
      fractionCheckBox.setPreferredSize(fractionCheckBox.getMinimumSize());
      fractionCheckBox.setFocusable(false);
      // Each toggle writes the flag to Config and calls updateMathLibrary before DialogListeners
      // are notified, so listeners run after the new state is in place.
      fractionCheckBox.addItemListener(new ItemListener()
      {
        public void itemStateChanged(ItemEvent e)
        {
          Config.getInstance().setFraction(fractionCheckBox.isSelected());
          Config.getInstance().updateMathLibrary();
          fireDialogEvent(new DialogEvent(this));
        }
      });

    }
    return fractionCheckBox;
  }

  /**
   * Labels the x, y and z keys with the first three names and hides each key with no name: for
   * {"a", "b"} x shows a, y shows b and z is hidden, and names after the third are ignored. The
   * labels are what a click on these keys inserts.
   */
  public void setVariablesKeys(String[] vars)
  {
    int i = 0;
    if (vars.length > i)
    {
      getXButton().setText(vars[i]);
      getXButton().setVisible(true);
    }
    else
      getXButton().setVisible(false);
    i = 1;
    if (vars.length > i)
    {
      getYButton().setText(vars[i]);
      getYButton().setVisible(true);
    }
    else
      getYButton().setVisible(false);
    i = 2;
    if (vars.length > i)
    {
      getZButton().setText(vars[i]);
      getZButton().setVisible(true);
    }
    else
      getZButton().setVisible(false);
  }

  /**
   * Has to be called before the pointer enters any key, since keyHelpListener reads and writes
   * this area.
   */
  public void setResultTextArea(JTextArea resultTextArea)
  {
    description = resultTextArea;
  }

  /**
   * @param mouseEvent
   */
  private void showCustomizeShortkeyPopup(MouseEvent mouseEvent)
  {
    // Builds a fresh popup on every call from all library functions in LibraryDB and shows it at
    // the click point over the shortcut key, which becomes the popup's invoker that each menu item
    // uses to find the slot to change.
    JPopupMenu popup = new JPopupMenu("Customize Keypad");

    // Category and subcategory menus share this map, so a name used at both levels resolves to one
    // JMenu.
    Map<String, JMenu> menuMap = new HashMap<String, JMenu>();

    // build function popup menu based on the list of functions
    JMenu categoryMenu;
    JMenu subcategoryMenu;
    for (LibraryInfo libraryItem : LibraryDB.getInstance().getFunctions())
    {
      // find out the category menu item if any
      String categoryName = libraryItem.getCategory();

      // A category of All means the item gets no category menu.
      if (categoryName.equals("All"))
      {
        categoryMenu = null; // always append the menu on top-level
      }
      else
      {
        // try to find if the menu was already added
        if (menuMap.get(categoryName) == null)
        {
          // A menu is created on the first use of a name and reused after, so all items of one
          // category land in one menu.
          categoryMenu = new JMenu(categoryName);
          menuMap.put(categoryName, categoryMenu);
        }
        else
        {
          categoryMenu = menuMap.get(categoryName);
        }
      }

      // find out the sub-category menu item if any
      String subcategoryName = libraryItem.getSubcategory();

      // A subcategory of All means the item gets no subcategory menu.
      if (subcategoryName.equals("All"))
      {
        subcategoryMenu = null; // always append the menu on top-level
      }
      else
      {
        // try to find if the menu was already added
        if (menuMap.get(subcategoryName) == null)
        {
          subcategoryMenu = new JMenu(subcategoryName);
          menuMap.put(subcategoryName, subcategoryMenu);
        }
        else
        {
          subcategoryMenu = menuMap.get(subcategoryName);
        }
      }

      // The item's label is the function name, which becomes the key's label and the name saved in
      // LibraryDB.
      JMenuItem functionMenuItem = new JMenuItem(libraryItem.getName());
      functionMenuItem.addActionListener(new ActionListener()
      {
        public void actionPerformed(ActionEvent e)
        {
          // The invoker is the shortcut key passed to show, so each item changes the key that was
          // clicked.
          JButton button = (JButton) popup.getInvoker();

          String funcName = ((JMenuItem) e.getSource()).getText();
          // The label is set before the width checks below, which test the new text.
          button.setText(funcName);

          // Constraints come back as a copy, so any change is applied through addLayoutComponent.
          GridBagLayout gridBagLayout = (GridBagLayout) keyPanel.getLayout();
          GridBagConstraints constraints =
              gridBagLayout.getConstraints(button);
          // Turns grid position back into a shortcut slot: row 4..10 gives i 0..6, column 5..6
          // gives j 0..1. While a button is widened its gridx is 5, so j is 0 whichever column it
          // started in; the checks below move j to 1 for a button that started in column 6.
          int i = constraints.gridy - FIX_ROWS;
          int j = constraints.gridx - 5;

          // A long name on a one-column key widens it exactly as getKeyPanel does, and i and j
          // still come from its own column; a long name on an already wide key changes nothing in
          // the layout.
          if (button.getText().length() > 2)
          { // long names take too much space, so the button spans 2 columns
            if (constraints.gridwidth != 2)
            {
              if (constraints.gridx == 6)
                constraints.gridx = 5; // use first column

              constraints.gridwidth = 2;

              keyPanel.setComponentZOrder(button, 0);
              gridBagLayout.addLayoutComponent(button, constraints);

            }
            else if (shortcutButtons[i][j] != button)
              j++; // widened from the second column
          }
          else
          {
            // A short name on a wide key puts it back in one column. For example the row 5, column
            // 6 key showing abs sits at gridx 5 with width 2; choosing ln finds it is not
            // shortcutButtons[1][0], moves it to gridx 6 with width 1, and saves slot (1, 1).
            if (constraints.gridwidth != 1)
            {
              if (constraints.gridx == 5
                  && shortcutButtons[i][j] != button)
              {
                constraints.gridx = 6; // move to second column
                j++;
              }
              constraints.gridwidth = 1;
              keyPanel.setComponentZOrder(button, 0);
              gridBagLayout.addLayoutComponent(button, constraints);
            }
          }

          // Records the name under the same slot indices getKeyPanel passes to
          // getFunctionShortcut, whether or not the layout changed.
          LibraryDB.getInstance().setFunctionShortcut(funcName, i, j); // save in DB also
        }
      });

      // Items with neither a category nor a subcategory go straight into the popup. With both set,
      // the item goes into the subcategory menu inside the category menu.
      if (categoryMenu == null && subcategoryMenu == null)
      {
        popup.add(functionMenuItem);
      }
      else
      {
        // popup.add runs for a category menu with every item it holds; a Swing container removes a
        // child from its current parent before adding it, so the menu is moved to the end rather
        // than duplicated, and category menus end up ordered by their last item.
        if (categoryMenu != null)
        {
          popup.add(categoryMenu);
          if (subcategoryMenu == null)
            categoryMenu.add(functionMenuItem);
        }

        if (subcategoryMenu != null)
        {
          // A subcategory with no category hangs directly off the popup.
          if (categoryMenu == null)
          {
            popup.add(subcategoryMenu);
            subcategoryMenu.add(functionMenuItem);
          }
          else
          {
            categoryMenu.add(subcategoryMenu);
            subcategoryMenu.add(functionMenuItem);
          }
        }
      }
    }

    // Shows the popup at the click point relative to the clicked key, which also makes that key
    // the invoker read by the menu items.
    popup.show((Component) mouseEvent.getSource(), mouseEvent.getX(),
        mouseEvent.getY());
  }

}
