/*
 * Asks for the token password and stores it in the public password field when the user presses
 * Enter in the field or clicks OK, then disposes of itself.
 */
package dalvevan.view;

import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;

public class PasswordDialog extends JDialog {
	public JLabel jLabel2 = new JLabel("Enter Token Password : ");
	JPasswordField jPasswordField1 = new JPasswordField(16);
	JButton jButton1 = new JButton("OK");
	/**
	 * Stays null if the window is closed without OK. When the dialog is built modal,
	 * setVisible(true) blocks until it closes, so the caller can read this field right after.
	 */
	public String password;

	public PasswordDialog(Frame parent, boolean modal) {
		super(parent, "Password", modal);
		setLayout(new FlowLayout());
		add(jLabel2);
		add(jPasswordField1);
		add(jButton1);
		ActionListener ok = e -> {
			password = new String(jPasswordField1.getPassword());
			dispose();
		};
		jPasswordField1.addActionListener(ok);
		jButton1.addActionListener(ok);
		pack();
	}
}
