/*
 * Exposes Kmsocket connect, write and close to JavaScript. Each annotated method runs off the UI
 * thread and calls through Kmsocket.getInstance(). It then reports the outcome through the
 * JSCallback as JSON built by Jsonback. Connect and write results arrive through KmsocketAdapter
 * overrides, while close reports success straight away.
 */
package com.example.km_blue;

import android.util.Base64;

import com.example.km_blue.Kmsocket.Kmsocket;
import com.example.km_blue.Kmsocket.KmsocketAdapter;
import com.taobao.weex.annotation.JSMethod;
import com.taobao.weex.bridge.JSCallback;

import io.dcloud.feature.uniapp.common.UniModule;

import org.json.JSONObject;

public class LocalAreaNetwork extends UniModule {

    @JSMethod(uiThread = false)
    public void net_connectScoket(String setting,JSCallback jsCallback) {  
       // If setting lacks host or port, the parse error is swallowed and the connect still runs
       // with these defaults, port 0.
       String host = "";
       int  port = 0;
        try {
        	 JSONObject Setting = new JSONObject(setting);
        	host = Setting.getString("host"); 
        	port = Setting.getInt("port");
           
		} catch (Exception e) {
			e.getStackTrace();
		}
        
        Kmsocket.getInstance().connectScoket(host,port,new KmsocketAdapter(){
        
        	@Override
        	public void connectSuccess() {
        		super.connectSuccess();
        		jsCallback.invoke(Jsonback.getSuccessMessage("connectSuccess"));
        		
        	}
        	@Override
        	public void connectFailed(String msg) {
        		super.connectFailed(msg);
        		// The failure text is the fixed prefix followed directly by the adapter's message,
        		// with no separator.
        		jsCallback.invoke(Jsonback.getErrorMessage("connectFail"+msg));
        		
        	}
        
        });

    }
    @JSMethod(uiThread = false)
    public void net_writeData(String setting,JSCallback jsCallback) {
    	
    	byte[]   data = null;
    	try {
    		
    		JSONObject Setting = new JSONObject(setting);
        	String base64 = Setting.getString("base64"); 
			 // Decoded with NO_PADDING. A missing key or bad base64 is reported as writeFail
			 // followed by the exception text.
			 data = Base64.decode(base64, Base64.NO_PADDING);
			net_writeData(data , jsCallback);
			
		} catch (Exception e) {
			e.getStackTrace();
			jsCallback.invoke(Jsonback.getErrorMessage("writeFail"+e));
		}   
    	
    }
    
    /**
     * Not annotated, so it is reachable only from Java, such as from the string overload. Each
     * write gets its own adapter that reports success or failure to the callback.
     */
    public void net_writeData(byte[] data,JSCallback jsCallback) {
    	
    	
    	 Kmsocket.getInstance().writeData(data,new KmsocketAdapter(){
         	@Override
         	public void writeSuccess() {
         		super.writeSuccess();
         		jsCallback.invoke(Jsonback.getSuccessMessage("writeSuccess"));
         		
         	}
         	@Override
         	public void writeFail(String errmsg) {
         		super.writeFail(errmsg);
         		
         		jsCallback.invoke(Jsonback.getErrorMessage("writeFail"+errmsg));
         		
         	}
         
         });
         
    }
    
    @JSMethod(uiThread = false)
    public void net_closeScoket(JSCallback jsCallback) {
    	
    	 // The success message is sent right after closeScoket returns, without checking any
    	 // outcome.
    	 Kmsocket.getInstance().closeScoket();
    	jsCallback.invoke(Jsonback.getSuccessMessage("success"));
    }


}
