/*
 * Forwards each upload broadcast to the app's facade. The intent's extras bundle is sent as an
 * UPLOAD_STATUS_CHANGE notification. Nothing is sent when the intent or the facade instance is
 * null.
 */
package com.tordenex.reciever;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.tordenex.main.mediator.OpenPageFacade;


public class UploadReceiver extends BroadcastReceiver {

 
    @Override
    public void onReceive(Context context, Intent intent) {

    	Log.d("upload","on recieved from service upload");
    	if(intent == null )
    		return;
    	

        Bundle extraBundle = intent.getExtras();
        OpenPageFacade mediator=OpenPageFacade.getInstance();
		if(mediator!=null){
			
	        mediator.sendNotification("UPLOAD_STATUS_CHANGE", extraBundle);
		}
        
    }
}
