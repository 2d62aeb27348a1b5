package com.pelnenor.jna;

import com.sun.jna.Callback;

/**
 * Base of the callbacks that native code calls back into Java.
 */
public interface NCallback extends Callback {
}
