/*
 * Builds the calculator's top menu bar and routes each menu command to MainPanel, License, Util,
 * Config or FunctionManager. The constructor builds every top-level menu through lazy getters that
 * cache each component in a field, so later calls return the same instance. After that it sets the
 * purchase-menu visibility and records itself as the shared instance that getInstance returns. The
 * File menu can be cleared and rebuilt to refresh its recent-files section from Config. The four
 * View radio items share one button group and follow the same 0–3 index that is passed to
 * MainPanel.showDialog and to updateViewMenuSelection.
 */
package soltevan.calculator.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import soltevan.calculator.MainPanel;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * The application menu bar containing the File, Edit, View, Help and Purchase menus
 */
public class MenuBar extends JMenuBar {

  private static final long serialVersionUID = 1L;
  /**
   * Holds the most recently constructed menu bar; it stays null until a constructor finishes, so
   * callers of getInstance before then get null.
   */
  private static MenuBar instance = null;
  /**
   * Selection group that clearExamples resets; any radio items a subclass adds to it become
   * mutually exclusive.
   */
  protected final ButtonGroup exampleGroup = new ButtonGroup();
  /**
   * Owner frame for the About and serial dialogs; getJFrame replaces a null value with a new empty
   * frame on first use.
   */
  private JFrame jFrame;
  private MainPanel mainPanel = null;
  /**
   * Created on first use by getSerialDialog and reused for every later showSerialDialog call.
   */
  private SerialDialog serialDialog = null;
  /**
   * Replaced with a freshly built dialog on every getAboutDialog call.
   */
  private JDialog aboutDialog = null;
  private JMenu fileMenu = null;
  private JMenu editMenu = null;
  private JMenu helpMenu = null;
  private JMenuItem exitMenuItem = null;
  private JMenuItem aboutMenuItem = null;
  private JMenuItem cutMenuItem = null;
  private JMenuItem copyMenuItem = null;
  private JMenuItem pasteMenuItem = null;
  private JMenuItem saveMenuItem = null;
  private JMenuItem helpMenuItem = null;
  private JMenuItem productMenuItem = null;
  private JMenuItem contactMenuItem = null;
  private JMenuItem newMenuItem = null;
  private JMenuItem openMenuItem = null;
  private JMenuItem saveAsMenuItem = null;
  private JMenuItem addEquationMenuItem = null;
  private JMenuItem removeEquationMenuItem = null;
  private JMenu purchaseMenu = null;
  private JMenuItem purchaseMenuItem = null;
  private JMenu viewMenu = null;
  private JRadioButtonMenuItem keypadRadioButtonMenuItem = null;
  private JRadioButtonMenuItem decimalFormatRadioButtonMenuItem = null;
  private JMenuItem facebookMenuItem = null;
  private JMenuItem resetMenuItem = null;
  private JRadioButtonMenuItem systemThemeMenuItem = null;
  private JRadioButtonMenuItem oceanThemeMenuItem = null;
  private JRadioButtonMenuItem quaquaThemeMenuItem = null;
  private JMenuItem serialMenuItem = null;
  private JPanel aboutContentPane = null;
  private JLabel productNameLabel = null;
  private JLabel versionLabel = null;
  private JLabel websiteLabel = null;
  private JLabel copyrightLabel = null;
  private JLabel editionLabel = null;
  private JLabel spacerLabel = null;
  /**
   * Built once and then reused by each new About content pane, so it keeps the serial number read
   * when it was first created.
   */
  private JTextField serialTextField = null;
  private JMenuItem errorMenuItem = null;
  private JRadioButtonMenuItem libraryRadioButtonMenuItem = null;
  private JRadioButtonMenuItem settingsRadioButtonMenuItem = null;
  private JMenu insertMenu = null;
  private JMenuItem equationMenuItem = null;
  private JMenuItem emptyMenuItem = null;
  private JMenuItem serialHelpMenuItem;
  private JMenuItem upgradeMenuItem;
  private JMenuItem whatsNewMenuItem;

  /**
   * Returns the bar stored by the last constructor to finish, or null if none has been constructed
   * yet.
   */
  public static MenuBar getInstance() {
    return instance;
  }

  /**
   * Creates the menu bar for the given frame and main panel
   *
   * @param jFrame
   * @param mainPanel
   */
  public MenuBar(JFrame jFrame, MainPanel mainPanel) {
    this.jFrame = jFrame;
    this.mainPanel = mainPanel;
    initialize();
    // Must run after initialize, because it reads purchaseMenu directly and getPurchaseMenu is
    // what sets that field.
    updatePurchaseMenus();
    // Assigned last, so getInstance only sees a bar whose menus are already built.
    instance = this;
  }

  /**
   * Adds the top-level menus
   */
  private void initialize() {

    // Menus are added left to right in this order, and each getter builds its menu on first call.
    add(getFileMenu());
    add(getEditMenu());

    // The Insert menu is present only when License.isSMC() holds.
    if (License.isSMC()) {
      add(getInsertMenu());
    }

    add(getViewMenu());

    // Adds whatever getExampleMenu returns, which subclasses can supply; only done when
    // License.isGC3() holds.
    if (License.isGC3()) {
      add(getExampleMenu());
    }

    add(getHelpMenu());
    // The purchase menu is built by getPurchaseMenu, which fills the field that
    // updatePurchaseMenus reads next.
    add(getPurchaseMenu());
  }

  /**
   * This method initializes fileMenu
   */
  protected JMenu getFileMenu() {
    if (fileMenu == null) {
      fileMenu = new JMenu("File");
    }

    // Items are added only when the menu is empty, so repeated calls do not duplicate entries.
    // After updateFileMenu clears the menu, this refills it, reusing the cached New/Open/Save/Save
    // As/Exit items.
    if (fileMenu.getItemCount() == 0) {
      fileMenu.add(getNewMenuItem());
      fileMenu.add(getOpenMenuItem());
      fileMenu.add(getSaveMenuItem());
      fileMenu.add(getSaveAsMenuItem());
      // Recent-file entries sit between Save As and Exit, wrapped in separators when there is at
      // least one.
      addRecentFilesMenus();
      fileMenu.add(getExitMenuItem());
    }

    return fileMenu;
  }

  public void updateFileMenu() {
    // Clearing first makes getFileMenu see zero items and rebuild the whole menu. This picks up
    // any change in Config's recent-file slots, such as a removal by a recent-file click.
    fileMenu.removeAll();
    getFileMenu();
  }

  private void addRecentFilesMenus() {
    // An empty first slot means there are no recent files, so neither the entries nor their
    // separators are added.
    if (Config.getInstance().getFile(0).isEmpty()) return;
    fileMenu.addSeparator();
    // Walks at most Config.MAX_RECENT_FILES slots in order, starting from slot 0.
    for (int i = 0; i < Config.MAX_RECENT_FILES; i++) {
      // A final copy of the loop index is captured so each listener removes its own slot. For
      // example, the third entry removes slot 2.
      final int fileIndex = i;
      String filePath = Config.getInstance().getFile(i);
      // Stops at the first empty slot, so filled slots after a gap are not listed.
      if (filePath.isEmpty()) break;
      final File file = new File(filePath);
      // Labels number from 1 and show only the file name. Slots "a/b.txt" and "c/d.txt" give "1.
      // b.txt" and "2. d.txt".
      JMenuItem fileShortcutMenu = new JMenuItem((i + 1) + ". " + file.getName());
      fileShortcutMenu.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // A file that no longer exists is dropped from the recent list by its slot index and the
          // menu is rebuilt. The open is still attempted afterwards.
          if (!file.exists()) {
            Config.getInstance().removeFile(fileIndex);
            updateFileMenu();
          }
          mainPanel.openFile(file);
        }
      });
      fileMenu.add(fileShortcutMenu);
    }
    // Closing separator, which keeps Exit apart from the recent-file list.
    fileMenu.addSeparator();
  }

  /**
   * This method initializes editMenu
   */
  protected JMenu getEditMenu() {
    // Built only once; unlike the File menu, its content is never refreshed.
    if (editMenu == null) {
      editMenu = new JMenu();
      editMenu.setText("Edit");
      editMenu.setVisible(true);

      editMenu.add(getAddEquationMenuItem());
      editMenu.add(getRemoveEquationMenuItem());
      editMenu.addSeparator();

      editMenu.add(getCutMenuItem());
      editMenu.add(getCopyMenuItem());
      editMenu.add(getPasteMenuItem());

      editMenu.addSeparator();
      editMenu.add(getResetMenuItem());
    }
    return editMenu;
  }

  /**
   * This method initializes helpMenu
   */
  @Override
  public JMenu getHelpMenu() {
    // Built once. What's new and Forum appear only when License.isGC3() holds; the other items
    // always appear.
    if (helpMenu == null) {
      helpMenu = new JMenu();
      helpMenu.setText("Help");

      if (License.isGC3()) {
        helpMenu.add(getWhatsNewMenuItem());
      }

      helpMenu.add(getHelpMenuItem());

      if (License.isGC3()) {
        helpMenu.add(getForumMenuItem());
      }

      helpMenu.add(getProductMenuItem());
      helpMenu.add(getFacebookMenuItem());
      helpMenu.add(getErrorMenuItem());
      helpMenu.add(getContactMenuItem());

      helpMenu.addSeparator();
      helpMenu.add(getUpgradeMenuItem());

      helpMenu.add(getSerialHelpMenuItem()); //Help ==> Enter Serial Number
      helpMenu.addSeparator();

      helpMenu.add(getAboutMenuItem());
    }

    return helpMenu;
  }

  /**
   * This method initializes exitMenuItem
   */
  private JMenuItem getExitMenuItem() {
    if (exitMenuItem == null) {
      exitMenuItem = new JMenuItem();
      exitMenuItem.setText("Exit");
      exitMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Delegates shutdown entirely to MainPanel.exit.
          mainPanel.exit();
        }
      });
    }
    return exitMenuItem;
  }

  /**
   * This method initializes aboutMenuItem
   */
  private JMenuItem getAboutMenuItem() {
    if (aboutMenuItem == null) {
      aboutMenuItem = new JMenuItem();
      aboutMenuItem.setText("About");
      aboutMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          showAbout();
        }
      });
    }
    return aboutMenuItem;
  }

  /**
   * This method initializes cutMenuItem
   */
  private JMenuItem getCutMenuItem() {
    if (cutMenuItem == null) {
      cutMenuItem = new JMenuItem();
      cutMenuItem.setText("Cut");
      // The modifier is the platform's menu shortcut key, Ctrl on most systems and Command on
      // macOS; Copy and Paste use the same modifier.
      cutMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_X, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      cutMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Acts on the text field of whichever equation panel FunctionManager reports as current
          // when the command fires.
          FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().cut();
        }
      });
    }
    return cutMenuItem;
  }

  /**
   * This method initializes copyMenuItem
   */
  private JMenuItem getCopyMenuItem() {
    if (copyMenuItem == null) {
      copyMenuItem = new JMenuItem();
      copyMenuItem.setText("Copy");
      copyMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_C, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      copyMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().copy();
        }
      });
    }
    return copyMenuItem;
  }

  /**
   * This method initializes pasteMenuItem
   */
  private JMenuItem getPasteMenuItem() {
    if (pasteMenuItem == null) {
      pasteMenuItem = new JMenuItem();
      pasteMenuItem.setText("Paste");
      pasteMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_V, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      pasteMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          FunctionManager.getInstance().getCurrentEqPanel().getEqTextFieldCurrent().paste();
        }
      });
    }
    return pasteMenuItem;
  }

  /**
   * this method initializes saveMenuItem
   */
  private JMenuItem getSaveMenuItem() {
    if (saveMenuItem == null) {
      saveMenuItem = new JMenuItem();
      saveMenuItem.setText("Save");
      saveMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
      saveMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/save.gif")));
      // Util.applyLimitedFeature is applied to Save, Open and Save As, the three file-access
      // items.
      Util.applyLimitedFeature(saveMenuItem);

      saveMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Passing false here and true from Save As is the only difference between the two save
          // commands.
          mainPanel.saveFile(false);
        }
      });
    }

    return saveMenuItem;
  }

  /**
   * this method initializes viewMenu
   */
  private JMenu getViewMenu() {
    if (viewMenu == null) {
      viewMenu = new JMenu();
      viewMenu.setText("View");

      // A new group is created for this menu's radio items; getViewMenu builds the menu only once,
      // so this runs only once per bar.
      addViewMenuItems(viewMenu, new ButtonGroup());
    }
    return viewMenu;
  }

  /**
   * The getters cache their items, so calling this again adds the same four instances. A subclass
   * can pass its own group to reuse the items elsewhere.
   */
  protected void addViewMenuItems(JMenu viewMenu, ButtonGroup viewGroup) {
    viewMenu.add(getKeypadRadioButtonMenuItem());
    viewMenu.add(getLibraryRadioButtonMenuItem());

    viewMenu.add(getDecimalFormatRadioButtonMenuItem());
    viewMenu.add(getSettingsRadioButtonMenuItem());

    // Grouping makes the four View items mutually exclusive, so selecting one clears the previous
    // one.
    viewGroup.add(getKeypadRadioButtonMenuItem());
    viewGroup.add(getLibraryRadioButtonMenuItem());
    viewGroup.add(getDecimalFormatRadioButtonMenuItem());
    viewGroup.add(getSettingsRadioButtonMenuItem());
  }

  /**
   * this method initializes keypadRadioButtonMenuItem
   */
  public JRadioButtonMenuItem getKeypadRadioButtonMenuItem() {
    if (keypadRadioButtonMenuItem == null) {
      keypadRadioButtonMenuItem = new JRadioButtonMenuItem();
      keypadRadioButtonMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/keypad.gif")));
      // Starts selected to match view index 0, which updateViewMenuSelection also maps to this
      // item.
      keypadRadioButtonMenuItem.setSelected(true);
      keypadRadioButtonMenuItem.setText("Keypad");
      keypadRadioButtonMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Index 0 is the same value updateViewMenuSelection uses to select this item; Library
          // uses 1, Precision & Decimal uses 2 and Settings uses 3.
          mainPanel.showDialog(0);
        }
      });
    }
    return keypadRadioButtonMenuItem;
  }

  /**
   * This method initializes decimalFormatRadioButtonMenuItem
   *
   * @return javax.swing.JRadioButtonMenuItem
   */
  public JRadioButtonMenuItem getDecimalFormatRadioButtonMenuItem() {
    if (decimalFormatRadioButtonMenuItem == null) {
      decimalFormatRadioButtonMenuItem = new JRadioButtonMenuItem();
      decimalFormatRadioButtonMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/decimal.gif")));
      decimalFormatRadioButtonMenuItem.setText("Precision & Decimal Settings");
      decimalFormatRadioButtonMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          mainPanel.showDialog(2);
        }
      });
    }
    return decimalFormatRadioButtonMenuItem;
  }

  /**
   * This method initializes facebookMenuItem
   */
  private JMenuItem getFacebookMenuItem() {
    if (facebookMenuItem == null) {
      facebookMenuItem = new JMenuItem();
      facebookMenuItem.setText("Facebook...");
      facebookMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/facebook.png")));
      facebookMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          License.showFacebook();
        }
      });
    }
    return facebookMenuItem;
  }

  /**
   * This method initializes resetMenuItem
   */
  private JMenuItem getResetMenuItem() {
    if (resetMenuItem == null) {
      resetMenuItem = new JMenuItem();
      resetMenuItem.setText("Reset All Settings...");
      resetMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          Util.resetAllSettings();
        }
      });
    }
    return resetMenuItem;
  }

  /**
   * This method initializes systemThemeMenuItem
   */
  public JRadioButtonMenuItem getSystemThemeMenuItem() {
    if (systemThemeMenuItem == null) {
      systemThemeMenuItem = new JRadioButtonMenuItem();
      systemThemeMenuItem.setText("System Theme");
      // Initial selection mirrors Config's stored look-and-feel index, where 0 selects this item,
      // 1 Ocean and 2 Mac OS.
      systemThemeMenuItem.setSelected(Config.getInstance().getLookAndFeel() == 0);
      // Nothing in this file adds the theme items to a menu or group, so whoever places them
      // decides how they exclude each other.
      systemThemeMenuItem.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Fires only on selection, not on deselection. The old value of -1 differs from every
          // index, so the property-change event is always delivered with the new index 0.
          if (e.getStateChange() == ItemEvent.SELECTED)
            firePropertyChange("LookAndFeel", -1, 0);
        }
      });
    }
    return systemThemeMenuItem;
  }

  /**
   * This method initializes oceanThemeMenuItem
   */
  public JRadioButtonMenuItem getOceanThemeMenuItem() {
    if (oceanThemeMenuItem == null) {
      oceanThemeMenuItem = new JRadioButtonMenuItem();
      oceanThemeMenuItem.setText("Ocean Theme");
      oceanThemeMenuItem.setSelected(Config.getInstance().getLookAndFeel() == 1);
      oceanThemeMenuItem.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Same scheme as the System theme, reporting index 1 to "LookAndFeel" listeners.
          if (e.getStateChange() == ItemEvent.SELECTED)
            firePropertyChange("LookAndFeel", -1, 1);
        }
      });
    }
    return oceanThemeMenuItem;
  }

  /**
   * This method initializes quaquaThemeMenuItem
   */
  public JRadioButtonMenuItem getQuaquaThemeMenuItem() {
    if (quaquaThemeMenuItem == null) {
      quaquaThemeMenuItem = new JRadioButtonMenuItem();
      quaquaThemeMenuItem.setText("Mac OS Theme");
      quaquaThemeMenuItem.setSelected(Config.getInstance().getLookAndFeel() == 2);
      quaquaThemeMenuItem.addItemListener(new ItemListener() {
        @Override
        public void itemStateChanged(ItemEvent e) {
          // Same scheme as the System theme, reporting index 2 to "LookAndFeel" listeners.
          if (e.getStateChange() == ItemEvent.SELECTED)
            firePropertyChange("LookAndFeel", -1, 2);
        }
      });
    }
    return quaquaThemeMenuItem;
  }


  /**
   * This method initializes serialMenuItem
   */
  private JMenuItem getSerialMenuItem() {
    // Lives in the purchase menu and performs the same action as the Help menu's serial item,
    // opening the dialog with manual set to false.
    if (serialMenuItem == null) {
      serialMenuItem = new JMenuItem();
      serialMenuItem.setText("Enter Serial Number...");
      serialMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          showSerialDialog(false);
        }
      });
    }
    return serialMenuItem;
  }

  /**
   * This method initializes serialDialog
   */
  private SerialDialog getSerialDialog() {
    // The dialog is owned by the frame from getJFrame, so a missing frame is replaced before the
    // dialog is built.
    if (serialDialog == null) {
      serialDialog = new SerialDialog(getJFrame());
    }
    return serialDialog;
  }

  /**
   * This method initializes helpMenuItem
   */
  private JMenuItem getHelpMenuItem() {
    if (helpMenuItem == null) {
      helpMenuItem = new JMenuItem();
      helpMenuItem.setText("Help...");
      helpMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          License.showHelp();
        }
      });
    }
    return helpMenuItem;
  }

  /**
   * This method initializes forumMenuItem
   */
  private JMenuItem getForumMenuItem() {
    // Unlike the other getters, this builds a new item on every call and keeps no field, so each
    // call yields a separate item.
    JMenuItem forumMenuItem = new JMenuItem();
    forumMenuItem.setText("Forum...");
    forumMenuItem.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        License.openURL("https://www.calculator-vendor.example/graphing-calculator/forum.htm");
      }
    });

    return forumMenuItem;
  }

  /**
   * This method initializes productMenuItem
   */
  private JMenuItem getProductMenuItem() {
    if (productMenuItem == null) {
      productMenuItem = new JMenuItem();
      productMenuItem.setText("Product Homepage...");
      productMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          License.showProductPage();
        }
      });
    }
    return productMenuItem;
  }

  /**
   * This method initializes contactMenuItem
   */
  private JMenuItem getContactMenuItem() {
    if (contactMenuItem == null) {
      contactMenuItem = new JMenuItem();
      contactMenuItem.setText("Contact us...");
      contactMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          License.showContact();
        }
      });
    }
    return contactMenuItem;
  }

  /**
   * This method initializes newMenuItem
   */
  private JMenuItem getNewMenuItem() {
    if (newMenuItem == null) {
      newMenuItem = new JMenuItem();
      newMenuItem.setText("New");
      newMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/new.gif")));
      newMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          mainPanel.newFile();
        }
      });
    }
    return newMenuItem;
  }

  /**
   * This method initializes openMenuItem
   */
  private JMenuItem getOpenMenuItem() {
    if (openMenuItem == null) {
      openMenuItem = new JMenuItem();
      openMenuItem.setText("Open...");
      Util.applyLimitedFeature(openMenuItem);
      openMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/open.gif")));
      openMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          mainPanel.openFile();
        }
      });
    }
    return openMenuItem;
  }

  /**
   * This method initializes saveAsMenuItem
   */
  private JMenuItem getSaveAsMenuItem() {
    if (saveAsMenuItem == null) {
      saveAsMenuItem = new JMenuItem();
      saveAsMenuItem.setText("Save As...");
      Util.applyLimitedFeature(saveAsMenuItem);
      saveAsMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/save.gif")));
      saveAsMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          mainPanel.saveFile(true);
        }
      });
    }
    return saveAsMenuItem;
  }

  /**
   * This method initializes addEquationMenuItem
   */
  private JMenuItem getAddEquationMenuItem() {
    if (addEquationMenuItem == null) {
      addEquationMenuItem = new JMenuItem();
      addEquationMenuItem.setText("Insert Equation");
      addEquationMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/add.gif")));
      addEquationMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // A LimitedVersionException is swallowed, so in that case the menu click simply does
            // nothing further.
            mainPanel.insertEquation("", false, null, true);
          } catch (LimitedVersionException ignored) {
          }
        }
      });
    }
    return addEquationMenuItem;
  }


  /**
   * This method initializes removeEquationMenuItem
   */
  private JMenuItem getRemoveEquationMenuItem() {
    if (removeEquationMenuItem == null) {
      removeEquationMenuItem = new JMenuItem();
      removeEquationMenuItem.setText("Remove Equation");
      removeEquationMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/delete.gif")));
      removeEquationMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          mainPanel.removeEquation();
        }
      });
    }
    return removeEquationMenuItem;
  }

  /**
   * This method initializes purchaseMenu
   */
  public JMenu getPurchaseMenu() {
    if (purchaseMenu == null) {
      purchaseMenu = new JMenu();
      purchaseMenu.setText("Purchase / Activate");
      // Green foreground (RGB 0,153,0) is applied to the purchase menu, its Purchase item and the
      // Buy menu.
      purchaseMenu.setForeground(new java.awt.Color(0, 153, 0));
      purchaseMenu.add(getPurchaseMenuItem());

      // The serial item sits next to Purchase, so activation is reachable from this menu as well
      // as from Help.
      purchaseMenu.add(getSerialMenuItem());
    }
    return purchaseMenu;
  }

  /**
   * This method initializes purchaseMenu as a clickable "Buy" menu
   */
  public JMenu getPurchaseAppMenu() {
    // Shares the purchaseMenu field with getPurchaseMenu, so whichever runs first decides the
    // menu. If getPurchaseMenu has already built it, as the constructor does, this returns that
    // menu unchanged.
    if (purchaseMenu == null) {
      purchaseMenu = new JMenu("Buy");
      purchaseMenu.setForeground(new java.awt.Color(0, 153, 0));
      // A mouse click on the menu title itself starts the purchase, since a JMenu fires no action
      // event when clicked.
      purchaseMenu.addMouseListener(new MouseAdapter() {
        @Override
        public void mouseClicked(MouseEvent e) {
          License.purchase();
        }
      });
      // On macOS the Buy menu also gets a Purchase item, giving a second path to the same
      // License.purchase call.
      if (License.isMacOS()) {
        purchaseMenu.add(getPurchaseMenuItem());
      }
    }
    return purchaseMenu;
  }

  /**
   * This method initializes purchaseMenuItem
   */
  private JMenuItem getPurchaseMenuItem() {
    if (purchaseMenuItem == null) {
      purchaseMenuItem = new JMenuItem();
      purchaseMenuItem.setText("Purchase...");
      purchaseMenuItem.setForeground(new java.awt.Color(0, 153, 0));
      purchaseMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          License.purchase();
        }
      });
    }
    return purchaseMenuItem;
  }

  /**
   * This method initializes aboutDialog
   */
  private JDialog getAboutDialog() {
    // A new modal dialog is built on every call; DISPOSE_ON_CLOSE releases it when closed, so
    // nothing from an earlier About window is reused.
    aboutDialog = new JDialog(getJFrame(), true);
    aboutDialog.setTitle("About");
    // This fixed size is overridden by the pack call in showAbout, which sizes the dialog to its
    // labels.
    aboutDialog.setSize(new Dimension(456, 144));
    aboutDialog.setResizable(false);
    aboutDialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    aboutDialog.setContentPane(getAboutContentPane());

    return aboutDialog;
  }

  /**
   * This method initializes aboutContentPane
   */
  private JPanel getAboutContentPane() {
    // All labels are created anew on each call, so the version and product name are read fresh
    // every time About is opened.
    spacerLabel = new JLabel();
    spacerLabel.setText("   ");
    editionLabel = new JLabel();
    editionLabel.setText("Free Edition");
    editionLabel.setHorizontalAlignment(SwingConstants.CENTER);
    editionLabel.setForeground(Color.red);
    // Capping the height at 16 while allowing a wide maximum stops BoxLayout from stretching each
    // label vertically; the same cap is used on the other labels.
    editionLabel.setMaximumSize(new Dimension(1000, 16));
    copyrightLabel = new JLabel();
    copyrightLabel.setText("Copyright (c) 2007-2018 - Example Software Company - Jane Doe");
    copyrightLabel.setHorizontalAlignment(SwingConstants.CENTER);
    copyrightLabel.setMaximumSize(new Dimension(1000, 16));
    websiteLabel = new JLabel();
    websiteLabel.setText("www.calculator-vendor.example");
    websiteLabel.setHorizontalAlignment(SwingConstants.CENTER);
    websiteLabel.setMaximumSize(new Dimension(1000, 16));
    versionLabel = new JLabel();
    versionLabel.setText("Version " + License.version());
    versionLabel.setHorizontalAlignment(SwingConstants.CENTER);
    versionLabel.setMaximumSize(new Dimension(1000, 16));
    productNameLabel = new JLabel();
    productNameLabel.setText(License.productName());
    productNameLabel.setHorizontalAlignment(SwingConstants.CENTER);
    productNameLabel.setMaximumSize(new Dimension(1000, 16));
    aboutContentPane = new JPanel();
    aboutContentPane.setLayout(new BoxLayout(aboutContentPane, BoxLayout.Y_AXIS));
    aboutContentPane.add(productNameLabel, null);
    aboutContentPane.add(versionLabel, null);
    // The same cached serial field is moved into each new pane, so it shows the value read on its
    // first creation.
    aboutContentPane.add(getSerialTextField(), null);
    // Runs after the default "Free Edition" text and red color are set, so
    // License.updateEditionLabel can replace them before the label is added.
    License.updateEditionLabel(editionLabel);
    aboutContentPane.add(editionLabel, null);
    aboutContentPane.add(spacerLabel, null);
    aboutContentPane.add(websiteLabel, null);
    aboutContentPane.add(copyrightLabel, null);

    return aboutContentPane;
  }

  private JFrame getJFrame() {
    // Falls back to a new, unshown frame when the bar was constructed without one, so dialogs
    // always get a non-null owner.
    if (jFrame == null) {
      jFrame = new JFrame();
    }

    return jFrame;
  }

  /**
   * This method initializes serialTextField
   */
  private JTextField getSerialTextField() {
    if (serialTextField == null) {
      serialTextField = new JTextField();
      // Read-only, so the About window only displays the serial number.
      serialTextField.setEditable(false);
      serialTextField.setHorizontalAlignment(SwingConstants.CENTER);
      // Read once from Config at creation; later changes to the stored serial do not reach this
      // field.
      serialTextField.setText(Config.getInstance().getSerialNumber());
    }

    return serialTextField;
  }

  /**
   * This method initializes errorMenuItem
   */
  private JMenuItem getErrorMenuItem() {
    if (errorMenuItem == null) {
      errorMenuItem = new JMenuItem("Send Error Log...");
      errorMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Delegates entirely to Util.sendErrorLog.
          Util.sendErrorLog();
        }
      });
    }

    return errorMenuItem;
  }

  /**
   * This method initializes libraryRadioButtonMenuItem
   */
  public JRadioButtonMenuItem getLibraryRadioButtonMenuItem() {
    if (libraryRadioButtonMenuItem == null) {
      libraryRadioButtonMenuItem = new JRadioButtonMenuItem();
      libraryRadioButtonMenuItem.setText("Function Library");
      libraryRadioButtonMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/library.gif")));
      libraryRadioButtonMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Index 1 matches the Library case of updateViewMenuSelection.
          mainPanel.showDialog(1);
        }
      });
    }
    return libraryRadioButtonMenuItem;
  }

  /**
   * This method initializes settingsRadioButtonMenuItem
   */
  public JRadioButtonMenuItem getSettingsRadioButtonMenuItem() {
    if (settingsRadioButtonMenuItem == null) {
      settingsRadioButtonMenuItem = new JRadioButtonMenuItem();
      settingsRadioButtonMenuItem.setText("Settings");
      settingsRadioButtonMenuItem.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/settings.gif")));
      settingsRadioButtonMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          // Index 3 matches the Settings case of updateViewMenuSelection.
          mainPanel.showDialog(3);
        }
      });
    }
    return settingsRadioButtonMenuItem;
  }

  /**
   * This method initializes insertMenu
   */
  private JMenu getInsertMenu() {
    if (insertMenu == null) {
      insertMenu = new JMenu();
      insertMenu.setText("Insert");
      insertMenu.add(getEmptyMenuItem());
      insertMenu.add(getEquationMenuItem());
    }
    return insertMenu;
  }


  /**
   * This method initializes equationMenuItem
   */
  private JMenuItem getEquationMenuItem() {
    if (equationMenuItem == null) {
      equationMenuItem = new JMenuItem();
      equationMenuItem.setText("Solve Equation...");
      equationMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // Same insertion call as the Edit menu's Insert Equation item, with a
            // LimitedVersionException swallowed.
            mainPanel.insertEquation("", false, null, true);
          } catch (LimitedVersionException ignored) {
          }
          // Runs whether or not the insertion threw, since the catch above leaves control flowing
          // on to this line.
          mainPanel.getNewEquationDialog().init();
        }
      });
    }
    return equationMenuItem;
  }

  /**
   * This method initializes emptyMenuItem
   */
  private JMenuItem getEmptyMenuItem() {
    if (emptyMenuItem == null) {
      emptyMenuItem = new JMenuItem();
      emptyMenuItem.setText("Empty Expression");
      emptyMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          try {
            // Identical to the Edit menu's Insert Equation action; the two items differ only in
            // their label and icon.
            mainPanel.insertEquation("", false, null, true);
          } catch (LimitedVersionException ignored) {
          }
        }
      });
    }
    return emptyMenuItem;
  }

  public void showAbout() {
    JDialog aboutDialog = getAboutDialog();
    // Packing sizes the dialog to its content pane's preferred size.
    aboutDialog.pack();
    // jFrame cannot be null here, because getAboutDialog has already called getJFrame, which fills
    // in a missing frame.
    Point loc = jFrame.getLocation();
    // Places the dialog 20 pixels right of and below the frame's top-left corner. A frame at (100,
    // 50) puts it at (120, 70).
    loc.translate(20, 20);
    aboutDialog.setLocation(loc);
    // The dialog is modal, so this call blocks until the About window is closed.
    aboutDialog.setVisible(true);
  }

  /**
   * The single cached dialog is re-initialized with an empty string and the given manual flag each
   * time before it is shown.
   */
  public void showSerialDialog(boolean manual) {
    getSerialDialog().init("", manual);
    getSerialDialog().setVisible(true);
  }

  private JMenuItem getSerialHelpMenuItem() {
    if (serialHelpMenuItem == null) {
      serialHelpMenuItem = new JMenuItem("Enter Serial Number...");
      serialHelpMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          showSerialDialog(false);
        }
      });
    }

    return serialHelpMenuItem;
  }

  private JMenuItem getUpgradeMenuItem() {
    if (upgradeMenuItem == null) {
      // Its visibility is decided by updatePurchaseMenus, which shows it only for the standard
      // edition.
      upgradeMenuItem = new JMenuItem("Upgrade to Professional Edition...");
      upgradeMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          License.purchase();
        }
      });
    }
    return upgradeMenuItem;
  }

  public void updatePurchaseMenus() {
    // The whole purchase menu is hidden once License reports a paid edition and shown again
    // otherwise.
    purchaseMenu.setVisible(!License.isPaidEdition());
    // upgradeMenuItem exists only after getHelpMenu has built it, which is why this is checked for
    // null.
    if (upgradeMenuItem != null) {
      upgradeMenuItem.setVisible(License.isStandardEdition());
    }
  }

  private JMenuItem getWhatsNewMenuItem() {
    if (whatsNewMenuItem == null) {
      whatsNewMenuItem = new JMenuItem("What's new...");
      whatsNewMenuItem.addActionListener(new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
          License.showWhatsNewBlog();
        }
      });
    }
    return whatsNewMenuItem;
  }

  public void updateViewMenuSelection(int tabIndex) {
    // Maps a view index to its radio item. setSelected fires item events but no action event, so
    // the matching showDialog is not re-triggered; any index outside 0–3 leaves the selection
    // unchanged.
    switch (tabIndex) {
      case 0:
        getKeypadRadioButtonMenuItem().setSelected(true);
        break;
      case 1:
        getLibraryRadioButtonMenuItem().setSelected(true);
        break;
      case 2:
        getDecimalFormatRadioButtonMenuItem().setSelected(true);
        break;
      case 3:
        getSettingsRadioButtonMenuItem().setSelected(true);
        break;
    }
  }

  /**
   * The base class supplies no example menu; initialize adds whatever this returns when
   * License.isGC3() holds.
   */
  protected JMenu getExampleMenu() {
    return null;
  }

  public void clearExamples() {
    // Deselects every button in exampleGroup, leaving none of them selected.
    exampleGroup.clearSelection();
  }

}
