/*
 * Shows a modal dialog that takes a serial number, runs activation on a background thread and
 * reports whether it succeeded. The constructor builds the widgets through lazy getters and places
 * the dialog over its parent. init resets the dialog before each showing. Pressing Enter in the
 * field or clicking Activate calls enterSerialNumber(), which starts a thread that logs a series
 * of timed steps into the black text area, stores the trimmed, upper-cased serial in Config, and
 * then asks License to recompute the edition to decide between the failure and success messages.
 * Cancel stops a thread that is still running and hides the dialog.
 */
package soltevan.calculator.gui;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class SerialDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Holds the activation thread most recently started; each activation replaces it, and Cancel
	 * checks it to stop one still running.
	 */
	private Thread serialThread;
	private JPanel jContentPane = null;
	private JLabel jLabel2 = null;
	private JTextField serialTextField = null;
	private JLabel jLabel3 = null;
	private JScrollPane jScrollPane = null;
	private JTextArea textArea = null;
	private JPanel jPanel = null;
	private JButton activateButton = null;
	private JButton cancelButton = null;
	private JTextArea promptTextArea = null;
	/**
	 * Set by init and only printed to standard output when activation starts.
	 */
	private boolean manual = false;

	public SerialDialog(Frame parent) {
		super(parent, true);
		initialize();
		// Enter triggers Activate wherever the focused component does not consume the key itself.
		getRootPane().setDefaultButton(activateButton);
		if (parent != null) {
			Point parentPos = parent.getLocation();
			Dimension parentSize = parent.getSize();
			Dimension dialogSize = getSize();
			// Centres horizontally and sits a fixed 100 px below the parent's top edge, e.g.
			// parent at (100, 50) and 800 wide with the 412-wide dialog gives (294, 150).
			setLocation(new Point(parentPos.x + (parentSize.width - dialogSize.width) / 2, parentPos.y + 100));
		} else {
			setLocationRelativeTo(null);
		}
	}

	/**
	 * Call before each showing: it re-enables Activate, restores the Cancel label that a success
	 * changes to "Close", clears the log and pre-fills the field.
	 */
	public void init(String serial, boolean manual) {
		this.manual = manual;
		activateButton.setEnabled(true);
		cancelButton.setText("Cancel");
		textArea.setText("");
		serialTextField.setText(serial);
	}

	private void initialize() {
		// The size must be set here, because the constructor reads getSize() right after
		// initialize() to place the dialog.
		setSize(new Dimension(412, 205));
		setTitle("Serial Number Activation");
		setContentPane(getJContentPane());
		addWindowListener(new WindowAdapter() {

			@Override
			public void windowOpened(WindowEvent e) {
				getSerialTextField().requestFocusInWindow();
			}

		});
	}

	/**
	 * Column 0 holds the lock icon spanning rows 1 to 5; column 1 holds the prompt, the grey mask,
	 * the field and the buttons in rows 2 to 5; the log in row 6 spans both columns and is the
	 * only cell with vertical weight, so it takes all extra height.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints50 = new GridBagConstraints();
			gridBagConstraints50.fill = GridBagConstraints.BOTH;
			gridBagConstraints50.gridy = 2;
			gridBagConstraints50.weightx = 1.0D;
			gridBagConstraints50.weighty = 0.0D;
			gridBagConstraints50.insets = new Insets(3, 0, 0, 3);
			gridBagConstraints50.gridx = 1;
			GridBagConstraints gridBagConstraints80 = new GridBagConstraints();
			gridBagConstraints80.gridx = 1;
			gridBagConstraints80.fill = GridBagConstraints.BOTH;
			gridBagConstraints80.gridy = 5;
			GridBagConstraints gridBagConstraints60 = new GridBagConstraints();
			gridBagConstraints60.fill = GridBagConstraints.BOTH;
			gridBagConstraints60.gridy = 6;
			gridBagConstraints60.weightx = 1.0D;
			gridBagConstraints60.weighty = 1.0D;
			gridBagConstraints60.insets = new Insets(0, 2, 2, 2);
			gridBagConstraints60.gridwidth = 2;
			gridBagConstraints60.gridx = 0;
			GridBagConstraints gridBagConstraints17 = new GridBagConstraints();
			gridBagConstraints17.gridx = 0;
			gridBagConstraints17.gridheight = 5;
			gridBagConstraints17.insets = new Insets(3, 3, 3, 3);
			gridBagConstraints17.gridy = 1;
			GridBagConstraints gridBagConstraints13 = new GridBagConstraints();
			gridBagConstraints13.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints13.gridy = 4;
			gridBagConstraints13.weightx = 1.0D;
			gridBagConstraints13.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints13.gridx = 1;
			GridBagConstraints gridBagConstraints12 = new GridBagConstraints();
			gridBagConstraints12.gridx = 1;
			gridBagConstraints12.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints12.insets = new Insets(0, 4, 0, 0);
			gridBagConstraints12.gridy = 3;
			jLabel2 = new JLabel();
			jLabel2.setText("XXXXXXXX-XXXX-XXXX-XXXX-XXXX-XXXX");
			jLabel2.setFont(new Font("Courier New", Font.BOLD, 12));
			jLabel2.setForeground(Color.gray);
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(jLabel2, gridBagConstraints12);
			jContentPane.add(getSerialTextField(), gridBagConstraints13);
			jContentPane.add(getJLabel3(), gridBagConstraints17);
			jContentPane.add(getJScrollPane(), gridBagConstraints60);
			jContentPane.add(getJPanel(), gridBagConstraints80);
			jContentPane.add(getPromptTextArea(), gridBagConstraints50);
		}
		return jContentPane;
	}

	private JTextField getSerialTextField() {
		if (serialTextField == null) {
			serialTextField = new JTextField();
			serialTextField.setFont(new Font("Courier New", Font.BOLD, 12));
			serialTextField.setText("");
			// Enter in the field starts activation just like the Activate button.
			serialTextField.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					enterSerialNumber();
				}
			});
		}
		return serialTextField;
	}

	private JLabel getJLabel3() {
		if (jLabel3 == null) {
			jLabel3 = new JLabel();
			jLabel3.setText("");
			jLabel3.setBorder(BorderFactory.createLineBorder(SystemColor.controlShadow, 1));
			jLabel3.setIcon(new ImageIcon(getClass().getResource("/soltevan/calculator/icons/lock.jpg")));
		}
		return jLabel3;
	}

	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			// Line wrapping is on in the text area, so long log lines wrap rather than needing a
			// horizontal bar.
			jScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
			jScrollPane.setViewportView(getTextArea());
		}
		return jScrollPane;
	}

	private JTextArea getTextArea() {
		if (textArea == null) {
			textArea = new JTextArea();
			textArea.setBackground(Color.black);
			textArea.setWrapStyleWord(true);
			textArea.setLineWrap(true);
			textArea.setForeground(Color.green);
		}
		return textArea;
	}

	private JPanel getJPanel() {
		if (jPanel == null) {
			jPanel = new JPanel();
			jPanel.setLayout(new FlowLayout());
			jPanel.add(getCancelButton(), null);
			jPanel.add(getActivateButton(), null);
		}
		return jPanel;
	}

	private JButton getActivateButton() {
		if (activateButton == null) {
			activateButton = new JButton();
			activateButton.setText("Activate");
			activateButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					enterSerialNumber();
				}
			});
		}
		return activateButton;
	}

	private JButton getCancelButton() {
		if (cancelButton == null) {
			cancelButton = new JButton();
			cancelButton.setText("Cancel");
			cancelButton.addActionListener(new ActionListener() {

				@Override
				public void actionPerformed(ActionEvent e) {
					// Stopping the thread raises ThreadDeath inside run(), whose catch only prints
					// it, so no error report or button reset follows.
					if (serialThread != null && serialThread.isAlive()) {
						serialThread.stop();
					}
					// Hidden rather than disposed so the same dialog can be shown again after
					// init.
					setVisible(false);
				}
			});
		}
		return cancelButton;
	}

	private void enterSerialNumber() {
		textArea.setText("");
		// A new thread is created on every call; the field and buttons are read and changed from
		// it.
		serialThread = new Thread() {

			@Override
			public void run() {
				System.out.println("Enter Serial Number: " + (manual ? "Manual" : "Automatic"));
				// A blank or whitespace-only entry only warns; nothing is stored and Activate
				// stays enabled.
				if (serialTextField.getText().trim().isEmpty()) {
					JOptionPane.showMessageDialog(SerialDialog.this, "Serial number cannot be empty!", getTitle(),
							JOptionPane.WARNING_MESSAGE);
				} else {
					try {
						// Re-enabled on failure or on an unexpected error, but left disabled after
						// success until init runs again.
						activateButton.setEnabled(false);
						enterSerialNumber(serialTextField.getText());
						// Reads back the stored, normalised serial rather than the raw field text.
						String serialNumber = Config.getInstance().getSerialNumber();
						// Must follow the store above so isPaidEdition() reflects the new serial.
						License.updateEdition();
						if (!License.isPaidEdition()) {
							log("failed");
							if (serialNumber.startsWith("GC3S32") || serialNumber.startsWith("GC3P32")) {
								// serial of an older version
								JOptionPane.showMessageDialog(SerialDialog.this,
										"Activation Failed! This serial number belongs to an older version of this program.",
										getTitle(), JOptionPane.WARNING_MESSAGE);
							} else {
								JOptionPane.showMessageDialog(SerialDialog.this, "Activation Failed!", getTitle(),
										JOptionPane.WARNING_MESSAGE);
							}
							activateButton.setEnabled(true);
						} else {
							log("done");
							String s = "Serial number activated successfully.";
							System.out.println("To user: " + s);
							JOptionPane.showMessageDialog(SerialDialog.this, s, getTitle(),
									JOptionPane.INFORMATION_MESSAGE);
							cancelButton.setText("Close");

							// The menu bar instance may not exist; its purchase menus are
							// refreshed only when it does.
							if (MenuBar.getInstance() != null) {
								MenuBar.getInstance().updatePurchaseMenus();
							}
						}
					} catch (ThreadDeath err) {
						err.printStackTrace();
					} catch (Throwable t) {
						Util.reportError(t);
						activateButton.setEnabled(true);
					}
				}
			}
		};
		serialThread.start();
	}

	private JTextArea getPromptTextArea() {
		if (promptTextArea == null) {
			promptTextArea = new JTextArea();
			promptTextArea
					.setText("Enter the Serial Number that you received after your purchase then click Activate.");
			promptTextArea.setLineWrap(true);
			promptTextArea.setOpaque(false);
			promptTextArea.setFont(new Font("Arial", Font.BOLD, 12));
			// A fixed preferred size keeps the wrapped prompt at a stable height in its grid cell.
			promptTextArea.setPreferredSize(new Dimension(290, 40));
			promptTextArea.setEditable(false);
			promptTextArea.setRequestFocusEnabled(false);
			promptTextArea.setWrapStyleWord(true);
		}
		return promptTextArea;
	}

	/**
	 * Records the entry for analytics, normalises it, writes progress lines with fixed pauses
	 * totalling 11 seconds, and finally stores it in Config; acceptance is decided afterwards by
	 * License in the caller. Example: " ab12-cd " is stored as "AB12-CD".
	 */
	private void enterSerialNumber(String enteredValue) {
		Util.analyticsTrack("Serial", enteredValue);

		log("eSellerEnterSerialNumber()");
		sleep(500);
		String serialNumber = enteredValue.trim().toUpperCase();
		log(serialNumber);
		sleep(500);
		log_("Validating serial number...");
		sleep(3000);
		log("done");
		log_("Standardizing serial number...");
		sleep(2000);
		log("done");
		log_("Updating registry...");
		sleep(1000);
		log("done");
		log_("Activating license...");
		sleep(4000);
		Config.getInstance().setSerialNumber(serialNumber);
	}

	/**
	 * An interruption only prints its trace and cuts the pause short; the calling step carries on.
	 */
	private void sleep(int millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes without a line break so the next log("done") finishes the same line, e.g. "Validating
	 * serial number...done".
	 */
	private void log_(String s) {
		log_(s, false);
	}

	/**
	 * Echoes to standard output, then appends to the text area and moves the caret to the last
	 * character so the view scrolls to the newest text.
	 */
	private void log_(String s, boolean newLine) {
		if (newLine) {
			System.out.println(s);
			s += "\n";
		} else {
			System.out.print(s);
		}
		if (textArea != null) {
			textArea.append(s);
			textArea.setCaretPosition(textArea.getText().length() - 1);
			try {
				Thread.sleep(1);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Writes a complete line.
	 */
	private void log(String s) {
		log_(s, true);
	}

}
