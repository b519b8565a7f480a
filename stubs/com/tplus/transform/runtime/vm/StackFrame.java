// Stand-in for the server runtime's flow stack frame: a plain marker, since no flows run here.
package com.tplus.transform.runtime.vm;

public interface StackFrame {
}
