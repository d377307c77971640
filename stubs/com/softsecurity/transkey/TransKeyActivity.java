package com.softsecurity.transkey;

import android.app.Activity;

/** STAND-IN for the secure keypad SDK (outside code): the keypad screen, named in the setup intents only. */
public class TransKeyActivity extends Activity {
}
