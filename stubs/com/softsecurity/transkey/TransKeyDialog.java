package com.softsecurity.transkey;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.security.SecureRandom;

/**
 * STAND-IN for the secure keypad SDK (outside code): a dialog of key buttons. Each key is reported through
 * ITransKeyActionListenerEx.input; "Done" (or the navigation bar's Complete) hands the typed text back
 * encrypted under a fresh secure key, back or the navigation bar's Cancel hands it back as cancelled.
 * Result extras: EXTRA_CIPHER_DATA, EXTRA_DUMMY_DATA (masked text), EXTRA_SECURE_KEY, EXTRA_DATA_LENGTH.
 */
public class TransKeyDialog {
	public static final int TYPE_NUMBER = 4;
	public static final int TYPE_QWERTY = 5;
	public static final int TYPE_PATTERN = 6;
	public static final int POSITION_FULL = 0;
	public static final int POSITION_POPOVER = 1;
	public static final int POSITION_CTRL = 2;
	public static final String EXTRA_CIPHER_DATA = "transkey.cipher";
	public static final String EXTRA_DUMMY_DATA = "transkey.dummy";
	public static final String EXTRA_SECURE_KEY = "transkey.key";
	public static final String EXTRA_DATA_LENGTH = "transkey.length";

	private final Activity activity;
	private Dialog dialog;
	private boolean cancelNavi, completeNavi;
	private ITransKeyActionListener listener;
	private ITransKeyActionListenerEx listenerEx;
	private final StringBuilder typed = new StringBuilder();
	private TextView display;
	private int type;

	public TransKeyDialog(Activity activity) {
		this.activity = activity;
	}

	public void setCancelNaviBtnEnable(boolean enable) {
		cancelNavi = enable;
	}

	public void setCompleteNaviBtnEnable(boolean enable) {
		completeNavi = enable;
	}

	public void init(Intent setup) {
		typed.setLength(0);
	}

	public void setTransKeyListener(ITransKeyActionListener l) {
		listener = l;
	}

	public void setTransKeyListenerEx(ITransKeyActionListenerEx l) {
		listenerEx = l;
	}

	public boolean isShowKeypad() {
		return dialog != null && dialog.isShowing();
	}

	public boolean isShown() {
		return isShowKeypad();
	}

	public int getInputLength() {
		return typed.length();
	}

	/** The keypad's window, e.g. for a test that presses its keys. */
	public Dialog getDialog() {
		return dialog;
	}

	public void showKeypad(int type, int position) {
		this.type = type;
		typed.setLength(0);
		dialog = new Dialog(activity);
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		display = new TextView(activity);
		root.addView(display);
		String keys = type == TYPE_NUMBER ? "1234567890" : type == TYPE_PATTERN ? "123456789" : "qwertyuiopasdfghjklzxcvbnm1234567890";
		LinearLayout row = null;
		for (int i = 0; i < keys.length(); i++) {
			if (i % (type == TYPE_PATTERN ? 3 : 10) == 0) {
				row = new LinearLayout(activity);
				root.addView(row);
			}
			final char k = keys.charAt(i);
			row.addView(button(String.valueOf(k), new View.OnClickListener() {
				public void onClick(View v) {
					press(k);
				}
			}));
		}
		root.addView(button("Done", new View.OnClickListener() {
			public void onClick(View v) {
				finish(true);
			}
		}));
		if (cancelNavi || completeNavi) {
			LinearLayout navi = new LinearLayout(activity);
			if (cancelNavi)
				navi.addView(button("Cancel", new View.OnClickListener() {
					public void onClick(View v) {
						finish(false);
					}
				}));
			if (completeNavi)
				navi.addView(button("Complete", new View.OnClickListener() {
					public void onClick(View v) {
						finish(true);
					}
				}));
			root.addView(navi);
		}
		dialog.setContentView(root);
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface d) {
				finish(false);
			}
		});
		if (position == POSITION_FULL) {
			dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		} else if (position == POSITION_CTRL) {
			dialog.getWindow().setGravity(Gravity.BOTTOM);
		}
		dialog.show();
	}

	private Button button(String text, View.OnClickListener l) {
		Button b = new Button(activity);
		b.setText(text);
		b.setOnClickListener(l);
		return b;
	}

	private void press(char k) {
		typed.append(k);
		StringBuilder mask = new StringBuilder();
		for (int i = 0; i < typed.length(); i++)
			mask.append('*');
		display.setText(mask);
		if (listenerEx != null)
			listenerEx.input(type);
	}

	private void finish(boolean done) {
		Dialog d = dialog;
		dialog = null;
		if (d != null && d.isShowing())
			d.dismiss();
		Intent result = new Intent();
		try {
			byte[] key = new byte[16];
			new SecureRandom().nextBytes(key);
			byte[] plain = typed.toString().getBytes("UTF-8");
			result.putExtra(EXTRA_CIPHER_DATA, TransKeyCipher.encrypt(key, plain));
			result.putExtra(EXTRA_SECURE_KEY, key);
			result.putExtra(EXTRA_DATA_LENGTH, plain.length);
			result.putExtra(EXTRA_DUMMY_DATA, display.getText().toString());
		} catch (Exception e) {
			// no result data
		}
		typed.setLength(0);
		if (listener != null) {
			if (done)
				listener.done(result);
			else
				listener.cancel(result);
		}
	}
}
