package ad;

import com.unboundid.ldap.listener.*;
import com.unboundid.ldap.listener.interceptor.*;
import com.unboundid.ldap.sdk.*;
import com.unboundid.ldap.sdk.schema.Schema;
import java.util.concurrent.Phaser;
import java.util.concurrent.atomic.AtomicLong;

// Stand-in for Active Directory: stamps each change with uSNChanged, holds notification searches until the next one.
public class ActiveDirectory extends InMemoryOperationInterceptor {
	private static final String USN_CHANGED = "attributeTypes: ( 1.2.840.113556.1.2.120 NAME 'uSNChanged'"
		+ " EQUALITY integerMatch ORDERING integerOrderingMatch SYNTAX 1.3.6.1.4.1.1466.115.121.1.27"
		+ " SINGLE-VALUE USAGE directoryOperation )";

	public final InMemoryDirectoryServer server;
	private AtomicLong mUsn = new AtomicLong();
	private Phaser mChanges = new Phaser(1);

	public ActiveDirectory(int port, String baseDn, String bindDn, String password) throws Exception {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDn);
		config.addAdditionalBindCredentials(bindDn, password);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", port));
		config.setSchema(Schema.mergeSchemas(Schema.getDefaultStandardSchema(), new Schema(new Entry("dn: cn=schema", USN_CHANGED))));
		config.addInMemoryOperationInterceptor(this);
		server = new InMemoryDirectoryServer(config);
		server.add("dn: " + baseDn, "objectClass: domain", "dc: " + new DN(baseDn).getRDN().getAttributeValues()[0]);
		server.startListening();
	}

	public static void main(String[] args) throws Exception {
		new ActiveDirectory(Integer.parseInt(args[0]), args[1], args[2], args[3]);
	}

	/**
	 * Only adds and modifies get a new uSNChanged here. Active Directory also raises it on deletes
	 * and renames, so those never appear as changes against this class.
	 */
	public void processAddRequest(InMemoryInterceptedAddRequest request) {
		AddRequest add = request.getRequest().duplicate();
		add.addAttribute("uSNChanged", Long.toString(mUsn.incrementAndGet()));
		request.setRequest(add);
	}

	public void processModifyRequest(InMemoryInterceptedModifyRequest request) {
		ModifyRequest modify = request.getRequest().duplicate();
		modify.addModification(new Modification(ModificationType.REPLACE, "uSNChanged", Long.toString(mUsn.incrementAndGet())));
		request.setRequest(modify);
	}

	public void processAddResult(InMemoryInterceptedAddResult result) {
		mChanges.arrive();
	}

	public void processModifyResult(InMemoryInterceptedModifyResult result) {
		mChanges.arrive();
	}

	public void processSearchRequest(InMemoryInterceptedSearchRequest request) {
		if (request.getRequest().hasControl("1.2.840.113556.1.4.528")) {
			mChanges.awaitAdvance(mChanges.getPhase());
			SearchRequest search = request.getRequest().duplicate();
			search.clearControls();
			request.setRequest(search);
		}
	}
}
