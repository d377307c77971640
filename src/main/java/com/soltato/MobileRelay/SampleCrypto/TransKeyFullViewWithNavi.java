package com.soltato.MobileRelay.SampleCrypto;

import com.softsecurity.transkey.TransKeyDialog;

/**   네비게이션 버튼이 있는 전체 화면 보안 키패드 예제
 **/
public class TransKeyFullViewWithNavi extends TransKeyFullView {

	@Override
	protected void setupNavi(TransKeyDialog keypad) {
		keypad.setCancelNaviBtnEnable(true);
		keypad.setCompleteNaviBtnEnable(true);
	}
}
