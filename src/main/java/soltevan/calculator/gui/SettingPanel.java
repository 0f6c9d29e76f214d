/*
 * Builds the settings panel for auto-start, where the program is kept (taskbar, tray or both), the
 * number format, opening files in multiple windows, and resetting all settings. Each control
 * writes its choice straight into the Config singleton and calls a Util routine to apply it; when
 * applying fails, the old value is put back in Config and updateGUI() re-reads Config into the
 * controls. The number-format panel and combo box are static and shared across instances, and the
 * number panel is added only when License.isSMC() is true. updateLanguageGUI() is static, so it
 * can resync the combo from the decimal formatter without a panel instance.
 */
package soltevan.calculator.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormatSymbols;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.border.TitledBorder;

import soltevan.calculator.MainPanel;
import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class SettingPanel extends JPanel {

	private static final long serialVersionUID = 1L;
	/**
	 * A zero size, returned by the size getters while the panel is hidden so it takes no room in
	 * its parent's layout.
	 */
	private final Dimension dimension = new Dimension();
	private JCheckBox startupCheckBox = null;
	private JButton resetButton = null;
	private JPanel taskbarPanel;
	private JRadioButton taskbar;
	private JRadioButton systemTray;
	private JRadioButton both;
	private JPanel autostartPanel;
	/**
	 * Static so the static updateLanguageGUI() can reach it; both stay null when the number panel
	 * is never built.
	 */
	private static JPanel numberPanel;
	private static JComboBox<String> numberFormatComboBox;
	private JCheckBox multipleInstanceCheckBox;

	public SettingPanel() {
		initialize();
	}

	public void init() {
		updateLanguageGUI();
		updateGUI();
	}

	/**
	 * Maps the formatter's separators to a combo index: '.' with a no-break space gives 1, ','
	 * with a no-break space gives 2, ',' with '.' gives 3, and anything else, e.g. '.' with ',',
	 * gives 0. The combo's own listener stores its index and calls this method, so the selection
	 * here is wrapped in Util.doWithoutTriggeringListeners.
	 */
	public static void updateLanguageGUI() {
		Util.updateDecimalFormatter();
		// select the combo box entry matching the current formatter symbols
		DecimalFormatSymbols decimalFormatSymbols = Util.getFormatter().getDecimalFormatSymbols();
		int i;
		if (decimalFormatSymbols.getDecimalSeparator() == '.' && decimalFormatSymbols.getGroupingSeparator() == '\u00A0') {
			i = 1;
		} else if (decimalFormatSymbols.getDecimalSeparator() == ',' && decimalFormatSymbols.getGroupingSeparator() == '\u00A0') {
			i = 2;
		} else if (decimalFormatSymbols.getDecimalSeparator() == ',' && decimalFormatSymbols.getGroupingSeparator() == '.') {
			i = 3;
		} else {
			// default value
			i = 0;
		}
		if (numberFormatComboBox != null) {
			Util.doWithoutTriggeringListeners(numberFormatComboBox, () -> numberFormatComboBox.setSelectedIndex(i));
		}
		// refresh outputs
		MainPanel.getInstance().refresh();
	}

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
		if (isVisible()) {
			return super.getMinimumSize();
		} else {
			return dimension;
		}
	}

	/**
	 * The multi-instance panel must be created before updateGUI() at the end, because updateGUI()
	 * dereferences its check box.
	 */
	private void initialize() {
		GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
		gridBagConstraints5.gridx = 0;
		gridBagConstraints5.anchor = GridBagConstraints.WEST;
		gridBagConstraints5.gridwidth = 3;
		gridBagConstraints5.gridy = 3;

		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		add(getAutostartPanel());
		add(getTaskbarPanel());
		if (License.isSMC()) {
			add(getNumberPanel());
		}
		add(getMultiInstancePanel());
		add(getResetButton());

		// The group makes the three placement buttons mutually exclusive; the getters return the
		// same instances already placed in the taskbar panel.
		ButtonGroup buttonGroup = new ButtonGroup();
		buttonGroup.add(getSystemTray());
		buttonGroup.add(getTaskbar());
		buttonGroup.add(getBoth());

		updateGUI();
	}

	/**
	 * On Linux the box is disabled and has no listener. Otherwise a toggle stores the flag,
	 * applies it, and moves placement to Both (2) when turned on or Taskbar (0) when off; on
	 * failure both the check box and Config are reverted.
	 */
	public JCheckBox getStartupCheckBox() {
		if (startupCheckBox == null) {
			startupCheckBox = new JCheckBox("Auto-start and keep running in background");
			if (License.isLinuxOS()) {
				startupCheckBox.setEnabled(false);
			} else {
				startupCheckBox.addActionListener(new ActionListener() {

					@Override
					public void actionPerformed(ActionEvent e) {
						if (License.isMacOS()) {
						}
						boolean autoStart = startupCheckBox.isSelected();
						try {
							Config.getInstance().setAutoStart(autoStart);
							Util.processStartup();
							setTaskbar(autoStart ? 2 : 0);
							updateGUI();
						} catch (Throwable err) {
							Util.reportError(err);
							startupCheckBox.setSelected(!autoStart);
							Config.getInstance().setAutoStart(!autoStart);
						}
					}
				});
			}
		}
		return startupCheckBox;
	}

	private JButton getResetButton() {
		if (resetButton == null) {
			resetButton = new JButton("Reset All Settings...");
			resetButton.setAlignmentX(JButton.CENTER_ALIGNMENT);
			resetButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					Util.resetAllSettings();
				}
			});
		}
		return resetButton;
	}

	private JPanel getTaskbarPanel() {
		if (taskbarPanel == null) {
			taskbarPanel = new JPanel();
			taskbarPanel.setBorder(new TitledBorder(null, "Keep program in", TitledBorder.LEADING,
					TitledBorder.TOP, null, null));
			taskbarPanel.add(getTaskbar());
			taskbarPanel.add(getSystemTray());
			taskbarPanel.add(getBoth());
		}
		return taskbarPanel;
	}

	private JRadioButton getTaskbar() {
		if (taskbar == null) {
			taskbar = new JRadioButton("Taskbar");
			taskbar.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					setTaskbar(0);
				}
			});
		}
		return taskbar;
	}

	private JRadioButton getSystemTray() {
		if (systemTray == null) {
			systemTray = new JRadioButton("System Tray");
			systemTray.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					setTaskbar(1);
				}
			});
		}
		return systemTray;
	}

	private JRadioButton getBoth() {
		if (both == null) {
			both = new JRadioButton("Both");
			both.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					setTaskbar(2);
				}
			});
		}
		return both;
	}

	/**
	 * Choice 0 is Taskbar, 1 System Tray, 2 Both. On success the clicked button already shows the
	 * choice; on failure Config gets the previous value back and updateGUI() reselects its button.
	 */
	private void setTaskbar(int choice) {
		try {
			Config.getInstance().setTaskbar(choice);
			Util.processTaskbarIcon();
		} catch (Throwable err) {
			Util.reportError(err);
			Config.getInstance().setTaskbar(Config.getInstance().getTaskbarPrevious());
			updateGUI();
		}
	}

	/**
	 * Outside Linux, System Tray and Both are enabled only while auto-start is on. Any stored
	 * placement other than 0 or 1 selects Both.
	 */
	public void updateGUI() {
		boolean autoStart = Config.getInstance().isAutoStart();
		if (!License.isLinuxOS()) {
			getStartupCheckBox().setSelected(autoStart);
			getSystemTray().setEnabled(autoStart);
			getBoth().setEnabled(autoStart);
		}

		int taskbar = Config.getInstance().getTaskbar();
		if (taskbar == 0) {
			getTaskbar().setSelected(true);
		} else if (taskbar == 1) {
			getSystemTray().setSelected(true);
		} else {
			getBoth().setSelected(true);
		}

		multipleInstanceCheckBox.setSelected(Config.getInstance().isMultipleInstance());
	}

	private JPanel getAutostartPanel() {
		if (autostartPanel == null) {
			autostartPanel = new JPanel();
			// The cast relies on a new JPanel's default layout being a FlowLayout.
			FlowLayout flowLayout = (FlowLayout) autostartPanel.getLayout();
			flowLayout.setAlignment(FlowLayout.LEFT);
			autostartPanel.add(getStartupCheckBox());
		}
		return autostartPanel;
	}

	public static JPanel getNumberPanel() {
		if (numberPanel == null) {
			numberPanel = new JPanel();
			numberPanel.setBorder(new TitledBorder(null, "Number Format", TitledBorder.LEADING, TitledBorder.TOP,
					null, null));
			numberPanel.add(new JLabel("Number Format Style: "));
			numberPanel.add(getNumberFormatComboBox());
		}
		return numberPanel;
	}

	private static JComboBox<String> getNumberFormatComboBox() {
		if (numberFormatComboBox == null) {
			numberFormatComboBox = new JComboBox<>();
			// The item order must match the indices chosen in updateLanguageGUI(); the selected
			// index is what gets stored in Config.
			numberFormatComboBox.setModel(new DefaultComboBoxModel<String>(new String[] { "5,000,000.01", "5 000 000.01", "5 000 000,01",
					"5.000.000,01" }));
			numberFormatComboBox.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					Config.getInstance().setNumberFormat(numberFormatComboBox.getSelectedIndex());
					updateLanguageGUI();
				}
			});
		}
		return numberFormatComboBox;
	}

	/**
	 * Builds a new panel and check box on every call and replaces the field, so it is only called
	 * once, from initialize().
	 */
	private Component getMultiInstancePanel() {
		JPanel multiInstancePanel = new JPanel();
		multiInstancePanel.setBorder(new TitledBorder(null, "Multi-Instance", TitledBorder.LEADING, TitledBorder.TOP,
				null, null));

		multipleInstanceCheckBox = new JCheckBox("Allow multiple windows when opening files");
		multipleInstanceCheckBox.addActionListener(new ActionListener() {

			@Override
			public void actionPerformed(ActionEvent e) {
				Config.getInstance().setMultipleInstance(multipleInstanceCheckBox.isSelected());
			}
		});
		multiInstancePanel.add(multipleInstanceCheckBox);

		return multiInstancePanel;
	}

}
