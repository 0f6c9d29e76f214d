/*
 * Lets the user edit one BigDecimal through a label, a text field and a slider in one row.
 * Pressing Enter in the field or moving the slider stores a new value, and update then writes it
 * into both widgets and notifies the ValueChangeListeners. The lock flag is raised around each
 * programmatic write, so the widgets' own listeners ignore the echo. setValue loads a value into
 * both widgets without notifying anyone.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import soltevan.calculator.gui.event.ValueChangeEvent;
import soltevan.calculator.gui.event.ValueChangeListener;
import soltevan.calculator.util.Util;

public class SliderText extends JPanel 
{
	private static final long serialVersionUID = 1L;
	private final ArrayList<ValueChangeListener> listeners = new ArrayList<ValueChangeListener>();
	private JLabel label = null;
	private JTextField textField = null;
	private JSlider slider = null;
	private String varName = "all";
	private JPanel jPanel = null;
	private BigDecimal value = BigDecimal.ZERO;
	/**
	 * True while this class writes into the text field or slider, so their listeners return early
	 * instead of storing the value again and firing a second event.
	 */
	private boolean lock = false;
	
	public SliderText() 
	{
		initialize();
	}
	
	public SliderText(String varName) 
	{
		this.varName = varName;
		
		initialize();
	}
	
	private void initialize() 
	{
		// The label must exist before getJPanel runs, because getJPanel adds it to the grid.
		label = new JLabel(varName);
		
		setSize(265, 31);
		setLayout(new BorderLayout());
		add(getJPanel(), BorderLayout.CENTER);
	}
	

	private JTextField getTextField() 
	{
		if (textField == null) 
		{
			textField = new JTextField();
			textField.setColumns(4);
			textField.setMinimumSize(textField.getPreferredSize());
			
			Util.applySelectOnFocus(textField);
			
			textField.addActionListener(new ActionListener() 
			{
				@Override
				public void actionPerformed(ActionEvent e) 
				{
					if (lock)
						return;
					
					try
					{
						// Text that is not a plain decimal number, such as "abc" or "1,5", makes
						// the constructor throw, and the catch below ignores it, so value and both
						// widgets stay as they were. Exceptions from update or from a listener are
						// ignored the same way.
						value = new BigDecimal(textField.getText());
						
						update();
					}
					catch (Exception e2) 
					{	
					}
				}
			});
		}
		
		return textField;
	}

	/**
	 * This method initializes jSlider	
	 * 	
	 * @return javax.swing.JSlider	
	 */
	private JSlider getSlider() {
		if (slider == null) {
			slider = new JSlider();
			slider.setAlignmentX(JSlider.RIGHT_ALIGNMENT);
			// The range is 1 to 21 in whole steps, starting at 10. A value outside it, such as 50,
			// stays 50 in the text field while the knob clamps to 21, and a value of 3.7 puts the
			// knob at 3.
			slider.setMaximum(21);
			slider.setValue(10);
			
			slider.setPaintTicks(true);
			slider.setSnapToTicks(true);
			slider.setMinorTickSpacing(1);
			slider.setMinimum(1);
			
			slider.setPreferredSize(new Dimension(10, slider.getPreferredSize().height));
			slider.setMinimumSize(slider.getPreferredSize());
			
			slider.addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent e)
				{
					// Without the lock, update's own slider.setValue would land here and overwrite
					// a typed 3.7 with the slider's 3.
					if (lock)
						return;

					
					value = new BigDecimal(slider.getValue());
					
					update();
				}
			});
		}
		
		return slider;
	}

	/**
	 * @return the varName
	 */
	public String getVarName() {
		return varName;
	}

	/**
	 * @param varName the varName to set
	 */
	public void setVarName(String varName) {
		this.varName = varName;

		label.setText(varName);
		
		Dimension dimension = new Dimension(Math.max(25, label.getPreferredSize().width), 16);
		
		label.setMinimumSize(dimension);
		label.setPreferredSize(dimension);
		label.updateUI();
	}


	/**
	 * This method initializes jPanel
	 * 	
	 * @return javax.swing.JPanel	
	 */
	private JPanel getJPanel() {
		if (jPanel == null) {
			
			GridBagConstraints gridBagConstraints2 = new GridBagConstraints();
			gridBagConstraints2.fill = GridBagConstraints.HORIZONTAL;
			// A gridx and gridy of RELATIVE place the components left to right in add order.
			// Only the slider has weight, so it alone absorbs extra width.
			gridBagConstraints2.gridy = GridBagConstraints.RELATIVE;
			gridBagConstraints2.weightx = 1.0D;
			gridBagConstraints2.gridx = GridBagConstraints.RELATIVE;
			
			GridBagConstraints gridBagConstraints1 = new GridBagConstraints();
			gridBagConstraints1.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints1.gridy = GridBagConstraints.RELATIVE;
			gridBagConstraints1.gridx = GridBagConstraints.RELATIVE;
			
			GridBagConstraints gridBagConstraints = new GridBagConstraints();
			gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
			gridBagConstraints.weightx = 0.0;
			gridBagConstraints.gridx = GridBagConstraints.RELATIVE;
			gridBagConstraints.gridy = GridBagConstraints.RELATIVE;
			
			jPanel = new JPanel();
			jPanel.setLayout(new GridBagLayout());
			jPanel.add(label, gridBagConstraints);
			jPanel.add(getTextField(), gridBagConstraints1);
			jPanel.add(getSlider(), gridBagConstraints2);
		}

		return jPanel;
	}


	/**
	 * @return the value
	 */
	public BigDecimal getValue() {
		return value;
	}


	/**
	 * @param value the value to set
	 */
	public void setValue(BigDecimal value) 
	{
		this.value = value;
		
		// The lock keeps both widget listeners from reacting, so no ValueChangeEvent is fired.
		// Both widgets exist because the constructor builds them.
		lock = true;
		
		textField.setText(value.toString());
		slider.setValue(value.intValue());
		
		textField.setCaretPosition(0);
		
		lock = false;
	}
	
	public void addValueChangeListener(ValueChangeListener listener)
	{
		listeners.add(listener);
	}
	
	public void fireValueChangeEvents(ValueChangeEvent event)
	{
		for(Iterator<ValueChangeListener> itr = listeners.iterator(); itr.hasNext(); )
		{
			itr.next().valueChanged(event);
		}
	}
	
	private void update()
	{
		lock = true;
		
		textField.setText(String.valueOf(value));
		slider.setValue(value.intValue());
		
		// The third argument is false while the user is still dragging the knob, and true for a
		// typed value or a finished drag.
		fireValueChangeEvents(new ValueChangeEvent(this, value, !slider.getValueIsAdjusting()));
		
		lock = false;
	}
}
