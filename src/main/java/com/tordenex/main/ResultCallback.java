package com.tordenex.main;

import framework.app.core.data.model.BaseModel;

/**
 * Receives a result model.
 */
public interface ResultCallback {
	/**
	 * Only one abstract method, so a lambda can implement this.
	 */
	void onResult(BaseModel result);
}
