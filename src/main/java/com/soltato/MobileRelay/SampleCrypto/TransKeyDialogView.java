package com.soltato.MobileRelay.SampleCrypto;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.softsecurity.transkey.Global;
import com.softsecurity.transkey.ITransKeyActionListener;
import com.softsecurity.transkey.ITransKeyActionListenerEx;
import com.softsecurity.transkey.TransKeyActivity;
import com.softsecurity.transkey.TransKeyCipher;
import com.softsecurity.transkey.TransKeyDialog;

/**   dialog형을 이용한 예제
 **/
public class TransKeyDialogView extends Activity implements View.OnClickListener, View.OnTouchListener, ITransKeyActionListener, ITransKeyActionListenerEx {
	
	public int activeIndex = 0 ;			//	현재 입력 중인 보안 키패드 index
	public boolean inputPending = false ;	//	 not use variable in this example

	public static final int[] inputLayoutIds = {R.id.inputlayout01, R.id.inputlayout02};		//	layout id 값 array
	public static final int[] dataLayoutIds = {R.id.demoInputDataView01, R.id.demoInputDataView02};
	
	public ViewGroup inputView; //	InputView와 DataView를 스위칭하기 위한 view
	public ViewGroup dataView;
	
	public String[] plainTexts = {"", ""};			//	입력 값 array
	public String[] cipherTexts = {"", ""};
	public String[] inputTexts = {"", ""};			//	입력 값 array
	
	public int viewState = 0;		//	InputView 하고 DataView를 바꾸기위한 변수
	
	public ImageButton[] keypadButtons = new ImageButton[2];	//	보안 키패드를 호출하는 버튼
	public EditText[] editTexts = new EditText[2];				//	보안 키패드의 값을 Secure하게 매핑하는 edittext
	public TextView[] plainTextViews = new TextView[2];		//	보안 키패드의 plain data 값을 출력하는 view
	public TextView[] cipherTextViews = new TextView[2];		//	보안 키패드의 cipher data(secure data)값을 출력하는 view
	
	public TransKeyDialog[] dialogs = null;
	
	// Activity의 내용을 설정하고, View를 초기화
    @Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        setContentView(R.layout.demo_dialogview);
        
        inputView = (ViewGroup) findViewById(R.id.demoInputView);

        dataView = (ViewGroup) findViewById(R.id.demoInputDataView);

        dataView.setVisibility(View.GONE);
        
        for(int i = 0; i < keypadButtons.length; i++) {				
        	//	Secure Keypad를 호출하는 버튼 initialize
        	keypadButtons[i] = (ImageButton)findViewById(inputLayoutIds[i]).findViewById(R.id.ImageButton);
        	keypadButtons[i].setOnClickListener(this);
        	keypadButtons[i].setTag(Integer.valueOf(i));
        	
        	//	보안 키패드를 이용하여 입력한 값을 매핑하는 데에 사용될 edit text initialize
        	editTexts[i] = (EditText)findViewById(inputLayoutIds[i]).findViewById(R.id.editText);
        	editTexts[i].setOnTouchListener(this);
        	editTexts[i].setTag(Integer.valueOf(i));
        	
        	//	입력된 plain data 출력에 사용되는 view
        	plainTextViews[i] = (TextView)findViewById(dataLayoutIds[i]).findViewById(R.id.demoInputdataViewPlainText);
        	plainTextViews[i].setText((i + 1) + MainActivity_sample.decryptString(""));
        	
        	//	입력된 cipher data 출력에 사용되는 view
        	cipherTextViews[i] = (TextView)findViewById(dataLayoutIds[i]).findViewById(R.id.demoInputdataViewCipher);
        	cipherTextViews[i].setText((i + 1) + MainActivity_sample.decryptString(""));
        }
        
        //	plain data와 cipher data를 확인할 수 있는 tab을 open하는 버튼 initialize
        findViewById(R.id.ImageButton07).setOnClickListener(this);
        
        //	plain data와 cipher data를 확인할 수 있는 tab을 done할 수 있는 버튼 initialize
        findViewById(R.id.buttonDataViewDone).setOnClickListener(this);
		
        dialogs = new TransKeyDialog[2];
        
		setupDialog(0, 5, 4, MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), 8, MainActivity_sample.decryptString(""), 5, 1000);
		setupDialog(1, 4, 2, MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), 8, MainActivity_sample.decryptString(""), 5, 400);

    }
    
    
	//  Click 이벤트 관련 function
    @Override
    public void onClick(View view) {
    	
    	int nViewId = view.getId();
    	
    	Object tag = view.getTag();
    	int nTagIndex = 0;
    	if(tag != null) {
    		nTagIndex = ((Integer)tag).intValue();
    	}
    	
    	if(nViewId == R.id.ImageButton && nTagIndex == 0) {
    		
    		if(!dialogs[0].isShowKeypad()) {
    			
    			editTexts[0].requestFocus();					//	Default Focus setting
    			dialogs[0].showKeypad(5, 0);					//	Secure keypad in activeIndex 0
    			activeIndex = 0;								//	Secure keypad in activeIndex 0 
    			viewState = 0;									//	InputView and DataView
    			inputPending = true;

    		}
			
    	}else if(nViewId == R.id.ImageButton && nTagIndex == 1) {

    		if(!dialogs[1].isShowKeypad()) {
    			
    			editTexts[1].requestFocus();					//	Default Focus setting
    			dialogs[1].showKeypad(4, 0);					//	Secure keypad in activeIndex 1
    			activeIndex = 1;								//	Secure keypad in activeIndex 1
    			viewState = 0;									//	InputView and DataView
    			inputPending = true;
    		}
    	} else if(nViewId == R.id.ImageButton07) {
    		
    		dataView.setVisibility(View.VISIBLE);		// DataView open
    		inputView.setVisibility(View.INVISIBLE);	// InputView move to backscreen
    		viewState = 1;								// Tracking
    		
    	} else if(nViewId == R.id.buttonDataViewDone) {
    		
    		dataView.setVisibility(View.INVISIBLE);		// DataView move to backscreen
    		inputView.setVisibility(View.VISIBLE);		// InputView open
    		viewState = 0;								// Tracking
    	}    	
     }
    
	// setupDialog function 정의
	public void setupDialog(int idx, int type, int mode, String plainText, String cipherText, int checkBox, String checkBoxText, int message, int timeout) {
		
		try {	
			if( dialogs[idx] == null)
			{
				dialogs[idx] = new TransKeyDialog(this);
			}
			
			dialogs[idx].setCancelNaviBtnEnable(false);			// cancel button hide
			dialogs[idx].setCompleteNaviBtnEnable(false);		// done button hide
			
			Intent intent = createIntent(type, mode, plainText, cipherText, checkBox, checkBoxText, message, 50, timeout);
			dialogs[idx].init(intent);
			dialogs[idx].setTransKeyListener(this);
			dialogs[idx].setTransKeyListenerEx(this);
			
		} catch(Exception e) {
			if(Global.debug) {
				
			}
		}
	}
	
	
	public Intent createIntent(int type, int mode, String plainText, String cipherText, int checkBox, String checkboxText, int message, int clear, int timeout) {
		
		Intent returnIntent = new Intent(getApplicationContext(), TransKeyActivity.class);
		
		/* For keypad */
		returnIntent.putExtra(MainActivity_sample.decryptString(""), type);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), mode);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), plainText);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), false);
		
		/* For check box */
		returnIntent.putExtra(MainActivity_sample.decryptString(""), checkBox);
	
		/* For check box text */
		returnIntent.putExtra(MainActivity_sample.decryptString(""), checkboxText);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), 1);
		
		byte[] byteAesSeed = {};
		returnIntent.putExtra(MainActivity_sample.decryptString(""), byteAesSeed);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), cipherText);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), 0);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), true);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), clear);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), false);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), message);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), true);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), true);
	 
		/* For timeout */
		returnIntent.putExtra(MainActivity_sample.decryptString(""), timeout);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), true);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), false);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), 2);
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
		
		returnIntent.putExtra(MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""));
	 
		return returnIntent;
	}
	

	// 저장된 입력 값과 view 상태를 복원
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
		this.plainTexts = savedInstanceState.getStringArray(MainActivity_sample.decryptString(""));		//	plain text restore
		this.cipherTexts = savedInstanceState.getStringArray(MainActivity_sample.decryptString(""));		//	cipher text restore
		this.inputTexts = savedInstanceState.getStringArray(MainActivity_sample.decryptString(""));		//	input text restore

		this.viewState = savedInstanceState.getInt(MainActivity_sample.decryptString(""));				//	DataView, InputView restore

		for(int i = 0; i < this.keypadButtons.length; i++) {
			
			setInputValues(i, this.plainTexts[i], this.cipherTexts[i], this.inputTexts[i]);
			
		} 

		if(this.viewState == 0) {
			
	    	this.dataView.setVisibility(View.INVISIBLE);		//	DataView
	    	this.inputView.setVisibility(View.VISIBLE);			//	InputView
			
		} else {	
			
	    	this.dataView.setVisibility(View.VISIBLE);			//	DataView
	    	this.inputView.setVisibility(View.INVISIBLE);		//	InputView		
		}

	}
	
	
    @Override
    public void onDestroy(){
    	
    	super.onDestroy();
    	
    }
	
    
	//  Back 키를 눌렀을 때, DataView가 열려 있으면 InputView로 되돌림
    @Override
    public void onBackPressed() {
    	
    	if(this.viewState == 1) {	//	DataView인 경우
    		
    		dataView.setVisibility(View.INVISIBLE);
    		inputView.setVisibility(View.VISIBLE);
    		
    		viewState = 0;
    		
    	} else {
    		
    		super.onBackPressed();
    		
    	}
    	
    }
    
    
	// Touch 이벤트 관련 function
	@Override
    public boolean onTouch(View view, MotionEvent event){
		
		int nViewId = view.getId();
		
    	Object tag = view.getTag();
    	int nTagIndex = 0;
    	if(tag != null) {
    		nTagIndex = ((Integer)tag).intValue();
    	}

		if(event.getAction() == MotionEvent.ACTION_DOWN){
			
			if( (nViewId == R.id.keylayout && nTagIndex == 0) || (nViewId == R.id.keyscroll && nTagIndex == 0) || ( nViewId == R.id.editText && nTagIndex == 0)){
				if(!dialogs[0].isShowKeypad()) {
					
					editTexts[0].requestFocus();					//	Default Focus setting
					dialogs[0].showKeypad(5, 0);
					activeIndex = 0;
					viewState = 0;
					inputPending = true;
					return true;
				}
			}
			
			else if( (nViewId == R.id.keylayout && nTagIndex == 1) || (nViewId == R.id.keyscroll && nTagIndex == 1) || (nViewId == R.id.editText && nTagIndex == 1)){
				if(!dialogs[1].isShowKeypad()) {
					
					editTexts[1].requestFocus();					//	Default Focus setting
					dialogs[1].showKeypad(4, 0);					//	Secure keypad in activeIndex 1
					activeIndex = 1;
					viewState = 0;
					inputPending = true;
					return true;
				}
			}
		}
		return false;
	}
	
	
	//  Done 하기 위하여 보안키패드에서 호출하는 callback function
	@Override
	public void done(Intent data){
		inputPending = false;
		decryptResult(data);
	}
	
	
	//  Cancel 하기위하여 보안 키패드에서 호출하는 callback function
	@Override
	public void cancel(Intent data) {
		inputPending = false;
		decryptResult(data);
	}
	
	
	//  보안키패드로 입력한 결과에 대해 복호화하여 적당한 view에 출력하는 function
	private void decryptResult(Intent data) {
		
		if(data == null) {
			return;
		}
		StringBuffer resultText = new StringBuffer();
		String cipher = data.getStringExtra(MainActivity_sample.decryptString(""));			//	입력한 정보에 대한 cipher data, 즉 secure data
		String plainText = data.getStringExtra(MainActivity_sample.decryptString(""));		//	edittext에 표시할 값
		byte[] byteEncKey = data.getByteArrayExtra(MainActivity_sample.decryptString(""));	//	입력한 정보에 대한 encryption key
		int nPlainTextLength = data.getIntExtra(MainActivity_sample.decryptString(""), 0);	//	입력한 정보의 plain data 길이

		if(nPlainTextLength == 0) {
			return;
		}
	
		try {
			TransKeyCipher transKeyCipher = new TransKeyCipher(MainActivity_sample.decryptString(""));		//	TransKeyCipher 객체생성
			transKeyCipher.setSecureKey(byteEncKey);							// secret key 정보 set
			byte[] clear = new byte[nPlainTextLength];							// 복호화할 정보를 담을 공간 할당
			
			if(transKeyCipher.getDecryptCipherData(cipher, clear)) {
				resultText = new StringBuffer(new String (clear));
				
				for(int i = 0; i < clear.length; i++ ) {					
					clear[i] = 1;
				}
			} else {
				resultText = new StringBuffer(MainActivity_sample.decryptString(""));
			}
		} catch(Exception e) {
			if(Global.debug) {
				
			}
		}
		setInputValues(activeIndex, resultText.toString(), cipher, plainText);
		resultText.delete(0, resultText.length());
	}
	
	
	//  보안키패드를 이용하여 입력된 정보들을 각각의 view에 출력하는 function
	private void setInputValues(int accountIndex, String value, String enc, String edittextStringValue) {
		if(Global.debug) {
			
		}
		
		this.plainTexts[accountIndex] = value ;
		this.cipherTexts[accountIndex] = enc;
		this.inputTexts[accountIndex] = edittextStringValue;
		
		String plainText = (accountIndex + 1) + MainActivity_sample.decryptString("") + value ;
		this.plainTextViews[accountIndex].setText(plainText);	//	입력된 plain data를 DataView에 표시
		
		String cipherText = (accountIndex + 1) + MainActivity_sample.decryptString("") + enc ;
		this.cipherTextViews[accountIndex].setText(cipherText);	//	입력된 cipher data(encrypted data, secure data)를 DataView에 표시
		
		this.editTexts[accountIndex].setText(this.inputTexts[accountIndex]);
		
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putStringArray(MainActivity_sample.decryptString(""), this.plainTexts);
		outState.putStringArray(MainActivity_sample.decryptString(""), this.cipherTexts);
		outState.putStringArray(MainActivity_sample.decryptString(""), this.inputTexts);
		outState.putInt(MainActivity_sample.decryptString(""), this.viewState);
		
		super.onSaveInstanceState(outState);
	}

	
	@Override
	public void input(int moudleType) {
		if(dialogs[1] != null && dialogs[1].isShown()) {
			dialogs[1].getInputLength();
		} else {
			dialogs[0].getInputLength();
		}
		if(Global.debug) {
			
		}
	}
}
