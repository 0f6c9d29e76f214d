/*
 * The constructor builds on FeedbackDialog: it sets the inherited postURL, then swaps the center
 * of the content pane for a vertical panel that holds a new e-mail field, the inherited comments
 * area, the read-only log and the inherited progress bar. The two overrides return this dialog's
 * own e-mail field and log area.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

/**
 * Modal dialog showing the error log. The user may add an e-mail address and a comment; Send
 * posts them with the log to License.FORM_POST_URL through FeedbackDialog's form post.
 */
public class ErrorLogDialog extends FeedbackDialog {
	private static final long serialVersionUID = 1L;
	/**
	 * Prefilled with the address kept in Config; the user may edit it.
	 */
	private final JTextField emailTextField = new JTextField(Config.getInstance().getEmail());
	private final JTextArea errorLogTextArea = new JTextArea(12, 50);

	public ErrorLogDialog(String logText) {
		setTitle("Error Log");
		postURL = License.FORM_POST_URL;

		// Replaces the feedback question with the e-mail field, the comment and the log; the
		// buttons stay.
		JPanel panel = new JPanel();
		panel.setBorder(new EmptyBorder(5, 5, 5, 5));
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		panel.add(new JLabel("Your email address, if you would like a reply:"));
		// A Y_AXIS BoxLayout lines children up by alignmentX, so each field and scroll pane is set
		// to LEFT_ALIGNMENT to share the labels' left edge.
		emailTextField.setAlignmentX(Component.LEFT_ALIGNMENT);
		// The maximum height is the preferred one, so BoxLayout does not stretch the one-line
		// field when the dialog grows, while its width may still grow.
		emailTextField.setMaximumSize(new Dimension(Integer.MAX_VALUE, emailTextField.getPreferredSize().height));
		panel.add(emailTextField);
		panel.add(new JLabel("Comments, e.g. what you were doing:"));
		JScrollPane commentsScrollPane = new JScrollPane(getCommentsTextArea());
		commentsScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(commentsScrollPane);
		panel.add(new JLabel("Error log:"));
		errorLogTextArea.setText(logText);
		errorLogTextArea.setEditable(false);
		// Caret at 0 so the scroll pane opens at the start of the log, not its end.
		errorLogTextArea.setCaretPosition(0);
		JScrollPane logScrollPane = new JScrollPane(errorLogTextArea);
		logScrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(logScrollPane);
		getProgressBar().setAlignmentX(Component.LEFT_ALIGNMENT);
		panel.add(getProgressBar());

		Container pane = getContentPane();
		// The old center component is removed first, or it would stay in the pane without being
		// laid out; the cast needs the inherited content pane to use BorderLayout.
		pane.remove(((BorderLayout) pane.getLayout()).getLayoutComponent(BorderLayout.CENTER));
		pane.add(panel, BorderLayout.CENTER);
		// Packed after the swap so the size fits the new contents.
		pack();
		setLocationRelativeTo(Util.getDialogOwner());
	}

	@Override
	protected JTextField getEmailTextField() {
		return emailTextField;
	}

	@Override
	protected JTextArea getErrorLogTextArea() {
		return errorLogTextArea;
	}
}
