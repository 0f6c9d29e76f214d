/*
 * Shows a modal dialog that collects free-text feedback and posts it, along with usage figures
 * from Config, as a URL-encoded form to postURL. The constructor builds the comment area, a hidden
 * progress bar and the Send and Later buttons, and Send calls submit. submit checks the text,
 * starts a thread that ticks the bar, builds the form fields, and hands the network call to a
 * second background thread. That thread calls submitForm and treats any reply containing "formmail
 * success." as success: it records the feedback in Config and disposes the dialog. Otherwise it
 * shows the reply or exception and re-enables Send. submit reads its fields only through the
 * protected getters, so what they return decides where the e-mail comes from and what is appended
 * after the usage figures.
 */
package soltevan.calculator.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import soltevan.calculator.util.Config;
import soltevan.calculator.util.License;
import soltevan.calculator.util.Util;

public class FeedbackDialog extends JDialog{
	private static final long serialVersionUID = 1L;
	private final JPanel contentPanel = new JPanel();
	private JTextField emailTextField;
	private JTextArea errorLogTextArea;
	private JTextArea commentsTextArea;
	private JProgressBar progressBar;
	/**
	 * The label renders this as HTML, and submit appends it with the tags stripped when there is
	 * no error log.
	 */
	private final String question = "<html>Could you do everything you needed with " + License.productName() + "?<br>If not, please tell us what you couldn't do:</html>";
	private final String appreciate = "<html>Your help in improving this software is much appreciated :)<br>Leave your email address if you would like a reply.</html>";
	private JButton okButton;
	/**
	 * Address of the form-mail script the form is posted to.
	 */
	protected String postURL = "https://www.feedback-host.example/scripts/formmail/formmail.asp";

	public FeedbackDialog(){
		// Modal, so the owner window is blocked until the dialog is disposed by Later, the close
		// box or a successful send.
		super(Util.getDialogOwnerAsJFrame(), true);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);

		setTitle("Feedback");
		getContentPane().setLayout(new BorderLayout());
		contentPanel.setBorder(new EmptyBorder(5,5,5,5));
		getContentPane().add(contentPanel, BorderLayout.CENTER);
		contentPanel.setLayout(new BoxLayout(contentPanel, BoxLayout.Y_AXIS));

		JLabel questionLabel = new JLabel(question);
		contentPanel.add(questionLabel);

		// Six rows high; with word wrapping on, the width comes from the layout rather than the
		// column count.
		commentsTextArea = new JTextArea(6,2);
		commentsTextArea.setLineWrap(true);
		commentsTextArea.setWrapStyleWord(true);

		final JScrollPane scrollPane = new JScrollPane();
		scrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		scrollPane.setViewportView(commentsTextArea);
		contentPanel.add(scrollPane);

		JLabel appreciateLabel = new JLabel(appreciate);
		contentPanel.add(appreciateLabel);

		progressBar = new JProgressBar();
		// Stays hidden until a non-empty submit; string painting lets status texts such as
		// "Failed!" show on the bar.
		progressBar.setVisible(false);
		progressBar.setStringPainted(true);
		GridBagConstraints gbc_progressBar = new GridBagConstraints();
		gbc_progressBar.fill = GridBagConstraints.HORIZONTAL;
		gbc_progressBar.gridwidth = 2;
		gbc_progressBar.insets = new Insets(0, 0, 0, 5);
		gbc_progressBar.gridx = 0;
		gbc_progressBar.gridy = 3;
		// Placed after the appreciation label, so it appears at the bottom of the vertical box,
		// above the button row.
		contentPanel.add(progressBar, gbc_progressBar);

		JPanel buttonPane = new JPanel();
		buttonPane.setLayout(new FlowLayout(FlowLayout.RIGHT));
		getContentPane().add(buttonPane, BorderLayout.SOUTH);

		okButton = new JButton("Send");
		okButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				submit();
			}
		});
		buttonPane.add(okButton);
		// Pressing Enter in the dialog triggers Send.
		getRootPane().setDefaultButton(okButton);

		JButton cancelButton = new JButton("Later");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e){
				// Closes without sending anything, so no feedback is recorded in Config.
				dispose();
			}
		});
		buttonPane.add(cancelButton);

		pack();
		setLocationRelativeTo(Util.getDialogOwner());
	}

	protected JTextArea getErrorLogTextArea(){
		return errorLogTextArea;
	}

	protected JTextField getEmailTextField(){
		return emailTextField;
	}

	protected JTextArea getCommentsTextArea(){
		return commentsTextArea;
	}

	protected JProgressBar getProgressBar(){
		return progressBar;
	}

	public void submit(){
		getProgressBar().setString("Sending Error Log...");
		
		String body = getCommentsTextArea().getText().trim();
		
		// Text that is only whitespace is rejected here before any thread starts; the bar stays
		// hidden and Send stays usable.
		if(body.isEmpty()){
			JOptionPane.showMessageDialog(this, "Your answer cannot be empty!");
			okButton.setEnabled(true);
			return;
		}
		
		okButton.setEnabled(false);
		progressBar.setVisible(true);

		// advances the progress bar up to 95% while the form is being sent
		class ProgressThread extends Thread{
			/**
			 * Volatile because the sending thread sets it while this thread reads it in its loop.
			 */
			volatile boolean stop;
			public void run(){
				// Adds one step every 100 ms, so starting from 0 it reaches the 95 cap after about
				// 9.5 seconds unless stop is set first. The last 5% is left for the success
				// branch, which jumps to 100.
				while(!stop && getProgressBar().getValue() < 95){
					getProgressBar().setValue(getProgressBar().getValue() + 1);
					try{
						Thread.sleep(100);
					}catch(InterruptedException e){
						e.printStackTrace();
					}
				}
			}
		}
		final ProgressThread progressThread = new ProgressThread();
		progressThread.start();

		Map<String, String> data = new HashMap<String, String>();
		
		// The address comes from the e-mail field when there is one, else from Config; the key is
		// left out entirely when it is empty.
		String email = getEmailTextField() != null ? getEmailTextField().getText().trim() : Config.getInstance().getEmail();
		// When the address is empty, the key is left out entirely instead of being sent blank.
		if(!email.isEmpty())
			data.put("email", email);
		
		data.put("subject", License.productName() + " Feedback");
		
		// For example, "hi" becomes "hi\n\nUSER_ID:\t…\nUsed Days:\t…\nUsed Total:\t…", followed
		// by the question or the error log.
		body += "\n\nUSER_ID:\t" + Config.getInstance().getUserID();
		body += "\nUsed Days:\t" + Config.getInstance().getUsedDays();
		body += "\nUsed Total:\t" + Config.getInstance().getUsedTotal();
		// The regex deletes every <...> tag, so the "<br>" between the two question sentences
		// vanishes and they run together on one line.
		if(getErrorLogTextArea() == null)
			body += "\nQuestion:\n" + question.replaceAll("\\<[^>]*>","");
		else
			body += "\n\nError Log:\n" + getErrorLogTextArea().getText();
		
		data.put("body", body);
		
		// The HTTP call runs off the event thread so the dialog keeps repainting the progress bar
		// while it waits.
		new Thread(){
			public void run(){
				try{
					String result = submitForm(postURL, data);
					
					// Success is decided only by this substring in the trimmed reply; any other
					// reply, even an empty one, counts as a failure.
					if(result.indexOf("formmail success.") == -1){
						getProgressBar().setString("Failed!");
						progressThread.stop = true;
						
						// An HTML page in the reply is replaced with a connection message instead
						// of being shown raw.
						if(result.startsWith("<html"))
							result = "Could not establish internet connection to server!";
						
						JOptionPane.showMessageDialog(FeedbackDialog.this, "The following error occured when sending log:\n\n" + result + "\n\nPlease email this problem to support@feedback-host.example", "Error", JOptionPane.ERROR_MESSAGE);
						getProgressBar().setString("");
						getProgressBar().setValue(0);
						okButton.setEnabled(true);
					}else{
						Config.getInstance().setFeedbackGiven();
						
						getProgressBar().setValue(100);
						getProgressBar().setString("Successfull");

						try{
							// Holds the dialog open for one second so "Successfull" and the full
							// bar are visible before it closes.
							Thread.sleep(1000);
						}catch(Exception e){
							e.printStackTrace();
						}

						dispose();
					}
				}catch(Exception e){
					e.printStackTrace();
					getProgressBar().setString("Failed!");
					progressThread.stop = true;
					JOptionPane.showMessageDialog(FeedbackDialog.this, "The following error occured when sending log:\n\n" + e.toString() + "\n\nPlease email this problem to support@feedback-host.example", "Error", JOptionPane.ERROR_MESSAGE);
					getProgressBar().setString("");
					getProgressBar().setValue(0);
					okButton.setEnabled(true);
				}
			}
		}.start();
	}

	/**
	 * Sends data as an application-style form body and returns the server's reply. The response
	 * lines are joined with their line breaks dropped, then trimmed, echoed to standard output and
	 * returned.
	 */
	public String submitForm(String url, Map<String,String> data) throws Exception{
		URL siteUrl = new URL(url);
		HttpURLConnection conn = (HttpURLConnection)siteUrl.openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setDoInput(true);

		DataOutputStream out = new DataOutputStream(conn.getOutputStream());
		final Iterator<String> keyIter = data.keySet().iterator();
		String content = "";
		// The counter only keeps "&" off the first pair. For example, {subject="A B"} gives
		// "subject=A+B". Only values are URL-encoded, and pairs follow HashMap iteration order.
		for(int i = 0; keyIter.hasNext(); i++){
			Object key = keyIter.next();
			if(i != 0)
				content += "&";
			content += key + "=" + URLEncoder.encode(data.get(key), "UTF-8");
		}

		// writeBytes keeps only the low byte of each char; the UTF-8 percent-encoding above leaves
		// the values pure ASCII.
		out.writeBytes(content);
		out.flush();
		out.close();

		BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
		String result = "", line = "";
		while((line = in.readLine()) != null){
			result += line;
		}
		in.close();

		System.out.println("Error Log Server Reply: " + result.trim());
		return result.trim();
	}
}
