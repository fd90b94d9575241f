package tdsserver;

import java.io.File;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;

import org.apache.kerby.kerberos.kerb.server.SimpleKdcServer;

/**
 * Stand-in for a Windows domain's Kerberos KDC (Active Directory) and for SQL Server's service account: Apache Kerby's
 * SimpleKdcServer on 127.0.0.1 (TCP, a free port, realm TDS.LOCAL, its krb5.conf in the work directory), users made
 * with addUser, and serve(server) registers the service principal MSSQLSvc/localhost:PORT of a TdsServer, whose
 * key (from an exported keytab) TdsSignIn accepts Kerberos tickets with. The JVM's java.security.krb5.conf must name
 * krb5Conf() before Kerberos is first used.
 */
public class TdsKerberos {

	public static final String REALM = "TDS.LOCAL";

	private final SimpleKdcServer kdc;
	private final File dir;

	public TdsKerberos(File dir) throws Exception {
		this.dir = dir;
		dir.mkdirs();
		kdc = new SimpleKdcServer();
		kdc.setWorkDir(dir);
		kdc.setKdcRealm(REALM);
		kdc.setKdcHost("127.0.0.1");
		kdc.setAllowUdp(false);
		try (ServerSocket s = new ServerSocket(0)) {
			kdc.setKdcTcpPort(s.getLocalPort());
		}
		kdc.init();
	}

	public TdsKerberos start() throws Exception {
		kdc.start();
		return this;
	}

	public void stop() throws Exception {
		kdc.stop();
	}

	/** The krb5.conf naming this KDC and realm. */
	public String krb5Conf() {
		return new File(dir, "krb5.conf").getPath();
	}

	/** Makes a user principal; gives a keytab file holding its key (what a domain user's kinit would give). */
	public String addUser(String name, String password) throws Exception {
		kdc.createPrincipal(name + "@" + REALM, password);
		File keytab = new File(dir, name + ".keytab");
		kdc.exportPrincipal(name + "@" + REALM, keytab);
		return keytab.getPath();
	}

	/** Registers the service principal of a TdsServer (host localhost) and lets the stand-in accept its tickets. */
	public void serve(TdsServer server) throws Exception {
		String spn = "MSSQLSvc/localhost:" + server.getPort() + "@" + REALM;
		kdc.createPrincipal(spn, Long.toHexString(Double.doubleToLongBits(Math.random())) + "Aa1");
		File keytab = new File(dir, "mssqlsvc-" + server.getPort() + ".keytab");
		kdc.exportPrincipal(spn, keytab);
		Map<String, String> options = new HashMap<>();
		options.put("useKeyTab", "true");
		options.put("keyTab", keytab.getPath());
		options.put("principal", spn);
		options.put("storeKey", "true");
		options.put("isInitiator", "false");
		options.put("doNotPrompt", "true");
		Configuration conf = new Configuration() {
			@Override
			public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
				return new AppConfigurationEntry[] {new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule",
					AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, options)};
			}
		};
		LoginContext login = new LoginContext("tds-service", new Subject(), null, conf);
		login.login();
		TdsSignIn.KERBEROS_SERVICES.put(server.getPort(), login.getSubject());
	}
}
