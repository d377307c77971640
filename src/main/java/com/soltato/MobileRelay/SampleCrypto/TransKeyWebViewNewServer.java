package com.soltato.MobileRelay.SampleCrypto;

/**   웹 페이지 입력 보안 키패드 예제 (새 서버용 페이지): 동작은 TransKeyWebView와 같음
 **/
public class TransKeyWebViewNewServer extends TransKeyWebView {
}
