// Stand-in for the server runtime's log factory: one java.util.logging logger per class.
package com.tplus.transform.util.log;

import java.util.logging.Logger;

public final class LogFactory {

	private LogFactory() {
	}

	public static Log getLog(Class<?> cls) {
		return new Log(Logger.getLogger(cls.getName()));
	}
}
