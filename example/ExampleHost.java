/*
 * Runs ADLDAPSwitchboard on its own thread, with parameters read from the properties file named by
 * the first argument and a parent server whose connector library holds the LDAP connector entry.
 */
import com.ibm.di.eventhandler.ADLDAPSwitchboard;
import com.ibm.di.server.RSInterface;
import java.io.FileReader;
import java.util.Properties;

// The host's part: runs ADLDAPSwitchboard with the parameters in the file args[0].
public class ExampleHost {
	public static void main(String[] args) throws Exception {
		Properties params = new Properties();
		params.load(new FileReader(args[0]));
		ADLDAPSwitchboard handler = new ADLDAPSwitchboard();
		// Properties keys are Strings once loaded from a file, so the cast holds; values are
		// passed on as given.
		params.forEach((name, value) -> handler.setParam((String) name, value));
		RSInterface server = new RSInterface();
		server.addConnector("system:/Connectors/ibmdi.LDAP", "LDAPConnector");
		handler.setParent(server);
		new Thread(handler).start();
	}
}
