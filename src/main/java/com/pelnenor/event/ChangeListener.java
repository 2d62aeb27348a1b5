package com.pelnenor.event;

import java.util.EventListener;

/**
 * Hears that the state of its source changed.
 */
public interface ChangeListener extends EventListener {
	/**
	 * When called from native code, an exception thrown here becomes the thread's last error.
	 */
	void stateChanged(ChangeEvent event);
}
