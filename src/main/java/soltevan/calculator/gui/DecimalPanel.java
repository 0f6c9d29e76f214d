/*
 * Shows and edits the calculator's number settings, all kept in the Config singleton: math
 * library, precision, decimal-place limit, digit separator, when to use scientific form and, when
 * License.isSMC() is true, the input and output bases. The constructor first builds the component
 * tree through lazy getters in initialize(), then init() copies the Config values into the
 * controls. Each control's listener writes its new value to Config and then calls
 * fireDialogEvents(null) so registered DialogListeners can react. The lock flag, together with
 * checks that compare a value against Config, stops values set by code from being written back.
 * Choosing any base other than 10 switches the library to the high-precision entry through
 * applyMathLibraryChange, which also keeps the precision spinner in step with the library.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import soltevan.calculator.gui.event.CalculatorDialogListener;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * This is the panel for setting decimal points.
 */
public class DecimalPanel extends JPanel
{
	private static final long serialVersionUID = 1L;

	// Suppresses listener reactions while values are set programmatically
	private boolean lock = false;

	/**
	 * Button group for the Never, Always and When scientific-form radios, so only one of them can
	 * be selected at a time.
	 */
	private final ButtonGroup group = new ButtonGroup();

        /**
         * Zero-size dimension that the size getters return while the panel is hidden; the resize
         * listener uses its own local Dimension, so this field stays at zero.
         */
        private final Dimension dimension = new Dimension();
        /**
         * Button group for the input-base radios (row 0 of the base panel).
         */
        private final ButtonGroup buttonGroup = new ButtonGroup();
        /**
         * Button group for the output-base radios (row 1 of the base panel).
         */
        private final ButtonGroup buttonGroup_1 = new ButtonGroup();

        /**
         * Centre column holding the sections in a vertical BoxLayout; leftPanel and rightPanel are
         * empty spacers on either side of it.
         */
        private JPanel jPanel = null;

	private JRadioButton alwaysRadioButton = null;

	private JRadioButton whenRadioButton = null;

	private JCheckBox fixDecimalCheckBox = null;

	private JCheckBox commaCheckBox = null;

	private JRadioButton neverRadioButton = null;

	private JPanel jPanel2 = null;

	private JLabel jLabel = null;

	private JLabel jLabel3 = null;

	private JLabel jLabel31 = null;

	private JCheckBox limitDecimalCheckBox = null;

	private JPanel leftPanel = null;

	private JPanel rightPanel = null;

	private JPanel precisionPanel = null;

        /**
         * Created only when License.isSMC() is true; otherwise this stays null.
         */
        private EquationSolveRange equationSolveRange = null;
	private JLabel lblMathLibrary;
	/**
	 * Index 0 is the Double library and index 1 is Apfloat; Config stores the index plus one, so
	 * the values are 1 and 2.
	 */
	private JComboBox<String> mathLibraryComboBox;
	private JPanel basePanel;
	private JRadioButton rdbtnHex;
	private JRadioButton rdbtnDec;
	private JRadioButton rdbtnOct;
	private JRadioButton rdbtnBin;
	private JRadioButton rdbtnCustom;
	private JLabel lblInput;
	private JLabel lblOutput;
	private JRadioButton rdbtnHex_1;
	private JRadioButton rdbtnDec_1;
	private JRadioButton rdbtnOct_1;
	private JRadioButton rdbtnBin_1;
	private JRadioButton rdbtnCustom_1;
	/**
	 * Spinner for the custom output base, next to rdbtnCustom_1.
	 */
	private JSpinner customBase_1;
	/**
	 * Spinner for the custom input base, next to rdbtnCustom.
	 */
	private JSpinner customBase;
	private JSpinner precisionSpinner;
	private JSpinner decimalLimitSpinner;
	private JSpinner scientificMaxSpinner;

	// Listeners
	private final ArrayList<DialogListener> listeners = new ArrayList<DialogListener>();

	/**
	 * The list allows duplicates, so a listener added twice is called twice for each event.
	 */
	public void addDialogListener(DialogListener listener)
	{
		listeners.add(listener);
	}

	/**
	 * Removes only the first matching entry, so a listener added twice must be removed twice.
	 */
	public void removeDialogListener(DialogListener listener)
	{
		listeners.remove(listener);
	}

	/**
	 * Passes the event to each listener in the order they were added. Every call in this class
	 * passes null, so listeners must accept a null event. Listeners must not add or remove
	 * listeners during dispatch, because the ArrayList iterator fails on concurrent changes.
	 */
	public void fireDialogEvents(DialogEvent event)
	{
		Iterator<DialogListener> iterator = listeners.iterator();
		while (iterator.hasNext())
			iterator.next().dialogEventOccurred(event);
	}

	/**
	 * The order matters: initialize() creates every control through the getters, and init() then
	 * reads fields such as precisionSpinner directly, so running init() first would throw a
	 * NullPointerException.
	 */
	public DecimalPanel()
	{
		initialize();
		init();
	}

	/**
	 * Initialize
	 */
	public void init()
	{
		// While lock is true, the precision spinner and library combo listeners return at once, so
		// loading values here neither writes them back to Config nor calls applyMathLibraryChange.
		lock = true;

		Config config = Config.getInstance();
		// Library 1 is Double. For it the spinner is disabled and shows 14, while the precision
		// stored in Config stays unchanged for when Apfloat is chosen again.
		boolean isDoubleLib = Config.getInstance().getMathLibrary() == 1;
		precisionSpinner.setEnabled(!isDoubleLib);
		precisionSpinner.setValue(isDoubleLib ? 14 : config.getPrecision());
		commaCheckBox.setSelected(config.isComma());
		limitDecimalCheckBox.setSelected(config.isLimitDecimalPlaces());
		decimalLimitSpinner.setValue(config.getDecimalPlaces());
		// The limit spinner is usable only while limiting is on. Setting the checkbox above also
		// fires its ItemListener, which updates the enabled state of both the spinner and Fix.
		decimalLimitSpinner.setEnabled(config.isLimitDecimalPlaces());
		fixDecimalCheckBox.setSelected(config.isFixDecimalPlaces());

		// Each radio is selected by comparing it with the stored mode. The ItemListener of the
		// selected radio finds that Config already holds that mode, so it writes nothing and fires
		// no event.
		neverRadioButton.setSelected(config.getShowScientific() == Util.SCIENTIFIC_NEVER);
		alwaysRadioButton.setSelected(config.getShowScientific() == Util.SCIENTIFIC_ALWAYS);
		whenRadioButton.setSelected(config.getShowScientific() == Util.SCIENTIFIC_WHEN);
		scientificMaxSpinner.setValue(config.getScientificMaxE());
		// The threshold spinner matters only in When mode, matching the toggle in the When radio's
		// listener.
		scientificMaxSpinner.setEnabled(config.getShowScientific() == Util.SCIENTIFIC_WHEN);

		// Converts the stored library number to a combo index, so 2 selects index 1 (Apfloat);
		// lock keeps the combo's ActionListener from reacting.
		mathLibraryComboBox.setSelectedIndex(Config.getInstance().getMathLibrary() - 1);

		updateUI();
		// Cleared only after every control is set, so user edits made from now on reach Config.
		lock = false;
	}

	/**
	 * This method initializes this
	 */
	private void initialize()
	{
        // The content goes in the centre, with the spacer panels WEST and EAST; the resize
        // listener below sizes the spacers.
        setLayout(new BorderLayout());
        this.add(getJPanel(), BorderLayout.CENTER);
		this.add(getLeftPanel(), BorderLayout.WEST);
		this.add(getRightPanel(), BorderLayout.EAST);

		addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent e)
			{
				// Keeps the content about 400 pixels wide by splitting the rest between the
				// spacers: at w = 600 each spacer gets (600 - 400) / 2 = 100. At 400 or less the
				// spacers are hidden so the content gets the full width.
				int w = (int) e.getComponent().getSize().getWidth();
				if (w > 400)
				{
					int new_w = (w - 400) / 2;

					// This local variable hides the dimension field; both spacers share this new
					// object.
					Dimension dimension = new Dimension(new_w, 0);
					leftPanel.setPreferredSize(dimension);
					rightPanel.setPreferredSize(dimension);

					leftPanel.setVisible(true);
					rightPanel.setVisible(true);

					updateUI();
				}
				else
				{
					leftPanel.setVisible(false);
					rightPanel.setVisible(false);
				}
			}

		});

	}

	@Override
	public Dimension getPreferredSize()
	{
		// While hidden, the panel reports a zero size so the parent layout reserves no space for
		// it.
		if (isVisible())
			return super.getPreferredSize();

		// Not visible. Don't effect the sizes
		return dimension;
	}

	@Override
	public Dimension getMinimumSize()
	{
		if (isVisible())
			return super.getMinimumSize();

		// Not visible. Don't effect the sizes
		return dimension;
	}

	/**
	 * This method initializes jPanel
	 */
	private JPanel getJPanel()
	{
		if (jPanel == null)
		{
			jPanel = new JPanel();
			// getJPanel() here returns the jPanel just assigned, so it does not recurse.
			jPanel.setLayout(new BoxLayout(getJPanel(), BoxLayout.Y_AXIS));
			// The base section at the top and EquationSolveRange at the bottom appear only when
			// License.isSMC() is true; otherwise SettingPanel's number panel takes the bottom
			// place.
			if (License.isSMC()){
				jPanel.add(getBasePanel());
			}
			jPanel.add(getPrecisionPanel(), null);
			jPanel.add(getJPanel2(), null);
			if (License.isSMC()){
				jPanel.add(getEquationSolveRange(), null);
			}else{
				jPanel.add(SettingPanel.getNumberPanel());
			}
		}
		return jPanel;
	}

	/**
	 * This method initializes alwaysRadioButton
	 */
	private JRadioButton getAlwaysRadioButton()
	{
		if (alwaysRadioButton == null)
		{
			alwaysRadioButton = new JRadioButton();
			alwaysRadioButton.setText("Always");
			group.add(alwaysRadioButton);

			// An ItemListener runs on both selection and deselection. Only a SELECTED event whose
			// mode differs from Config writes, so deselecting the previous radio and init's
			// setSelected produce no write.
			alwaysRadioButton.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					int showScientific = Util.SCIENTIFIC_ALWAYS;
					if (e.getStateChange() == ItemEvent.SELECTED && Config.getInstance().getShowScientific() != showScientific)
					{
						Config.getInstance().setShowScientific(showScientific);
						fireDialogEvents(null);
					}
				}
			});
		}
		return alwaysRadioButton;
	}

	/**
	 * This method initializes whenRadioButton
	 */
	private JRadioButton getWhenRadioButton()
	{
		if (whenRadioButton == null)
		{
			whenRadioButton = new JRadioButton();
			whenRadioButton.setText("When |E| >=");
			group.add(whenRadioButton);

			whenRadioButton.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					// Runs on deselection too, so the threshold spinner is disabled again when
					// Never or Always takes over the selection.
					getScientificMaxSpinner().setEnabled(whenRadioButton.isSelected());

					int showScientific = Util.SCIENTIFIC_WHEN;
					if (e.getStateChange() == ItemEvent.SELECTED && Config.getInstance().getShowScientific() != showScientific)
					{
						Config.getInstance().setShowScientific(showScientific);
						fireDialogEvents(null);
					}
				}
			});
		}
		return whenRadioButton;
	}

	/**
	 * This method initializes fixDecimalCheckBox
	 */
	private JCheckBox getFixDecimalCheckBox()
	{
		if (fixDecimalCheckBox == null)
		{
			fixDecimalCheckBox = new JCheckBox();
			fixDecimalCheckBox.setText("Fix");
			// Writes only when the state differs from Config, so init's setSelected does not fire
			// an event.
			fixDecimalCheckBox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					boolean selected = e.getStateChange() == ItemEvent.SELECTED;
					if (Config.getInstance().isFixDecimalPlaces() != selected)
					{
						Config.getInstance().setFixDecimalPlaces(selected);
						fireDialogEvents(null);
					}
				}
			});

		}
		return fixDecimalCheckBox;
	}

	/**
	 * This method initializes commaCheckBox
	 */
	private JCheckBox getCommaCheckBox()
	{
		if (commaCheckBox == null)
		{
			commaCheckBox = new JCheckBox();
			commaCheckBox.setText("Separator");
			// Same rule as Fix: the write and the event happen only when the checkbox state
			// differs from Config.isComma().
			commaCheckBox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					boolean selected = e.getStateChange() == ItemEvent.SELECTED;
					if (Config.getInstance().isComma() != selected)
					{
						Config.getInstance().setComma(selected);
						fireDialogEvents(null);
					}
				}
			});
		}
		return commaCheckBox;
	}

	/**
	 * This method initializes neverRadioButton
	 */
	private JRadioButton getNeverRadioButton()
	{
		if (neverRadioButton == null)
		{
			neverRadioButton = new JRadioButton();
			neverRadioButton.setText("Never");
			group.add(neverRadioButton);

			// Same rule as the other scientific radios: only a SELECTED event with a changed mode
			// updates Config and fires.
			neverRadioButton.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					int showScientific = Util.SCIENTIFIC_NEVER;
					if (e.getStateChange() == ItemEvent.SELECTED && Config.getInstance().getShowScientific() != showScientific)
					{
						Config.getInstance().setShowScientific(showScientific);
						fireDialogEvents(null);
					}
				}
			});
		}
		return neverRadioButton;
	}

	/**
	 * This method initializes jPanel2
	 */
	private JPanel getJPanel2()
	{
		if (jPanel2 == null)
		{
			jPanel2 = new JPanel();
			// getJPanel2() returns the panel already assigned, so this does not recurse.
			jPanel2.setLayout(new BoxLayout(getJPanel2(), BoxLayout.X_AXIS));
			jPanel2.setBorder(new TitledBorder("Use Scientific Form"));
			jPanel2.add(getNeverRadioButton(), null);
			jPanel2.add(getAlwaysRadioButton(), null);
			jPanel2.add(getWhenRadioButton(), null);
			// The spinner sits right after the When radio because it holds that radio's |E|
			// threshold.
			jPanel2.add(getScientificMaxSpinner());
		}
		return jPanel2;
	}

	/**
	 * This method initializes limitDecimalCheckBox
	 */
	private JCheckBox getLimitDecimalCheckBox()
	{
		if (limitDecimalCheckBox == null)
		{
			limitDecimalCheckBox = new JCheckBox();
			limitDecimalCheckBox.setText("Limit Decimal Places:");

			// A new checkbox is unselected, so Fix starts disabled. If init later selects this
			// box, the listener enables Fix; if init leaves it unselected, no event fires and Fix
			// stays disabled.
			getFixDecimalCheckBox().setEnabled(limitDecimalCheckBox.isSelected());
			limitDecimalCheckBox.addItemListener(new ItemListener()
			{
				@Override
				public void itemStateChanged(ItemEvent e)
				{
					boolean selected = e.getStateChange() == ItemEvent.SELECTED;

					// Enabled states are updated before the Config check, so they follow the
					// checkbox even when Config already matches, as happens during init.
					getDecimalLimitSpinner().setEnabled(selected);
					getFixDecimalCheckBox().setEnabled(selected);

					if (Config.getInstance().isLimitDecimalPlaces() != selected)
					{
						Config.getInstance().setLimitDecimalPlaces(selected);
						fireDialogEvents(null);
					}
				}
			});
		}
		return limitDecimalCheckBox;
	}

	/**
	 * This method initializes leftPanel
	 */
	private JPanel getLeftPanel()
	{
		if (leftPanel == null)
		{
			leftPanel = new JPanel();
			leftPanel.setLayout(new GridBagLayout());
			// Starts 10 pixels wide until the first resize event sets the real width.
			leftPanel.setPreferredSize(new Dimension(10, 0));
		}
		return leftPanel;
	}

	/**
	 * This method initializes rightPanel
	 */
	private JPanel getRightPanel()
	{
		if (rightPanel == null)
		{
			rightPanel = new JPanel();
			rightPanel.setLayout(new GridBagLayout());
			rightPanel.setPreferredSize(new Dimension(10, 0));
		}
		return rightPanel;
	}

	/**
	 * This method initializes precisionPanel
	 */
	private JPanel getPrecisionPanel()
	{
		if (precisionPanel == null)
		{
			jLabel31 = new JLabel();
			jLabel31.setText(" digits ");

			jLabel3 = new JLabel();
			jLabel3.setText(" digits ");

			jLabel = new JLabel();
			jLabel.setText("Precision:");

			// Grid layout: row 0 holds the library label and combo (columns 1 to 4); row 1 holds
			// Precision, the spinner (columns 1 to 2), "digits" and Separator at column 4; row 2
			// holds the limit checkbox (columns 0 to 1), its spinner at 2, "digits" at 3 and Fix
			// at 4.
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridy = 2;
			gridBagConstraints10.gridx = 3;
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.gridwidth = 2;
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.gridy = 2;
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.gridx = 4;
			gridBagConstraints.gridy = 1;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridy = 1;
			gridBagConstraints3.gridx = 3;

			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints7.gridx = 0;
			gridBagConstraints7.gridy = 1;

			precisionPanel = new JPanel();
			GridBagLayout gbl_precisionPanel = new GridBagLayout();
			gbl_precisionPanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0};
			precisionPanel.setLayout(gbl_precisionPanel);
			precisionPanel.setBorder(new TitledBorder("Precision"));
			GridBagConstraints gbc_lblMathLibrary = new GridBagConstraints();
			gbc_lblMathLibrary.gridx = 0;
			gbc_lblMathLibrary.gridy = 0;
			precisionPanel.add(getLblMathLibrary(), gbc_lblMathLibrary);
			GridBagConstraints gbc_mathLibraryComboBox = new GridBagConstraints();
			gbc_mathLibraryComboBox.weightx = 1.0;
			gbc_mathLibraryComboBox.gridwidth = 4;
			gbc_mathLibraryComboBox.fill = GridBagConstraints.HORIZONTAL;
			gbc_mathLibraryComboBox.gridx = 1;
			gbc_mathLibraryComboBox.gridy = 0;
			precisionPanel.add(getMathLibraryComboBox(), gbc_mathLibraryComboBox);
			precisionPanel.add(jLabel, gridBagConstraints7);
			GridBagConstraints gbc_precisionSpinner = new GridBagConstraints();
			gbc_precisionSpinner.gridwidth = 2;
			gbc_precisionSpinner.fill = GridBagConstraints.HORIZONTAL;
			gbc_precisionSpinner.gridx = 1;
			gbc_precisionSpinner.gridy = 1;
			precisionPanel.add(getPrecisionSpinner(), gbc_precisionSpinner);
			precisionPanel.add(jLabel3, gridBagConstraints3);
			precisionPanel.add(getCommaCheckBox(), gridBagConstraints);
			precisionPanel.add(getLimitDecimalCheckBox(), gridBagConstraints1);
			GridBagConstraints gbc_decimalLimitSpinner = new GridBagConstraints();
			gbc_decimalLimitSpinner.fill = GridBagConstraints.HORIZONTAL;
			gbc_decimalLimitSpinner.gridx = 2;
			gbc_decimalLimitSpinner.gridy = 2;
			precisionPanel.add(getDecimalLimitSpinner(), gbc_decimalLimitSpinner);
			precisionPanel.add(jLabel31, gridBagConstraints10);
			GridBagConstraints gridBagConstraints111 = new GridBagConstraints();
			gridBagConstraints111.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints111.gridx = 4;
			gridBagConstraints111.gridy = 2;
			precisionPanel.add(getFixDecimalCheckBox(), gridBagConstraints111);
		}
		return precisionPanel;
	}

	/**
	 * This method initializes equationSolveRange	
	 * 	
	 * @return soltevan.calculator.gui.EquationSolveRange	
	 */    
	private EquationSolveRange getEquationSolveRange() {
		if (equationSolveRange == null) {
			equationSolveRange = new EquationSolveRange();
			// Any change to the equation solve range recalculates through
			// FunctionManager.calculateAll; it does not fire this panel's DialogEvents.
			equationSolveRange.addCalculatorDialogListener(new CalculatorDialogListener()
			{
				@Override
				public void calculatorDialogChanged()
				{
					FunctionManager.getInstance().calculateAll(true, false, false);
				}
			});
		}
		return equationSolveRange;
	}
	private JLabel getLblMathLibrary() {
		if (lblMathLibrary == null) {
			lblMathLibrary = new JLabel("Math Library: ");
		}
		return lblMathLibrary;
	}
	private JComboBox<String> getMathLibraryComboBox() {
		if (mathLibraryComboBox == null) {
			mathLibraryComboBox = new JComboBox<String>();
			// The item order must match the stored numbers (index + 1), and applyMathLibraryChange
			// finds the Double library by the "Double" prefix of the item text.
			mathLibraryComboBox.setModel(new DefaultComboBoxModel<String>(new String[] {"Double (Fast)", "Apfloat (High Precision)"}));
			// This sets the starting selection when the combo is created; init sets it again
			// later, under lock.
			mathLibraryComboBox.setSelectedIndex(Config.getInstance().getMathLibrary() - 1);
			mathLibraryComboBox.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					// Skips programmatic changes made while lock is held, such as the one in init.
					if (lock) return;
					
					applyMathLibraryChange();
					fireDialogEvents(null);
				}

				
			});
		}
		return mathLibraryComboBox;
	}
	private JPanel getBasePanel() {
		if (basePanel == null) {
			basePanel = new JPanel();
			basePanel.setBorder(new TitledBorder(null, "Base", TitledBorder.LEADING, TitledBorder.TOP, null, null));
			GridBagLayout gbl_basePanel = new GridBagLayout();
			// Column 6 holds the custom-base spinners and is the only column with weight, so it
			// takes any extra width.
			gbl_basePanel.columnWidths = new int[]{30, 45, 43, 43, 39, 21, 0, 0};
			gbl_basePanel.rowHeights = new int[]{23, 0, 0};
			gbl_basePanel.columnWeights = new double[]{0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 1.0, Double.MIN_VALUE};
			gbl_basePanel.rowWeights = new double[]{0.0, 0.0, Double.MIN_VALUE};
			basePanel.setLayout(gbl_basePanel);
			GridBagConstraints gbc_lblInput = new GridBagConstraints();
			gbc_lblInput.anchor = GridBagConstraints.WEST;
			gbc_lblInput.gridx = 0;
			gbc_lblInput.gridy = 0;
			basePanel.add(getLblInput(), gbc_lblInput);
			GridBagConstraints gbc_rdbtnHex = new GridBagConstraints();
			gbc_rdbtnHex.anchor = GridBagConstraints.WEST;
			gbc_rdbtnHex.gridx = 1;
			gbc_rdbtnHex.gridy = 0;
			basePanel.add(getRdbtnHex(), gbc_rdbtnHex);
			GridBagConstraints gbc_rdbtnDec = new GridBagConstraints();
			gbc_rdbtnDec.anchor = GridBagConstraints.WEST;
			gbc_rdbtnDec.gridx = 2;
			gbc_rdbtnDec.gridy = 0;
			basePanel.add(getRdbtnDec(), gbc_rdbtnDec);
			GridBagConstraints gbc_rdbtnOct = new GridBagConstraints();
			gbc_rdbtnOct.anchor = GridBagConstraints.WEST;
			gbc_rdbtnOct.gridx = 3;
			gbc_rdbtnOct.gridy = 0;
			basePanel.add(getRdbtnOct(), gbc_rdbtnOct);
			GridBagConstraints gbc_rdbtnBin = new GridBagConstraints();
			gbc_rdbtnBin.anchor = GridBagConstraints.WEST;
			gbc_rdbtnBin.gridx = 4;
			gbc_rdbtnBin.gridy = 0;
			basePanel.add(getRdbtnBin(), gbc_rdbtnBin);
			GridBagConstraints gbc_rdbtnCustom = new GridBagConstraints();
			gbc_rdbtnCustom.anchor = GridBagConstraints.WEST;
			gbc_rdbtnCustom.gridx = 5;
			gbc_rdbtnCustom.gridy = 0;
			basePanel.add(getRdbtnCustom(), gbc_rdbtnCustom);
			GridBagConstraints gbc_customBase = new GridBagConstraints();
			gbc_customBase.fill = GridBagConstraints.HORIZONTAL;
			gbc_customBase.gridx = 6;
			gbc_customBase.gridy = 0;
			basePanel.add(getCustomBase(), gbc_customBase);
			GridBagConstraints gbc_lblOutput = new GridBagConstraints();
			gbc_lblOutput.gridx = 0;
			gbc_lblOutput.gridy = 1;
			basePanel.add(getLblOutput(), gbc_lblOutput);
			GridBagConstraints gbc_rdbtnHex_1 = new GridBagConstraints();
			gbc_rdbtnHex_1.gridx = 1;
			gbc_rdbtnHex_1.gridy = 1;
			basePanel.add(getRdbtnHex_1(), gbc_rdbtnHex_1);
			GridBagConstraints gbc_rdbtnDec_1 = new GridBagConstraints();
			gbc_rdbtnDec_1.gridx = 2;
			gbc_rdbtnDec_1.gridy = 1;
			basePanel.add(getRdbtnDec_1(), gbc_rdbtnDec_1);
			GridBagConstraints gbc_rdbtnOct_1 = new GridBagConstraints();
			gbc_rdbtnOct_1.gridx = 3;
			gbc_rdbtnOct_1.gridy = 1;
			basePanel.add(getRdbtnOct_1(), gbc_rdbtnOct_1);
			GridBagConstraints gbc_rdbtnBin_1 = new GridBagConstraints();
			gbc_rdbtnBin_1.gridx = 4;
			gbc_rdbtnBin_1.gridy = 1;
			basePanel.add(getRdbtnBin_1(), gbc_rdbtnBin_1);
			GridBagConstraints gbc_rdbtnCustom_1 = new GridBagConstraints();
			gbc_rdbtnCustom_1.gridx = 5;
			gbc_rdbtnCustom_1.gridy = 1;
			basePanel.add(getRdbtnCustom_1(), gbc_rdbtnCustom_1);
			GridBagConstraints gbc_customBase_1 = new GridBagConstraints();
			gbc_customBase_1.fill = GridBagConstraints.HORIZONTAL;
			gbc_customBase_1.gridx = 6;
			gbc_customBase_1.gridy = 1;
			basePanel.add(getCustomBase_1(), gbc_customBase_1);
		}
		return basePanel;
	}	
	private JRadioButton getRdbtnHex() {
		if (rdbtnHex == null) {
			rdbtnHex = new JRadioButton("Hex");
			
			buttonGroup.add(rdbtnHex);
			
                        // Sets the starting selection from Config. An ActionListener is not
                        // triggered by setSelected, only by a user click, so this does not write
                        // the base back.
                        rdbtnHex.setSelected(Config.getInstance().getInputBase() == 16); 
			
			rdbtnHex.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setInputBase(16, false);
				}
			});
		} 
		return rdbtnHex;
	}
	private JRadioButton getRdbtnDec() {
		if (rdbtnDec == null) {
			rdbtnDec = new JRadioButton("Dec");
			buttonGroup.add(rdbtnDec);
			
                        rdbtnDec.setSelected(Config.getInstance().getInputBase() == 10);
			
			
			rdbtnDec.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setInputBase(10, false);
				}
			});
		}
		return rdbtnDec;
	}
	private JRadioButton getRdbtnOct() {
		if (rdbtnOct == null) {
			rdbtnOct = new JRadioButton("Oct");
			buttonGroup.add(rdbtnOct);
			
                        rdbtnOct.setSelected(Config.getInstance().getInputBase() == 8);
			
			
			rdbtnOct.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setInputBase(8, false);
				}
			});
		}
		return rdbtnOct;
	}
	private JRadioButton getRdbtnBin() {
		if (rdbtnBin == null) {
			rdbtnBin = new JRadioButton("Bin");
			buttonGroup.add(rdbtnBin);
			
                        rdbtnBin.setSelected(Config.getInstance().getInputBase() == 2);
			
			
			rdbtnBin.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setInputBase(2, false);
				}
			});
		}
		return rdbtnBin;
	}
	private JRadioButton getRdbtnCustom() {
		if (rdbtnCustom == null) {
			// Has no text; the customBase spinner to its right supplies the value.
			rdbtnCustom = new JRadioButton("");
			buttonGroup.add(rdbtnCustom);
			
                        int base = Config.getInstance().getInputBase();
                        // Selected for any stored base outside 16, 10, 8 and 2; for example, base
                        // 3 selects this radio.
                        rdbtnCustom.setSelected(base != 16 && base != 10 && base != 8 && base != 2);
			rdbtnCustom.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
                                        // Passes false because the spinner's value already became
                                        // the custom base when it last changed, or was read from
                                        // Config.getCustomInputBase at creation.
                                        setInputBase((Integer)customBase.getValue(), false);
                                }
			});
		}
		return rdbtnCustom;
	}
	private JLabel getLblInput() {
		if (lblInput == null) {
			lblInput = new JLabel("Input:");
		}
		return lblInput;
	}
	private JLabel getLblOutput() {
		if (lblOutput == null) {
			lblOutput = new JLabel("Output:");
		}
		return lblOutput;
	}
	private JRadioButton getRdbtnHex_1() {
		if (rdbtnHex_1 == null) {
			rdbtnHex_1 = new JRadioButton("Hex");
			
			buttonGroup_1.add(rdbtnHex_1);
			
                        // The output row follows the same rules as the input row but writes
                        // through setOutputBase.
                        rdbtnHex_1.setSelected(Config.getInstance().getOutputBase() == 16); 
			
			rdbtnHex_1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setOutputBase(16, false);
				}
			});
		} 
		return rdbtnHex_1;
	}
	private JRadioButton getRdbtnDec_1() {
		if (rdbtnDec_1 == null) {
			rdbtnDec_1 = new JRadioButton("Dec");
			buttonGroup_1.add(rdbtnDec_1);
			
                        rdbtnDec_1.setSelected(Config.getInstance().getOutputBase() == 10);
			
			
			rdbtnDec_1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setOutputBase(10, false);
				}
			});
		}
		return rdbtnDec_1;
	}
	private JRadioButton getRdbtnOct_1() {
		if (rdbtnOct_1 == null) {
			rdbtnOct_1 = new JRadioButton("Oct");
			buttonGroup_1.add(rdbtnOct_1);
			
                        rdbtnOct_1.setSelected(Config.getInstance().getOutputBase() == 8);
			
			
			rdbtnOct_1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setOutputBase(8, false);
				}
			});
		}
		return rdbtnOct_1;
	}
	private JRadioButton getRdbtnBin_1() {
		if (rdbtnBin_1 == null) {
			rdbtnBin_1 = new JRadioButton("Bin");
			buttonGroup_1.add(rdbtnBin_1);
			
                        rdbtnBin_1.setSelected(Config.getInstance().getOutputBase() == 2);
			
			
			rdbtnBin_1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					setOutputBase(2, false);
				}
			});
		}
		return rdbtnBin_1;
	}
	private JRadioButton getRdbtnCustom_1() {
		if (rdbtnCustom_1 == null) {
			rdbtnCustom_1 = new JRadioButton("");
			buttonGroup_1.add(rdbtnCustom_1);
			
                        int base = Config.getInstance().getOutputBase();
                        rdbtnCustom_1.setSelected(base != 16 && base != 10 && base != 8 && base != 2);
			rdbtnCustom_1.addActionListener(new ActionListener() {
				public void actionPerformed(ActionEvent e) {
                                        setOutputBase((Integer)customBase_1.getValue(), false);
				}
			});
		}
		return rdbtnCustom_1;
	}
	private JSpinner getCustomBase_1() {
		if (customBase_1 == null) {
			customBase_1 = new JSpinner();
			// Custom bases range from 2 to 36 and start at the stored custom base.
			customBase_1.setModel(new SpinnerNumberModel(Config.getInstance().getCustomOutputBase(), Character.MIN_RADIX, Character.MAX_RADIX, 1));
			Util.applySelectOnFocus(customBase_1);
			
                        customBase_1.addChangeListener(new ChangeListener()
	        	{
				public void stateChanged(ChangeEvent e)
	                	{
	        			rdbtnCustom_1.setSelected(true);
                                        setOutputBase((Integer)customBase_1.getValue(), true);
       				}
		    	});
		}
                return customBase_1;
	}
	private JSpinner getCustomBase() {
		if (customBase == null) {
			customBase = new JSpinner();
			// Uses the same 2 to 36 range as the output spinner, starting at the stored custom
			// input base.
			customBase.setModel(new SpinnerNumberModel(Config.getInstance().getCustomInputBase(), Character.MIN_RADIX, Character.MAX_RADIX, 1));
			Util.applySelectOnFocus(customBase);
			
                        customBase.addChangeListener(new ChangeListener()
	        	{
				public void stateChanged(ChangeEvent e)
	                	{
	        			// Mirrors the output spinner: it selects the input custom radio and saves
	        			// the value as both the input base and the custom input base.
	        			rdbtnCustom.setSelected(true);
                                        setInputBase((Integer)customBase.getValue(), true);
       				}
		    	});
		}
                return customBase;
	}
	private JSpinner getPrecisionSpinner()
	{
		if(precisionSpinner == null)
		{
			precisionSpinner = new JSpinner();
			// The minimum is 1 and there is no maximum in the model; the edition limits are
			// applied in the listener instead.
			precisionSpinner.setModel(new SpinnerNumberModel(Config.getInstance().getPrecision(), 1, null, 1));
			((JFormattedTextField)precisionSpinner.getEditor().getComponent(0)).setColumns(2);
			Util.applySelectOnFocus(precisionSpinner);
			precisionSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					// Returns during init and during the setValue in applyMathLibraryChange, so
					// the 14 shown for the Double library never replaces the stored precision.
					if (lock) return;

					int newPrecision = (Integer)precisionSpinner.getValue();
					// Clamps to the edition maximum. The setValue call re-enters this listener at
					// once with the clamped value, which passes the check, so the nested call
					// stores it and fires. Back here, newPrecision then equals Config, so nothing
					// is done twice.
					if (License.isFreeEdition() && newPrecision > License.MAX_PRECISION_FREE) {
						newPrecision = License.MAX_PRECISION_FREE;
						precisionSpinner.setValue(newPrecision);
						// The message is deferred with invokeLater, so it runs after the current
						// change event has finished rather than inside the spinner's notification.
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run() {
								License.isLimitedEdition(License.Feature.PRECISION, "Cannot increase the computational precision to more than " + License.MAX_PRECISION_FREE + " in Free Edition!", false);
							}
						});
					} else if (License.isStandardEdition() && newPrecision > License.MAX_PRECISION_STANDARD) {
						newPrecision = License.MAX_PRECISION_STANDARD;
						precisionSpinner.setValue(newPrecision);
						SwingUtilities.invokeLater(new Runnable()
						{
							@Override
							public void run() {
								License.isLimitedEdition(License.Feature.PRECISION, "Cannot increase the computational precision to more than " + License.MAX_PRECISION_STANDARD + " in Free or Standard Edition!", true);
							}
						});
					}
					
					// Stores the value only when it changed, then re-runs applyMathLibraryChange
					// so the library picks up the new precision before listeners are notified.
					if (newPrecision != Config.getInstance().getPrecision()) {
						Config.getInstance().setPrecision(newPrecision);
						applyMathLibraryChange();
						fireDialogEvents(null);
					}
				}
			});
		}
		
		return precisionSpinner;
	}
	private JSpinner getDecimalLimitSpinner()
	{
		if(decimalLimitSpinner == null)
		{
			decimalLimitSpinner = new JSpinner();
			// The minimum is 0 with no maximum. This listener has no lock and no Config
			// comparison, so every change event writes the value and notifies listeners.
			decimalLimitSpinner.setModel(new SpinnerNumberModel(Config.getInstance().getDecimalPlaces(), 0, null, 1));
			Util.applySelectOnFocus(decimalLimitSpinner);
			decimalLimitSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e) 
				{
					Config.getInstance().setDecimalPlaces((Integer)decimalLimitSpinner.getValue());
					fireDialogEvents(null);
				}
			});
		}
		return decimalLimitSpinner;
	}
	
	private JSpinner getScientificMaxSpinner()
	{
		if(scientificMaxSpinner == null)
		{
			scientificMaxSpinner = new JSpinner();
			// The threshold is at least 1 with no maximum. As with the decimal limit, every change
			// event writes to Config and fires, without a lock check.
			scientificMaxSpinner.setModel(new SpinnerNumberModel(Config.getInstance().getScientificMaxE(), 1, null, 1));
			Util.applySelectOnFocus(scientificMaxSpinner);
			scientificMaxSpinner.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					Config.getInstance().setScientificMaxE((Integer)scientificMaxSpinner.getValue());
					fireDialogEvents(null);
				}
			});
		}
		return scientificMaxSpinner;
	}
        
        /**
         * Stores the base and, only when isCustom is true, also the custom base. Any base other
         * than 10 selects index 1 (Apfloat) and applies it; for example, Hex gives 16 and forces
         * Apfloat, while 10 leaves the library unchanged.
         */
        private void setInputBase(int val, boolean isCustom)
        {
        	Config.getInstance().setInputBase(val);
        	if (isCustom) Config.getInstance().setCustomInputBase(val);
        	
        	if (val != 10)
        	{
        		// The combo already exists here, because getJPanel builds the precision panel in
        		// the same pass as the base panel.
        		mathLibraryComboBox.setSelectedIndex(1);
        		applyMathLibraryChange();
        	}
        	
        	fireDialogEvents(null);
        }

        private void setOutputBase(int val, boolean isCustom)
        {
        	// Works like setInputBase but for the output base: every base other than 10 also
        	// forces the Apfloat library.
        	Config.getInstance().setOutputBase(val);
        	if (isCustom) Config.getInstance().setCustomOutputBase(val);

			if (val != 10)
        	{
        		mathLibraryComboBox.setSelectedIndex(1);
        		applyMathLibraryChange();
        	}
        	
        	fireDialogEvents(null);
        }

        private void applyMathLibraryChange()
        {
    		// Finds the library by its item text, so renaming the "Double (Fast)" item would
    		// change the result of this check.
    		boolean isDoubleLibrary = mathLibraryComboBox.getSelectedItem().toString().startsWith("Double");
    		getPrecisionSpinner().setEnabled(!isDoubleLibrary);
    		
    		// Held around setValue so the precision listener does not store the displayed value
    		// (14 for Double) as the new precision.
    		lock = true;
    		if (isDoubleLibrary)
    		{
    			getPrecisionSpinner().setValue(14);
    		}else{ 
    			// For Apfloat, the stored precision is shown again after the fixed 14 of Double.
    			getPrecisionSpinner().setValue(Config.getInstance().getPrecision());
    		}
    		lock = false;
    		
    		// Stores index + 1, so Double becomes 1 and Apfloat 2, matching the getMathLibrary()
    		// == 1 test and the index − 1 conversion in init. updateMathLibrary runs after the new
    		// number is stored.
    		Config.getInstance().setMathLibrary(mathLibraryComboBox.getSelectedIndex() + 1);
    		Config.getInstance().updateMathLibrary();
        }
}
