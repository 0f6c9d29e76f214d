/*
 * Builds a modal dialog where the user types a function's name, parameters, a definition and a
 * condition, and sees results computed live in a read-only result area. The constructor builds
 * every component eagerly through cached getters, so the fields exist before any listener can
 * fire. Each edit or Enter press in the definition or condition field goes through calculate,
 * which queues a ComputeThread that calls FunctionManager with the result area and
 * getEquationString(). init pre-fills the two equation fields from the current graph and then
 * shows the dialog. OK writes getEquationString() into the current equation panel; Cancel only
 * hides the dialog.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import soltevan.calculator.math.ComputeThread;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.Util;

/**
 * Custom Function Dialog
 */
public class NewFunctionDialog extends JDialog {
	private static final long serialVersionUID = 1L;

	/**
	 * Inner (non-static) listener, so it can call the enclosing dialog's calculate for the field
	 * it watches; error popups are off because this fires on every keystroke.
	 */
	final class EqDocumentListener implements DocumentListener {

		
		/**
		 * The field whose document this listener is attached to; it is handed to calculate as the
		 * input field.
		 */
		private final JTextField textField;

		
		public EqDocumentListener(JTextField textField) {
			this.textField = textField;
		}

		/**
		 * Attribute-only changes never alter the text of a plain JTextField, so they start no
		 * calculation.
		 */
		public void changedUpdate(DocumentEvent e) {
		}

		/**
		 * An insertion and a removal each queue a separate calculation; a setText over existing
		 * text fires both, for example when init fills the fields.
		 */
		public void insertUpdate(DocumentEvent e) {
			calculate(textField, false);
		}

		public void removeUpdate(DocumentEvent e) {
			calculate(textField, false);
		}
	}

	private JPanel jContentPane = null;
	private JLabel jLabel = null;
	private JTextField leftSideTextField = null;
	private JLabel jLabel1 = null;
	private JTextField rightSideTextField = null;
	private JLabel jLabel2 = null;
	private JLabel jLabel3 = null;
	private JTextArea resultTextArea = null;
	private JScrollPane resultScrollPane = null;
	private EquationSolveRange equationSolveRange = null;
	private JPanel jPanel1 = null;
	private JButton recalculateButton = null;
	private JPanel jPanel2 = null;
	private JButton okButton = null;
	private JButton cancelButton = null;
	/**
	 * Typing here starts no calculation; only the definition and condition fields carry listeners.
	 */
	private JTextField nameTextField = null;
	private JTextField paramTextField = null;

	/**
	 * Modal and owned by the frame from Util; initialize builds the whole component tree right
	 * away.
	 */
	public NewFunctionDialog() {
		super(Util.getDialogOwnerAsJFrame(), true);
		initialize();
	}

	/**
	 * This method initializes this
	 */
	private void initialize() {
		this.setSize(300, 350);
		this.setTitle("Define Function");
		this.setContentPane(getJContentPane());
		// On first display the focus goes to the definition field rather than the name field that
		// sits above it.
		this.addWindowListener(new java.awt.event.WindowAdapter() {
			public void windowOpened(java.awt.event.WindowEvent e) {
				getLeftSideTextField().requestFocusInWindow();
			}
		});
		Util.centerizeDialog(this);
	}

	/**
	 * Initialize the dialog with equation from current selected equation panel
	 */
	public void init() {
		// Exceptions from the lookup, such as no current graph, are printed and skipped, so the
		// dialog still opens with empty fields.
		try {
			MathExpression equation = FunctionManager.getInstance()
					.getCurrentGraph().getEquation(1);
			if (equation != null) {
				String equationStr = equation.getEquationStr();
				// Splits at the first '=' only: "y=x^2" puts "y" in the definition field and "x^2"
				// in the condition field, and "a=b=c" gives "a" and "b=c". With no '=' both fields
				// stay as they were.
				int indexOf = equationStr.indexOf('=');
				if (indexOf != -1) {
					getLeftSideTextField().setText(
							equationStr.substring(0, indexOf));
					getRightSideTextField().setText(
							equationStr.substring(indexOf + 1,
									equationStr.length()));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Because the dialog is modal, this call blocks until OK or Cancel hides the dialog.
		setVisible(true);
	}

	/**
	 * The rows differ from the field order: row 1 holds the name label and, at column 1, the name
	 * field; row 2 the parameter label; row 3 the parameter field; rows 4 to 5 the definition
	 * label and field; rows 6 to 7 the condition label and field; then the recalculate button, the
	 * result panel, the solve range and the button bar on rows 8 to 11.
	 */
	private JPanel getJContentPane() {
		if (jContentPane == null) {
			GridBagConstraints gridBagConstraints11 = new GridBagConstraints();
			gridBagConstraints11.fill = GridBagConstraints.BOTH;
			gridBagConstraints11.gridy = 3;
			gridBagConstraints11.weightx = 1.0;
			gridBagConstraints11.gridwidth = 4;
			gridBagConstraints11.gridx = 0;
			GridBagConstraints gridBagConstraints9 = new GridBagConstraints();
			gridBagConstraints9.fill = GridBagConstraints.BOTH;
			gridBagConstraints9.gridy = 1;
			gridBagConstraints9.weightx = 1.0D;
			gridBagConstraints9.gridx = 1;
			GridBagConstraints gridBagConstraints6 = new GridBagConstraints();
			gridBagConstraints6.gridx = 0;
			gridBagConstraints6.gridwidth = 4;
			gridBagConstraints6.anchor = GridBagConstraints.EAST;
			gridBagConstraints6.gridy = 11;
			GridBagConstraints gridBagConstraints5 = new GridBagConstraints();
			gridBagConstraints5.gridx = 0;
			gridBagConstraints5.gridwidth = 4;
			gridBagConstraints5.gridy = 8;
			GridBagConstraints gridBagConstraints4 = new GridBagConstraints();
			gridBagConstraints4.gridx = 0;
			gridBagConstraints4.fill = GridBagConstraints.BOTH;
			gridBagConstraints4.gridwidth = 4;
			// The result panel is the only row with vertical weight, so it takes all extra height
			// when the dialog grows.
			gridBagConstraints4.weighty = 1.0D;
			gridBagConstraints4.gridy = 9;
			GridBagConstraints gridBagConstraints3 = new GridBagConstraints();
			gridBagConstraints3.gridx = 0;
			gridBagConstraints3.gridy = 10;
			gridBagConstraints3.gridwidth = 4;
			gridBagConstraints3.fill = GridBagConstraints.BOTH;
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.gridx = 0;
			gridBagConstraints2.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints2.anchor = GridBagConstraints.WEST;
			gridBagConstraints2.gridy = 6;
			jLabel3 = new JLabel();
			jLabel3.setText("Function Condition");
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.gridx = 0;
			gridBagConstraints1.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints1.anchor = GridBagConstraints.WEST;
			gridBagConstraints1.gridy = 4;
			jLabel2 = new JLabel();
			jLabel2.setText("Function Definition");
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.BOTH;
			gridBagConstraints.gridy = 7;
			gridBagConstraints.weightx = 1.0;
			gridBagConstraints.insets = new Insets(0, 0, 0, 3);
			gridBagConstraints.gridwidth = 2;
			gridBagConstraints.gridx = 0;
			GridBagConstraints gridBagConstraints10 = new GridBagConstraints();
			gridBagConstraints10.gridx = 0;
			gridBagConstraints10.gridwidth = 4;
			gridBagConstraints10.anchor = GridBagConstraints.WEST;
			gridBagConstraints10.gridy = 2;
			jLabel1 = new JLabel();
			jLabel1.setText("Function Parameters (seperate with comma)");
			GridBagConstraints gridBagConstraints7 = new GridBagConstraints();
			gridBagConstraints7.fill = GridBagConstraints.BOTH;
			gridBagConstraints7.gridy = 5;
			gridBagConstraints7.weightx = 1.0;
			gridBagConstraints7.insets = new Insets(0, 3, 0, 0);
			gridBagConstraints7.gridwidth = 2;
			gridBagConstraints7.gridx = 0;
			GridBagConstraints gridBagConstraints8 = new GridBagConstraints();
			gridBagConstraints8.gridx = 0;
			gridBagConstraints8.anchor = GridBagConstraints.WEST;
			gridBagConstraints8.gridy = 1;
			jLabel = new JLabel();
			jLabel.setText("Function Name");
			jContentPane = new JPanel();
			jContentPane.setLayout(new GridBagLayout());
			jContentPane.add(jLabel, gridBagConstraints8);
			jContentPane.add(getLeftSideTextField(), gridBagConstraints7);
			jContentPane.add(jLabel1, gridBagConstraints10);
			jContentPane.add(getRightSideTextField(), gridBagConstraints);
			jContentPane.add(jLabel2, gridBagConstraints1);
			jContentPane.add(jLabel3, gridBagConstraints2);
			jContentPane.add(getEquationSolveRange(), gridBagConstraints3);
			jContentPane.add(getJPanel1(), gridBagConstraints4);
			jContentPane.add(getRecalculateButton(), gridBagConstraints5);
			jContentPane.add(getJPanel2(), gridBagConstraints6);
			jContentPane.add(getNameTextField(), gridBagConstraints9);
			jContentPane.add(getParamTextField(), gridBagConstraints11);
		}
		return jContentPane;
	}

	/**
	 * This method initializes leftSideTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getLeftSideTextField() {
		// Listeners are attached only when the field is first created, so repeated getter calls
		// never add duplicates.
		if (leftSideTextField == null) {
			leftSideTextField = new JTextField();
			leftSideTextField.getDocument().addDocumentListener(
					new EqDocumentListener(leftSideTextField));
			// Enter forces a calculation that may pop up error messages, unlike the silent one
			// from typing.
			leftSideTextField.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					calculate((JTextField) e.getSource(), true);
				}
			});
		}
		return leftSideTextField;
	}

	/**
	 * This method initializes rightSideTextField
	 * 
	 * @return javax.swing.JTextField
	 */
	private JTextField getRightSideTextField() {
		if (rightSideTextField == null) {
			rightSideTextField = new JTextField();
			rightSideTextField.getDocument().addDocumentListener(
					new EqDocumentListener(rightSideTextField));
			rightSideTextField.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					calculate((JTextField) e.getSource(), true);
				}
			});
		}
		return rightSideTextField;
	}

	/**
	 * This method initializes resultTextArea
	 * 
	 * @return javax.swing.JTextArea
	 */
	private JTextArea getResultTextArea() {
		if (resultTextArea == null) {
			resultTextArea = new JTextArea();
			// Output only; calculate writes results into this area from the compute thread.
			resultTextArea.setEditable(false);
			resultTextArea.setLineWrap(true);
		}
		return resultTextArea;
	}

	/**
	 * This method initializes resultScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getResultScrollPane() {
		if (resultScrollPane == null) {
			resultScrollPane = new JScrollPane();
			resultScrollPane.setViewportView(getResultTextArea());
		}
		return resultScrollPane;
	}

	/**
	 * This method initializes a EquationSolveRange	
	 * 	
	 * @return soltevan.calculator.gui.EquationSolveRange	
	 */
	private EquationSolveRange getEquationSolveRange() {
		if (equationSolveRange == null) {
			equationSolveRange = new EquationSolveRange();
		}
		return equationSolveRange;
	}

	/**
	 * This method initializes jPanel1
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel1() {
		if (jPanel1 == null) {
			jPanel1 = new JPanel();
			jPanel1.setBorder(new TitledBorder("Result"));
			jPanel1.setLayout(new BorderLayout());
			jPanel1.add(getResultScrollPane(), java.awt.BorderLayout.CENTER);
		}
		return jPanel1;
	}

	/**
	 * Builds a fresh ComputeThread on each call, giving it the content pane, the recalculate
	 * button and its label, and hands it to ComputeThread.addNewThread. The resultTextArea field
	 * is read directly; it already exists because the constructor built it through getJPanel1.
	 */
	protected void calculate(final JTextField inputTextField,
			final boolean popErrorMsg) {
		ComputeThread newThread = new ComputeThread(this.jContentPane,
				this.getRecalculateButton(), "Recalculate") {
			protected void compute() {
				// getEquationString() is evaluated inside compute, so its value is read when the
				// thread runs, not when calculate is called.
				FunctionManager.getInstance().calculate(inputTextField, null,
						resultTextArea, popErrorMsg, getEquationString(), null,
						false);
			}
		};
		ComputeThread.addNewThread(newThread);
	}

	/**
	 * Protected hook used both for calculation and by OK; this class returns the empty string, and
	 * subclasses may override it.
	 */
	protected String getEquationString() {
		return "";
	}

	/**
	 * This method initializes recalculateButton
	 * 
	 * @return javax.swing.JButton
	 */
	private JButton getRecalculateButton() {
		if (recalculateButton == null) {
			recalculateButton = new JButton();
			recalculateButton.setText("Recalculate");
		}
		return recalculateButton;
	}

	/**
	 * This method initializes jPanel2
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJPanel2() {
		if (jPanel2 == null) {
			FlowLayout flowLayout = new FlowLayout();
			jPanel2 = new JPanel();
			jPanel2.setLayout(flowLayout);
			jPanel2.add(getCancelButton(), null);
			jPanel2.add(getOkButton(), null);
		}
		return jPanel2;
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
			okButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Overwrites the current equation field of the active equation panel with
					// getEquationString(), then hides the dialog, which lets init return.
					FunctionManager.getInstance().getCurrentEqPanel()
							.getEqTextFieldCurrent().setText(
							getEquationString());
					NewFunctionDialog.this.setVisible(false);
				}
			});
		}
		return okButton;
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
			cancelButton.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Hides without writing anything back to the equation panel.
					NewFunctionDialog.this.setVisible(false);
				}
			});
		}
		return cancelButton;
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
	 * This method initializes paramTextField	
	 * 	
	 * @return javax.swing.JTextField	
	 */
	private JTextField getParamTextField() {
		if (paramTextField == null) {
			paramTextField = new JTextField();
		}
		return paramTextField;
	}
}
