package com.soltato.MobileRelay.SampleCrypto;


/**   전체 화면 보안 키패드 예제
 **/
public class TransKeyFullView extends TransKeyDemoView {
}
