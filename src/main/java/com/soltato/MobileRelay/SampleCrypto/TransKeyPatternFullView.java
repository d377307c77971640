package com.soltato.MobileRelay.SampleCrypto;

import com.softsecurity.transkey.TransKeyDialog;

/**   전체 화면 패턴 보안 키패드 예제
 **/
public class TransKeyPatternFullView extends TransKeyDemoView {

	@Override
	int keypadType() {
		return TransKeyDialog.TYPE_PATTERN;
	}
}
