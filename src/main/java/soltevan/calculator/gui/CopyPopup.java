/*
 * Shows a right-click menu with Cut, Copy, Copy All and Paste for a text component. Each menu item
 * is built once and acts on whichever component the latest show call was given. show turns items
 * on or off from that component's editability and selection, then opens the menu.
 * getSimpleInstance hands out one shared popup that is built without an equation panel.
 */
package soltevan.calculator.gui;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.JTextComponent;

public class CopyPopup extends JPopupMenu {
	private static final long serialVersionUID = 1L;

	protected static CopyPopup instance = null;
	private static CopyPopup simpleInstance;

	private JTextComponent targetTextBox = null;
	private JMenuItem cutMenuItem = null;
	private JMenuItem copyMenuItem = null;
	private JMenuItem copyAllMenuItem = null;
	private JMenuItem pasteMenuItem = null;

	/**
	 * copy the content of textcomponent to clipboard
	 */
	public static void copyAll(JTextComponent textField) {
		// Takes the whole text, whatever is selected, and replaces the system clipboard contents;
		// the null owner means no callback when another program takes the clipboard.
		StringSelection stringSelection = new StringSelection(textField.getText());

		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		clipboard.setContents(stringSelection, null);
	}

	public static CopyPopup getSimpleInstance() {
		if (simpleInstance == null) {
			simpleInstance = new CopyPopup(null);
		}
		return simpleInstance;
	}

	public CopyPopup(EquationPanel eqPanel) {
		initialize(eqPanel);
	}

	protected void initialize(EquationPanel eqPanel) {
		add(getCutMenuItem());
		add(getCopyMenuItem());
		add(getCopyAllMenuItem());
		add(getPasteMenuItem());
	}

	/**
	 * This method initializes cutMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getCutMenuItem() {
		if (cutMenuItem == null) {
			cutMenuItem = new JMenuItem();
			cutMenuItem.setText("Cut");
			cutMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					targetTextBox.cut();
				}
			});
		}
		return cutMenuItem;
	}

	/**
	 * This method initializes copyMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getCopyMenuItem() {
		if (copyMenuItem == null) {
			copyMenuItem = new JMenuItem();
			copyMenuItem.setText("Copy");
			copyMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					targetTextBox.copy();
				}
			});
		}
		return copyMenuItem;
	}

	/**
	 * This method initializes copyAllMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getCopyAllMenuItem() {
		if (copyAllMenuItem == null) {
			copyAllMenuItem = new JMenuItem();
			copyAllMenuItem.setText("Copy All");
			copyAllMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					copyAll(targetTextBox);
				}
			});
		}
		return copyAllMenuItem;
	}

	/**
	 * This method initializes pasteMenuItem
	 * 
	 * @return javax.swing.JMenuItem
	 */
	private JMenuItem getPasteMenuItem() {
		if (pasteMenuItem == null) {
			pasteMenuItem = new JMenuItem();
			pasteMenuItem.setText("Paste");
			pasteMenuItem.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					targetTextBox.paste();
				}
			});
		}
		return pasteMenuItem;
	}

	public void show(JTextComponent textBox, int x, int y) {
		// Stored before the items are enabled so that every listener above acts on this box until
		// the next show.
		targetTextBox = textBox;

		// Paste needs an editable box; the cut value set here is replaced below.
		boolean enable = textBox.isEditable();

		getCutMenuItem().setEnabled(enable);
		getPasteMenuItem().setEnabled(enable);

		enable = textBox.getSelectedText() != null;

		// Cut needs both a selection and an editable box, while copy needs only a selection. For
		// example, a read-only field with text selected gets Copy on, Cut off and Paste off.
		getCutMenuItem().setEnabled(enable && textBox.isEditable());
		getCopyMenuItem().setEnabled(enable);

		// x and y are taken in the text box's own coordinates, so the menu opens where the box was
		// clicked.
		super.show(textBox, x, y);
	}
}
