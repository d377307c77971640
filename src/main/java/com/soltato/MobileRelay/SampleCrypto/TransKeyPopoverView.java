/*
 * Keypad sample shown as a popover: only the position hook changes, and the type stays QWERTY.
 */
package com.soltato.MobileRelay.SampleCrypto;

import com.softsecurity.transkey.TransKeyDialog;

/**   팝오버 보안 키패드 예제
 **/
public class TransKeyPopoverView extends TransKeyDemoView {

	@Override
	protected int keypadPosition() {
		return TransKeyDialog.POSITION_POPOVER;
	}
}
