/*
 * Calls the parent's setupDialog first, then turns on both navigation buttons of the dialog at
 * idx, so these settings come after anything the parent set.
 */
package com.soltato.MobileRelay.SampleCrypto;


/**   네비게이션 버튼이 있는 dialog형 예제
 **/
public class TransKeyDialogViewWithNavi extends TransKeyDialogView {

	@Override
	public void setupDialog(int idx, int type, int mode, String plainText, String cipherText, int checkBox, String checkBoxText, int message, int timeout) {
		super.setupDialog(idx, type, mode, plainText, cipherText, checkBox, checkBoxText, message, timeout);
		dialogs[idx].setCancelNaviBtnEnable(true);
		dialogs[idx].setCompleteNaviBtnEnable(true);
	}
}
