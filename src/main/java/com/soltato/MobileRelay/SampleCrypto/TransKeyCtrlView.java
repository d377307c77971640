package com.soltato.MobileRelay.SampleCrypto;

import com.softsecurity.transkey.TransKeyDialog;

/**   화면 하단에 붙는 숫자 보안 키패드 예제
 **/
public class TransKeyCtrlView extends TransKeyDemoView {

	@Override
	int keypadType() {
		return TransKeyDialog.TYPE_NUMBER;
	}

	@Override
	protected int keypadPosition() {
		return TransKeyDialog.POSITION_CTRL;
	}
}
