// Stand-in for the server runtime's flow engine utilities. The engine runs no flows here: there are
// no root stack frames, and no saved frame is ever found running.
package com.tplus.transform.runtime.vm;

import java.util.Collections;
import java.util.List;

public final class VolanteVMUtils {

	private VolanteVMUtils() {
	}

	public static List<StackFrame> getAllRootStackFrames() {
		return Collections.emptyList();
	}

	public static boolean presentInRootStackFrames(List<StackFrame> stackFrames) {
		return false;
	}

	public static boolean presentInStackFrames(List<StackFrame> stackFrames) {
		return false;
	}
}
