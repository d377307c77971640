package com.soltato.MobileRelay.SampleCrypto;

import com.softsecurity.transkey.TransKeyDialog;

/**   화면 하단에 붙는 문자 보안 키패드 예제
 **/
public class TransKeyCustomCtrlView extends TransKeyDemoView {

	@Override
	protected int keypadPosition() {
		return TransKeyDialog.POSITION_CTRL;
	}
}
