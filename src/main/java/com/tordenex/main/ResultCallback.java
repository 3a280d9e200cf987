package com.tordenex.main;

import f.a.a.a.b.c_2;

/**
 * Receives a result model.
 */
public interface ResultCallback {
	/**
	 * Only one abstract method, so a lambda can implement this.
	 */
	void onResult(c_2 result);
}
