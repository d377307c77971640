package com.soltato.MobileRelay.SampleCrypto;

import com.softsecurity.transkey.TransKeyDialog;

/**   네비게이션 버튼이 있는 팝오버 보안 키패드 예제
 **/
public class TransKeyPopoverViewWithNavi extends TransKeyPopoverView {

	@Override
	protected void setupNavi(TransKeyDialog keypad) {
		keypad.setCancelNaviBtnEnable(true);
		keypad.setCompleteNaviBtnEnable(true);
	}
}
