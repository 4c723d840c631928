/*
 * Obtains digital certificates for an applicant on a background thread, either onto a hardware
 * token through PKCS#11 or as a software PFX file. The thread's run method picks the token
 * configuration from the main window's token label and calls the signing path, the encryption
 * path, or both in turn for a combo download. Each path generates an RSA key pair, builds a
 * PEM-encoded PKCS#10 request from the applicant's details and posts it with a bearer token to the
 * applicant's token path, which answers with JSON. A signing reply is installed on the token as a
 * key entry with its chain. An encryption reply is a Base64 PKCS#12 blob written to a user-chosen
 * file. The progress dialog, the main window's buttons and message boxes are updated throughout,
 * and most failures close the dialog.
 */
package dalvevan.service;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.message.BasicNameValuePair;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;
import org.json.JSONArray;
import org.json.JSONObject;

import dalvevan.Main;
import dalvevan.Dalvevan;
import dalvevan.model.Sing;
import dalvevan.model.User;
import dalvevan.utility.AppUtility;
import dalvevan.view.PasswordDialog;
import dalvevan.view.ProgressDialogLabel;

import sun.security.pkcs11.SunPKCS11;

public class DscService extends Thread {
	/**
	 * Main window; its token label text selects the PKCS#11 configuration and chain handling, and
	 * its signing and encryption buttons are disabled once a download finishes.
	 */
	Main form;
	User applicant;
	ProgressDialogLabel dialog;
	/**
	 * Requested kind of download, matched case-insensitively in run against "signing", "combo" and
	 * "encryption".
	 */
	String certtype;
	byte[] rootcerti;
	/**
	 * PKCS#11 configuration text for the detected token, filled in by run before getSigning uses
	 * it; it stays null when the token label matches none of the three labels run checks.
	 */
	byte[] pkcs11ConfigBytes = null;

	/**
	 * Stores the collaborators only; no work starts until the thread is started and run executes.
	 */
	public DscService(Main frm, User usr, ProgressDialogLabel dialog, String certtype) {
		this.form = frm;
		this.applicant = usr;
		this.dialog = dialog;
		this.certtype = certtype;
	}

	/**
	 * Logs into the token, rejects certain label and password pairs, generates an RSA-2048 key
	 * pair inside the token, sends its CSR to the server and installs the returned certificates
	 * against the private key. When the download type is combo it then runs getEncryption as well.
	 * If the download fails, the key pair is still saved under a throwaway self-signed certificate
	 * before an exception is raised to run. It needs pkcs11ConfigBytes set first.
	 */
	private synchronized void getSigning() throws Exception {
		this.dialog.jLabel2.setText("Generating Key Pair");

		// A configuration argument that starts with "--" is read by the SunPKCS11 provider as the
		// configuration text itself rather than as a file path.
		SunPKCS11 pkcs11Provider = (SunPKCS11) Security.getProvider("SunPKCS11").configure("--" + new String(pkcs11ConfigBytes));


		// Registers the configured provider so later KeyStore and KeyPairGenerator lookups can use
		// it.
		Security.addProvider(pkcs11Provider);

		KeyStore ks = KeyStore.getInstance("PKCS11", pkcs11Provider);
		CertificateFactory factory = CertificateFactory.getInstance("X.509");
		PasswordDialog pd = new PasswordDialog(form, true);
		pd.setLocationRelativeTo(form);
		pd.setVisible(true);
		// The password is taken from the modal dialog once it closes, and it is used both to log
		// in and to protect the key entries stored later.
		char[] pkcs11Password = pd.password.toCharArray();
		try {
			// Loading a PKCS11 keystore with a null stream performs the token login with this
			// password; a wrong password throws here.
			ks.load(null, pkcs11Password);

			// Refuse key generation while the token still uses its factory default password
			if (form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("WD ProxKey")) {
				if (pd.password.equalsIgnoreCase("123456")) {
					JOptionPane.showMessageDialog(form,
							"Please change token's default password\nDefault Password not allowed for generate keypairs",
							"Error Message", JOptionPane.ERROR_MESSAGE);
					pkcs11Provider.logout();
					throw new Exception("Reset Default Password");
				}
			} else if (form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("HYPERSECU")) {
				if (pd.password.equalsIgnoreCase("12345678")) {
					JOptionPane.showMessageDialog(form,
							"Please change token's default password\nDefault Password not allowed for generate keypairs",
							"Error Message", JOptionPane.ERROR_MESSAGE);
					pkcs11Provider.logout();
					throw new Exception("Reset Default Password");
				}
			} else if (form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("mToken")) {
				if (pd.password.equalsIgnoreCase("12345678")) {
					JOptionPane.showMessageDialog(form,
							"Please change token's default password\nDefault Password not allowed for generate keypairs",
							"Error Message", JOptionPane.ERROR_MESSAGE);
					pkcs11Provider.logout();
					throw new Exception("Reset Default Password");
				}
			}

		} catch (Exception ex) {
			// Any exception from the block, the default-password rejections included, ends here
			// with the same message, and the method returns without generating keys.
			JOptionPane.showMessageDialog(form, "Invalid  Password", "Alert", JOptionPane.ERROR_MESSAGE);
			dialog.setVisible(false);
			dialog.dispose();
			return;
		}

		// Because the generator belongs to the token provider, the private key is created on the
		// token and cannot be read out as bytes.
		KeyPairGenerator rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA", pkcs11Provider);

		rsaKeyPairGenerator.initialize(2048, new SecureRandom());
		KeyPair rsaKeyPair = rsaKeyPairGenerator.generateKeyPair();
		// generateCSR signs with the token provider; it returns an empty string on failure, and
		// then the method does nothing more.
		String csr = generateCSR(rsaKeyPair, pkcs11Provider);
		if (!csr.isEmpty()) {
			this.dialog.jLabel2.setText("Download Signing");
			String certi = getcertificate(csr);
			// getcertificate returns null after it has already shown its own error, so this branch
			// shows a second message.
			if (certi == null) {
				JOptionPane.showMessageDialog(form, "Download Failed Error.", "Alert", JOptionPane.ERROR_MESSAGE);
				dialog.setVisible(false);
				dialog.dispose();

				// Store the generated key pair under a temporary self-signed certificate
				X509Certificate certificate = generateCertificate(rsaKeyPair.getPublic(), rsaKeyPair.getPrivate(),
						pkcs11Provider, csr);
				X509Certificate[] certificateChain = { certificate };
				// generateCertificate always uses serial 1, so the alias here is "1" in hex;
				// storing the entry keeps the new private key reachable on the token even without
				// the issued certificate.
				ks.setKeyEntry(certificate.getSerialNumber().toString(16), rsaKeyPair.getPrivate(), pkcs11Password,
						certificateChain);
				ks.store(null);

				// The exception reaches run, which shows the generic failure message and closes
				// the dialog again.
				throw new Exception("Certificate Download Failed: Protect Generated Key pair.");
			}

			// The server's Data string is itself JSON whose "pkcs10Certi" array holds objects with
			// a "cn" and a PEM "certificate".
			JSONObject res = new JSONObject(certi);

			JSONArray certArr = res.getJSONArray("pkcs10Certi");
			ArrayList<X509Certificate> certificates = new ArrayList<X509Certificate>();

			String aliasName = applicant.getFullname();
			for (int i = 0; i < certArr.length(); i++) {
				JSONObject certObj = (JSONObject) certArr.get(i);

				String cn = certObj.get("cn").toString();
				String mycert = certObj.get("certificate").toString();
				// The PEM armour lines are removed before decoding; the Java basic Base64 decoder
				// rejects line breaks, so this works only when the body arrives without them.
				byte[] bytecert = Base64.getDecoder()
						.decode(mycert.replaceAll("-----BEGIN CERTIFICATE-----", "")
								.replaceAll("-----END CERTIFICATE-----", ""));

				X509Certificate certificate = (X509Certificate) factory
						.generateCertificate(new ByteArrayInputStream(bytecert));
				boolean flag = false;

				// Check whether the token already holds an entry whose alias contains this CN
				Enumeration<String> aliases = ks.aliases();
				while (aliases.hasMoreElements()) {
					String alias = aliases.nextElement().trim().toLowerCase();
					cn = cn.trim().toLowerCase();
					// Example: cn "ca one" and an existing alias "ca one root" match, so the
					// certificate is skipped as already present. If cn instead equals the
					// applicant's full name, the certificate is kept and the alias becomes the
					// full name plus "_" plus the hex serial, e.g. "Name_3f2a". A certificate with
					// no matching alias is kept as is.
					if (alias.contains(cn)) {
						if (cn.equalsIgnoreCase(applicant.getFullname().trim())) {
							certificates.add(certificate);
							aliasName = applicant.getFullname() + "_" + certificate.getSerialNumber().toString(16);
						}
						flag = true;
						break;
					}
				}
				// The flag is set only by an alias match, so each certificate is either skipped,
				// kept after a name match, or kept because it is new.
				if (flag == false) {
					certificates.add(certificate);
				}

			}
			// If every returned certificate matched an existing alias and none matched the
			// applicant's name, no entry is written, but the token is still logged out below.
			if (certificates.size() > 0) {

				System.out.println("certificates.size(): " + certificates.size());
				int size = certificates.size();

				X509Certificate certificateChain[] = null;
				// For these token labels only the first kept certificate becomes the chain, so
				// chain order depends on the order of the server's array.
				if (form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("WATCHDATA")
						|| form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("WD ProxKey")
						|| form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("BIT4ID")
				) {
					// Add only the first certificate to the chain
					size = 1;
					certificateChain = new X509Certificate[size];
					certificateChain[0] = certificates.get(0);
				} else {
					if (form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("mToken")) {
						// Add only the first certificate to the chain
						size = 1;
						certificateChain = new X509Certificate[size];
						certificateChain[0] = certificates.get(0);
					} else {
						// All other labels get every kept certificate, in the same order as the
						// list.
						certificateChain = new X509Certificate[size];
						for (int i = size - 1; i >= 0; i--) {
							certificateChain[i] = certificates.get(i);
						}
					}
				}

				// setKeyEntry pairs the token-generated private key with the chain under
				// aliasName, which is either the full name or the name-plus-serial variant.
				ks.setKeyEntry(aliasName, rsaKeyPair.getPrivate(), pkcs11Password, certificateChain);
				ks.store(null);
				JOptionPane.showMessageDialog(form, "Signing certificate downloaded successfully...");
				form.signingButton.setEnabled(false);

				// A combo download goes straight on to the software encryption certificate while
				// the token session is still open; logout happens only after it returns.
				if (applicant.getDownloadType().equalsIgnoreCase("combo")) {
					form.encButton.setEnabled(true);
					getEncryption();
					this.dialog.jLabel2.setText("Download Encryption Certificate");
				}
				dialog.setVisible(false);
				dialog.dispose();
			}

			// Logout is reached only when the CSR is not empty and the download succeeds; earlier
			// returns and thrown exceptions skip it.
			pkcs11Provider.logout();

		}
	}

	/**
	 * Produces the encryption certificate in software. It generates a Bouncy Castle RSA key pair,
	 * builds a CSR, asks the user for a PFX password, downloads a server-built PKCS#12 file
	 * protected by that password, and saves it where the user chooses. It also runs as the second
	 * stage of a combo download.
	 */
	private synchronized void getEncryption() throws Exception {
		this.dialog.jLabel2.setText("Download Encryption");
		BouncyCastleProvider provider = new BouncyCastleProvider();
		Security.addProvider(provider);
		// The key pair is made by the software provider, so no token is involved and the private
		// key exists only in memory.
		KeyPairGenerator rsaKeyPairGenerator = KeyPairGenerator.getInstance("RSA", "BC");

		rsaKeyPairGenerator.initialize(2048);

		KeyPair rsaKeyPair = rsaKeyPairGenerator.generateKeyPair();

		String csr = "";
		// A DocumentSigner download uses the request without a subject alternative name and with a
		// "DS "-prefixed common name; every other type uses generateCSR.
		if (applicant.getDownloadType().equalsIgnoreCase("DocumentSigner")) {
			csr = generateCSRSigner(rsaKeyPair, provider);
		} else {
			csr = generateCSR(rsaKeyPair, provider);
		}

		// Both CSR builders return an empty string after showing their own error, so the method
		// just stops.
		if (csr == null || csr.isEmpty())
			return;

		JFileChooser fc = new JFileChooser(
				System.getProperty("user.home") + System.getProperty("file.separator") + "Desktop");
		KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
		PasswordDialog pd1 = new PasswordDialog(form, true);
		pd1.jLabel2.setText("Set PFX Password : ");
		pd1.setLocationRelativeTo(form);
		pd1.setVisible(true);
		// The password is sent to the server by getcertificatepfx; the locally loaded PKCS12
		// keystore is not written anywhere.
		char[] password = pd1.password.toCharArray();
		ks.load(null, password);
		this.dialog.jLabel2.setText("Encryption Downloading...");
		// Null means getcertificatepfx failed and already reported it.
		byte[] certi = getcertificatepfx(csr, pd1.password);

		if (certi != null) {
			System.out.println("cert " + certi.length);
			if (fc.showSaveDialog(form) == JFileChooser.APPROVE_OPTION) {
				// The application number and ".pfx" are added straight to the chosen name with no
				// separator, e.g. "/x/cert" and "A1" give "/x/certA1.pfx".
				String filepath = fc.getSelectedFile().getAbsolutePath() + applicant.getApplicationno() + ".pfx";
				FileOutputStream fos = new FileOutputStream(filepath);
				BufferedOutputStream bos = new BufferedOutputStream(fos);
				bos.write(certi, 0, certi.length);
				bos.close();
				fos.close();
				JOptionPane.showMessageDialog(form, "Encryption Certificate Downloaded Successfully...");

				form.encButton.setEnabled(false);
				form.signingButton.setEnabled(false);
				dialog.setVisible(false);
				dialog.dispose();

			} else {
				// A cancelled save dialog also lands here, and the downloaded bytes are then
				// discarded.
				JOptionPane.showMessageDialog(form, "The selected path is invalid. Certificate download failed.");

				form.encButton.setEnabled(false);
				form.signingButton.setEnabled(false);
				dialog.setVisible(false);
				dialog.dispose();
			}
		} else {
			JOptionPane.showMessageDialog(form, "Download Encryption Certificate Failed", "Alert",
					JOptionPane.ERROR_MESSAGE);
			dialog.setVisible(false);
			dialog.dispose();
		}
	}

	/**
	 * Thread entry point: selects the PKCS#11 configuration by token label, dispatches by
	 * certtype, and turns any escaping exception into a log entry, a message box and a closed
	 * dialog.
	 */
	@Override
	public void run() {
		System.out.println("text_check" + form.jTextFieldwelcomeToken.getText());

		try {

			// Only these three labels set a configuration; for other labels the signing path
			// cannot build its provider and fails into the catch below.
			if (form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("WD ProxKey")) {
				pkcs11ConfigBytes = AppUtility.CONFIG_PROXKEY.getBytes();
			}

			if (form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("HYPERSECU")) {
				pkcs11ConfigBytes = AppUtility.CONFIG_EPASS.getBytes();
			}

			if (form.jTextFieldwelcomeToken.getText().equalsIgnoreCase("mToken")) {
				pkcs11ConfigBytes = AppUtility.CONFIG_MTOKEN.getBytes();
			}

			// Combo starts with signing; getSigning then calls getEncryption itself when the
			// applicant's download type is combo.
			if (certtype.equalsIgnoreCase("signing") || certtype.equalsIgnoreCase("combo")) {
				getSigning();
			} else if (certtype.equalsIgnoreCase("encryption")) {
				getEncryption();
			}

		} catch (Exception ex) {
			Logger.getLogger(DscService.class.getName()).log(Level.SEVERE, null, ex);
			ex.printStackTrace();
			System.out.println("" + ex);
			Dalvevan.log.warning("Err " + ex);
			// A token that has run out of storage reports a PKCS#11 error whose text includes this
			// code, which gets a dedicated message.
			if (ex.toString().contains("CKR_DEVICE_MEMORY")) {
				JOptionPane.showMessageDialog(form, "Your Token Memory is Full", "Alert", JOptionPane.ERROR_MESSAGE);
			} else {
				JOptionPane.showMessageDialog(form, "Download Certificate Failed", "Error Message",
						JOptionPane.ERROR_MESSAGE);
			}
			dialog.setVisible(false);
			dialog.dispose();
			try {
				Thread.currentThread().stop();
			} catch (Exception e) {
			}
		}

	}

	/**
	 * Builds a PEM PKCS#10 request for the applicant, signed with the given provider so it works
	 * for both token and software keys. Phone and PAN are SHA-256 hashed, the Aadhaar value is
	 * Base64-decoded, and the subject is built by Sing.buildName for organisation,
	 * trade-registration or personal applicants. The email is requested as a subject alternative
	 * name. On failure it reports to the user, closes the dialog and returns an empty string.
	 */
	private synchronized String generateCSR(KeyPair rsaKeyPair, Provider provider) {
		try {
			String phone = applicant.getPhonenumber() == null ? "" : applicant.getPhonenumber();
			String panno = applicant.getPanno() == null ? "" : applicant.getPanno();
			String aadhaar = applicant.getAadharno() == null ? "" : applicant.getAadharno();
			String email = applicant.getEmail() == null ? "" : applicant.getEmail();
			String rescode = applicant.getResCode() == null ? "" : applicant.getResCode();
			String kyctype = applicant.getKycType() == null ? "" : applicant.getKycType();

			// Lowercased so the class comparison below is case-insensitive.
			String classtype = applicant.getCertificateclass() == null ? "" : applicant.getCertificateclass().toLowerCase();

			// For an organisation applicant with no organisation PAN, the personal PAN stays in
			// use.
			if (applicant.getOrgname() != null && !applicant.getOrgname().isEmpty()) {
				if (applicant.getOrgpanno() == null) {
					panno = (applicant.getPanno() != null) ? applicant.getPanno() : "";
				}
			}

			// sha256Hex turns any phone number into a fixed 64-character lowercase hex string;
			// empty values stay empty and are not hashed.
			if (!phone.isEmpty()) {
				phone = DigestUtils.sha256Hex(phone);
			}

			if (!panno.isEmpty()) {
				panno = DigestUtils.sha256Hex(panno);
			}

			// The stored Aadhaar value is Base64 and is decoded with the platform charset before
			// it goes into the subject.
			if (!aadhaar.isEmpty()) {
				aadhaar = new String(Base64.getDecoder().decode(aadhaar));
			}

			X500Name x500Name = null;
			// An organisation name that is missing, empty, the literal text "null" or "personal"
			// in any case falls through to the personal subject.
			if (applicant.getOrgname() != null && !applicant.getOrgname().equals("null") && !applicant.getOrgname().isEmpty()
					&& !applicant.getOrgname().equalsIgnoreCase("personal")) {

				System.out.println(" Class Type  = " + classtype);
				if (classtype.equals("dgft")) {

					// For this class the organisational unit is built from the IEC and branch
					// codes, e.g. codes 123 and 01 give "DGFTIEC-123-01".
					String ou = "DGFTIEC-" + applicant.getOrgieccode() + "-" + applicant.getOrgbranchcode();
					x500Name = Sing.buildName(applicant.getFullname(), applicant.getOrgname(), ou,
							applicant.getCity(), applicant.getState(), applicant.getCountrycode(), panno, aadhaar, phone,
							applicant.getPincode(), email, rescode, kyctype, applicant.getAddress(), "");
				} else {

					x500Name = Sing.buildName(applicant.getFullname(), applicant.getOrgname(),
							applicant.getOrgdepartment(), applicant.getCity(), applicant.getState(),
							applicant.getCountrycode(), panno, aadhaar, phone, applicant.getPincode(), email, rescode,
							kyctype, applicant.getAddress(), "");

				}
			} else {

				// Personal subjects use the fixed organisation "Personal" and an empty unit.
				x500Name = Sing.buildName(applicant.getFullname(), "Personal", "", applicant.getCity(), applicant.getState(),
						applicant.getCountrycode(), panno, aadhaar, phone, applicant.getPincode(), email, rescode,
						kyctype, applicant.getAddress(), "");

			}

			JcaPKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Name,
					rsaKeyPair.getPublic());


			// The email is requested as an rfc822Name subject alternative name, and the extension
			// is marked critical.
			ASN1Encodable[] subjectAlternateName = new ASN1Encodable[1];
			subjectAlternateName[0] = new GeneralName(GeneralName.rfc822Name, applicant.getEmail());
			DERSequence subjectAlternatenamesExtension = new DERSequence(subjectAlternateName);
			ExtensionsGenerator extGen = new ExtensionsGenerator();
			extGen.addExtension(Extension.subjectAlternativeName, true, subjectAlternatenamesExtension);

			// Requested extensions travel in the PKCS#9 extensionRequest attribute.
			p10Builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extGen.generate());
			JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");

			// The provider decides where signing happens: the token provider uses the on-token
			// private key, Bouncy Castle the in-memory one.
			ContentSigner signer = csBuilder.setProvider(provider).build(rsaKeyPair.getPrivate());

			PKCS10CertificationRequest csr = p10Builder.build(signer);

			ByteArrayOutputStream output = new ByteArrayOutputStream();

			OutputStreamWriter ows = new OutputStreamWriter(output);

			JcaPEMWriter jcaWriter = new JcaPEMWriter(ows);

			jcaWriter.writeObject(csr);

			jcaWriter.close();

			ows.close();

			output.close();

			// The writer and its wrappers are closed first so all PEM text is flushed into the
			// byte buffer before it is read.
			StringBuilder sb = new StringBuilder();
			sb.append(new String(output.toByteArray()));
			Logger.getLogger(DscService.class.getName()).log(Level.SEVERE, null, sb.toString());
			System.out.println(sb.toString());

			return sb.toString();
		} catch (Exception ex) {
			// The error is shown twice, raw and then generic, and the dialog is closed; callers
			// see only the empty string returned below.
			Logger.getLogger(DscService.class.getName()).log(Level.SEVERE, null, ex);

			Dalvevan.log.warning("Err " + ex);
			JOptionPane.showMessageDialog(form, "" + ex);
			JOptionPane.showMessageDialog(form, "Download Certificate Failed", "Error Message",
					JOptionPane.ERROR_MESSAGE);
			dialog.setVisible(false);
			dialog.dispose();
		}

		return "";
	}

	/**
	 * Builds a document-signer request: phone and PAN are hashed as in generateCSR, but the
	 * Aadhaar value is passed on without Base64 decoding. The common name is "DS " plus the
	 * uppercased organisation or full name, and the organisation office address is also passed to
	 * Sing.buildName. No extensions are requested. It returns an empty string on failure after
	 * telling the user.
	 */
	private synchronized String generateCSRSigner(KeyPair rsaKeyPair, Provider provider) {
		try {

			String phone = applicant.getPhonenumber() == null ? "" : applicant.getPhonenumber();
			String panno = applicant.getPanno() == null ? "" : applicant.getPanno();
			String aadhaar = applicant.getAadharno() == null ? "" : applicant.getAadharno();
			String email = applicant.getEmail() == null ? "" : applicant.getEmail();
			String rescode = applicant.getResCode() == null ? "" : applicant.getResCode();
			String kyctype = applicant.getKycType() == null ? "" : applicant.getKycType();

			System.out.println(email + " Res Code " + rescode + " kycType " + kyctype);

			if (!phone.isEmpty()) {
				phone = DigestUtils.sha256Hex(phone);
			}

			if (!panno.isEmpty()) {
				panno = DigestUtils.sha256Hex(panno);
			}

			X500Name x500Name = null;

			// Example: organisation "Acme" gives the common name "DS ACME"; without an
			// organisation the uppercased full name is used with "Personal" and unit "NA".
			if (applicant.getOrgname() != null && !applicant.getOrgname().isEmpty()) {
				x500Name = Sing.buildName("DS " + applicant.getOrgname().toUpperCase(), applicant.getOrgname(),
						applicant.getOrgdepartment(), applicant.getCity(), applicant.getState(),
						applicant.getCountrycode(), panno, aadhaar, phone, applicant.getPincode(), email, rescode,
						kyctype, applicant.getAddress(), applicant.getOrgofficeaddress());
			} else {
				x500Name = Sing.buildName("DS " + applicant.getFullname().toUpperCase(), "Personal", "NA", applicant.getCity(),
						applicant.getState(), applicant.getCountrycode(), panno, aadhaar, phone, applicant.getPincode(),
						email, rescode, kyctype, applicant.getAddress(), applicant.getOrgofficeaddress());

			}

			// Unlike generateCSR, no extensionRequest attribute is added, so no subject
			// alternative name is requested.
			JcaPKCS10CertificationRequestBuilder p10Builder = new JcaPKCS10CertificationRequestBuilder(x500Name,
					rsaKeyPair.getPublic());

			JcaContentSignerBuilder csBuilder = new JcaContentSignerBuilder("SHA256withRSA");

			ContentSigner signer = csBuilder.setProvider(provider).build(rsaKeyPair.getPrivate());

			PKCS10CertificationRequest csr = p10Builder.build(signer);

			ByteArrayOutputStream output = new ByteArrayOutputStream();

			OutputStreamWriter ows = new OutputStreamWriter(output);

			JcaPEMWriter jcaWriter = new JcaPEMWriter(ows);

			jcaWriter.writeObject(csr);

			jcaWriter.close();

			StringBuilder sb = new StringBuilder();
			sb.append(new String(output.toByteArray()));

			Logger.getLogger(DscService.class.getName()).log(Level.SEVERE, null,
					"CSR for Doc Signer : " + sb.toString());
			Dalvevan.log.info("CSR for Doc Signer : " + sb.toString());

			return sb.toString();
		} catch (Exception ex) {
			Logger.getLogger(DscService.class.getName()).log(Level.SEVERE, null, ex);

			Dalvevan.log.warning("Error in CSR " + ex);
			JOptionPane.showMessageDialog(form, "" + ex);

			JOptionPane.showMessageDialog(form, "Download Certificate Failed", "Error Message",
					JOptionPane.ERROR_MESSAGE);
			dialog.setVisible(false);
			dialog.dispose();
		}

		return "";
	}


	/**
	 * Posts the CSR with the application number and local IPv4 address to the applicant's token
	 * path, authorised by the applicant's bearer token. It returns the reply's Data field as a
	 * string, or null after showing an error when the call fails or the server reports failure.
	 */
	private synchronized String getcertificate(String csrdata) {
		try {
			SSLConnectionSocketFactory sslSF = SSLConnectionSocketFactory.getSocketFactory();
			CloseableHttpClient client = HttpClientBuilder.create().setSSLSocketFactory(sslSF).build();

			// The address comes from the local host name lookup, so it may be a loopback or LAN
			// address rather than a public one.
			String ipaddr = Inet4Address.getLocalHost().getHostAddress();

			StringBuilder osinfo = new StringBuilder();
			osinfo.append("OS Name=").append(Main.token.getOsname()).append(",").append("OS Version= ")
					.append(Main.token.getOsversion()).append(",").append("OS Arch= ")
					.append(Main.token.getOsarch()).append(",").append("User= ").append(Main.token.getOsuser())
					.append(", ").append("Runtime= ").append(Main.token.getRuntimeversion());
			StringBuilder tokeninfo = new StringBuilder();
			tokeninfo.append("Token Name=").append(Main.token.getTokenlabel()).append(", ").append("Token Model= ")
					.append(Main.token.getModel()).append(", ").append("Token Manufacturer= ")
					.append(Main.token.getManufactureid()).append(", ").append("Token SerialNo")
					.append(Main.token.getSerialno()).append(", ").append("Hardware Version= ")
					.append(Main.token.getHardwareversion()).append(", ").append("Firmware Version= ")
					.append(Main.token.getFirmwareversion());

			System.out.println("getTokenPath : " + applicant.getTokenPath());
			// The target URL comes from the applicant record.
			HttpPost post = new HttpPost(applicant.getTokenPath());

			ArrayList<BasicNameValuePair> urlParameters = new ArrayList<>();

			System.out.println("getApplicationno, " + applicant.getApplicationno());
			// The applicant's token is sent as an OAuth-style bearer credential.
			post.setHeader("Authorization", "Bearer " + applicant.getToken());

			urlParameters.add(new BasicNameValuePair("AppId", applicant.getApplicationno()));
			urlParameters.add(new BasicNameValuePair("Csr", csrdata));
			urlParameters.add(new BasicNameValuePair("IpAddress", ipaddr));
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpResponse response = client.execute(post);
			System.out.println("response, ");
			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder buff = new StringBuilder();
			String line = "";
			// readLine drops line breaks, so the reply is joined into one line before JSON
			// parsing; this works because JSON whitespace between tokens is free.
			while ((line = br.readLine()) != null) {
				buff.append(line);
			}
			line = buff.toString();
			JSONObject jsonObject = new JSONObject(line);

			String message = jsonObject.get("Message").toString();
			String success = jsonObject.get("IsSuccess").toString();
			// parseBoolean yields true only for "true" in any case; any other value, a missing
			// value included, counts as failure and its Message becomes the exception text.
			Boolean isSuccess = Boolean.parseBoolean(success);

			if (!isSuccess) {
				throw new Exception(message);
			}

			// Data is returned unparsed; getSigning reads it as JSON.
			String data = jsonObject.get("Data").toString();
			Dalvevan.log.warning("Certificate " + line);
			Dalvevan.log.fine(line);


			return data;
		} catch (Exception ex) {

			Dalvevan.log.warning("Download Certificate Failed " + ex);
			JOptionPane.showMessageDialog(form, "Download Certificate Failed" + ex, "Error Message",
					JOptionPane.ERROR_MESSAGE);
			dialog.setVisible(false);
			dialog.dispose();
		}
		return null;
	}

	/**
	 * Same request flow as getcertificate but also sends the PFX password; on success the reply's
	 * Data field holds a Base64 PKCS#12 file, which is returned decoded, and on failure it returns
	 * null after showing an error.
	 */
	private synchronized byte[] getcertificatepfx(String csrdata, String pass) {
		try {
			SSLConnectionSocketFactory sslSF = SSLConnectionSocketFactory.getSocketFactory();
			CloseableHttpClient client = HttpClientBuilder.create().setSSLSocketFactory(sslSF).build();

			String ipaddr = Inet4Address.getLocalHost().getHostAddress();

			StringBuilder osinfo = new StringBuilder();
			osinfo.append("OS Name=").append(Main.token.getOsname()).append(",").append("OS Version= ")
					.append(Main.token.getOsversion()).append(",").append("OS Arch= ")
					.append(Main.token.getOsarch()).append(",").append("User= ").append(Main.token.getOsuser())
					.append(", ").append("Runtime= ").append(Main.token.getRuntimeversion());
			StringBuilder tokeninfo = new StringBuilder();
			tokeninfo.append("Token Name=").append(Main.token.getTokenlabel()).append(", ").append("Token Model= ")
					.append(Main.token.getModel()).append(", ").append("Token Manufacturer= ")
					.append(Main.token.getManufactureid()).append(", ").append("Token SerialNo")
					.append(Main.token.getSerialno()).append(", ").append("Hardware Version= ")
					.append(Main.token.getHardwareversion()).append(", ").append("Firmware Version= ")
					.append(Main.token.getFirmwareversion());

			HttpPost post = new HttpPost(applicant.getTokenPath());

			post.setHeader("Authorization", "Bearer " + applicant.getToken());
			ArrayList<BasicNameValuePair> urlParameters = new ArrayList<>();

			urlParameters.add(new BasicNameValuePair("AppId", applicant.getApplicationno()));
			urlParameters.add(new BasicNameValuePair("Csr", csrdata));
			// The server uses this password to protect the PKCS#12 file it builds.
			urlParameters.add(new BasicNameValuePair("Password", pass));
			urlParameters.add(new BasicNameValuePair("IpAddress", ipaddr));
			post.setEntity(new UrlEncodedFormEntity(urlParameters));
			HttpResponse response = client.execute(post);

			BufferedReader br = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			StringBuilder buff = new StringBuilder();
			String data = "";
			while ((data = br.readLine()) != null) {
				buff.append(data);
			}
			data = buff.toString();
			JSONObject jsonObject = new JSONObject(data);
			System.out.println("jsonObject : " + jsonObject);
			String message = jsonObject.get("Message").toString();
			String success = jsonObject.get("IsSuccess").toString();
			Boolean isSuccess = Boolean.parseBoolean(success);

			if (!isSuccess) {
				throw new Exception(message);
			}

			String pkcs12 = jsonObject.get("Data").toString();
			System.out.println("Response : " + data);
			Dalvevan.log.warning("Certificate " + data);
			Dalvevan.log.fine(data);

			// Double quotes are stripped because Data may come back as a quoted string, and the
			// Base64 decoder rejects quote characters.
			pkcs12 = pkcs12.replaceAll("\"", "");

			return Base64.getDecoder().decode(pkcs12);
		} catch (Exception ex) {

			Dalvevan.log.warning("Download Certificate Failed " + ex);
			JOptionPane.showMessageDialog(form, "Download Certificate Failed" + ex, "Error Message",
					JOptionPane.ERROR_MESSAGE);
			dialog.setVisible(false);
			dialog.dispose();
		}
		return null;
	}

	/**
	 * Builds a one-day self-signed placeholder certificate whose subject key comes from the CSR,
	 * so a generated key pair can be stored on the token as a normal key entry. It is signed with
	 * the given private key through the given provider, so it also works when the private key
	 * lives on the token.
	 */
	public static X509Certificate generateCertificate(PublicKey publicKey, PrivateKey privateKey, Provider provider,
													  String csr) throws Exception {
		System.out.println("In for Cert : ");
		InputStreamReader pemcsr = new InputStreamReader(new ByteArrayInputStream(csr.getBytes(StandardCharsets.UTF_8)));
		PemReader reader = new PemReader(pemcsr);
		PemObject pem = reader.readPemObject();
		// The CSR's public key is the certificate's subject key; publicKey is used only for the
		// key identifiers below, so both must come from the same key pair.
		PKCS10CertificationRequest pkcs10 = new PKCS10CertificationRequest(pem.getContent());
		X500NameBuilder x500NameBld = new X500NameBuilder(BCStyle.INSTANCE);
		x500NameBld.addRDN(BCStyle.C, "IN");
		x500NameBld.addRDN(BCStyle.ST, "Rajasthan");
		x500NameBld.addRDN(BCStyle.L, "Jaipur");
		x500NameBld.addRDN(BCStyle.O, "Self");
		x500NameBld.addRDN(BCStyle.CN, "Delete this Certificate");

		// Issuer and subject are the same fixed name, which makes the certificate self-signed; its
		// common name marks it for deletion once a real certificate is installed.
		X500Name issuer = x500NameBld.build();

		// Serial is always 1, and validity is now plus 24*60*60*1000 = 86,400,000 ms, one day; the
		// product fits in an int.
		X509v3CertificateBuilder xcb = new X509v3CertificateBuilder(issuer, BigInteger.valueOf(1), new Date(),
				new Date(new Date().getTime() + 24 * 60 * 60 * 1000), issuer, pkcs10.getSubjectPublicKeyInfo());

		JcaX509ExtensionUtils extUtils = new JcaX509ExtensionUtils();
		xcb.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));
		/**
		 * Key Usage = 10100000: digitalSignature and keyEncipherment
		 */

		/*
		 * Extended Key Usage 1.3.6.1.5.5.7.3.2 KeyPurposeId.id_kp_clientAuth
		 */
		xcb.addExtension(Extension.keyUsage, true,
				new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature))
				.addExtension(Extension.extendedKeyUsage, true,
						new ExtendedKeyUsage(KeyPurposeId.id_kp_clientAuth))
				.addExtension(Extension.authorityKeyIdentifier, false,
						extUtils.createAuthorityKeyIdentifier(publicKey))
				.addExtension(Extension.subjectKeyIdentifier, false,
						extUtils.createSubjectKeyIdentifier(publicKey));

		// SHA256WithRSA needs an RSA private key that the given provider can use.
		ContentSigner sigGen = new JcaContentSignerBuilder("SHA256WithRSA").setProvider(provider).build(privateKey);
		X509Certificate cert = new JcaX509CertificateConverter().getCertificate(xcb.build(sigGen));

		return cert;
	}

}
