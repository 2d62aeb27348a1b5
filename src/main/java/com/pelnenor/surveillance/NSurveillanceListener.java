/*
 * Callback interface through which surveillance events reach their listeners.
 */
package com.pelnenor.surveillance;

import java.util.EventListener;

public interface NSurveillanceListener extends EventListener {
	void eventOccured(NSurveillanceEvent event);
}
