/*
 * Presents a list of keypad samples and sends each tapped row either to a notice dialog or to a
 * sample screen. onCreate fills the list from menuItems through MenuItemAdapter. It titles the
 * screen with a prefix plus the keypad library's version, then starts a CMVPWork task that reports
 * its events to a CmvpEventListener holding this activity. onListItemClick maps the row position
 * to an action, and showNoticeDialog picks its alert message from that same position.
 * initCmvpModule does its work only when Global.useModule is 1.
 */
package com.soltato.MobileRelay.SampleCrypto;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import com.softsecurity.transkey.Global;
import com.softsecurity.transkey.KeypadView;
import com.softsecurity.transkey.cmvp.CMVPWork;
import com.softsecurity.transkey.cmvp.CMVP_Wrapper;

import unnamed.CmvpEventListener;
import unnamed.MenuItemAdapter;
import unnamed.PositiveClickListener;

public class TransKeyMain extends ListActivity {
    
	/**
	 * Nineteen labels, indexed 0 to 18. onListItemClick and showNoticeDialog switch on these same
	 * positions, so reordering or adding entries here means updating both switches.
	 */
	public String menuItems[] = {    		
    		MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), 
    		MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), 
    		MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), 
    		MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), 
    		MainActivity_sample.decryptString(""), MainActivity_sample.decryptString(""), MainActivity_sample.decryptString("")
    };

	public void initCmvpModule() {
	    if(Global.useModule == 1)
	    {
	    	// Skips initialisation when the shared wrapper instance already reports itself
	    	// initialised; the module gets the application context rather than the activity.
	    	if(!CMVP_Wrapper.getInstance().isInitialized()) {
	    		CMVP_Wrapper.getInstance().initilze_Module(this.getApplicationContext()).booleanValue();
	    	}
	    }
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.demo_main_list);
        
        setListAdapter(new MenuItemAdapter(this, menuItems));
	    
	    String version = KeypadView.getVersion();
	    // Inserting at index 0 of an empty builder and then appending gives the prefix followed
	    // directly by the version string.
	    this.setTitle(new StringBuilder().insert(0, MainActivity_sample.decryptString("")).append(version).toString());	    

	    // CMVPWork를 생성하여 작업을 시작한다.
	    startCmvpWork();
	}
	/**
	 * Holds the work started by startCmvpWork; it stays null until onCreate calls that method.
	 */
	public CMVPWork cmvpWork = null;
	
	public void startCmvpWork() {
		// The listener is given this activity so its callbacks can act on this screen; StartWork
		// is then called with false.
		CmvpEventListener listener = new CmvpEventListener(this);
		cmvpWork = new CMVPWork(this, listener);
		cmvpWork.StartWork(false);		
	}

	@Override
    public void onListItemClick (ListView l, View v, int position, long id) {
		Intent intent = null;
    	
        // Positions 0, 3, 7, 10, 13 and 16 show a notice instead of opening a screen, and every
        // other position from 0 to 18 names one sample activity. A position outside that range
        // leaves intent null, so nothing starts.
        switch(position)
        {
	        case 0:		showNoticeDialog(position);
	        			break;
	        case 3:		showNoticeDialog(position);
				  		break;	  		
	        case 7:		showNoticeDialog(position);
	  					break;	  		
	        case 10:	showNoticeDialog(position);
	  					break;	  		
	        case 13:	showNoticeDialog(position);
						break;
	        case 16:	showNoticeDialog(position);
						break;
	        case 1:		intent = new Intent(getApplicationContext(), TransKeyFullView.class);
	        			break;
	     	case 4:		intent = new Intent(getApplicationContext(), TransKeyCtrlView.class);
	     				break;
	     	case 6:     intent = new Intent(this, TransKeyCustomCtrlView.class);
	     				break;
	     	case 8:     intent = new Intent(getApplicationContext(), TransKeyWebView.class);
	     				break;	     				
	     	case 9:     intent = new Intent(getApplicationContext(), TransKeyWebViewNewServer.class);	     				
	     				break;	     	
	     	case 11:	intent = new Intent(getApplicationContext(), TransKeyPopoverView.class);
	     				break;
	     	case 14:	intent = new Intent(getApplicationContext(), TransKeyDialogView.class);
	     				break;
	     	case 17:	intent = new Intent(this, TransKeyPatternFullView.class);
	     				break;
	     	case 18:	intent = new Intent(this, TransKeyPatternCtrlView.class);
	     				break;
	     	case 2:		intent = new Intent(getApplicationContext(), TransKeyFullViewWithNavi.class);
					break;
	     	case 5:		intent = new Intent(getApplicationContext(), TransKeyCtrlViewWithNavi.class);
					break;
	     	case 12:	intent = new Intent(this, TransKeyPopoverViewWithNavi.class);
					break;
	     	case 15:	intent = new Intent(this, TransKeyDialogViewWithNavi.class);
					break;
        }

        // Notice rows leave intent null, so only rows mapped to a sample reach startActivity.
        if(intent != null)
            startActivity(intent);
    }

    public void doNothing() {}
    
    public void showNoticeDialog(int item) {
    	
    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// The button is set before the message switch, so every dialog this method builds has it,
    	// whatever the item.
    	builder.setPositiveButton(MainActivity_sample.decryptString(""), new PositiveClickListener(this));
    	
    	// An item with no case here still gets a dialog, showing only the positive button and no
    	// message.
    	switch(item) {

	    	case 0:		builder.setMessage(MainActivity_sample.decryptString(""));
				  		break;	  		
	    	case 3:		builder.setMessage(MainActivity_sample.decryptString(""));
				  		break;	  		
	    	case 7:		builder.setMessage(MainActivity_sample.decryptString(""));
	  					break;	  		
	    	case 10:	builder.setMessage(MainActivity_sample.decryptString(""));
	  					break;	  		
	    	case 13:	builder.setMessage(MainActivity_sample.decryptString(""));
						break;
	    	case 16:	builder.setMessage(MainActivity_sample.decryptString(""));
						break;
    	}
    	
    	builder.show();
    }
}
