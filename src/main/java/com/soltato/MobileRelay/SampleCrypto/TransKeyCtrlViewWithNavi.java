package com.soltato.MobileRelay.SampleCrypto;

import com.softsecurity.transkey.TransKeyDialog;

/**   네비게이션 버튼이 있는 하단 보안 키패드 예제
 **/
public class TransKeyCtrlViewWithNavi extends TransKeyCtrlView {

	@Override
	protected void setupNavi(TransKeyDialog keypad) {
		keypad.setCancelNaviBtnEnable(true);
		keypad.setCompleteNaviBtnEnable(true);
	}
}
