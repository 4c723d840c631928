/*
 * Holds the operating system, user and Java runtime details given at construction. It also holds
 * six token details that stay null until setTokenInfo fills them, which Main does from the first
 * PKCS#11 token it finds.
 */
package dalvevan.model;

/** This computer and the crypto token found on it, as DscService reports them. */
public class Token {
	/**
	 * Fixed after construction; Main fills them from os.name, os.version, os.arch, user.name and
	 * java.runtime.version.
	 */
	private String osname, osversion, osarch, osuser, runtimeversion;
	private String tokenlabel, model, manufactureid, serialno, hardwareversion, firmwareversion;

	public Token(String osname, String osversion, String osarch, String osuser, String runtimeversion) {
		this.osname = osname;
		this.osversion = osversion;
		this.osarch = osarch;
		this.osuser = osuser;
		this.runtimeversion = runtimeversion;
	}

	/**
	 * Overwrites all six token fields; Main passes the trimmed label, model, manufacturer and
	 * serial, and the hardware and firmware versions as text.
	 */
	public void setTokenInfo(String tokenlabel, String model, String manufactureid, String serialno,
			String hardwareversion, String firmwareversion) {
		this.tokenlabel = tokenlabel;
		this.model = model;
		this.manufactureid = manufactureid;
		this.serialno = serialno;
		this.hardwareversion = hardwareversion;
		this.firmwareversion = firmwareversion;
	}

	public String getOsname() { return osname; }
	public String getOsversion() { return osversion; }
	public String getOsarch() { return osarch; }
	public String getOsuser() { return osuser; }
	public String getRuntimeversion() { return runtimeversion; }
	public String getTokenlabel() { return tokenlabel; }
	public String getModel() { return model; }
	public String getManufactureid() { return manufactureid; }
	public String getSerialno() { return serialno; }
	public String getHardwareversion() { return hardwareversion; }
	public String getFirmwareversion() { return firmwareversion; }
}
