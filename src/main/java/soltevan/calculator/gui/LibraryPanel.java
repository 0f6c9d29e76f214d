/*
 * Provides a Swing panel for browsing and editing a three-level library held in LibraryDB:
 * categories, subcategories and functions, each in its own list with add, remove and info buttons,
 * plus a preview area below. Selecting in one list refills the lists below it through
 * populateJList and moves the lists above it to the selected entry's parents. A shared lock flag
 * stops the list listeners from setting each other off while they change selections themselves.
 * One lazily built modal dialog serves adding and editing for all three types: showAddDialog sets
 * the type and edit fields, and the OK handler reads them to build, validate, store and save the
 * entry. Double-clicking a function inserts its name into the current equation panel.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.FuncInfo;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.LibraryDB;
import soltevan.calculator.util.LibraryInfo;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class LibraryPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Returned as the preferred size while the panel is hidden; a new Dimension is 0 by 0, so a
	 * hidden panel claims no room in its parent's layout.
	 */
	private final Dimension dimension = new Dimension();
	
	/**
	 * Display names indexed by the type code used throughout (0 category, 1 subcategory, 2
	 * function), used in dialog titles and duplicate messages.
	 */
	private static final String[] types = new String[]{"Category", "Subcategory", "Function"};
	
	/**
	 * Re-entrancy guard shared by the three list listeners: while it is true they ignore selection
	 * events, so one listener can change or refill another list without that list's listener
	 * cascading back; preview also returns while it is set.
	 */
	private boolean lock = false;
	/**
	 * Type code of the entry the dialog is working on, set by showAddDialog and read by the OK
	 * handler after the user confirms.
	 */
	private int type;
	/**
	 * True when the dialog edits the selected entry of that type rather than adding one; the OK
	 * handler then removes the old entry before the duplicate check and restores it if saving
	 * fails.
	 */
	private boolean edit;
	/**
	 * Kept so preview can change the title to the selected entry's path.
	 */
	private TitledBorder previewTitleBorder;
	
	/**
	 * Category and subcategory lists start with an "All" row at index 0; the function list has no
	 * such row.
	 */
	private JList<LibraryInfo> categoryList = null;
	private JList<LibraryInfo> subcategoryList = null;
	private JList<LibraryInfo> functionList = null;
	
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel2 = null;
	private JButton addFunctionButton = null;
	private JDialog addDialog = null;
	private JPanel jContentPane = null;
	private JLabel jLabel3 = null;
	private JLabel functionLabel = null;
	private JLabel jLabel5 = null;
	private JTextField nameTextField = null;
	private JPanel jPanel = null;
	private JButton cancelButton = null;
	private JButton okButton = null;
	private JScrollPane jScrollPane = null;
	private JScrollPane jScrollPane1 = null;
	private JScrollPane jScrollPane2 = null;
	private JScrollPane jScrollPane3 = null;
	private JTextArea descriptionTextField = null;
	private JPanel jPanel1 = null;
	private JButton removeFunctionButton = null;
	private JButton infoFunctionButton = null;
	private JPanel jPanel11 = null;
	private JButton addCategoryButton1 = null;
	private JButton removeCategoryButton = null;
	private JButton infoCategoryButton = null;
	private JPanel jPanel111 = null;
	private JButton addSubcategoryButton11 = null;
	private JButton removeSubcategoryButton = null;
	private JButton infoSubcategoryButton = null;
	
	private JLabel categoryLabel = null;
	
	private JComboBox<String> categoryComboBox = null;
	
	private JLabel subcategoryLabel = null;
	
	private JComboBox<String> subcategoryComboBox = null;
	
	private JScrollPane previewScrollPane = null;
	private JTextArea previewTextArea = null;
	
	private JPanel previewPanel = null;
	
	private JScrollPane functionsScrollPane = null;
	private JTextArea functionsTextArea = null;
	
	/**
	 * True while the category list's "All" row is selected; written by the category listener and
	 * read by the subcategory listener.
	 */
	protected boolean allCategorySelected = true;
	

	/**
	 * initialize must run first, because it creates the lists and buttons that populateJList reads
	 * and enables.
	 */
	public LibraryPanel() {
		initialize();
		initFunctions();
	}

	/**
	 * Reports the real preferred size only while visible; getMinimumSize returns the same value,
	 * so the layout cannot hold a hidden panel open.
	 */
	@Override
	public Dimension getPreferredSize() {
		if (isVisible()) {
			return super.getPreferredSize();
		} else {
			return dimension;
		}
	}
	
	@Override
	public Dimension getMinimumSize() {
		return getPreferredSize();
	}
	
	/**
	 * This method initializes this
	 */
	private void initialize() {
		// Lays the panel out as a three-column grid: row 0 the headings, row 1 the category,
		// subcategory and function lists, row 2 each list's add, remove and info buttons, and row
		// 3 the preview spanning all three columns.
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.fill = GridBagConstraints.BOTH;
		gridBagConstraints5.gridy = 3;
		gridBagConstraints5.weightx = 1.0;
		gridBagConstraints5.weighty = 1.0;
		gridBagConstraints5.gridwidth = 3;
		gridBagConstraints5.gridx = 0;
		GridBagLayout thisGridBagLayout = new GridBagLayout();
		thisGridBagLayout.columnWeights = new double[] {0.0, 0.0, 0.0};
		thisGridBagLayout.rowWeights = new double[] {0.0, 0.0, 0.0, 0.0, 0.0};
		this.setLayout(thisGridBagLayout);
		jLabel = new JLabel();
		jLabel.setText("Category");
		jLabel.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
		gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints6.insets = new Insets(0, 0, 5, 5);
		gridBagConstraints6.gridx = 0;
		gridBagConstraints6.gridy = 0;
		jLabel1 = new JLabel();
		jLabel1.setText("Subcategory");
		jLabel1.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
		gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints12.insets = new Insets(0, 0, 5, 5);
		gridBagConstraints12.gridx = 1;
		gridBagConstraints12.gridy = 0;
		jLabel2 = new JLabel();
		jLabel2.setText("Functions");
		jLabel2.setHorizontalAlignment(SwingConstants.CENTER);
		GridBagConstraints gridBagConstraints24 = new GridBagConstraints();
		gridBagConstraints24.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints24.insets = new Insets(0, 0, 5, 0);
		gridBagConstraints24.gridx = 2;
		gridBagConstraints24.gridy = 0;
		GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
		gridBagConstraints1.weighty = 1.0;
		gridBagConstraints1.weightx = 1.0;
		gridBagConstraints1.fill = GridBagConstraints.BOTH;
		gridBagConstraints1.insets = new Insets(0, 0, 5, 5);
		gridBagConstraints1.gridx = 0;
		gridBagConstraints1.gridy = 1;
		GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
		gridBagConstraints111.weightx = 1.0;
		gridBagConstraints111.fill = GridBagConstraints.BOTH;
		gridBagConstraints111.insets = new Insets(0, 0, 5, 5);
		gridBagConstraints111.gridx = 1;
		gridBagConstraints111.gridy = 1;
		GridBagConstraints gridBagConstraints121 = new GridBagConstraints();
		gridBagConstraints121.weightx = 1.0;
		gridBagConstraints121.fill = GridBagConstraints.BOTH;
		gridBagConstraints121.insets = new Insets(0, 0, 5, 0);
		gridBagConstraints121.gridx = 2;
		gridBagConstraints121.gridy = 1;
		GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
		gridBagConstraints31.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints31.insets = new Insets(0, 0, 5, 5);
		gridBagConstraints31.gridx = 0;
		gridBagConstraints31.gridy = 2;
		GridBagConstraints gridBagConstraints212 = new GridBagConstraints();
		gridBagConstraints212.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints212.insets = new Insets(0, 0, 5, 5);
		gridBagConstraints212.gridx = 1;
		gridBagConstraints212.gridy = 2;
		GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
		gridBagConstraints3.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints3.insets = new Insets(0, 0, 5, 0);
		gridBagConstraints3.gridx = 2;
		gridBagConstraints3.gridy = 2;
		GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
		gridBagConstraints4.fill = GridBagConstraints.BOTH;
		gridBagConstraints4.insets = new Insets(0, 0, 5, 0);
		gridBagConstraints4.gridwidth = 3;
		gridBagConstraints4.gridx = 0;
		gridBagConstraints4.gridy = 3;
		this.add(jLabel, gridBagConstraints6);
		this.add(jLabel1, gridBagConstraints12);
		this.add(jLabel2, gridBagConstraints24);
		// Each getter builds its component on first call; the button panels must exist before the
		// constructor runs initFunctions, since populateJList enables and disables their buttons.
		this.add(getJScrollPane(), gridBagConstraints1);
		this.add(getJScrollPane1(), gridBagConstraints111);
		this.add(getJScrollPane2(), gridBagConstraints121);
		this.add(getJPanel11(), gridBagConstraints31);
		this.add(getJPanel111(), gridBagConstraints212);
		this.add(getJPanel1(), gridBagConstraints3);
		this.add(getPreviewPanel(), gridBagConstraints4);
	}

	/**
	 * This method initializes categoryList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList<LibraryInfo> getCategoryList() {
		if (categoryList == null) {
			categoryList = new JList<LibraryInfo>();
			// A DefaultListModel is required because populateJList and remove cast the model to it
			// to clear, refill and delete rows.
			categoryList.setModel(new DefaultListModel<LibraryInfo>());
			categoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			categoryList.addListSelectionListener(new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent e) {
					// Acts only on a settled selection and only when no other listener holds the
					// lock. Holding the lock while refilling matters because populateJList(1)
					// resets the subcategory selection to row 0, which would otherwise run the
					// subcategory listener and refill the functions a second time.
					if (!lock && !e.getValueIsAdjusting()) {
						lock = true;
						try {
							// Index 0 is the "All" row that populateJList puts first.
							allCategorySelected = categoryList.getSelectedIndex() == 0;
							populateJList(1);
							populateJList(2);
							// Released before preview, which does nothing while the lock is held;
							// the finally block releases it again if anything throws.
							lock = false;
							preview(0);
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							lock = false;
						}
					}
				}

			});
		}
		return categoryList;
	}

	/**
	 * This method initializes subcategoryList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList<LibraryInfo> getSubCategoryList() {
		if (subcategoryList == null) {
			subcategoryList = new JList<LibraryInfo>();
			subcategoryList.setModel(new DefaultListModel<LibraryInfo>());
			subcategoryList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			subcategoryList.addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					if (!lock && !e.getValueIsAdjusting()) {
						lock = true;
						try {
							LibraryInfo selected = subcategoryList.getSelectedValue();
							// A real subcategory, or any row while all categories are shown, moves
							// the category list to the entry named by the selection's category.
							// The lock stays held so this does not make the category listener
							// refill the subcategory list and wipe the selection just made. The
							// match relies on LibraryInfo equality between the new object and the
							// list element.
							if (selected != null && (!selected.getName().equals("All") || allCategorySelected)) {
								lock = true;
								categoryList.setSelectedValue(new LibraryInfo(selected.getCategory()), true);
								lock = false;
							}
							// Functions are then filtered by the new subcategory, and by its
							// parent category when the category list shows "All".
							populateJList(2);
							lock = false;
							preview(1);
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							lock = false;
						}
					}
				}

			});
		}
		return subcategoryList;
	}

	/**
	 * This method initializes functionList	
	 * 	
	 * @return javax.swing.JList	
	 */
	private JList<LibraryInfo> getFunctionList() {
		if (functionList == null) {
			functionList = new JList<LibraryInfo>();
			functionList.setModel(new DefaultListModel<LibraryInfo>());
			functionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			functionList.addListSelectionListener(new ListSelectionListener() {

				public void valueChanged(ListSelectionEvent e) {
					if (!lock && !e.getValueIsAdjusting()) {
						lock = true;
						try {
							LibraryInfo selected = functionList.getSelectedValue();
							// Shows the function's category and subcategory in the other two lists
							// without refilling them, since the lock is held during both
							// setSelectedValue calls. Releasing the lock inside this branch is
							// what lets preview(2) run; with no selection the lock is still held
							// and the preview is left as it was.
							if (selected != null) {
								lock = true;
								categoryList.setSelectedValue(new LibraryInfo(selected.getCategory()), true);
								subcategoryList.setSelectedValue(new LibraryInfo(selected.getSubcategory()), true);
								lock = false;
							}
							// Any settled function-list event turns these on; populateJList turns
							// them off again whenever it refills the function list.
							infoFunctionButton.setEnabled(true);
							removeFunctionButton.setEnabled(true);
							preview(2);
						} catch (Exception ex) {
							ex.printStackTrace();
						} finally {
							lock = false;
						}
					}
				}

			});
			functionList.addMouseListener(new MouseAdapter() {   
				public void mouseClicked(MouseEvent e) {    
					// A double click inserts the function's name and "(", leaving the argument to
					// be typed. For example, "sin(x)=..." inserts "sin(". Variables are inserted
					// whole.
					if (e.getClickCount() > 1) {
						LibraryInfo selected = functionList.getSelectedValue();
						String insert = selected.getName();
						if (!selected.isVariable()) {
							insert += "(";
						}
						// The text goes to whichever equation panel FunctionManager reports as
						// current.
						FunctionManager.getInstance().getCurrentEqPanel().insertText(insert);
					}
				}
			});
		}
		return functionList;
	}

	/**
	 * This method initializes addFunctionButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddFunctionButton() {
		if (addFunctionButton == null) {
			addFunctionButton = new JButton();
			addFunctionButton.setText("+");
			// When the configured look-and-feel is 0 the size is tuned per platform: a wider add
			// button on Linux, and on macOS the fixed size is dropped in favour of the native
			// "textured" button style set through the client property.
			if (License.isLinuxOS() && Config.getInstance().getLookAndFeel() == 0) {
				addFunctionButton.setPreferredSize(new Dimension(26, 22));
			} else {
				addFunctionButton.setPreferredSize(new Dimension(22, 22));
			}
			addFunctionButton.setToolTipText("Add New Function");
			addFunctionButton.setMargin(new Insets(0, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				addFunctionButton.setPreferredSize(null);
				addFunctionButton.putClientProperty("JButton.buttonType", "textured");
			}
			addFunctionButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {    
					// Opens the dialog to add a function, type 2.
					showAddDialog(2, false);
				}
			});
		}
		return addFunctionButton;
	}

	/**
	 * This method initializes addDialog	
	 * 	
	 * @return javax.swing.JDialog	
	 */
	private JDialog getAddDialog() {
		if (addDialog == null) {
			// Modal, so setVisible(true) in showAddDialog blocks until OK or Cancel hides it. The
			// content pane is built before the default button is set because building it is what
			// creates okButton; Enter in the dialog then triggers OK.
			addDialog = new JDialog(Util.getDialogOwnerAsJFrame(), "", true);
			addDialog.setSize(new Dimension(358, 216));
			addDialog.setContentPane(getJContentPane());
			addDialog.getRootPane().setDefaultButton(okButton);
		}
		return addDialog;
	}

	/**
	 * This method initializes jContentPane	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			// Dialog grid: Name on row 0, function text on row 1, category and subcategory combo
			// boxes side by side on row 2, description on rows 3 and 4, and OK and Cancel on row
			// 5, with the labels in column 0.
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.fill = GridBagConstraints.BOTH;
			gridBagConstraints12.gridy = 1;
			gridBagConstraints12.weightx = 1.0;
			gridBagConstraints12.weighty = 1.0;
			gridBagConstraints12.gridwidth = 3;
			gridBagConstraints12.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints12.gridx = 1;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.fill = GridBagConstraints.BOTH;
			gridBagConstraints9.gridy = 2;
			gridBagConstraints9.weightx = 1.0;
			gridBagConstraints9.insets = new Insets(1, 0, 1, 3);
			gridBagConstraints9.gridx = 3;
			GridBagConstraints gridBagConstraints81 = new GridBagConstraints();
			gridBagConstraints81.gridx = 2;
			gridBagConstraints81.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints81.gridy = 2;
			subcategoryLabel = new JLabel();
			subcategoryLabel.setText("Subcategory:");
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.BOTH;
			gridBagConstraints7.gridy = 2;
			gridBagConstraints7.weightx = 1.0;
			gridBagConstraints7.insets = new Insets(1, 0, 1, 3);
			gridBagConstraints7.gridx = 1;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints5.insets = new Insets(0, 3, 0, 0);
			gridBagConstraints5.gridy = 2;
			categoryLabel = new JLabel();
			categoryLabel.setText("Category:");
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.fill = GridBagConstraints.BOTH;
			gridBagConstraints8.gridy = 3;
			gridBagConstraints8.weightx = 1.0;
			gridBagConstraints8.weighty = 1.0;
			gridBagConstraints8.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints8.gridheight = 2;
			gridBagConstraints8.gridwidth = 3;
			gridBagConstraints8.gridx = 1;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.fill = GridBagConstraints.BOTH;
			gridBagConstraints4.gridwidth = 4;
			gridBagConstraints4.gridy = 5;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.BOTH;
			gridBagConstraints2.gridy = 0;
			gridBagConstraints2.weightx = 1.0;
			gridBagConstraints2.insets = new Insets(3, 0, 0, 3);
			gridBagConstraints2.gridwidth = 3;
			gridBagConstraints2.gridx = 1;
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.gridx = 0;
			gridBagConstraints11.anchor = GridBagConstraints.WEST;
			gridBagConstraints11.insets = new Insets(0, 3, 0, 3);
			gridBagConstraints11.gridy = 3;
			jLabel5 = new JLabel();
			jLabel5.setText("Description:");
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridx = 0;
			gridBagConstraints10.anchor = GridBagConstraints.WEST;
			gridBagConstraints10.insets = new Insets(0, 3, 0, 0);
			gridBagConstraints10.gridy = 1;
			functionLabel = new JLabel();
			functionLabel.setText("Function:");
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.gridx = 0;
			gridBagConstraints.anchor = GridBagConstraints.WEST;
			gridBagConstraints.insets = new Insets(0, 3, 0, 0);
			gridBagConstraints.gridy = 0;
			jLabel3 = new JLabel();
			jLabel3.setText("Name:");
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(jLabel3, gridBagConstraints);
			jContentPane.add(functionLabel, gridBagConstraints10);
			jContentPane.add(jLabel5, gridBagConstraints11);
			jContentPane.add(getNameTextField(), gridBagConstraints2);
			jContentPane.add(getJPanel(), gridBagConstraints4);
			jContentPane.add(getJScrollPane3(), gridBagConstraints8);
			jContentPane.add(categoryLabel, gridBagConstraints5);
			jContentPane.add(getCategoryComboBox(), gridBagConstraints7);
			jContentPane.add(subcategoryLabel, gridBagConstraints81);
			jContentPane.add(getSubcategoryComboBox(), gridBagConstraints9);
			jContentPane.add(getFunctionsScrollPane(), gridBagConstraints12);
		}
		return jContentPane;
	}

	/**
	 * This method initializes nameTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getNameTextField() {
		if (nameTextField == null) {
			nameTextField = new JTextField();
		}
		return nameTextField;
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			FlowLayout flowLayout = new FlowLayout();
			jPanel = new JPanel();
			jPanel.setLayout(flowLayout);
			// OK is added before Cancel, so it sits on the left in the flow layout.
			jPanel.add(getOkButton(), null);
			jPanel.add(getCancelButton(), null);
		}
		return jPanel;
	}

	/**
	 * This method initializes cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {    
					// Hides the dialog without touching LibraryDB; the field contents stay until
					// the next showAddDialog resets them.
					addDialog.setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	/**
	 * This method initializes okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getOkButton() {
		if (okButton == null) {
			okButton = new JButton();
			okButton.setText("OK");
			okButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Rejects an empty name and any spelling of "All" (compared ignoring case),
					// since "All" is the fixed first row of the category and subcategory lists.
					String nameStr = nameTextField.getText().trim();
					if (nameStr.length() == 0) {
						JOptionPane.showMessageDialog(addDialog, "Missing name!");
						return;
					}
					if (nameStr.equalsIgnoreCase("All")) {
						JOptionPane.showMessageDialog(addDialog, "Cannot name a category or function " +
								"'All'!");
						return;
					}
					
					try {
						LibraryInfo info;
						// Builds the entry by type: a category from name and description, a
						// subcategory that also takes the chosen category, and a function built
						// from the function text rather than the name field, plus both chosen
						// parents.
						if (type == 0) {
							info = new LibraryInfo(nameStr, descriptionTextField.getText());
						} else if (type == 1) {
							info = new LibraryInfo(nameStr, descriptionTextField.getText(), 
									categoryComboBox.getSelectedItem().toString());
						} else {
							info = new LibraryInfo(functionsTextArea.getText(),
									descriptionTextField.getText(), 
									categoryComboBox.getSelectedItem().toString(), 
									subcategoryComboBox.getSelectedItem().toString());
						}
						// The entry being edited is taken out first so the duplicate check below
						// does not match it against itself. Every later failure path adds it back,
						// so a rejected edit leaves the library as it was.
						LibraryInfo oldInfo = getListGUI(type).getSelectedValue();
						if (edit) {
							LibraryDB.getInstance().remove(type, oldInfo);
						}
						
						if (type < 2) {
							if (LibraryDB.getInstance().contains(type, info)) {
								if (edit) {
									LibraryDB.getInstance().add(type, oldInfo);
								}
								JOptionPane.showMessageDialog(addDialog, 
										types[type] + " '" + info.getName() + "' already exists!");
								return;
							}
						} else { // function
							// For a function clash, the message gives the existing entry's full
							// path, looked up by name.
							if (LibraryDB.getInstance().contains(type, info)) {
								if (edit) {
									LibraryDB.getInstance().add(type, oldInfo);
								}
								LibraryInfo existingInfo = LibraryDB.getInstance().get(type, info.getName());
								JOptionPane.showMessageDialog(addDialog, 
										types[type] + " '" + existingInfo.getName() + "' already exists " +
												"in " + existingInfo.toPathString() + "!");
								return;
							}
						}
						
						// Each function line must parse as a MathExpression, and a variable is
						// also evaluated, so one that cannot be computed is refused too. Any
						// exception restores the old entry and reports the error without closing
						// the dialog.
						if (type == 2) {
							try {
								for (String f : info.getFunctionsAsArray()) {
									MathExpression expression = new MathExpression(f);
									if (info.isVariable()) {
										Evaluator.getInstance().evaluate(expression, false);
									}
								}
							} catch (Exception err) {
								if (edit) {
									LibraryDB.getInstance().add(type, oldInfo);
								}
								Util.reportError(err);
								return;
							}
						}
						// Reached only after all checks pass: store the entry, refill that list,
						// select the new entry (which fires that list's selection listener and so
						// updates the other lists and the preview), persist, then close.
						LibraryDB.getInstance().add(type, info);
						populateJList(type);
						getListGUI(type).setSelectedValue(info, true);
						LibraryDB.save();
						addDialog.setVisible(false);
					} catch (HeadlessException ex) {
						Util.reportError(ex);
					}
				}
			});
		}
		return okButton;
	}

	private void showAddDialog(int type, boolean edit) {
		try {
			this.type = type;
			this.edit = edit;
			getAddDialog();
			// Centers the dialog on its owner: for an owner at x 100 that is 800 wide, the
			// 358-wide dialog gets x = 100 + (800 - 358) / 2 = 321, and y is worked out the same
			// way.
			Point location = Util.getDialogOwner().getLocation();
			Dimension size = Util.getDialogOwner().getSize();
			Dimension dSize = addDialog.getSize();
			addDialog.setLocation(location.x + (size.width - dSize.width) / 2, 
					location.y + (size.height - dSize.height) / 2);

			boolean isFunction = type == 2;
			
			// The combo boxes are filled from the lists as currently shown, so they start with
			// "All" and offer only the subcategories the current filter leaves visible.
			categoryComboBox.removeAllItems();
			if (type > 0) {
				ListModel<LibraryInfo> model = categoryList.getModel();
				for (int i = 0; i < model.getSize(); i++) {
					categoryComboBox.addItem(model.getElementAt(i).toString());
				}
			}
			categoryComboBox.setVisible(type > 0);
			categoryLabel.setVisible(type > 0);
			subcategoryComboBox.removeAllItems();
			if (type == 2) {
				ListModel<LibraryInfo> model = subcategoryList.getModel();
				for (int i = 0; i < model.getSize(); i++) {
					subcategoryComboBox.addItem(model.getElementAt(i).toString());
				}
			}
			subcategoryComboBox.setVisible(type > 1);
			subcategoryLabel.setVisible(type > 1);
			
			if (edit) {
				LibraryInfo info = getListGUI(type).getSelectedValue();
				nameTextField.setText(info.getName());
				
				// Setting the function text fires the document listener on functionsTextArea,
				// which rewrites the name field from that text.
				functionsTextArea.setText(info.getFunctions());
				functionsTextArea.setCaretPosition(0);
				descriptionTextField.setText(info.getDescription());
				descriptionTextField.setCaretPosition(0);
				
				// Category is chosen before subcategory because selecting a category makes the
				// category combo's listener refill the subcategory combo.
				categoryComboBox.setSelectedItem(info.getCategory());
				subcategoryComboBox.setSelectedItem(info.getSubcategory());
				
			} else {
				nameTextField.setText("");
				functionsTextArea.setText("");
				descriptionTextField.setText("");
				
				LibraryInfo category = categoryList.getSelectedValue();
				LibraryInfo subCategory = subcategoryList.getSelectedValue();
				
				if (type == 2) {
					// A new function is prefilled from the equation the current graph returns for
					// index 1 when that equation is a function. It takes the equation's name and
					// either every definition the evaluator holds under that name, one per line,
					// or just the equation's own text.
					MathExpression equation = FunctionManager.getInstance().getCurrentGraph().getEquation(1);
					
					if (equation != null && equation.isFunction()) {
						nameTextField.setText(equation.getName());
						FuncInfo functions = Evaluator.getInstance().getFuncTable().get(equation.getName());
						String txt = "";
						if (functions == null) {
							txt = equation.getEquationStr();
						} else {
							Iterator<MathExpression> iterator = functions.getFunctions().iterator();
							while (iterator.hasNext()) {
								txt += iterator.next().getEquationStr(); 
								if (iterator.hasNext()) {
									txt += "\n";
								}
							}
						}
						functionsTextArea.setText(txt);
						functionsTextArea.setCaretPosition(0);
					}
					
					// With "All" selected in the category list, the category is taken from the
					// selected subcategory instead.
					String categoryStr = category.toString();
					if (categoryStr.equals("All")) {
						categoryStr = subCategory.getCategory();
					}
					categoryComboBox.setSelectedItem(categoryStr);
				} else {
					categoryComboBox.setSelectedItem(category.toString());
				}
				subcategoryComboBox.setSelectedItem(subCategory.toString());
			}

			// For functions the name field is disabled and shaded like a control, since the
			// document listener derives it from the function text; focus goes to the field the
			// user is expected to type in.
			nameTextField.setEnabled(!isFunction);
			functionLabel.setVisible(isFunction);
			functionsScrollPane.setVisible(isFunction);
			if (isFunction) {
				nameTextField.setBackground(SystemColor.control);
				functionsTextArea.requestFocusInWindow();
			} else {
				nameTextField.setBackground(SystemColor.text);
				nameTextField.requestFocusInWindow();
			}
			
			if (edit) {
				addDialog.setTitle("Edit " + types[type]);
			} else {
				addDialog.setTitle("New " + types[type]);
			}
			// Blocks here while the modal dialog is open.
			addDialog.setVisible(true);
		} catch (Exception e) {
			// Any failure while preparing the dialog is reported instead of being passed to the
			// button's caller.
			Util.reportError(e);
		}
	}
	
	private void initFunctions() {
		// Fills the lists from the top down: each level's filter reads the selections of the
		// levels above, which the previous call has just reset to their "All" rows.
		populateJList(0);
		populateJList(1);
		populateJList(2);
	}
	
    private void populateJList(int type) {
    	// Refills one list (0 category, 1 subcategory, 2 function) from LibraryDB, filtered by
    	// what is selected in the lists above it.
    	LibraryDB functionsDB = LibraryDB.getInstance();
    	String category = null;
    	String subcategory = null;
    	
    	// Info and remove for categories and subcategories are disabled while that list's "All"
    	// row is selected.
    	infoCategoryButton.setEnabled(categoryList.getSelectedIndex() != 0);
    	infoSubcategoryButton.setEnabled(subcategoryList.getSelectedIndex() != 0);
    	removeCategoryButton.setEnabled(categoryList.getSelectedIndex() != 0);
    	removeSubcategoryButton.setEnabled(subcategoryList.getSelectedIndex() != 0);
    	
    	// A filter applies only when a real row, index above 0, is selected. Example: with the
    	// category list on "All" and subcategory "Trig", whose LibraryDB entry has category
    	// "Math", refilling the functions uses category "Math" and subcategory "Trig", so only
    	// functions with both are kept.
    	if (type > 0 && categoryList.getSelectedIndex() > 0) {
    		category = categoryList.getSelectedValue().toString();
    	}
    	if (type > 1 && subcategoryList.getSelectedIndex() > 0) {
    		subcategory = subcategoryList.getSelectedValue().toString();
    		if (category == null) {
    			category = functionsDB.get(1, subcategoryList.getSelectedValue().getName()).
    					getCategory();
    		}
    	}
    	JList<LibraryInfo> jList = getListGUI(type);
    	DefaultListModel<LibraryInfo> listModel = (DefaultListModel<LibraryInfo>) jList.getModel();
    	listModel.removeAllElements();
    	// Category and subcategory lists always get an "All" row first; the function list does
    	// not.
    	if (type != 2) {
    		listModel.addElement(new LibraryInfo("All", ""));
    	}
    	for (LibraryInfo item : LibraryDB.getInstance().getList(type)) {
    		// Skips an item whose category differs from the filter, or whose subcategory differs
    		// when a subcategory filter is set; with no category filter nothing is skipped.
    		if (category != null && (!category.equals(item.getCategory()) ||
    				subcategory != null && !subcategory.equals(item.getSubcategory()))) {
    			continue;
    		}
    		listModel.addElement(item);
    	}
    	// The upper lists are reset to "All", which fires their listeners unless a caller holds
    	// the lock. The refilled function list has no selection, so its info and remove buttons
    	// are turned off.
    	if (type < 2) {
    		jList.setSelectedIndex(0);
    	} else {
    		infoFunctionButton.setEnabled(false);
    		removeFunctionButton.setEnabled(false);
    	}
    }

	/**
	 * This method initializes jScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setViewportView(getCategoryList());
		}
		return jScrollPane;
	}

	/**
	 * This method initializes jScrollPane1	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane1() {
		if (jScrollPane1 == null) {
			jScrollPane1 = new JScrollPane();
			jScrollPane1.setViewportView(getSubCategoryList());
		}
		return jScrollPane1;
	}

	/**
	 * This method initializes jScrollPane2	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane2() {
		if (jScrollPane2 == null) {
			jScrollPane2 = new JScrollPane();
			jScrollPane2.setViewportView(getFunctionList());
		}
		return jScrollPane2;
	}

	/**
	 * This method initializes jScrollPane3	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getJScrollPane3() {
		if (jScrollPane3 == null) {
			jScrollPane3 = new JScrollPane();
			// The description wraps by word, with no horizontal scroll bar, so long text flows
			// onto new lines.
			jScrollPane3.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			jScrollPane3.setViewportView(getDescriptionTextField());
		}
		return jScrollPane3;
	}
	

	/**
	 * This method initializes descriptionTextField	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getDescriptionTextField() {
		if (descriptionTextField == null) {
			descriptionTextField = new JTextArea();
			descriptionTextField.setLineWrap(true);
			descriptionTextField.setWrapStyleWord(true);
		}
		return descriptionTextField;
	}

	/**
	 * This method initializes jPanel1	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			// The three buttons under each list sit in a tight flow, 1 pixel apart horizontally
			// and 2 vertically.
			FlowLayout flowLayout3 = new FlowLayout();
			flowLayout3.setHgap(1);
			flowLayout3.setVgap(2);
			jPanel1 = new JPanel();
			jPanel1.setLayout(flowLayout3);
			jPanel1.add(getAddFunctionButton(), null);
			jPanel1.add(getRemoveFunctionButton(), null);
			jPanel1.add(getInfoFunctionButton(), null);
		}
		return jPanel1;
	}

	/**
	 * This method initializes removeFunctionButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getRemoveFunctionButton() {
		if (removeFunctionButton == null) {
			removeFunctionButton = new JButton();
			removeFunctionButton.setText("-");
			removeFunctionButton.setPreferredSize(new Dimension(22, 22));
			removeFunctionButton.setToolTipText("Remove Selected Function");
			removeFunctionButton.setMargin(new Insets(-2, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				removeFunctionButton.setPreferredSize(null);
				removeFunctionButton.putClientProperty("JButton.buttonType", "textured");
			}
			removeFunctionButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// The function list has no "All" row, so index 0 is a real entry and is not
					// skipped.
					remove(functionList, 2, false);
				}
			});
		}
		return removeFunctionButton;
	}

	/**
	 * This method initializes infoFunctionButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getInfoFunctionButton() {
		if (infoFunctionButton == null) {
			infoFunctionButton = new JButton();
			infoFunctionButton.setText("i");
			infoFunctionButton.setPreferredSize(new Dimension(22, 22));
			infoFunctionButton.setToolTipText("Show/Edit Selected Function");
			infoFunctionButton.setMargin(new Insets(0, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				infoFunctionButton.setPreferredSize(null);
				infoFunctionButton.putClientProperty("JButton.buttonType", "textured");
			}

			infoFunctionButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {    
					// Opens the dialog in edit mode on the selected function.
					showAddDialog(2, true);
				}
			});
		}
		return infoFunctionButton;
	}

	/**
	 * This method initializes jPanel11	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel11() {
		if (jPanel11 == null) {
			FlowLayout flowLayout31 = new FlowLayout();
			flowLayout31.setHgap(1);
			flowLayout31.setVgap(2);
			jPanel11 = new JPanel();
			jPanel11.setLayout(flowLayout31);
			jPanel11.add(getAddCategoryButton1(), null);
			jPanel11.add(getRemoveCategoryButton(), null);
			jPanel11.add(getInfoCategoryButton(), null);
		}
		return jPanel11;
	}

	/**
	 * This method initializes addCategoryButton1	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddCategoryButton1() {
		if (addCategoryButton1 == null) {
			addCategoryButton1 = new JButton();
			if (License.isLinuxOS() && Config.getInstance().getLookAndFeel() == 0) {
				addCategoryButton1.setPreferredSize(new Dimension(26, 22));
			} else {
				addCategoryButton1.setPreferredSize(new Dimension(22, 22));
			}
			addCategoryButton1.setText("+");
			addCategoryButton1.setToolTipText("Add New Category");
			addCategoryButton1.setMargin(new Insets(0, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				addCategoryButton1.setPreferredSize(null);
				addCategoryButton1.putClientProperty("JButton.buttonType", "textured");
			}
			addCategoryButton1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {    
					showAddDialog(0, false);
				}
			});
		}
		return addCategoryButton1;
	}

	/**
	 * This method initializes removeCategoryButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getRemoveCategoryButton() {
		if (removeCategoryButton == null) {
			removeCategoryButton = new JButton();
			removeCategoryButton.setPreferredSize(new Dimension(22, 22));
			removeCategoryButton.setText("-");
			removeCategoryButton.setToolTipText("Remove Selected Category");
			removeCategoryButton.setMargin(new Insets(-2, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				removeCategoryButton.setPreferredSize(null);
				removeCategoryButton.putClientProperty("JButton.buttonType", "textured");
			}
			removeCategoryButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Row 0 is the "All" row, so it is skipped.
					remove(categoryList, 0, true);
				}
			});
		}
		return removeCategoryButton;
	}

	/**
	 * This method initializes infoCategoryButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getInfoCategoryButton() {
		if (infoCategoryButton == null) {
			infoCategoryButton = new JButton();
			infoCategoryButton.setPreferredSize(new Dimension(22, 22));
			infoCategoryButton.setText("i");
			infoCategoryButton.setToolTipText("Show/Edit Selected Category");
			infoCategoryButton.setMargin(new Insets(0, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				infoCategoryButton.setPreferredSize(null);
				infoCategoryButton.putClientProperty("JButton.buttonType", "textured");
			}
			infoCategoryButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {    
					// Opens the dialog in edit mode on the selected category.
					showAddDialog(0, true);
				}
			});
		}
		return infoCategoryButton;
	}

	/**
	 * This method initializes jPanel111	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel111() {
		if (jPanel111 == null) {
			FlowLayout flowLayout32 = new FlowLayout();
			flowLayout32.setHgap(1);
			flowLayout32.setVgap(2);
			jPanel111 = new JPanel();
			jPanel111.setLayout(flowLayout32);
			jPanel111.add(getAddSubcategoryButton11(), null);
			jPanel111.add(getRemoveSubcategoryButton(), null);
			jPanel111.add(getInfoSubcategoryButton(), null);
		}
		return jPanel111;
	}

	/**
	 * This method initializes addSubcategoryButton11	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getAddSubcategoryButton11() {
		if (addSubcategoryButton11 == null) {
			addSubcategoryButton11 = new JButton();
			if (License.isLinuxOS() && Config.getInstance().getLookAndFeel() == 0) {
				addSubcategoryButton11.setPreferredSize(new Dimension(26, 22));
			} else {
				addSubcategoryButton11.setPreferredSize(new Dimension(22, 22));
			}
			addSubcategoryButton11.setText("+");
			addSubcategoryButton11.setToolTipText("Add New Subcategory");
			addSubcategoryButton11.setMargin(new Insets(0, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				addSubcategoryButton11.setPreferredSize(null);
				addSubcategoryButton11.putClientProperty("JButton.buttonType", "textured");
			}
			addSubcategoryButton11.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {    
					showAddDialog(1, false);
				}
			});
		}
		return addSubcategoryButton11;
	}

	/**
	 * This method initializes removeSubcategoryButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getRemoveSubcategoryButton() {
		if (removeSubcategoryButton == null) {
			removeSubcategoryButton = new JButton();
			removeSubcategoryButton.setPreferredSize(new Dimension(22, 22));
			removeSubcategoryButton.setText("-");
			removeSubcategoryButton.setToolTipText("Remove Selected Subcategory");
			removeSubcategoryButton.setMargin(new Insets(-2, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				removeSubcategoryButton.setPreferredSize(null);
				removeSubcategoryButton.putClientProperty("JButton.buttonType", "textured");
			}
			removeSubcategoryButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					remove(subcategoryList, 1, true);
				}
			});
		}
		return removeSubcategoryButton;
	}

	/**
	 * This method initializes infoSubcategoryButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton getInfoSubcategoryButton() {
		if (infoSubcategoryButton == null) {
			infoSubcategoryButton = new JButton();
			infoSubcategoryButton.setPreferredSize(new Dimension(22, 22));
			infoSubcategoryButton.setText("i");
			infoSubcategoryButton.setToolTipText("Show/Edit Selected Subcategory");
			infoSubcategoryButton.setMargin(new Insets(0, 0, 0, 0));
			if (License.isMacOS() && Config.getInstance().getLookAndFeel() == 0) {
				infoSubcategoryButton.setPreferredSize(null);
				infoSubcategoryButton.putClientProperty("JButton.buttonType", "textured");
			}
			infoSubcategoryButton.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Opens the dialog in edit mode on the selected subcategory.
					showAddDialog(1, true);
				}
			});
		}
		return infoSubcategoryButton;
	}
	

	/**
	 * This method initializes categoryComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox<String> getCategoryComboBox() {
		if (categoryComboBox == null) {
			categoryComboBox = new JComboBox<String>();
			Util.adjustComboBoxSize(categoryComboBox);
			categoryComboBox.addItemListener(new ItemListener() {

				public void itemStateChanged(ItemEvent e) {
					// When a category is picked, refills the subcategory combo with "All" followed
					// by the library's subcategories of that category; picking "All" leaves only
					// "All". Deselection events are ignored, so each change refills the combo
					// once.
					if (e.getStateChange() == ItemEvent.SELECTED) {
						subcategoryComboBox.removeAllItems();
						subcategoryComboBox.addItem("All");
						if (!e.getItem().equals("All")) {
							for (LibraryInfo info : LibraryDB.getInstance().getSubCategories()) {
								if (info.getCategory().equals(e.getItem())) {
									subcategoryComboBox.addItem(info.getName());
								}
							}
						}
					}
				}
				
			});
		}
		return categoryComboBox;
	}

	/**
	 * This method initializes subcategoryComboBox	
	 * 	
	 * @return javax.swing.JComboBox	
	 */
	private JComboBox<String> getSubcategoryComboBox() {
		if (subcategoryComboBox == null) {
			subcategoryComboBox = new JComboBox<String>();
			Util.adjustComboBoxSize(subcategoryComboBox);
		}
		return subcategoryComboBox;
	}
	
    /**
     * Maps a type code to its list; any code other than 0 or 1 gives the function list.
     */
    protected JList<LibraryInfo> getListGUI(int type) {
		if (type == 0) {
			return categoryList;
		} else if (type == 1) {
			return subcategoryList;
		} else {
			return functionList;
		}
	}

	/**
	 * Removes the selected entry from LibraryDB and from the list, then saves. With skipFirstItem
	 * set, row 0, the "All" row, cannot be removed.
	 */
	private void remove(JList<LibraryInfo> jList, int type, boolean skipFirstItem) {
		try {
			int index = jList.getSelectedIndex();
			if (index == -1 || index == 0 && skipFirstItem) {
				return;
			}
			// The database entry is removed before the list row, while the selected value is still
			// available.
			LibraryDB.getInstance().remove(type, jList.getSelectedValue());
    		((DefaultListModel<?>) jList.getModel()).remove(index);
    		// Keeps the selection at the same position, or on the new last row if the last one
    		// went: with 5 rows, removing index 4 leaves 4 rows and selects min(4, 3) = 3. The new
    		// selection fires that list's listener.
    		jList.setSelectedIndex(Math.min(index, jList.getModel().getSize() - 1));
    		LibraryDB.save();
		} catch (Exception ex) {
			Util.reportError(ex);
		}
	}

	/**
	 * This method initializes previewScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getPreviewScrollPane() {
		if (previewScrollPane == null) {
			previewScrollPane = new JScrollPane();
			previewScrollPane.setViewportView(getPreviewTextArea());
			// Fixes the minimum at the preferred size of the two-row text area, so the preview
			// does not shrink below two lines in the grid.
			previewScrollPane.setMinimumSize(previewScrollPane.getPreferredSize());
		}
		return previewScrollPane;
	}

	/**
	 * This method initializes previewTextArea	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getPreviewTextArea() {
		if (previewTextArea == null) {
			previewTextArea = new JTextArea();
			previewTextArea.setWrapStyleWord(true);
			previewTextArea.setLineWrap(true);
			previewTextArea.setEditable(false);
			previewTextArea.setFocusable(false);
			// getPreviewPanel assigns previewPanel before it builds this scroll pane, so this call
			// returns that panel instead of recursing; the text area takes the panel's background
			// to blend in.
			previewTextArea.setBackground(getPreviewPanel().getBackground());
			previewTextArea.setRows(2);
		}
		return previewTextArea;
	}

	/**
	 * This method initializes previewPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getPreviewPanel() {
		if (previewPanel == null) {
			previewPanel = new JPanel();
			previewPanel.setLayout(new BorderLayout());
			previewPanel.add(getPreviewScrollPane(), BorderLayout.CENTER);
			// Kept in a field so preview can change the title later.
			previewTitleBorder = BorderFactory.createTitledBorder(null, "Function", 
					TitledBorder.DEFAULT_JUSTIFICATION,
					TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51));
			previewPanel.setBorder(previewTitleBorder);
		}
		return previewPanel;
	}
	
	private void preview(int type) {
		// Returns while the guard is held; the list listeners clear it before they call this.
		if (lock) {
			return;
		}
		LibraryInfo info = getListGUI(type).getSelectedValue();
		// Shows the entry's path as the title, and its description followed by its functions, with
		// a newline between them only when there is a description. For an empty description and
		// functions "f(x)=x^2", the text is just "f(x)=x^2".
		if (info != null && !info.equals("All")) {
			previewTitleBorder.setTitle(info.toPathString());
			String previewStr = info.getDescription() + 
					(info.getDescription().isEmpty() ? "" : "\n") + 
					info.getFunctions();
			previewTextArea.setText(previewStr);
			// Moving the caret to 0 scrolls the preview back to the top.
			previewTextArea.setCaretPosition(0);
			// The repaint is needed because changing a border's title does not redraw the panel by
			// itself.
			previewPanel.repaint();
		} else {
			// With nothing selected, the title reads "All" and the text is cleared.
			previewTitleBorder.setTitle("All");
			previewTextArea.setText("");
			previewPanel.repaint();
		}
	}

	/**
	 * This method initializes functionsScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane getFunctionsScrollPane() {
		if (functionsScrollPane == null) {
			functionsScrollPane = new JScrollPane();
			// Long function lines are not wrapped, and the horizontal scroll bar is hidden.
			functionsScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
			functionsScrollPane.setViewportView(getFunctionsTextArea());
		}
		return functionsScrollPane;
	}

	/**
	 * This method initializes functionsTextArea	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea getFunctionsTextArea() {
		if (functionsTextArea == null) {
			functionsTextArea = new JTextArea();
			functionsTextArea.getDocument().addDocumentListener(new DocumentListener() {

				// Insert and remove events both recompute the name.
				public void insertUpdate(DocumentEvent e) {
					update();
				}

				public void removeUpdate(DocumentEvent e) {
					update();
				}

				// Attribute changes do not alter the plain text, so there is nothing to update.
				public void changedUpdate(DocumentEvent e) {
					
				}
				
				// the name mirrors the function text up to the first '='
				void update() {
					// For "sin(x)=x^2" the name becomes "sin(x)", and with no '=' the whole text
					// is used. Text over several lines keeps everything before the first '='
					// anywhere in it.
					String text = functionsTextArea.getText();
					int end = text.length();
					int eqIndex = text.indexOf('=');
					if (eqIndex != -1 && eqIndex < end) {
						end = eqIndex;
					}
					nameTextField.setText(text.substring(0, end));
				}
				
			});
		}
		return functionsTextArea;
	}
	
}
