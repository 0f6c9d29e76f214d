/*
 * Shows a modal, non-resizable, single-instance dialog that offers the Standard and Professional
 * editions side by side, each with a description and a buy button. The static init must run before
 * the first getInstance, because the two description areas copy infoStandard and infoProfessional
 * only when they are built. Either buy button calls License.purchaseApp with a flag for the
 * edition and then hides the dialog. hideIfVisible lets other code close the dialog without ever
 * creating it.
 */
package soltevan.calculator.gui;

import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.SystemColor;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.EtchedBorder;

import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Purchase App Dialog
 * 
 */
public class PurchaseDialog extends JDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Created lazily by getInstance and then reused for the rest of the run.
	 */
	private static PurchaseDialog instance;
	/**
	 * Description texts set by init; they are copied into the text areas once, when the dialog is
	 * first built.
	 */
	private static String infoStandard;
	private static String infoProfessional;

	private JPanel jContentPane = null;
	private JLabel jLabel = null;
	private JLabel jLabel1 = null;
	private JLabel jLabel3 = null;
	private JTextArea jTextArea = null;
	private JButton buySEButton = null;
	private JButton buyProButton = null;
	private JTextArea jTextArea1 = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel4 = null;
	private JTextArea jTextArea11 = null;
	private JPanel jPanel;

	/**
	 * Stores texts only; calling it after the dialog exists does not change what is shown.
	 */
	public static void init(String standard, String pro) {
		infoStandard = standard;
		infoProfessional = pro;
	}

	/**
	 * The first call fixes the owner frame from Util; later calls return the same dialog even if
	 * that frame has changed.
	 */
	public static PurchaseDialog getInstance() {
		if (instance == null) {
			instance = new PurchaseDialog(Util.getDialogOwnerAsJFrame());
		}
		return instance;
	}

	/**
	 * setLocationRelativeTo runs after initialize has set the 500x360 size, so the positioning
	 * uses the final dimensions.
	 */
	private PurchaseDialog(Frame owner) {
		super(owner, true);
		this.setResizable(false);
		initialize();
		this.setLocationRelativeTo(owner);
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(500, 360);
		// The title comes from License at build time.
		this.setTitle(soltevan.calculator.util.License.productName());
		this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() {
		// Grid: row 0 spans columns 1 to 2 with the header panel; row 2 holds the edition titles;
		// row 3 the descriptions; row 4 the buy buttons; row 7 the contact line. GridBagLayout
		// gives empty rows 1, 5 and 6 no height.
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints11.gridx = 1;
			gridBagConstraints11.gridheight = 1;
			gridBagConstraints11.gridwidth = 2;
			gridBagConstraints11.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints11.gridy = 0;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			// Both description areas carry weight 1 on each axis, so they share the extra space
			// and the titles and buttons stay at preferred height.
			gridBagConstraints4.fill = GridBagConstraints.BOTH;
			gridBagConstraints4.gridy = 3;
			gridBagConstraints4.weightx = 1.0D;
			gridBagConstraints4.weighty = 1.0D;
			gridBagConstraints4.insets = new Insets(0, 3, 5, 5);
			gridBagConstraints4.gridx = 1;
			GridBagConstraints gridBagConstraints41 = new GridBagConstraints();
			gridBagConstraints41.gridy = 3;
			gridBagConstraints41.fill = GridBagConstraints.BOTH;
			gridBagConstraints41.weightx = 1.0D;
			gridBagConstraints41.insets = new Insets(0, 3, 5, 6);
			gridBagConstraints41.gridwidth = 1;
			gridBagConstraints41.weighty = 1.0;
			gridBagConstraints41.ipadx = 0;
			gridBagConstraints41.gridx = 2;
			// jLabel4 and jLabel3 must be assigned before getJPanel runs at the end of this block,
			// because getJPanel adds them without creating them.
			jLabel4 = new JLabel();
			jLabel4.setFont(new Font("Dialog", Font.BOLD, 16));
			jLabel4.setText("Easy and Secure Online Purchase");
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 1;
			gridBagConstraints3.gridwidth = 2;
			gridBagConstraints3.weighty = 0.0;
			gridBagConstraints3.anchor = GridBagConstraints.SOUTH;
			gridBagConstraints3.insets = new Insets(5, 0, 0, 0);
			gridBagConstraints3.gridy = 7;
			jLabel2 = new JLabel();
			jLabel2.setText("Email us at support@calcvendor.example for questions.");
			GridBagConstraints gridBagConstraints21 = new GridBagConstraints();
			gridBagConstraints21.gridx = 2;
			gridBagConstraints21.gridwidth = 1;
			gridBagConstraints21.insets = new Insets(3, 0, 5, 0);
			gridBagConstraints21.gridy = 4;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 1;
			gridBagConstraints2.insets = new Insets(3, 0, 5, 5);
			gridBagConstraints2.gridy = 4;
			// A bordered, text-free label showing the lock image loaded from the classpath.
			jLabel3 = new JLabel();
			jLabel3.setBorder(BorderFactory.createLineBorder(SystemColor.controlShadow,1));
			jLabel3.setText("");
			jLabel3.setIcon(new ImageIcon(getClass().getResource(
					"/soltevan/calculator/icons/lock.jpg")));
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.insets = new Insets(0, 0, 5, 0);
			gridBagConstraints1.gridx = 2;
			gridBagConstraints1.gridwidth = 1;
			gridBagConstraints1.weightx = 0.0;
			gridBagConstraints1.anchor = GridBagConstraints.SOUTH;
			gridBagConstraints1.gridy = 2;
			jLabel1 = new JLabel();
			jLabel1.setFont(new Font("Dialog", Font.BOLD, 16));
			jLabel1.setText("Professional Edition");
			GridBagConstraints gridBagConstraints31 = new GridBagConstraints();
			gridBagConstraints31.insets = new Insets(0, 0, 5, 5);
			gridBagConstraints31.gridx = 1;
			gridBagConstraints31.weightx = 0.0;
			gridBagConstraints31.weighty = 0.0;
			gridBagConstraints31.anchor = GridBagConstraints.SOUTH;
			gridBagConstraints31.gridy = 2;
			jLabel = new JLabel();
			jLabel.setText("Standard Edition");
			jLabel.setFont(new Font("Dialog", Font.BOLD, 16));
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.setBorder(BorderFactory.createEmptyBorder(5, 5, 5, 5));
			jContentPane.add(jLabel, gridBagConstraints31);
			jContentPane.add(jLabel1, gridBagConstraints1);
			jContentPane.add(getBuySEButton(), gridBagConstraints2);
			jContentPane.add(getBuyProButton(), gridBagConstraints21);
			jContentPane.add(jLabel2, gridBagConstraints3);
			jContentPane.add(getJTextArea11(), gridBagConstraints41);
			jContentPane.add(getJTextArea1(), gridBagConstraints4);
			jContentPane.add(getJPanel(), gridBagConstraints11);
		}
		return jContentPane;
	}

	/**
	 * This method initializes jTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextArea() {
		if (jTextArea == null) {
			jTextArea = new JTextArea();
			// Non-opaque, non-focusable and read-only, so this area reads like a wrapped label.
			jTextArea
					.setText("This program is available in two editions:\r\nStandard & Professional\r\n\r\nWhich version would you like to purchase?");
			jTextArea.setOpaque(false);
			jTextArea.setEnabled(true);
			jTextArea.setEditable(false);
			jTextArea.setWrapStyleWord(true);
			jTextArea.setLineWrap(true);
			// A null cursor makes the area use its parent's cursor instead of a text caret.
			jTextArea.setCursor(null);
			jTextArea.setFocusable(false);
		}
		return jTextArea;
	}

	/**
	 * This method initializes buySEButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBuySEButton() {
		if (buySEButton == null) {
			buySEButton = new JButton();
			buySEButton.setText("Buy Standard Edition");
			// When License reports the Standard edition, this button is disabled and only the
			// Professional upgrade stays clickable.
			if (License.isStandardEdition()) {
				buySEButton.setEnabled(false);
			}
			// Calls getBuyProButton first, creating it if needed, and copies its 200x26 preferred
			// size so both buttons have the same width.
			buySEButton.setPreferredSize(getBuyProButton().getPreferredSize());
			buySEButton.setMinimumSize(getBuyProButton().getMinimumSize());
			buySEButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// false selects the Standard edition; the dialog hides right after the call
					// returns.
					License.purchaseApp(false);
					PurchaseDialog.this.setVisible(false);
				}
			});
		}
		return buySEButton;
	}

	/**
	 * This method initializes buyProButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getBuyProButton() {
		if (buyProButton == null) {
			buyProButton = new JButton();
			buyProButton.setText("Buy Professional Edition");
			buyProButton.setPreferredSize(new java.awt.Dimension(200, 26));
			buyProButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// true selects the Professional edition.
					License.purchaseApp(true);
					PurchaseDialog.this.setVisible(false);
				}
			});
		}
		return buyProButton;
	}

	/**
	 * This method initializes jTextArea1
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextArea1() {
		if (jTextArea1 == null) {
			jTextArea1 = new JTextArea();
			jTextArea1.setCursor(null);
			jTextArea1.setOpaque(false);
			// The text comes from infoStandard as it stood when this area was first built.
			jTextArea1.setText(infoStandard);
			jTextArea1.setEditable(false);
			jTextArea1.setLineWrap(true);
			jTextArea1.setWrapStyleWord(true);
			// The preferred width of 500 on each area sums past the 500-pixel dialog, so
			// GridBagLayout falls back to the minimum sizes (200x80 here, 200x52 for the
			// Professional area) and spreads the extra space by weight.
			jTextArea1.setPreferredSize(new java.awt.Dimension(500, 48));
			jTextArea1.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
			jTextArea1.setMinimumSize(new java.awt.Dimension(200, 80));
			jTextArea1.setEnabled(true);
		}
		return jTextArea1;
	}

	/**
	 * This method initializes jTextArea11
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getJTextArea11() {
		if (jTextArea11 == null) {
			jTextArea11 = new JTextArea();
			jTextArea11.setCursor(null);
			jTextArea11.setBorder(BorderFactory.createEtchedBorder(EtchedBorder.RAISED));
			jTextArea11.setOpaque(false);
			// The text comes from infoProfessional as it stood when this area was first built.
			jTextArea11.setText(infoProfessional);
			jTextArea11.setEditable(false);
			jTextArea11.setLineWrap(true);
			jTextArea11.setWrapStyleWord(true);
			jTextArea11.setPreferredSize(new java.awt.Dimension(500, 48));
			jTextArea11.setMinimumSize(new java.awt.Dimension(200, 52));
			jTextArea11.setEnabled(true);
		}
		return jTextArea11;
	}

	/**
	 * Has no effect when the dialog was never created, and it never creates one.
	 */
	public static void hideIfVisible() {
		if (instance != null) {
			instance.setVisible(false);
		}
	}

	/**
	 * This method initializes jPanel	
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		// Header layout: the heading spans columns 0 to 1 on row 0, the intro text fills column 1
		// on row 1, and the lock icon sits in column 2 across both rows.
		if (jPanel == null) {
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridheight = 2;
			gridBagConstraints8.gridy = 0;
			gridBagConstraints8.gridx = 2;
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints7.gridx = 1;
			gridBagConstraints7.gridy = 1;
			gridBagConstraints7.weightx = 1.0;
			gridBagConstraints7.gridwidth = 1;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.gridy = 0;
			gridBagConstraints6.gridwidth = 2;
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.add(jLabel4, gridBagConstraints6);
			jPanel.add(getJTextArea(), gridBagConstraints7);
			jPanel.add(jLabel3, gridBagConstraints8);
		}
		return jPanel;
	}

}
