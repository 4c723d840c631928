/*
 * Builds an X.509 name from fifteen applicant strings by pairing each one with a fixed
 * BouncyCastle attribute type by array position and skipping the blank ones.
 */
package dalvevan.model;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;

public class Sing {

	/** The certificate subject: one RDN for each value that is neither null nor empty, in this order. */
	public static X500Name buildName(String cn, String o, String ou, String city, String state, String countrycode,
			String panHash, String aadhaar, String phoneHash, String pincode, String email, String rescode,
			String kyctype, String address, String officeaddress) {
		// types[i] goes with values[i], so both arrays must keep the same length and order; for
		// example, panHash becomes SERIALNUMBER and aadhaar becomes PSEUDONYM.
		ASN1ObjectIdentifier[] types = { BCStyle.CN, BCStyle.O, BCStyle.OU, BCStyle.L, BCStyle.ST, BCStyle.C,
				BCStyle.SERIALNUMBER, BCStyle.PSEUDONYM, BCStyle.TELEPHONE_NUMBER, BCStyle.POSTAL_CODE, BCStyle.E,
				BCStyle.UNIQUE_IDENTIFIER, BCStyle.DESCRIPTION, BCStyle.STREET, BCStyle.POSTAL_ADDRESS };
		String[] values = { cn, o, ou, city, state, countrycode, panHash, aadhaar, phoneHash, pincode, email, rescode,
				kyctype, address, officeaddress };
		// BCStyle decides how each string is encoded for its attribute type.
		X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
		for (int i = 0; i < types.length; i++) {
			if (values[i] != null && !values[i].isEmpty()) {
				builder.addRDN(types[i], values[i]);
			}
		}
		// If every value is null or empty, the name has no RDNs at all.
		return builder.build();
	}
}
