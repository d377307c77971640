package com.softsecurity.transkey;

import android.content.Intent;

/** STAND-IN for the secure keypad SDK (outside code): done / cancel with the result intent. */
public interface ITransKeyActionListener {
	void done(Intent data);

	void cancel(Intent data);
}
