package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.ContainerOrderFocusTraversalPolicy;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Rectangle;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.util.ArrayList;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.event.EventListenerList;
import javax.swing.text.JTextComponent;

import soltevan.calculator.MainPanel;
import soltevan.calculator.gui.event.DialogEvent;
import soltevan.calculator.gui.event.DialogListener;
import soltevan.calculator.math.FunctionManager;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.License;

/**
 * Holds the equation panels in a scrolling box. `eqPanels` follows the container order shifted by
 * one, because a separator occupies container index 0.
 */
public class EquationContainer extends JPanel {

	private static final long serialVersionUID = 1L;

	/**
	 * A shared list; changes made here are seen through FunctionManager.
	 */
	private final ArrayList<EquationPanel> eqPanels = FunctionManager.getInstance()
			.getEqPanels();

	private JPanel separatorPanel = null;
	private JScrollPane jScrollPane = null;
	private JPanel eqContainerPanel = null;
	private boolean sel = false;

	/**
	 * This is the default constructor
	 */
	public EquationContainer() {
		super();
		initialize();
	}

	/**
	 * This method initializes this
	 * 
	 * 
	 */
	private void initialize() {
		this.setLayout(new BorderLayout());
		this.add(getJScrollPane(), BorderLayout.CENTER);
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentResized(ComponentEvent e) {
				scroll(FunctionManager.getInstance().getCurrentEqPanel());
			}
		});
	}

	protected EventListenerList listenerList = new EventListenerList();

	public void addDialogListener(DialogListener listener) {
		listenerList.add(DialogListener.class, listener);
	}

	public void removeDialogListener(DialogListener listener) {
		listenerList.remove(DialogListener.class, listener);
	}

	// Notify all listeners that have registered interest for
	// notification on this event type.
	private void fireDialogEvent(DialogEvent event) {
		if (event == null) {
			// A null event is replaced by one sourced from this container.
			event = new DialogEvent(this);
		}

		// Guaranteed to return a non-null array
		Object[] listeners = listenerList.getListenerList();
		// Process the listeners first to last, notifying
		// those that are interested in this event
		for (int i = 0; i < listeners.length; i += 2) {
			if (listeners[i] == DialogListener.class) {
				((DialogListener) listeners[i + 1]).dialogEventOccurred(event);
			}
		}
	}

	/**
	 * This method initializes separatorPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getSeparatorPanel() {
		// Builds a new separator on every call; the field keeps only the latest one, whose
		// preferred height `scroll` uses.
		separatorPanel = new JPanel();
		separatorPanel.setLayout(new GridBagLayout());
		separatorPanel.setMaximumSize(new Dimension(0, 5));
		separatorPanel.setPreferredSize(new Dimension(0, 5));
		separatorPanel.setMinimumSize(new Dimension(0, 5));
		return separatorPanel;
	}

	/**
	 * This method initializes jScrollPane
	 * 
	 * @return javax.swing.JScrollPane
	 */
	private JScrollPane getJScrollPane() {
		if (jScrollPane == null) {
			jScrollPane = new JScrollPane();
			jScrollPane.setAutoscrolls(true);
			jScrollPane.getVerticalScrollBar().setUnitIncrement(10);
			jScrollPane.setVerticalScrollBarPolicy(
					ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);
			jScrollPane.setViewportView(getEqContainerPanel());
			// Sized to show five equation panels plus two separators. For example, a panel height
			// of 30 gives 30*5 + 5*2 = 160.
			jScrollPane.setPreferredSize(
					new Dimension(0, new EquationPanel().getPreferredSize().height * 5
							+ getSeparatorPanel().getPreferredSize().height * 2));
		}
		return jScrollPane;
	}

	/**
	 * This method initializes eqContainerPanel
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getEqContainerPanel() {
		if (eqContainerPanel == null) {
			eqContainerPanel = new JPanel();
			// The inner call returns the just-assigned field, so the layout targets this panel.
			eqContainerPanel.setLayout(new BoxLayout(getEqContainerPanel(), BoxLayout.Y_AXIS));
			// Keeps Tab traversal cycling among the equation fields.
			eqContainerPanel.setFocusCycleRoot(true);

			ContainerOrderFocusTraversalPolicy policy = new ContainerOrderFocusTraversalPolicy() {
				private static final long serialVersionUID = 1L;

				@Override
				protected boolean accept(Component component) {
					// Only editable text components can take focus.
					boolean b = component instanceof JTextComponent;
					if (b) {
						b = ((JTextComponent) component).isEditable();
					}

					return b;
				}

				@Override
				public Component getComponentBefore(Container container,
						Component component) {
					// do not move focus backwards past the first text field
					final JTextField firstEqTextField = eqPanels.get(0)
							.getEqTextField(1);

					Component next = next(false, container, component,
							firstEqTextField);

					// make it works on Mac's text field
					if (License.isMacOS() && next == firstEqTextField) {
						new Thread() {
							@Override
							public void run() {
								try {
									Thread.sleep(100);
								} catch (InterruptedException e) {
									e.printStackTrace();
								}

								firstEqTextField.requestFocusInWindow();
							}
						}.start();
					}

					return next;
				}

				@Override
				public Component getComponentAfter(Container container,
						Component component) {
					// The forward limit is the last panel's field 3, else field 2, else field 1,
					// whichever is visible first.
					EquationPanel lastEqPanel = eqPanels.get(eqPanels.size() - 1);
					JTextField lastTextField = lastEqPanel.getEqTextField(3);

					// check factor and interval text fields
					if (lastTextField == null || !lastTextField.isVisible()) {
						lastTextField = lastEqPanel.getEqTextField(2);
					}

					// otherwise, check main text field
					if (lastTextField == null || !lastTextField.isVisible()) {
						lastTextField = lastEqPanel.getEqTextField(1);
					}

					return next(true, container, component, lastTextField);
				}

				public Component next(boolean forward, Container container,
						Component component, JTextField limitTextField) {
					// No traversal happens while a file is loading.
					if (MainPanel.getInstance().isFileLoading()) {
						return null;
					}

					Component next = component;

					// skip disabled text component
					do {
						// Reaching the limit field returns the original component, so focus stays
						// put.
						if (next == limitTextField) {
							// do not allow moving focus past this text field
							return component;
						}

						final Component prev = next;

						if (forward) {
							next = super.getComponentAfter(container, next);
						} else {
							next = super.getComponentBefore(container, next);
						}

						// Stops when traversal yields nothing or makes no progress, so the loop
						// cannot spin.
						if (next == null || next == prev) {
							return null;
						}
					} while (next != null && !next.isEnabled());

					return next;
				}
			};

			eqContainerPanel.setFocusTraversalPolicy(policy);
			// div panel
			eqContainerPanel.add(getSeparatorPanel(), null);
		}

		return eqContainerPanel;
	}

	public EquationPanel insertEquation(String txt, boolean after,
			EquationPanel currentEqPanel) throws LimitedVersionException {
		// Outside the trial edition, reaching `MAX_FREE_EQ` throws only if `isLimitedEdition` says
		// so.
		if (!License.isTrialEdition()
				&& eqPanels.size() >= License.MAX_FREE_EQ) {
			if (License.isLimitedEdition(License.Feature.ADD,
					"Cannot have more than " + License.MAX_FREE_EQ
							+ " expressions in Free Edition!")) {
				throw new LimitedVersionException();
			}
		}

		// An unknown panel maps to index 0, and `after` moves one step on. For example, with
		// [A,B,C] and B after, index 2 inserts between B and C.
		int i = eqPanels.indexOf(
				currentEqPanel == null ? FunctionManager.getInstance().getCurrentEqPanel()
						: currentEqPanel);

		if (i == -1) {
			i = 0;
		}

		final EquationPanel eqPanel = new EquationPanel();

		if (after) {
			i++;
		}

		if (i >= eqPanels.size()) {
			eqPanels.add(eqPanel);
			eqContainerPanel.add(eqPanel);
		} else {
			eqPanels.add(i, eqPanel);
			// Plus one for the leading separator.
			eqContainerPanel.add(eqPanel, i + 1);
		}

		// add content
		eqPanel.getEqTextFieldCurrent().setText(txt);

		// `txt` must not be null; the caret goes to the end.
		eqPanel.getEqTextFieldCurrent().setCaretPosition(txt.length());

		eqContainerPanel.revalidate();

		// scroll to the panel on command 4 and forward its events
		eqPanel.addDialogListener(new DialogListener() {
			@Override
			public void dialogEventOccurred(DialogEvent event) {
				// Command 4 scrolls to the panel, and every event is forwarded to this container's
				// listeners.
				if (event.getCommand() == 4) {
					scroll(eqPanel);
				}

				fireDialogEvent(event);
			}
		});

		return eqPanel;
	}

	public EquationPanel removeEquation(EquationPanel currentEqPanel) {
		if (currentEqPanel == null) {
			return null;
		}

		eqContainerPanel.remove(currentEqPanel);

		eqContainerPanel.revalidate();
		eqContainerPanel.repaint();

		// The index is read before removal and then clamped. Removing index 2 of three panels
		// focuses index min(2,1) = 1.
		int i = eqPanels.indexOf(currentEqPanel);

		eqPanels.remove(currentEqPanel);

		if (!eqPanels.isEmpty()) {
			i = Math.min(i, eqPanels.size() - 1);
			EquationPanel equationPanel = eqPanels.get(i);

			equationPanel.getEqTextFieldCurrent().requestFocusInWindow();

			return equationPanel;
		}

		return null;
	}

	/**
	 * Toggles on each call, so the first call clears every checkbox. The separator fails the cast
	 * and is skipped.
	 */
	public void selectEquations() {
		Object[] list;
		EquationPanel eq;
		list = eqContainerPanel.getComponents();
		for (int i = 0; i < list.length; i++) {
			try {
				eq = (EquationPanel) list[i];
				eq.getEqCheckBox().setSelected(sel);
			} catch (Exception e) {
				// do nothing
			}
		}
		sel = !sel;
	}

	/**
	 * The separator is restored at index 0 to keep the one-slot offset.
	 */
	public void removeAllEquations() {
		getEqContainerPanel().removeAll();
		eqPanels.clear();
		eqContainerPanel.add(getSeparatorPanel(), null);
		eqContainerPanel.repaint();
	}

	@Override
	public String toString() {
		String s = "";
		Component[] components = eqContainerPanel.getComponents();
		for (int i = 0; i < components.length; i++) {
			if (components[i] instanceof EquationPanel) {
				String text = ((EquationPanel) components[i]).getEqTextFieldCurrent()
						.getText();

				// Only a blank last expression is dropped; earlier blank lines are kept.
				if (i == (components.length - 1)) {
					// check for empty last expression
					if (text.trim().length() == 0) {
						continue;
					}
				}

				s += text + "\n";
			}
		}
		return s;
	}

	public ArrayList<EquationPanel> getEqPanels() {
		return eqPanels;
	}

	// if an expression depends on a variable/function that is not
	// defined, insert a new
	// expression to define it just above the relevant EquationPanel
	public void addEquationVariables(EquationPanel targetEqPanel) {
		MathExpression e = FunctionManager.getInstance().get(targetEqPanel)
				.getEquation(1);

		if (e == null) {
			return;
		}

		ArrayList<String> vars = e.getNewExpressionNames();

		try {
			// for each new variable, insert a definition unless
			// one already exists
			for (int i = 0; i < vars.size(); i++) {
				String var = vars.get(i);

				boolean found = false;

				for (int j = 0; !found && j < eqPanels.size(); j++) {
					EquationPanel eqPanel = eqPanels.get(j);

					// check for the line that starts with "var="
					// to ensure its definition is already defined
					String s = eqPanel.getEqTextFieldCurrent().getText().trim();

					// A match needs the name immediately followed by "=".
					if (s.startsWith(var + "=")) {
						// found it
						found = true;
					}
				}

				if (!found) {
					// Inserted above the target panel.
					insertEquation(var + "=", false, targetEqPanel);
				}

				// keep current focus on the target equation
				targetEqPanel.getEqTextFieldCurrent().requestFocusInWindow();

				System.out.println(
						"inserting new var or func: " + var);
			}
		} catch (LimitedVersionException e1) {
			// expression limit reached; stop inserting
		}
	}

	// if an expression depends on a variable/function that is not
	// defined, insert a new
	// expression to define it
	public void addEquationVariables() {
		for (EquationPanel eqPanel : new ArrayList<EquationPanel>(FunctionManager.getInstance().getEqPanels())) {
			addEquationVariables(eqPanel);
		}
	}

	// scroll so that the given equation panel is fully visible
	protected void scroll(EquationPanel eqPanel) {
		// A panel whose visible size equals its size is already fully shown.
		if (eqPanel == null // no panel specified
				|| eqPanel.getVisibleRect().getSize().equals(eqPanel.getSize())) { // already fully visible
			return;
		}

		Rectangle r = eqPanel.getBounds();

		// Shifts into viewport coordinates and adds a separator's height above and below. For
		// example, y=200, height 30, view y=150 and separator 5 give y=45 and height 40.
		r.y -= getJScrollPane().getViewport().getViewPosition().y
				+ separatorPanel.getPreferredSize().height;
		r.height += 2 * separatorPanel.getPreferredSize().height;
		getJScrollPane().getViewport().scrollRectToVisible(r);
	}
}
