package com.ibm.di.connector;

import java.util.Hashtable;
import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.ldap.InitialLdapContext;

// Stand-in for the integration server's LDAP connector.
public class LDAPConnector extends Connector {
	private InitialLdapContext mCtx;

	public void initialize(Object o) throws Exception {
		Hashtable<String, Object> env = new Hashtable<>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		put(env, Context.PROVIDER_URL, "ldapUrl");
		put(env, Context.SECURITY_PRINCIPAL, "ldapUsername");
		put(env, Context.SECURITY_CREDENTIALS, "ldapPassword");
		put(env, Context.SECURITY_AUTHENTICATION, "ldapAuthenticationMethod");
		if ("true".equals(getParam("ldapUseSSL")))
			env.put(Context.SECURITY_PROTOCOL, "ssl");
		mCtx = new InitialLdapContext(env, null);
	}

	private void put(Hashtable<String, Object> env, String name, String param) {
		if (getParam(param) != null)
			env.put(name, getParam(param));
	}

	public InitialLdapContext getLdapContext() {
		return mCtx;
	}

	public void terminate() {
		try {
			if (mCtx != null)
				mCtx.close();
		} catch (NamingException e) {
			getLog().logmsg(e.toString());
		}
	}
}
