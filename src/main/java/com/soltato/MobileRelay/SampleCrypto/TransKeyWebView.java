/*
 * Adds a web page with one password field under the sample's text views. After each keypad result
 * is shown, it writes the cipher text into that field through a JavaScript URL.
 */
package com.soltato.MobileRelay.SampleCrypto;

import android.content.Intent;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;

/**   웹 페이지 입력에 보안 키패드를 사용하는 예제: 입력 결과의 cipher data를 페이지에 전달
 **/
public class TransKeyWebView extends TransKeyDemoView {

	public WebView webView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		webView = new WebView(this);
		((ViewGroup) plainTextView.getParent()).addView(webView);
		webView.loadData("<html><body><input id=\"secure\" type=\"password\"></body></html>", "text/html", "UTF-8");
	}

	@Override
	protected void showResult(Intent data) {
		super.showResult(data);
		// The cipher text is read back from the view that super.showResult has just filled.
		webView.loadUrl("javascript:document.getElementById('secure').value='" + cipherTextView.getText() + "'");
	}
}
