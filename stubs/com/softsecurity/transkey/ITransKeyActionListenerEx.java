package com.softsecurity.transkey;

/** STAND-IN for the secure keypad SDK (outside code): called on each key. */
public interface ITransKeyActionListenerEx {
	void input(int moduleType);
}
