package com.soltato.MobileRelay.SampleCrypto;

import com.softsecurity.transkey.TransKeyDialog;

/**   화면 하단에 붙는 패턴 보안 키패드 예제
 **/
public class TransKeyPatternCtrlView extends TransKeyPatternFullView {

	@Override
	protected int keypadPosition() {
		return TransKeyDialog.POSITION_CTRL;
	}
}
