/*
 * Copies 23 string fields from the applicant JSON object once, in the constructor, and exposes
 * each through a getter with no setters, so a User does not change after it is built. Main reads
 * the full name for the window title and the download type to choose which buttons to enable.
 */
package dalvevan.model;

import org.json.JSONObject;

/** The applicant, as the CA's applicant file names them; an absent key stays null. */
public class User {
	private String fullname, downloadType, applicationno, phonenumber, panno, aadharno, email, resCode, kycType,
			certificateclass, orgname, orgpanno, orgieccode, orgbranchcode, orgdepartment, city, state, countrycode,
			pincode, address, orgofficeaddress, tokenPath, token;

	/**
	 * optString with a null default also gives null for a JSON null value, and turns a non-string
	 * value into text, so a pincode of 560001 given as a number becomes "560001".
	 */
	public User(JSONObject json) {
		// Keys must match exactly: "downloadType" and "resCode" carry capitals, and the rest are
		// lower case.
		fullname = json.optString("fullname", null);
		downloadType = json.optString("downloadType", null);
		applicationno = json.optString("applicationno", null);
		phonenumber = json.optString("phonenumber", null);
		panno = json.optString("panno", null);
		aadharno = json.optString("aadharno", null);
		email = json.optString("email", null);
		resCode = json.optString("resCode", null);
		kycType = json.optString("kycType", null);
		certificateclass = json.optString("certificateclass", null);
		orgname = json.optString("orgname", null);
		orgpanno = json.optString("orgpanno", null);
		orgieccode = json.optString("orgieccode", null);
		orgbranchcode = json.optString("orgbranchcode", null);
		orgdepartment = json.optString("orgdepartment", null);
		city = json.optString("city", null);
		state = json.optString("state", null);
		countrycode = json.optString("countrycode", null);
		pincode = json.optString("pincode", null);
		address = json.optString("address", null);
		orgofficeaddress = json.optString("orgofficeaddress", null);
		tokenPath = json.optString("tokenPath", null);
		// Plain text from the file, distinct from the Token object held in Main.token.
		token = json.optString("token", null);
	}

	/**
	 * Null when the key was absent, and Main's title then reads "Dalvevan - null".
	 */
	public String getFullname() { return fullname; }
	public String getDownloadType() { return downloadType; }
	public String getApplicationno() { return applicationno; }
	public String getPhonenumber() { return phonenumber; }
	public String getPanno() { return panno; }
	public String getAadharno() { return aadharno; }
	public String getEmail() { return email; }
	public String getResCode() { return resCode; }
	public String getKycType() { return kycType; }
	public String getCertificateclass() { return certificateclass; }
	public String getOrgname() { return orgname; }
	public String getOrgpanno() { return orgpanno; }
	public String getOrgieccode() { return orgieccode; }
	public String getOrgbranchcode() { return orgbranchcode; }
	public String getOrgdepartment() { return orgdepartment; }
	public String getCity() { return city; }
	public String getState() { return state; }
	public String getCountrycode() { return countrycode; }
	public String getPincode() { return pincode; }
	public String getAddress() { return address; }
	public String getOrgofficeaddress() { return orgofficeaddress; }
	public String getTokenPath() { return tokenPath; }
	public String getToken() { return token; }
}
