/*
 * Stand-in for the certifying authority's certificate download service, which can't be had here.
 * It answers what DscService posts to the applicant's tokenPath (AppId, Csr, IpAddress and, for a .pfx, Password,
 * with "Authorization: Bearer TOKEN") with {"IsSuccess": ..., "Message": ..., "Data": ...}, issuing certificates
 * from its own CA certificate, made at start.
 * Run from the project folder after the build: java -cp "target/lib/*" stubs/CaServer.java PORT BEARER_TOKEN
 */
import java.io.ByteArrayOutputStream;
import java.io.StringReader;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.util.io.pem.PemReader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class CaServer {
	static X500Name caName;
	static String bearer;
	static KeyPair caKeys;
	static X509Certificate caCert;

	public static void main(String[] args) throws Exception {
		bearer = args[1];
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
		// a CA of its own for each server: a token finds a certificate's issuer by name
		caName = new X500Name("CN=Dalvevan Test CA " + server.getAddress().getPort() + ",O=Dalvevan,C=IN");
		caKeys = newKeyPair();
		caCert = issue(caName, caKeys, true);
		server.createContext("/", CaServer::handle);
		server.start();
		System.out.println("CaServer listening on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}

	static void handle(HttpExchange exchange) {
		String reply;
		try {
			Map<String, String> form = new HashMap<>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
				String[] nameValue = pair.split("=", 2);
				form.put(nameValue[0], URLDecoder.decode(nameValue.length > 1 ? nameValue[1] : "", StandardCharsets.UTF_8));
			}
			reply = answer(exchange.getRequestHeaders().getFirst("Authorization"), form);
		} catch (Exception ex) {
			reply = "{\"IsSuccess\": false, \"Message\": " + quote(String.valueOf(ex.getMessage())) + ", \"Data\": null}";
		}
		try (exchange) {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "application/json");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
		} catch (Exception ex) {
			System.err.println("CaServer: " + ex);
		}
	}

	static String answer(String authorization, Map<String, String> form) throws Exception {
		if (!("Bearer " + bearer).equals(authorization)) {
			throw new Exception("Unauthorized: wrong or missing bearer token");
		}
		PKCS10CertificationRequest csr = new PKCS10CertificationRequest(
				new PemReader(new StringReader(form.get("Csr"))).readPemObject().getContent());
		if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
			throw new Exception("The CSR's signature does not verify");
		}
		String password = form.get("Password");
		if (password == null) {
			X509Certificate cert = issue(csr.getSubject(), csr.getSubjectPublicKeyInfo(), false);
			return "{\"IsSuccess\": true, \"Message\": \"Signing certificate issued\", \"Data\": {\"pkcs10Certi\": ["
					+ entry(cert) + ", " + entry(caCert) + "]}}";
		}
		// A CA keeps encryption keys: the key pair is made here, not by the applicant
		KeyPair keys = newKeyPair();
		X509Certificate cert = issue(csr.getSubject(), keys, false);
		KeyStore pfx = KeyStore.getInstance("PKCS12");
		pfx.load(null, null);
		pfx.setKeyEntry(cn(cert), keys.getPrivate(), password.toCharArray(), new Certificate[] { cert, caCert });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		pfx.store(out, password.toCharArray());
		return "{\"IsSuccess\": true, \"Message\": \"Encryption certificate issued\", \"Data\": \""
				+ Base64.getEncoder().encodeToString(out.toByteArray()) + "\"}";
	}

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		return generator.generateKeyPair();
	}

	static X509Certificate issue(X500Name subject, KeyPair keys, boolean ca) throws Exception {
		return issue(subject, SubjectPublicKeyInfo.getInstance(keys.getPublic().getEncoded()), ca);
	}

	static X509Certificate issue(X500Name subject, SubjectPublicKeyInfo publicKey, boolean ca) throws Exception {
		long now = System.currentTimeMillis();
		X509v3CertificateBuilder builder = new X509v3CertificateBuilder(caName, new BigInteger(64, new SecureRandom()),
				new Date(now - 60000), new Date(now + 365L * 24 * 60 * 60 * 1000), subject, publicKey);
		builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(ca));
		return new JcaX509CertificateConverter().getCertificate(
				builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
	}

	static String cn(X509Certificate cert) {
		X500Name name = X500Name.getInstance(cert.getSubjectX500Principal().getEncoded());
		return IETFUtils.valueToString(name.getRDNs(BCStyle.CN)[0].getFirst().getValue());
	}

	/** One certificate as DscService reads it: the PEM with its Base64 on one line. */
	static String entry(X509Certificate cert) throws Exception {
		String pem = "-----BEGIN CERTIFICATE-----" + Base64.getEncoder().encodeToString(cert.getEncoded())
				+ "-----END CERTIFICATE-----";
		return "{\"cn\": " + quote(cn(cert)) + ", \"certificate\": \"" + pem + "\"}";
	}

	static String quote(String text) {
		return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", " ") + "\"";
	}
}
