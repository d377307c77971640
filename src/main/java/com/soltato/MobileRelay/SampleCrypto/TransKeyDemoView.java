/*
 * Shared activity for the secure keypad samples. onCreate builds two text views, creates the
 * keypad dialog and lets subclasses pick type, position and navigation buttons through overridable
 * hooks before showing it. done and cancel both lead to showResult, which decrypts the returned
 * cipher data with the returned secure key. It then shows the plain and the cipher text.
 */
package com.soltato.MobileRelay.SampleCrypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.softsecurity.transkey.ITransKeyActionListener;
import com.softsecurity.transkey.ITransKeyActionListenerEx;
import com.softsecurity.transkey.TransKeyCipher;
import com.softsecurity.transkey.TransKeyDialog;

/**   보안 키패드 예제 화면의 공통 부분: 키패드를 띄우고, 입력 결과를 복호화하여 plain / cipher 값을 표시
 **/
public class TransKeyDemoView extends Activity implements ITransKeyActionListener, ITransKeyActionListenerEx {

	public TextView plainTextView;		//	입력된 plain data를 출력하는 view
	public TextView cipherTextView;		//	입력된 cipher data를 출력하는 view
	public TransKeyDialog dialog;

	/**
	 * Package-private hook that subclasses override to choose another keypad type; the default is
	 * QWERTY.
	 */
	int keypadType() {
		return TransKeyDialog.TYPE_QWERTY;
	}

	protected int keypadPosition() {
		return TransKeyDialog.POSITION_FULL;
	}

	// 네비게이션 버튼 설정 (WithNavi 화면에서 켬)
	protected void setupNavi(TransKeyDialog keypad) {
		// By default both navigation buttons are off; the WithNavi subclasses turn them on.
		keypad.setCancelNaviBtnEnable(false);
		keypad.setCompleteNaviBtnEnable(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		plainTextView = new TextView(this);
		cipherTextView = new TextView(this);
		layout.addView(plainTextView);
		layout.addView(cipherTextView);
		setContentView(layout);

		dialog = new TransKeyDialog(this);
		// Every hook and both listeners are applied before showKeypad runs last, so keypad results
		// come back to this activity.
		setupNavi(dialog);
		dialog.init(getIntent());
		dialog.setTransKeyListener(this);
		dialog.setTransKeyListenerEx(this);
		dialog.showKeypad(keypadType(), keypadPosition());
	}

	@Override
	public void done(Intent data) {
		showResult(data);
	}

	@Override
	public void cancel(Intent data) {
		// Cancel is handled like done and shows whatever result the intent carries.
		showResult(data);
	}

	@Override
	public void input(int moduleType) {
	}

	//  입력 결과를 복호화하여 view에 출력
	protected void showResult(Intent data) {
		String cipher = data.getStringExtra(TransKeyDialog.EXTRA_CIPHER_DATA);
		// A missing length extra reads as 0, which gives an empty buffer.
		int length = data.getIntExtra(TransKeyDialog.EXTRA_DATA_LENGTH, 0);
		byte[] clear = new byte[length];
		TransKeyCipher transKeyCipher = new TransKeyCipher(MainActivity_sample.decryptString(""));
		transKeyCipher.setSecureKey(data.getByteArrayExtra(TransKeyDialog.EXTRA_SECURE_KEY));
		// A failed decryption shows empty plain text; new String decodes all length bytes with the
		// platform charset.
		String plain = transKeyCipher.getDecryptCipherData(cipher, clear) ? new String(clear) : "";
		// The byte buffer is zeroed once the String has been built from it.
		java.util.Arrays.fill(clear, (byte) 0);
		plainTextView.setText(plain);
		cipherTextView.setText(cipher);
	}
}
