/*
 * Listens for Active Directory changes and dispatches each one as an event. run() reads the
 * parameters, then loops: it drains pending changes through a changelog connector, then blocks on
 * an LDAP search that carries a server notification control until the directory changes again. Two
 * connections are kept: an LDAPConnector loaded from configuration supplies the context used only
 * for blocking, and an ADChangelogConnector, reinitialized and terminated on every pass, supplies
 * the change entries. A CommunicationException during a pass makes the blocking context get
 * rebuilt every ten seconds; any other exception ends the thread. initialize() must run first,
 * since it creates both connectors.
 */
package com.ibm.di.eventhandler;

import com.ibm.di.config.base.ConnectorConfigImpl;
import com.ibm.di.config.base.RawConnectorConfigImpl;
import com.ibm.di.config.interfaces.ConnectorConfig;
import com.ibm.di.connector.ADChangelogConnector;
import com.ibm.di.connector.Connector;
import com.ibm.di.connector.ConnectorInterface;
import com.ibm.di.connector.LDAPConnector;
import com.ibm.di.entry.Entry;
import com.ibm.di.server.ResourceHash;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.Control;
import javax.naming.ldap.InitialLdapContext;

/**
 * @version 2.1-di6.0
 */
public class ADLDAPSwitchboard extends Switchboard {
	private static final String COPYRIGHT =
		"Licensed Materials - Property of Sample Vendor \n" +
		"(c) Copyright Sample Vendor Corp. 2003, 2006" +
		"     All Rights Reserved. \n" +
		"US Government Users Restricted Rights - Use, duplication or \n" +
		"disclosure restricted by GSA ADP Schedule Contract with Sample Vendor Corp.\n";

	//Constants
	private static final String PROPERTIES_FILE =
		"adldapeventhandler";		

	/**
	 * Keys read with getParam in initialize; the LDAP values are copied unchanged into both
	 * connectors.
	 */
	public static final String PARAM_LDAP_URL            = "ldapUrl";
	public static final String PARAM_LDAP_USER_NAME 	 = "ldapUsername";
	public static final String PARAM_LDAP_PASSWORD       = "ldapPassword";
	public static final String PARAM_AUTHENTICATION_METHOD = "ldapAuthenticationMethod";
	public static final String PARAM_LDAP_USE_SSL        = "ldapUseSSL";
	
	public static final String PARAM_LDAP_SEARCH_BASE    = "ldapSearchBase";
	public static final String PARAM_PERSISTENT_PARAMETER_NAME = "persistentParameterName";
	public static final String PARAM_START_AT       = "startAt";
	
	/**
	 * Loaded once per class from the resource named above; every log and error text in this class
	 * is looked up here by key.
	 */
	private static ResourceHash sResHash = null;
	static {
		sResHash = new ResourceHash (PROPERTIES_FILE);
	}

	private	static final String LDAP_SEARCH_FILTER = "objectClass=*";
	private static final String CONN_SLEEP_INTERVAL = "0";  // do not sleep
	private static final String CONN_TIMEOUT = "3"; // connector timeout

	/**
	 * Milliseconds to wait before each reconnect attempt in restoreLdapContext, including the
	 * first; it is logged as 10000/1000 = 10 seconds.
	 */
	private static final int RESTORE_CONNECTION_INTERVAL = 10000;

	//Class variables
	private ADChangelogConnector mConn=null;
	private InitialLdapContext mCtx=null;
	private LDAPConnector mLDAPConn =null;
	
	private String mLdapSearchBase=null;
	
	private SearchControls mSearchControls = null;
	/**
	 * Installed on the blocking context each time it is built, so every search through mCtx
	 * carries the notification control.
	 */
	private Control[] mContextRequestControls = null;
	
	public ADLDAPSwitchboard()
	{
		mContextRequestControls = new Control[] { new ServerNotificationControl () };		
		// A subtree search limited to one result, returning no attributes and no objects; its
		// answer is never read, only the fact that it returns matters, and a time limit of 0 lets
		// it wait without limit.
		mSearchControls = new SearchControls(SearchControls.SUBTREE_SCOPE,
				 				1, /*result limit*/
				 				0, /*time out*/
				 				new String[0], /*attrs to return*/
								false, /*return obj*/
								false);/*no link*/		
		
	}
	
	protected void initialize() throws Exception
	{
		//get the parameters for connecting to Active Directory
        mLdapSearchBase = (String)getParam (PARAM_LDAP_SEARCH_BASE);
        String ldapUrl = (String)getParam (PARAM_LDAP_URL);
        String ldapUsername = (String)getParam (PARAM_LDAP_USER_NAME);
        String ldapPassword = (String)getParam (PARAM_LDAP_PASSWORD);
        String authMethod = (String)getParam (PARAM_AUTHENTICATION_METHOD);
        String persistentParamName = (String)getParam (PARAM_PERSISTENT_PARAMETER_NAME);
        String startAt = (String)getParam (PARAM_START_AT);
		String ldapUseSSL = (String)getParam (PARAM_LDAP_USE_SSL);
		// The name becomes the changelog connector's iteratorStateKey; a null or blank value fails
		// here, before any connection is made.
		if (persistentParamName == null || persistentParamName.trim ().length () == 0)
		{
			String errMsg = sResHash.getString ("EVENTHANDLER.ADLDAP.PERSISTENT.PARAMETER.NAME.NOT.SPECIFIED");
			logmsg (errMsg);
			throw new Exception (errMsg);
		}
			
		// This connector only provides the context for blocking searches; a missing Java class
		// name in its configuration throws from loadConnector.
		mLDAPConn=(LDAPConnector)loadConnector("system:/Connectors/ibmdi.LDAP");		
		
		mLDAPConn.setParam ("ldapUrl",  ldapUrl);
		mLDAPConn.setParam ("ldapUsername",  ldapUsername);
		mLDAPConn.setParam ("ldapPassword",  ldapPassword);
		mLDAPConn.setParam ("ldapAuthenticationMethod", authMethod);
		mLDAPConn.setParam ("ldapUseSSL", ldapUseSSL);
		mLDAPConn.setParam ("ldapSearchBase", mLdapSearchBase);
		
        try
		{
			// A failure to reach the directory at start is logged and rethrown, so run() ends
			// through its outer catch without sending threadStarted.
			initializeLdapContext ();
		}
		catch (Exception ex)
		{
	            logmsg (sResHash.getString ("EVENTHANDLER.ADLDAP.INTIALIZE.COULD.NOT.CONNECT.TO.ACTIVE.DIRECTORY", ex.toString ()));
	            throw ex;
		}		
		// Built directly rather than through loadConnector, with an empty raw connection config,
		// so its settings come from the setParam calls below.
		mConn = new ADChangelogConnector ();
		ConnectorConfigImpl config = new ConnectorConfigImpl ();
		config.setConnectionConfig (new RawConnectorConfigImpl ());
		mConn.setConfiguration (config);
		mConn.setParam ("ldapUrl",  ldapUrl);
		mConn.setParam ("ldapUsername",  ldapUsername);
		mConn.setParam ("ldapPassword",  ldapPassword);
		mConn.setParam ("ldapAuthenticationMethod", authMethod);
		mConn.setParam ("ldapUseSSL", ldapUseSSL);
		mConn.setParam ("ldapSearchBase", mLdapSearchBase);		
		mConn.setParam ("iteratorStateKey", persistentParamName);
		mConn.setParam ("startAt", startAt);		
		
		// In debug mode the changelog connector writes to this handler's log with its own debug
		// output switched on.
		if (getDebug())
		{
			mConn.setLog(getLog());
			mConn.getLog().setDebug(true);
		}
		
		mConn.setParam ("sleepInterval",CONN_SLEEP_INTERVAL);
		mConn.setParam ("timeout",CONN_TIMEOUT);	
	}
	
	private void initializeLdapContext () throws Exception
	{
		// Also called by restoreLdapContext; reinitializing the LDAP connector replaces mCtx, so
		// the request controls must be set again on the new context.
		mLDAPConn.initialize(null);	
		mCtx= mLDAPConn.getLdapContext();		
		mCtx.setRequestControls(mContextRequestControls);
	}	


	//Method to fire applicable events.
	public void run()
	{
		try
		{
			initialize();
			
	        Exception fatalException = null;
	        
			//Get started
			threadStarted (this, null); //No entry for the start notification
			
			//Repeatedly process pending changes until the system 
			//is shutting down or an error occurs. 
			try
			{
			// Each pass drains the backlog before blocking, so changes made while reconnecting are
			// dispatched before the next wait.
			while (!exitRequested()) 
			{
				try
				{					
					//process all pending changes
					processUnhandledChanges ();
					
					//Block until new change is made in Active Directory
					if (!exitRequested())
					{
						blockForNewChanges ();
					}
				}
				catch (CommunicationException ex)
				{
					logmsg (sResHash.getString ("EVENTHANDLER.ADLDAP.COMMUNICATIONEXCEPTION.CAUGHT", ex.toString ()));
					logmsg (sResHash.getString ("EVENTHANDLER.ADLDAP.WILL.TRY.TO.RESTORE.THE.CONNECTION"));
					// Only communication failures are retried; once the context is rebuilt or exit
					// is requested the loop resumes and drains changes again.
					restoreLdapContext ();
				}
	        }//while
	        }//try
	        catch (Exception ex)
	        {
			// Errors raised after shutdown was requested are treated as part of stopping and are
			// not reported.
			if (!exitRequested())
			{
				fatalException = ex;
				exitProcess(sResHash.getString ("EVENTHANDLER.ADLDAP.ERROR.WHILE.LISTENING.FOR.EVENTS"), ex);
			}
		}
		finally
		{
			// Sent on normal and fatal exit alike, so every threadStarted is paired with a stop
			// notice.
			threadStopped(this, null, fatalException);
		}
		}
		catch (Exception ex)
		{
			exitProcess(sResHash.getString ("EVENTHANDLER.ADLDAP.AD.EVENTHANDLER.ERROR"), ex);
		}
		// Reached after both normal and failed exits, terminating the LDAP connector.
		close();
	}
	
	protected void processUnhandledChanges () throws Exception
	{
		Entry entry = null;
		// Initialized and terminated around every pass, so each selectEntries starts a fresh read;
		// the finally block terminates it even when dispatch throws.
		mConn.initialize (null);
		try
		{
			mConn.selectEntries ();				
			do
			{
				entry = mConn.getNextEntry ();
				if (entry != null)
				{
					// Set before dispatch so handlers can reach this switchboard and the connector
					// that produced the entry.
					addEventProperties (entry);		
					dispatchEvent (entry);
				}
			}while (entry != null && !exitRequested());		
		}
		finally
		{
			mConn.terminate ();
		}
	}
	
	/**
	 * The search result is closed at once and discarded; the call matters only because it does not
	 * return until the server answers, and a dropped connection surfaces here as the
	 * CommunicationException handled in run().
	 */
	protected void blockForNewChanges () throws NamingException
	{
		if (getDebug())
		{
			debug(sResHash.getString ("EVENTHANDLER.ADLDAP.BLOCKING.FOR.NEW.CHANGES"));
		}
		//Blocking call until new changes become available
		mCtx.search (mLdapSearchBase, LDAP_SEARCH_FILTER, mSearchControls).close ();
	}
	

	public void close ()
	{
		// Null when initialize failed before the connector was loaded.
		if (mLDAPConn != null)
			mLDAPConn.terminate ();
		super.close ();
	}
	
	protected void addEventProperties (Entry er)
	{
		//Set the originating agent
		er.setProperty  ("event.originator", this);
		//Set Iterator connection
		er.setProperty  ("event.connector", mConn);				
	}	
	
	private void restoreLdapContext () throws Exception
	{
		CommunicationException conEx = null;
		do
		{
			// Reset each round so that only a failure in the current attempt keeps the loop going;
			// any non-communication exception leaves the loop and propagates to run().
			conEx = null;
			try
			{
				Thread.sleep (RESTORE_CONNECTION_INTERVAL);
				initializeLdapContext ();	
				logmsg (sResHash.getString ("EVENTHANDLER.ADLDAP.CONNECTION.SUCCESSFULLY.RESTORED"));
			}
			catch (CommunicationException ex)
			{
				conEx = ex;
				logmsg (sResHash.getString ("EVENTHANDLER.ADLDAP.COMMUNICATIONEXCEPTION.CAUGHT.WHILE.TRYING.TO.RESTORE.CONNECTION", ex.toString ()));
				logmsg (sResHash.getString ("EVENTHANDLER.ADLDAP.NEXT.TRY.AFTER", Integer.toString (RESTORE_CONNECTION_INTERVAL/1000)));
			}
		}while (conEx != null && !exitRequested ()); 
	}

	
	public ConnectorInterface loadConnector(String connectorRef) throws Exception
    {        
        ConnectorConfig ccd = (ConnectorConfig)getParent().getConnector(connectorRef).getClone(); // Clone connector config for private use
        Connector conn = null;
        
        String cn = ccd.getConnectionConfig().getJavaClass();// Get clone's java classname            
        if (cn == null)// Need the class name
        {            
            logmsg(sResHash.getString ("EVENTHANDLER.ADLDAP.LOADCONNECTOR.CANNOT.FIND.JAVA.CLASS.NAME", connectorRef));
            throw new Exception(sResHash.getString ("EVENTHANDLER.ADLDAP.JAVA.CLASS.NAME.NOT.FOUND", connectorRef));
        }
        // A bare class name such as LDAPConnector is prefixed with the default connector package;
        // a name containing a dot is used as given.
        if (cn.indexOf(".") == -1) // No packagename?
            cn = "com.ibm.di.connector." + cn;
        
        // Instantiated reflectively, so the class needs an accessible no-argument constructor; the
        // cloned configuration is attached only after the parent is set.
        conn = (Connector)Class.forName(cn).newInstance(); // Instantiate         
        conn.setRSInterface(getParent()); // Set parent pointer               
        conn.setConfiguration(ccd); // Render this clone private
                 
        return conn;
    }
    
    public Entry getUsnValues ()
    {
    	// Returns null before initialize has created the changelog connector; setUsnValues
    	// likewise does nothing until then.
    	if (mConn == null)
    		return null;
    	return mConn.getUsnValues ();
    }
    
    public void setUsnValues (Entry usnValues) throws Exception
    {
    	if (mConn == null)
    		return;    	
    	mConn.setUsnValues (usnValues);
    }
    
    
    /**
     * Request control with an empty value attached to every search on the blocking context;
     * because isCritical returns true, the server must honour it or reject the search rather than
     * ignore it.
     */
    class ServerNotificationControl implements Control
    {
    	public static final String LDAP_SERVER_NOTIFICATION_OID = "1.2.840.113556.1.4.528";

    	public byte[] getEncodedValue ()
    	{
    		return new byte[0];
    	}

    	public String getID ()
    	{
    		return LDAP_SERVER_NOTIFICATION_OID;
    	}

    	public boolean isCritical ()
    	{
    		return true;
    	}
    }//ServerNotificationControl
    
	public String getVersion()
	{
		return "2.1-di6.0 1.13 2006/05/26";
	}

}
