/*
 * A fixed-size dialog showing "Please wait..." in a centred label, which is public so other
 * classes can change its text.
 */
package dalvevan.view;

import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingConstants;

public class ProgressDialogLabel extends JDialog {
	public JLabel jLabel2 = new JLabel("Please wait...", SwingConstants.CENTER);

	public ProgressDialogLabel(Frame parent, boolean modal) {
		super(parent, "Downloading", modal);
		add(jLabel2);
		setSize(340, 110);
	}
}
