package com.zalvalix;

import java.util.HashMap;
import java.util.Map;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

/**
 * Holds the one PersistenceManagerFactory of the app, made from META-INF/jdoconfig.xml.
 * The system property zalvalix.db, when set, names another database URL.
 */
public final class PMF {
	private static final PersistenceManagerFactory pmfInstance;

	static {
		// DataNucleus 3.2 cannot parse Java versions past 1.x
		System.setProperty("java.version", "1.8.0");
		Map<String, String> overrides = new HashMap<String, String>();
		String url = System.getProperty("zalvalix.db");
		if (url != null) {
			overrides.put("javax.jdo.option.ConnectionURL", url);
		}
		pmfInstance = JDOHelper.getPersistenceManagerFactory(overrides, "transactions-optional");
	}

	private PMF() {
	}

	public static PersistenceManagerFactory get() {
		return pmfInstance;
	}
}
