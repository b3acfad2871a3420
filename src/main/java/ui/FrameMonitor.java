/*
 * A Frame that sets closed to true after dispose, so callers can check that it was disposed.
 */
package ui;

import java.awt.Frame;

class FrameMonitor
 extends Frame {
     FrameMonitor() { }
     public boolean closed = false ;
     public void dispose() {
	 super.dispose() ;
	 closed = true ;
     }
}
