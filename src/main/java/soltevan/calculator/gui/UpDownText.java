/*
 * A JSpinner for BigDecimal values whose nested model keeps the value, bounds and step itself,
 * with the bounds and step changeable after construction. Every model change is forwarded to this
 * class's ValueChangeListeners. The editor's text field uses Util's format. On Enter or focus
 * loss, parseAndCompute reads the typed text as a number or else evaluates it as an expression,
 * then writes the formatted result back. Enter failures show a warning dialog, and focus-loss
 * failures are only printed.
 */
package soltevan.calculator.gui;

import java.awt.Component;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.text.InternationalFormatter;

import soltevan.calculator.gui.event.ValueChangeEvent;
import soltevan.calculator.gui.event.ValueChangeListener;
import soltevan.calculator.math.Evaluator;
import soltevan.calculator.math.MathExpression;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class UpDownText extends JSpinner 
{
	private static final long serialVersionUID = 1L;
	
	public static final int FLOAT = 1;
	public static final int INTEGER = 2;
	
	private final ArrayList<ValueChangeListener> listeners = new ArrayList<ValueChangeListener>();

	/**
	 * Works like SpinnerBigDecimalModel, but the bounds start null, meaning unbounded, and the
	 * setters do not re-clamp the stored value: with value 50, setMaximum(10) leaves 50 until the
	 * next setValue.
	 */
	public static class SpinnerModel extends SpinnerNumberModel
	{
		private static final long serialVersionUID = 1L;
		
		private BigDecimal num = BigDecimal.ZERO;
		private final String nullValueStr = "-";
		
		private BigDecimal minimum;
		private BigDecimal maximum;
		private BigDecimal step = BigDecimal.ONE;
		private boolean isInteger = false;
		
		@Override
		public Object getNextValue()
		{
			// If this "-" is passed back to setValue, it is not a BigDecimal, so it maps to null.
			// The value is already null, so nothing fires.
			if (num == null)
				return nullValueStr;
			
			BigDecimal newNum = num.add(step);
			
			if (maximum != null && newNum.compareTo(maximum) > 0)
				return maximum;
			
			return newNum;
		}
		
		@Override
		public Object getPreviousValue() 
		{
			if (num == null)
				return nullValueStr;
			
			BigDecimal newNum = num.subtract(step);
			
			if (minimum != null && newNum.compareTo(minimum) < 0)
				return minimum;
			
			return newNum;
		}
		
		@Override
		public Object getValue()
		{
			return num;
		}
		
		@Override
		public void setValue(Object value) 
		{
			BigDecimal newNum;
			
			if (value instanceof BigDecimal)
				newNum = (BigDecimal)value;
			else
				newNum = null;
			
			
			if (newNum != null)
			{
				// A different number fires even if rounding brings it back: with isInteger set and
				// value 2, setting 2.4 rounds to 2 yet still fires.
				if (num == null || newNum.compareTo(num) != 0)
				{
					num = newNum;
					
					// HALF_DOWN rounds ties toward zero, for example -3.5 becomes -3.
					if (this.isInteger)
						num = num.setScale(0, RoundingMode.HALF_DOWN);
					
					if (maximum != null && num.compareTo(maximum) > 0)
						num = maximum;
					else if (minimum != null && num.compareTo(minimum) < 0)
						num = minimum;
					
					fireStateChanged();
				}
			}
			else if (newNum != num)
			{
				num = newNum;
				
				fireStateChanged();
			}
		}
		
		@Override
		public BigDecimal getMinimum() 
		{
			return minimum;
		}
		
		public void setMinimum(BigDecimal minimum)
		{
			this.minimum = minimum;
		}
		
		@Override
		public BigDecimal getMaximum() 
		{
			return maximum;
		}
		
		public void setMaximum(BigDecimal maximum)
		{
			this.maximum = maximum;
		}

		public void setInteger(boolean isInteger) 
		{
			this.isInteger = isInteger;
		}
		
		public BigDecimal getStep()
		{
			return step;
		}
		
		public void setStep(BigDecimal step)
		{
			this.step = step;
		}
	}
	
	public UpDownText() 
	{
		super(new SpinnerModel());
		
		initialize();
		
		// JSpinner builds a NumberEditor for any SpinnerNumberModel, so this cast holds for the
		// model passed above.
		final NumberEditor editor = (NumberEditor) getEditor();
		final JFormattedTextField textField = editor.getTextField();
		
		textField.setHorizontalAlignment(JFormattedTextField.TRAILING);
		textField.setColumns(4);
		
		((InternationalFormatter)textField.getFormatter()).setFormat(Util.getFormatter());
		
		textField.addKeyListener(new KeyAdapter()
		{
	        public void keyPressed(KeyEvent e)
	        {
	            if (e.getKeyCode() == KeyEvent.VK_ENTER)
	            {
		            try
					{
						parseAndCompute(editor);
					}
					catch (Exception e1)
					{
						e1.printStackTrace();
						
						JOptionPane.showMessageDialog(Util.getDialogOwner(), e1.getMessage(), License.productName(), JOptionPane.WARNING_MESSAGE); 
					}
	            }
	        }
	    });
		
		// parseAndCompute only rewrites the text. The spinner's value changes when the formatted
		// field commits that text.
		textField.addFocusListener(new FocusListener()
		{
			@Override
			public void focusLost(FocusEvent arg0) 
			{
				try
				{
					parseAndCompute(editor);
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}
			
			@Override
			public void focusGained(FocusEvent e)
			{
			}
		});
		
		Util.applySelectOnFocus(this);
	}
	
	private void initialize() 
	{
		// Every model change is forwarded, whether it comes from the arrows, typed text or
		// setValue. The event's source is the spinner.
		addChangeListener(new ChangeListener()
		{
			@Override
			public void stateChanged(ChangeEvent e)
			{
				// getValue may be null after the model has been set to something other than a
				// BigDecimal.
				fireValueChangeEvents(new ValueChangeEvent(UpDownText.this, getValue()));
			}
		});
	}

	@Override
	public BigDecimal getValue() 
	{
		return (BigDecimal) super.getValue();
	}
	
	public void addValueChangeListener(ValueChangeListener listener)
	{
		listeners.add(listener);
	}
	
	public void removeValueChangeListener(ValueChangeListener listener)
	{
		// ArrayList.remove drops only the first matching entry, so a listener added twice stays
		// registered once.
		listeners.remove(listener);
	}
	
	public void fireValueChangeEvents(ValueChangeEvent event)
	{
		// The list is iterated directly, so a listener that adds or removes listeners during this
		// loop may cause a ConcurrentModificationException.
		for(Iterator<ValueChangeListener> itr = listeners.iterator(); itr.hasNext(); )
		{
			itr.next().valueChanged(event);
		}
	}
	
	@Override
	public SpinnerModel getModel()
	{
		return (SpinnerModel) super.getModel();
	}
	

    /**
     * Sends a mouse-released event to the spinner's arrow buttons.
     */
	@SuppressWarnings("deprecation")
	public void releaseMouse() 
    {
        for (int i = 0; i < getComponentCount(); ++i) 
        {
            Component comp = getComponent(i);
            if (comp instanceof JButton) 
                releaseMouse( comp );
        }
    }

    @SuppressWarnings("deprecation")
	private void releaseMouse(Component component) 
    {
        MouseListener[] listeners = component.getMouseListeners();
        for (int i = 0; i < listeners.length; ++i) 
        {
            MouseListener listener = listeners[i];
            // Listeners are called directly on the caller's thread rather than through the event
            // queue. The event has no modifiers, position 0,0 and click count 1, and it is not a
            // popup trigger.
            listener.mouseReleased(new MouseEvent(component, MouseEvent.MOUSE_RELEASED, System.currentTimeMillis(), 0, 0, 0, 1, false));
        }
    }
	
	/**
	 * Only the editor's text field is read and written, and the text is replaced only when parsing
	 * or evaluation succeeds.
	 */
	public void parseAndCompute(NumberEditor editor) throws Exception
	{
		JFormattedTextField textField = editor.getTextField();
		
		String text = textField.getText();
		
		try
		{
			BigDecimal value = Util.createNumberBig(text);
			
			textField.setText(Util.getFormatter().format(value));
		}
		catch (Exception e)
		{
			// If the expression also fails, the evaluator's exception is thrown.
			BigDecimal result = Evaluator.getInstance().evaluateToBigDecimal(new MathExpression(text), false);
			
			textField.setText(Util.getFormatter().format(result));
		}
	}
	

}
