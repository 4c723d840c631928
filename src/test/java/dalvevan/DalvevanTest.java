/*
 * Runs the application end to end against a software token and a local certificate server process.
 * The class setup makes the token with a script, starts one server and configures a PKCS#11
 * provider named Check on the token library the application uses, so that assertions can read back
 * what was stored. Each test opens a Main window for an applicant read from JSON with some keys
 * overridden and clicks a button. click then answers the password dialogs, message boxes and file
 * chooser that the download thread raises, until that thread ends. The tests inspect the token
 * through token() or the written .pfx through pfx(), and after each test every window is disposed
 * and the Check session is logged out.
 */
package dalvevan;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AuthProvider;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.apache.commons.codec.digest.DigestUtils;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dalvevan.model.Sing;
import dalvevan.model.User;
import dalvevan.service.DscService;
import dalvevan.utility.AppUtility;
import dalvevan.view.PasswordDialog;

/** Drives Main and DscService as a user does, with a SoftHSM2 token and stubs/CaServer.java. */
class DalvevanTest {
	/**
	 * PIN is given both to make-token.sh and to token() for logging in, and LABEL is the label the
	 * start test expects Main.token to report.
	 */
	static final String PIN = "123456", LABEL = "Dalvevan Test";
	/**
	 * Holds every server started, including the extra ones some tests start, so that stopCaServers
	 * can end them all.
	 */
	static List<Process> caServers = new ArrayList<>();
	/**
	 * URL of the first server; applicant() writes it into tokenPath unless a test passes its own.
	 */
	static String caUrl;
	/**
	 * A session used only by the assertions; it is logged out after each test and before a second
	 * download within a test, so the next token() logs in afresh.
	 */
	static AuthProvider check;
	/**
	 * A fresh folder for each test; the refusal test relies on it starting empty.
	 */
	@TempDir
	Path dir;

	@BeforeAll
	static void startTokenAndCaServer() throws Exception {
		// A non-zero exit from the script fails every test in the class before any server starts.
		assertEquals(0, new ProcessBuilder("sh", "stubs/make-token.sh", LABEL, PIN).inheritIO().start().waitFor());
		// applicant() runs inside startCaServer while caUrl is still null; this does no harm
		// because only its token value is used there.
		caUrl = startCaServer();
		// An argument starting with "--" gives SunPKCS11 its configuration inline instead of as a
		// file path.
		check = (AuthProvider) Security.getProvider("SunPKCS11").configure("--name=Check\nlibrary=" + AppUtility.LIBRARY_PROXKEY);
	}

	/** Starts stubs/CaServer.java, with a CA certificate of its own, and gives its URL. */
	static String startCaServer() throws Exception {
		// Runs the server as a single-file source program on the same Java, with the built jars on
		// the class path. Port 0 lets the system pick a free port, and the bearer token is taken
		// from the applicant file, so a default applicant is authorized.
		Process caServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/lib/*",
				"stubs/CaServer.java", "0", applicant().getToken()).redirectErrorStream(true).start();
		caServers.add(caServer);
		String line = new BufferedReader(new InputStreamReader(caServer.getInputStream())).readLine();
		return line.substring(line.indexOf("http"));
	}

	@AfterAll
	static void stopCaServers() {
		caServers.forEach(Process::destroy);
	}

	@AfterEach
	void closeWindowsAndLogOut() throws Exception {
		// Runs on the event thread and waits, so the next test starts with no window left for
		// click to answer.
		SwingUtilities.invokeAndWait(() -> Arrays.stream(Window.getWindows()).forEach(Window::dispose));
		check.logout();
	}

	/** The README's example applicant, at the stand-in CA, with the keys given changed. */
	static User applicant(String... changes) throws Exception {
		// The file is read again on each call, so changes made for one applicant never carry over
		// to the next.
		JSONObject json = new JSONObject(Files.readString(Path.of("stubs/applicant.json")));
		// Set before the changes are applied, so a test can point tokenPath at another server.
		json.put("tokenPath", caUrl);
		// changes is a flat list of name/value pairs; an odd count throws at changes[i + 1]. With
		// org.json, a null value removes the key, which the document-signer test uses for orgname.
		for (int i = 0; i < changes.length; i += 2) {
			json.put(changes[i], changes[i + 1]);
		}
		return new User(json);
	}

	static Main start(User applicant, String kind) throws Exception {
		// A one-element array lets the lambda hand the new Main back to this thread.
		Main[] main = new Main[1];
		SwingUtilities.invokeAndWait(() -> {
			main[0] = new Main(applicant);
			main[0].setVisible(true);
			// With null, the token kind Main filled in is kept; otherwise the field is overwritten
			// before any click.
			if (kind != null) {
				main[0].jTextFieldwelcomeToken.setText(kind);
			}
		});
		return main[0];
	}

	/** Clicks the button, then answers each dialog until DscService ends: the passwords and the save path in turn. */
	static List<String> click(JButton button, String... answers) throws Exception {
		// Answers are used in the order the dialogs appear; if there are too few, remove() throws
		// inside invokeAndWait and the test fails.
		Deque<String> queue = new ArrayDeque<>(Arrays.asList(answers));
		List<String> messages = new ArrayList<>();
		// Windows already seen once; a window is answered only on a later pass.
		Set<Window> seen = new HashSet<>();
		// The click returns quickly, and the download then runs on a DscService thread, hence the
		// polling loop.
		SwingUtilities.invokeAndWait(button::doClick);
		long end = System.currentTimeMillis() + 120000;
		// Polls until no live thread is a DscService, failing after the 120-second limit set
		// above.
		while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof DscService && t.isAlive())) {
			assertTrue(System.currentTimeMillis() < end, "DscService still running after " + messages);
			SwingUtilities.invokeAndWait(() -> {
				// getWindows also lists hidden and disposed windows, so the isShowing check below
				// skips them.
				for (Window window : Window.getWindows()) {
					JOptionPane pane = find(window, JOptionPane.class);
					JFileChooser chooser = find(window, JFileChooser.class);
					// a modal dialog that DscService's thread shows hangs it when closed at once: answer it a pass later
					if (!window.isShowing() || seen.add(window)) {
						continue;
					} else if (window instanceof PasswordDialog) {
						JPasswordField field = find(window, JPasswordField.class);
						field.setText(queue.remove());
						field.postActionEvent();
					} else if (pane != null) {
						// The text of each message box is recorded in order, then the box is
						// closed with OK.
						messages.add(pane.getMessage().toString());
						pane.setValue(JOptionPane.OK_OPTION);
					} else if (chooser != null) {
						// Tests pass a path prefix such as dir/enc- and expect the application to
						// write enc-DV1001.pfx there.
						chooser.setSelectedFile(new File(queue.remove()));
						chooser.approveSelection();
					}
				}
			});
			// Each pass comes at least 100 ms after the last, which gives a dialog seen on one
			// pass time to settle before the next pass answers it.
			Thread.sleep(100);
		}
		return messages;
	}

	/**
	 * Depth-first search that checks the component itself first; it returns the first match or
	 * null, and a non-container has no children to search.
	 */
	static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		for (Component child : component instanceof Container ? ((Container) component).getComponents() : new Component[0]) {
			T found = find(child, type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/**
	 * A new KeyStore on each call, so it lists the objects now on the token; load with the PIN
	 * logs in through check.
	 */
	static KeyStore token() throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS11", check);
		ks.load(null, PIN.toCharArray());
		return ks;
	}

	/**
	 * A wrong password makes load throw, so opening the file already checks the password the test
	 * gave.
	 */
	static KeyStore pfx(File file, String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(file)) {
			ks.load(in, password.toCharArray());
		}
		return ks;
	}

	/**
	 * Re-parses the subject with BouncyCastle so that BCStyle identifiers can be used; it throws
	 * if the certificate has no value of that type.
	 */
	static String rdn(X509Certificate cert, org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
		RDN[] rdns = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded()).getRDNs(type);
		return IETFUtils.valueToString(rdns[0].getFirst().getValue());
	}

	@Test
	void buildNameKeepsTheOrderAndLeavesOutNullAndEmptyValues() {
		X500Name name = Sing.buildName("Asha", "Acme", "", "Pune", "MH", "IN", "panhash", "aadhaar", "phonehash",
				"411001", "a@example.com", "RES1", "eKYC", "12 MG Road", null);
		Object[] types = { BCStyle.CN, BCStyle.O, BCStyle.L, BCStyle.ST, BCStyle.C, BCStyle.SERIALNUMBER,
				BCStyle.PSEUDONYM, BCStyle.TELEPHONE_NUMBER, BCStyle.POSTAL_CODE, BCStyle.E, BCStyle.UNIQUE_IDENTIFIER,
				BCStyle.DESCRIPTION, BCStyle.STREET };
		String[] values = { "Asha", "Acme", "Pune", "MH", "IN", "panhash", "aadhaar", "phonehash", "411001",
				"a@example.com", "RES1", "eKYC", "12 MG Road" };
		// The "" organisational unit and the null office address are dropped, so 13 of the 15 RDNs
		// remain.
		RDN[] rdns = name.getRDNs();
		assertArrayEquals(types, Arrays.stream(rdns).map(r -> r.getFirst().getType()).toArray());
		assertArrayEquals(values, Arrays.stream(rdns).map(r -> IETFUtils.valueToString(r.getFirst().getValue())).toArray());
		// When only the first and last values are set, POSTAL_ADDRESS lands at index 1, which
		// shows that the last type still pairs with the last value.
		assertEquals(BCStyle.POSTAL_ADDRESS, Sing.buildName("A", null, null, null, null, null, null, null, null, null,
				null, null, null, null, "Office").getRDNs()[1].getFirst().getType());
	}

	@Test
	void startShowsTheTokenAndTheButtonsOfTheDownloadType() throws Exception {
		Main main = start(applicant(), null);
		assertEquals("WD ProxKey", main.jTextFieldwelcomeToken.getText());
		assertEquals(LABEL, Main.token.getTokenlabel());
		// The serial number is expected as exactly 16 lowercase hex digits.
		assertTrue(Main.token.getSerialno().matches("[0-9a-f]{16}"), Main.token.getSerialno());
		assertEquals(System.getProperty("os.name"), Main.token.getOsname());
		// Each row gives a downloadType, then whether the signing button and the encryption button
		// should be enabled.
		String[][] cases = { { "combo", "true", "false" }, { "signing", "true", "false" },
				{ "encryption", "false", "true" }, { "DocumentSigner", "false", "true" } };
		for (String[] c : cases) {
			main = start(applicant("downloadType", c[0]), null);
			assertEquals(Boolean.parseBoolean(c[1]), main.signingButton.isEnabled(), c[0]);
			assertEquals(Boolean.parseBoolean(c[2]), main.encButton.isEnabled(), c[0]);
		}
	}

	@Test
	void signingStoresTheWholeChainForHypersecuThenOneCertificateUnderANewAliasForMToken() throws Exception {
		// each run at a CA of its own, so that the token holds no CA certificate but the one DscService stores
		Main main = start(applicant("fullname", "Ravi Kumar", "downloadType", "signing", "tokenPath", startCaServer()), "HYPERSECU");
		assertEquals(List.of("Signing certificate downloaded successfully..."), click(main.signingButton, PIN));
		assertFalse(main.signingButton.isEnabled());
		// Under the full name as alias, the token should hold the issued certificate followed by
		// its CA's certificate.
		Certificate[] chain = token().getCertificateChain("Ravi Kumar");
		assertEquals(2, chain.length);
		X509Certificate cert = (X509Certificate) chain[0];
		assertEquals("Ravi Kumar", rdn(cert, BCStyle.CN));
		assertEquals("Acme Traders", rdn(cert, BCStyle.O));
		// The SERIALNUMBER RDN is expected to be the SHA-256 hex of the PAN, which buildName
		// places there.
		assertEquals(DigestUtils.sha256Hex("ABCDE1234F"), rdn(cert, BCStyle.SERIALNUMBER));
		assertEquals("123456789012", rdn(cert, BCStyle.PSEUDONYM));
		check.logout();

		// A new server means a new CA, so only the CA certificate stored in this run can be on the
		// token.
		main = start(applicant("fullname", "Ravi Kumar", "downloadType", "signing", "tokenPath", startCaServer()), "mToken");
		assertEquals(List.of("Signing certificate downloaded successfully..."), click(main.signingButton, PIN));
		KeyStore ks = token();
		// The alias is the name, an underscore and the serial number in hex; for serial 0x1f3a it
		// would be "Ravi Kumar_1f3a".
		String alias = Collections.list(ks.aliases()).stream().filter(a -> a.startsWith("Ravi Kumar_")).findFirst().get();
		assertEquals(1, ks.getCertificateChain(alias).length);
		assertEquals(alias, "Ravi Kumar_" + ((X509Certificate) ks.getCertificate(alias)).getSerialNumber().toString(16));
	}

	@Test
	void proxKeyRefusesItsFactoryPinAndAWrongPin() throws Exception {
		// PIN is also "123456", so the right PIN is refused for this token kind as its factory
		// value.
		Main main = start(applicant("fullname", "Neha Rao", "downloadType", "signing"), "WD ProxKey");
		List<String> messages = click(main.signingButton, "123456");
		assertTrue(messages.get(0).startsWith("Please change token's default password"), messages.toString());
		// The two spaces are the exact text the test expects.
		assertEquals("Invalid  Password", messages.get(1));
		// Neither refusal may leave an entry for this applicant on the token.
		assertFalse(Collections.list(token().aliases()).stream().anyMatch(a -> a.startsWith("Neha Rao")));
		check.logout();
		assertEquals(List.of("Invalid  Password"), click(main.signingButton, "999999"));
	}

	@Test
	void encryptionWritesAPfxThatOpensWithThePasswordGiven() throws Exception {
		Main main = start(applicant("fullname", "Meera Iyer", "downloadType", "encryption"), null);
		// The answers go in order: the .pfx password, then the save path.
		List<String> messages = click(main.encButton, "pfx-pass", dir.resolve("enc-").toString());
		assertEquals(List.of("Encryption Certificate Downloaded Successfully..."), messages);
		KeyStore ks = pfx(dir.resolve("enc-DV1001.pfx").toFile(), "pfx-pass");
		String alias = ks.aliases().nextElement();
		assertTrue(ks.isKeyEntry(alias));
		assertEquals("Meera Iyer", rdn((X509Certificate) ks.getCertificate(alias), BCStyle.CN));
	}

	@Test
	void comboDownloadsTheSigningThenTheEncryptionCertificate() throws Exception {
		Main main = start(applicant("fullname", "Arjun Das", "downloadType", "combo"), "HYPERSECU");
		// One click answers the PIN for signing, then the .pfx password and the path for
		// encryption.
		List<String> messages = click(main.signingButton, PIN, "pfx-pass", dir.resolve("combo-").toString());
		assertEquals(List.of("Signing certificate downloaded successfully...",
				"Encryption Certificate Downloaded Successfully..."), messages);
		assertTrue(token().isKeyEntry("Arjun Das"));
		assertTrue(pfx(dir.resolve("combo-DV1001.pfx").toFile(), "pfx-pass").size() > 0);
		// After the combo download, the encryption button is expected to be disabled.
		assertFalse(main.encButton.isEnabled());
	}

	@Test
	void documentSignerCertificateIsForTheOrganisationElseThePerson() throws Exception {
		Main main = start(applicant("downloadType", "DocumentSigner", "orgname", "Acme Traders"), null);
		click(main.encButton, "pfx-pass", dir.resolve("ds-").toString());
		KeyStore ks = pfx(dir.resolve("ds-DV1001.pfx").toFile(), "pfx-pass");
		// With an organisation, the CN is "DS " followed by its name in upper case.
		assertEquals("DS ACME TRADERS", rdn((X509Certificate) ks.getCertificate(ks.aliases().nextElement()), BCStyle.CN));

		// A null orgname removes the key, so the CN falls back to the applicant's full name and O
		// becomes "Personal".
		main = start(applicant("downloadType", "DocumentSigner", "orgname", null), null);
		click(main.encButton, "pfx-pass", dir.resolve("personal-").toString());
		ks = pfx(dir.resolve("personal-DV1001.pfx").toFile(), "pfx-pass");
		X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
		assertEquals("DS ASHA VERMA", rdn(cert, BCStyle.CN));
		assertEquals("Personal", rdn(cert, BCStyle.O));
	}

	@Test
	void refusalByTheCaEndsInTheFailureMessageAndKeepsTheTokensKeyPair() throws Exception {
		// A wrong bearer token makes the server refuse, and the test expects its reason to appear
		// in the failure message.
		Main main = start(applicant("downloadType", "encryption", "token", "wrong-token"), null);
		List<String> messages = click(main.encButton, "pfx-pass", dir.resolve("refused-").toString());
		assertTrue(messages.get(0).startsWith("Download Certificate Failed"), messages.toString());
		assertTrue(messages.get(0).contains("bearer token"), messages.get(0));
		// A refused encryption download must not write any file.
		assertArrayEquals(new String[0], dir.toFile().list());

		// a refused signing download keeps the key pair made on the token, under a temporary self-signed certificate
		main = start(applicant("fullname", "Kiran Shah", "downloadType", "signing", "token", "wrong-token"), "HYPERSECU");
		messages = click(main.signingButton, PIN);
		// Only the last message is checked, since other messages may come before the failure.
		assertEquals("Download Certificate Failed", messages.get(messages.size() - 1));
		KeyStore ks = token();
		// The key pair is expected under the alias "1" with a certificate whose CN is "Delete this
		// Certificate".
		assertTrue(ks.isKeyEntry("1"));
		assertEquals("Delete this Certificate", rdn((X509Certificate) ks.getCertificate("1"), BCStyle.CN));
	}
}
