/*
 * Builds the main window. At construction it records this computer's details in the shared static
 * Token, probes the PKCS#11 libraries for the first token present, and enables the download
 * buttons the applicant's download type allows. Each click shows a non-modal progress dialog and
 * starts a DscService for that certificate type, given this frame, the applicant and the dialog.
 */
package dalvevan;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JTextField;

import dalvevan.model.Token;
import dalvevan.model.User;
import dalvevan.service.DscService;
import dalvevan.utility.AppUtility;
import dalvevan.view.ProgressDialogLabel;
import sun.security.pkcs11.wrapper.CK_TOKEN_INFO;
import sun.security.pkcs11.wrapper.PKCS11;

public class Main extends JFrame {
	/**
	 * Static and replaced by every Main constructor, so it holds the details of the latest window.
	 */
	public static Token token;
	public JTextField jTextFieldwelcomeToken = new JTextField(12);
	public JButton signingButton = new JButton("Download Signing Certificate");
	public JButton encButton = new JButton("Download Encryption Certificate");
	User applicant;

	public Main(User applicant) {
		super("Dalvevan - " + applicant.getFullname());
		this.applicant = applicant;
		token = new Token(System.getProperty("os.name"), System.getProperty("os.version"),
				System.getProperty("os.arch"), System.getProperty("user.name"),
				System.getProperty("java.runtime.version"));
		detectToken();

		String type = applicant.getDownloadType();
		// A null or unknown type enables neither button; "combo" enables only signing and
		// "DocumentSigner" only encryption.
		signingButton.setEnabled("signing".equalsIgnoreCase(type) || "combo".equalsIgnoreCase(type));
		encButton.setEnabled("encryption".equalsIgnoreCase(type) || "DocumentSigner".equalsIgnoreCase(type));
		signingButton.addActionListener(e -> download("signing"));
		encButton.addActionListener(e -> download("encryption"));

		jTextFieldwelcomeToken.setEditable(false);
		setLayout(new FlowLayout());
		add(new JLabel("Token : "));
		add(jTextFieldwelcomeToken);
		add(signingButton);
		add(encButton);
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		pack();
		setLocationRelativeTo(null);
	}

	/** The first kind whose PKCS#11 library has a slot with a token. */
	private void detectToken() {
		String[] kinds = { "WD ProxKey", "HYPERSECU", "mToken" };
		String[] libraries = { AppUtility.LIBRARY_PROXKEY, AppUtility.LIBRARY_EPASS, AppUtility.LIBRARY_MTOKEN };
		for (int i = 0; i < kinds.length; i++) {
			try {
				PKCS11 p11 = PKCS11.getInstance(libraries[i], "C_GetFunctionList", null, false);
				// Passing true lists only slots with a token present, and only the first of them
				// is read.
				long[] slots = p11.C_GetSlotList(true);
				if (slots.length == 0) {
					continue;
				}
				CK_TOKEN_INFO info = p11.C_GetTokenInfo(slots[0]);
				// PKCS#11 pads these char arrays with blanks, hence the trim.
				token.setTokenInfo(new String(info.label).trim(), new String(info.model).trim(),
						new String(info.manufacturerID).trim(), new String(info.serialNumber).trim(),
						info.hardwareVersion.toString(), info.firmwareVersion.toString());
				jTextFieldwelcomeToken.setText(kinds[i]);
				return;
			} catch (Exception ex) {
				Dalvevan.log.fine(kinds[i] + ": " + ex);
			}
		}
	}

	private void download(String certtype) {
		// Non-modal, so setVisible returns at once and the service starts while the dialog is
		// showing.
		ProgressDialogLabel dialog = new ProgressDialogLabel(this, false);
		dialog.setLocationRelativeTo(this);
		dialog.setVisible(true);
		new DscService(this, applicant, dialog, certtype).start();
	}
}
