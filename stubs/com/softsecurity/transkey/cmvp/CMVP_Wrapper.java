package com.softsecurity.transkey.cmvp;

import android.content.Context;

/** STAND-IN for the secure keypad SDK (outside code): the module holder; initialising runs the self-test. */
public class CMVP_Wrapper {
	private static final CMVP_Wrapper INSTANCE = new CMVP_Wrapper();
	private boolean initialized;

	public static CMVP_Wrapper getInstance() {
		return INSTANCE;
	}

	public boolean isInitialized() {
		return initialized;
	}

	public Boolean initilze_Module(Context context) {
		initialized = CMVPWork.selfTest();
		return Boolean.valueOf(initialized);
	}
}
