package oracle.adfmf.framework.security;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.adfmf.framework.FeatureInformation;
import oracle.adfmf.framework.internal.InternalUtility;
import oracle.adfmf.util.Utility;
import oracle.adfmf.util.logging.Trace;

/*
 * Manage the cache of security contexts against the credential store key from the persisted config file.
 */
public class SecurityContextManager
{
	/**
	 * The container's active context is held separately from the cache and is only changed through
	 * setActiveSecurityContext.
	 */
	private static SecurityContext activeSecurityContext = null;
	private static final Object s_lock = new Object();

	/**
	 * Set to the most recently created context whose isApplicationLogin() is true; removing that
	 * context from the cache does not clear it.
	 */
	public static SecurityContext applicationSecurityContext = null;	
	
	// cache of security contexts
	public static HashMap<String, SecurityContext> securityContextMap = new HashMap<String, SecurityContext>();

	/**
	 * Get the active security context for the container.
	 */
	public static SecurityContext getActiveSecurityContext()
	{
		return activeSecurityContext;
	}

	/**
	 * Set the active security context for the container.
	 * @param activeSecurityContext
	 */
	public static void setActiveSecurityContext(SecurityContext activeSecurityContext)
	{
		SecurityContextManager.activeSecurityContext = activeSecurityContext;
	}

	public static SecurityContext getOrCreateSecurityContext(String key)
	{
		return _getSecurityContextImpl(key, true);
	}

	public static SecurityContext getCachedSecurityContext(String key)
	{
		return _getSecurityContextImpl(key, false);
	}


	/**
	 * Look up the security context for the credential store key; when it isn't cached yet and
	 * createIfNotCached is true, create it from the persisted authentication config map.
	 *
	 * @param credentialStoreKey credential store key
	 * @param createIfNotCached create and cache the context when none is cached
	 */
	private static SecurityContext _getSecurityContextImpl(String credentialStoreKey, boolean createIfNotCached)
	{
		SecurityContext sc = null;
		// the "NoCredentialStoreKey" placeholder never has a security context
		if(!Utility.isEmpty(credentialStoreKey) && !credentialStoreKey.equals("NoCredentialStoreKey"))
		{
			// Lookup and creation happen under one lock, so concurrent callers of this method for
			// the same key end up with a single cached instance.
			synchronized(s_lock)
			{
				// Check if a security context already exists for the credential store key
				sc = securityContextMap.get(credentialStoreKey);
				if(sc == null && createIfNotCached)
				{
					sc = _createSecurityContext(credentialStoreKey, createIfNotCached);
				}
				if (Utility.FrameworkLogger.isLoggable(Level.FINE))
					Trace.log(Utility.FrameworkLogger, Level.FINE, SecurityContextManager.class, "_getSecurityContextImpl", "key={0}; sc={1}", new Object[] {credentialStoreKey, sc });
			}
		}
		return sc;
	}

	/**
	 * Create a security context using the persisted authentication config map for the credential store key.
	 * @param credentialStoreKey
	 * @param createIfNotCached
	 */
	private static SecurityContext _createSecurityContext(String credentialStoreKey, boolean createIfNotCached)
	{
		if (Utility.FrameworkLogger.isLoggable(Level.FINE))
            Trace.log(Utility.FrameworkLogger, Level.FINE, SecurityContextManager.class, "createSecurityContext", "key={0}", new Object[] { credentialStoreKey });
		SecurityContext sc = null;
		// Check if the credential store contains an entry for the credential store key
		Map<String, Object> persistedConfig = CredentialStoreUtil.getPersistedAuthConfigMap(credentialStoreKey);
		// A missing or empty persisted config yields null and caches nothing, so the next lookup
		// for the key tries again.
		if(persistedConfig != null && !persistedConfig.isEmpty())
		{
			sc = createSecurityContextInstance(credentialStoreKey, persistedConfig);
			if(sc != null)
			{
				securityContextMap.put(credentialStoreKey, sc);
				if (sc.isApplicationLogin())
				{
					applicationSecurityContext = sc;
				}
			}
		}
		return sc;
	}
	
	/**
	 * Returns the live cache, not a copy; changes made through it affect later lookups.
	 */
	public static HashMap<String,SecurityContext> getSecurityContextMap()
	{

		return securityContextMap;

	}
	/**
	 * Replaces any cached context for the key and leaves applicationSecurityContext unchanged.
	 */
	public static void putSecurityContext(String key, SecurityContext sc)
	{
		synchronized(s_lock) { securityContextMap.put(key,sc); }
	}
	
	public static void removeSecurityContext(String key)
	{
		synchronized(s_lock) { securityContextMap.remove(key); }
	}
	
	private static SecurityContext createSecurityContextInstance(String credentialStoreKey, Map<String, Object> persistedConfig)
	{
		SecurityContext context = null;
		// Null when no login feature is tied to the key. Raw login features get a
		// RawIdmSecurityContext and all others an IdmSecurityContext.
		FeatureInformation fi = InternalUtility.getLoginFeatureByCredentialStoreKey(credentialStoreKey);

		if (fi == null)
		{
			context = null;
		}
		else
		{
			String fid=fi.getId();
			// Raw IDM login support.
			if(Utility.isRawLoginFeature(fi))
			{
				context = new RawIdmSecurityContext(fid, credentialStoreKey, persistedConfig);
			}
			else
			{
				context = new IdmSecurityContext(fid, credentialStoreKey, persistedConfig);
			}
		}
		return context;
	}
    
}
