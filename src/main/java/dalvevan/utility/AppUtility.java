/*
 * Names the PKCS#11 library path of each token kind and builds SunPKCS11 configuration text from
 * it.
 */
package dalvevan.utility;

/** SunPKCS11 configuration of each token kind; dalvevan.library.* set another library (SoftHSM2's, say). */
public class AppUtility {
	/**
	 * The properties are read once, when the class loads; -Ddalvevan.library.epass=/x/lib.so makes
	 * CONFIG_EPASS "name=ePass\nlibrary=/x/lib.so\n".
	 */
	public static final String LIBRARY_PROXKEY = System.getProperty("dalvevan.library.proxkey",
			"/usr/lib/WatchData/ProxKey/lib/libwdpkcs_SignatureP11.so");
	public static final String LIBRARY_EPASS = System.getProperty("dalvevan.library.epass", "/usr/lib/libcastle.so.1.0.0");
	public static final String LIBRARY_MTOKEN = System.getProperty("dalvevan.library.mtoken",
			"/opt/CryptoIDATools/bin/lib/libcryptoid_pkcs11.so");

	/**
	 * Each config is a set of newline-separated key=value lines, the form SunPKCS11 reads.
	 */
	public static final String CONFIG_PROXKEY = "name=ProxKey\nlibrary=" + LIBRARY_PROXKEY + "\n";
	public static final String CONFIG_EPASS = "name=ePass\nlibrary=" + LIBRARY_EPASS + "\n";
	public static final String CONFIG_MTOKEN = "name=mToken\nlibrary=" + LIBRARY_MTOKEN + "\n";
}
