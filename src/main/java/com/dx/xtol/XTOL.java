/*
 * Runs the game's single Android activity: it loads the native game library, lays a RelativeLayout
 * over the game view for a web view and screen-filler bars, and passes login, payment, text-input
 * and download requests through a main-thread Handler to an SDK delegate and dialogs. In onCreate
 * the SDK delegate and handler are set up before the files check, SDK init and alarm scheduling
 * that use them. Daily alarms at 12:00 and 18:00 are cancelled and set again on each start. Device
 * details are returned as UTF-8 byte arrays, or null when unavailable.
 */
package com.dx.xtol;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dx.sdk.Payment;
import com.dx.sdk.SDKDelegate;
import com.dx.sdk.YingYongBaoSDK;
import com.dx.util.Logger;
import com.dx.xtol.dialog.DownloadDialog;
import com.dx.xtol.dialog.EditTextDialog;
import com.dx.xtol.event.MainEventHandler;

import java.io.File;
import java.util.Calendar;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxHandler;

public class XTOL extends Cocos2dxActivity implements Handler.Callback {
	/**
	 * Download type codes; showDownloadView passes one unchanged to DownloadDialog in the
	 * message's arg1.
	 */
	public static final int DWL_NONE = 0;

	public static final int DWL_ALL_RES = 1;
	public static final int DWL_UPDATE_APK = 2;
	public static final int DWL_INCREASE_UPDATE = 3;
	public static final int DWL_SOUND = 4;

	/**
	 * Message codes sent to mGameHandler and dispatched in handleMessage; each must stay distinct.
	 */
	private static final int HANDLER_SHOW_EDITBOX_DIALOG = 1;
	private static final int HANDLER_SHOW_DOWNLOAD_DIALOG = 2;
	private static final int HANDLER_SHOW_LOGIN_VIEW = 3;
	private static final int HANDLER_SHOW_PAY_VIEW = 4;
	private static final int HANDLER_START_NOTIFY = 5;
	
	/**
	 * Created on first use by showToast and reused afterwards.
	 */
	private Toast mToast = null;
	/**
	 * Set in onCreate and read by the static getters, so it is null until the activity has been
	 * created.
	 */
	public static Activity actInstance;
	private static final String Benson = "Benson";
    /**
     * Root for views added over the game view: the web view from showWebView and the bars from
     * fixSceenSpace.
     */
    private RelativeLayout m_MainLayout;
    WebView m_webView;
    /**
     * Built in onCreate, which runs on the main thread, so its messages are handled on the main
     * thread with this activity as callback.
     */
    Handler mGameHandler;
	
    static {
		 // Runs once when the class loads, before any native method such as closeSubLayer can be
		 // called.
		 System.loadLibrary("game");
	}

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    Log.d(Benson, "[XTOL] android platform onCreate!");
    super.onCreate(savedInstanceState);
    actInstance = this;
    // The delegate and handler must exist before anything below that uses them: initSDK, the
    // delayed message and handleMessage.
    sdkDelegate = new YingYongBaoSDK(this);
    mGameHandler = new Handler(this);

    m_MainLayout = new RelativeLayout(actInstance);
    // Added on top of the content the superclass has already set, filling the whole window.
    this.addContentView(m_MainLayout, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT));
    
    checkFilesPath();

    sdkDelegate.initSDK();
    cancelTimeNotify();
    // The alarms are set again one second later through the handler, after cancelTimeNotify has
    // removed any already set.
    mGameHandler.sendEmptyMessageDelayed(HANDLER_START_NOTIFY, 1000);
  }

  @Override
  protected void onPause() {
    Log.d(Benson, "[XTOL] onPause");
    super.onPause();
  }

  @Override
  protected void onResume() {
    Log.d(Benson, "[XTOL] onResume");
    super.onResume();
  }

  @Override
  protected void onStop() {
    Log.d(Benson, "[XTOL] onStop");
    super.onStop();
  }
  
  @Override
  protected void onDestroy() {
	Log.d(Benson, "[XTOL] onDestroy");
	super.onDestroy();
	// The SDK is released after the superclass has torn the activity down.
	sdkDelegate.releaseSDK();
  }
    
  /**
   * Back is always consumed here. It closes an open native sub-layer if there is one; otherwise it
   * asks to confirm exit. Other keys go to the superclass.
   */
  public boolean onKeyUp(int keyCode, KeyEvent event) {
		boolean hasProcessed = false;        	
	    switch (keyCode) {
	    	case KeyEvent.KEYCODE_BACK:
	    		if(closeSubLayer()) {
	    			Logger.debug(Benson, "[XTOL] onKeyUp closeSubLayer ~~");
	    		}
	    		else {
	    			// The id is ignored by onCreateDialog, so every call shows the same
	    			// confirm-exit dialog, which the Activity creates once and then reuses.
	    			showDialog(0);
	    		}
	    		hasProcessed = true;
	    		break;
	    	default:
	    		hasProcessed = super.onKeyUp(keyCode, event);
	    		break;
	    }
	    return hasProcessed;
	}
  
  @Override
	protected Dialog onCreateDialog(int id){
		return new AlertDialog.Builder(this).setTitle("提示")
		.setMessage("是否要退出游戏?")
		.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton){
							// Finishing alone would leave the process and its native game state
							// alive, so the process is also killed.
							finish();
							android.os.Process.killProcess(android.os.Process.myPid());
						}
					}).setNegativeButton(android.R.string.cancel,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
						}
					}).create();
	}
  
	/**
	 * Implemented in the "game" library; its return value decides which branch onKeyUp takes.
	 */
	public native boolean closeSubLayer();

	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    Log.d(Benson, "[XTOL] onConfigurationChanged, keyboard : " + newConfig.keyboard);
	}

  public static Activity getActivity() {
	    return actInstance;
	}

  /**
   * Returns the same instance as getActivity, typed as Object.
   */
  public static Object getJavaActivity() {
	    return actInstance;
	}

  //Width：水平方向上的长度 Height：竖直方向上的宽度
  public void showWebView(final int x, final int y, final int width, final int height) {
	  // The view work is posted to the UI thread, so it runs there whichever thread calls this
	  // method.
	  runOnUiThread(new Runnable(){

	            @Override
	            public void run() {
			m_webView=new WebView(actInstance);
			m_MainLayout.addView(m_webView);

			// addView with no params gives the child RelativeLayout params, so this cast holds. x
			// and y become margins from the layout's top-left corner.
			RelativeLayout.LayoutParams webViewParams = (RelativeLayout.LayoutParams)m_webView.getLayoutParams();//取控件m_webView当前的布局参数
			webViewParams.leftMargin = x;
			webViewParams.topMargin = y;
			webViewParams.width = width;
			webViewParams.height = height;
			m_webView.setLayoutParams(webViewParams);
		    
          	// Each page load fetches from the network and skips the cache.
          	m_webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
          	m_webView.getSettings().setAppCacheEnabled(false);
          	m_webView.setWebViewClient(new WebViewClient(){
                  public boolean shouldOverrideUrlLoading(WebView view, String url){
                  // Returning false makes links load inside this WebView instead of being handed
                  // to another app.
                  return false;
                  }
              });
            }
          });
  }
  
  //加载URL地址
  public void updateURL(final String url) {
      runOnUiThread(new Runnable(){

          @Override
          public void run() {
              // Uses the web view that showWebView created, so that method must run first.
              m_webView.loadUrl(url);
          }
      });
  }

  //删除WebView
  public void removeWebView() {
      runOnUiThread(new Runnable(){

          @Override
          public void run() {
              // The view is detached before destroy so the layout no longer holds a destroyed
              // WebView.
              m_MainLayout.removeView(m_webView);
    	      m_webView.destroy();
          }
      });
  }
  
  public void showLoginView() {
	  // Like the other show methods, this only queues a message; the work happens later in
	  // handleMessage on the main thread.
	  Message msg = new Message();
	  msg.what = HANDLER_SHOW_LOGIN_VIEW;
	  mGameHandler.sendMessage(msg);
  }
  
  public void showPayView(String userId, int amount) {
	  Message msg = new Message();
	  msg.what = HANDLER_SHOW_PAY_VIEW;
	  msg.obj = new Payment(userId, amount);
	  mGameHandler.sendMessage(msg);
  }
  
  public void showEditTextDialog(String pTitle, String pContent, int pInputMode, int pInputFlag, int pReturnType, int pMaxLength){
		Message msg = new Message();
		msg.what = HANDLER_SHOW_EDITBOX_DIALOG;
		msg.obj = new Cocos2dxHandler.EditBoxMessage(pTitle, pContent, pInputMode, pInputFlag, pReturnType, pMaxLength);
		mGameHandler.sendMessage(msg);
  }
  
  public void showDownloadView(String fileListURL, String retFilePath, int dType) {
	  Message msg = new Message();
	  msg.what = HANDLER_SHOW_DOWNLOAD_DIALOG;
	  // Both strings travel in one object, joined by "|"; DownloadDialog receives the joined
	  // string.
	  msg.obj = fileListURL + "|" + retFilePath;
	  msg.arg1 = dType;
	  mGameHandler.sendMessage(msg);
  }
  
  /**
   * Returning false lets Handler also call its own handleMessage, which does nothing here, since
   * the handler is not subclassed.
   */
  public boolean handleMessage(Message msg) {
	  switch (msg.what) {
	  case HANDLER_SHOW_DOWNLOAD_DIALOG:
		  new DownloadDialog(this, (String)msg.obj, msg.arg1).show();
		  break;
      case HANDLER_SHOW_EDITBOX_DIALOG:
    	  showEditTextDialog((Cocos2dxHandler.EditBoxMessage) msg.obj);
    	  break;
      case HANDLER_SHOW_LOGIN_VIEW:
    	  sdkDelegate.accountLogin();
    	  break;
      case HANDLER_SHOW_PAY_VIEW:
    	  Payment p = (Payment) msg.obj;
    	  // The Payment built in showPayView is unpacked and charged through the SDK delegate.
    	  sdkDelegate.recharge(p.getUserId(), p.getAmount());
    	  break;
      case HANDLER_START_NOTIFY:
    	  startTimeNotify();
    	  break;
	  }
	  return false;
  }
  
  /**
   * Reusing one Toast means new text replaces the one already showing instead of queuing behind
   * it.
   */
  public void showToast(String content) {
		if (mToast == null)
			mToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

		mToast.setText(content);
		mToast.show();
  }
  
  public void showEditTextDialog(Cocos2dxHandler.EditBoxMessage eBoxMsg) {
	  new EditTextDialog(this, eBoxMsg.title, eBoxMsg.content, eBoxMsg.inputMode, eBoxMsg.inputFlag, eBoxMsg.returnType, eBoxMsg.maxLength).show();
  }
  
  public void checkFilesPath() {
	  // list() returns null if the files directory cannot be read, and an empty array if it holds
	  // no files; both end the method.
	  File file = getContext().getFilesDir();
	  String[] fileList = file.list();
	  if(fileList == null || fileList.length<=0){
          return;
      }
      for (int i = 0; i < fileList.length; i++) {
          // Only the first file with this exact name matters, and the path reported is the
          // directory's, not the file's.
          if(fileList[i].equals("fileLookup.plist")){
              MainEventHandler.NotifyUpdateFilePath(file.getPath());
              break;
          }
      }
  }
  
  /**
   * Fills the space above and below content of the given height with two equal bars. For example,
   * screenHeight 1080 and height 960 give fixH = 60, so each bar is 60 px high. If height is at
   * least the screen height, nothing is added. x, y and width are only logged.
   */
  public void fixSceenSpace(final int x, final int y, final int width, final int height) {
	  runOnUiThread(new Runnable(){

          @Override
          public void run() {
        	    int screenWidth = getResources().getDisplayMetrics().widthPixels;
        	    int screenHeight = getResources().getDisplayMetrics().heightPixels;
        	    Log.d(Benson, "[XTOL] fixSceenSpace x:" + x + ", y:" + y + ", width:" + width + ", height:" + height + ", screenWidth:" + screenWidth + ", screenHeight:" + screenHeight);		
    	    	int fixH = (screenHeight - height) / 2;
    	    	if(fixH > 0) {
    	    		// Each bar spans the full width, is pinned to the top or bottom edge, and
    	    		// stretches its image with FIT_XY. It is not focusable, so it never takes key
    	    		// focus from the game view.
    	    		ImageView top = new ImageView(XTOL.this);
                    m_MainLayout.addView(top);
                    top.setImageResource(R.drawable.space);
                    RelativeLayout.LayoutParams topParams = (RelativeLayout.LayoutParams) top.getLayoutParams();
                    topParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    topParams.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                    topParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    topParams.height = fixH;
                    top.setLayoutParams(topParams);
                    top.setScaleType(ImageView.ScaleType.FIT_XY);
                    top.setFocusable(false);
                    
                    ImageView bottom = new ImageView(XTOL.this);
                    m_MainLayout.addView(bottom);
                    bottom.setImageResource(R.drawable.space);
                    RelativeLayout.LayoutParams bottomParams = (RelativeLayout.LayoutParams) bottom.getLayoutParams();
                    bottomParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                    bottomParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
                    bottomParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
                    bottomParams.height = fixH;
                    bottom.setLayoutParams(bottomParams);
                    bottom.setScaleType(ImageView.ScaleType.FIT_XY);
                    bottom.setFocusable(false);
    	    	}
          }
      });
  }
  
  /**
   * Created in onCreate, so it is set before any message reaches handleMessage and before
   * onDestroy releases it.
   */
  private SDKDelegate sdkDelegate;
  
  public void startTimeNotify() {
	  AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
      Intent intent = new Intent(NOTIFY_ACTION);
      PendingIntent pi = PendingIntent.getBroadcast(this, NOTIFY_CODE, intent, PendingIntent.FLAG_UPDATE_CURRENT);
      long curTime = System.currentTimeMillis();
      Calendar cal = Calendar.getInstance();
      cal.setTimeInMillis(curTime);
      // From 12 o'clock on, the noon alarm moves to the next day, and from 18 o'clock on the evening
      // one, as a time already passed would fire at once. The 12:00 and 18:00 times each have
      // their own PendingIntent (request codes NOTIFY_CODE and NOTIFY_CODE + 1), as AlarmManager
      // replaces an alarm set again with the same one, and repeat daily, every 86,400,000 ms.
      if(cal.get(Calendar.HOUR_OF_DAY) >= 12)
      {
          cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
      }
      cal.set(Calendar.HOUR_OF_DAY, 12);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi);
      // The noon step moved cal, so it is reset to the current time before the evening time is
      // worked out. Otherwise the 18:00 date could gain a second day.
      cal.setTimeInMillis(curTime);
      if(cal.get(Calendar.HOUR_OF_DAY) >= 18)
      {
          cal.set(Calendar.DAY_OF_YEAR, cal.get(Calendar.DAY_OF_YEAR) + 1);
      }
      cal.set(Calendar.HOUR_OF_DAY, 18);
      cal.set(Calendar.MINUTE, 0);
      cal.set(Calendar.SECOND, 0);
      cal.set(Calendar.MILLISECOND, 0);
      am.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_DAY,
              PendingIntent.getBroadcast(this, NOTIFY_CODE + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT));
  }

  public void cancelTimeNotify() {
      AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE);
      Intent intent = new Intent(NOTIFY_ACTION);
      // The action and request codes match those in startTimeNotify, so these refer to the same
      // PendingIntents the alarms were set with.
      PendingIntent sender = PendingIntent.getBroadcast(this, NOTIFY_CODE, intent, PendingIntent.FLAG_CANCEL_CURRENT);
      am.cancel(sender);
      am.cancel(PendingIntent.getBroadcast(this, NOTIFY_CODE + 1, intent, PendingIntent.FLAG_CANCEL_CURRENT));
  }
  
  public byte[] getPhoneIMEI() {
      TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // Returns null if the device ID is null or empty.
      String imei = tm.getDeviceId();
      byte[] data = null;
      if(imei != null && imei.length() > 0)
      {
          try
          {
              data = imei.getBytes("UTF-8");
          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }

      return data;
  }
  
  public byte[] getPhoneNumber() {
      TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
      // Only null is checked here, so an empty line number gives a zero-length array, not null.
      String phoneNumber = tm.getLine1Number();
      byte[] data = null;
      if(phoneNumber != null)
      {
          try
          {
              data = phoneNumber.getBytes("UTF-8");
          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }

      return data;
  }
  
  public byte[] getPhoneModel() {
      byte[] data = null;
      try {
          // Built from build constants, so it always has a value. The catch only covers the
          // checked exception that getBytes with a charset name declares.
          String info = Build.BRAND + "-" + Build.MODEL;
          data = info.getBytes("UTF-8");
      } catch (Exception e) {
          e.printStackTrace();
      }
      return data;
  }
  
  public byte[] getPhoneMac() {
      WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
      // A missing WifiManager or connection info gives null, as does a null MAC address.
      WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
      String macAddress = null;
      if (null != info)
      {
          macAddress = info.getMacAddress();
      }
      byte[] data = null;
      if(macAddress != null)
      {
          try
          {
              data = macAddress.getBytes("UTF-8");
          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }

      return data;
  }
  
  public byte[] getPhoneIP() {
      WifiManager wifiMgr = (WifiManager) getSystemService(WIFI_SERVICE);
      WifiInfo info = (null == wifiMgr ? null : wifiMgr.getConnectionInfo());
      // Zero stands for no address, so a zero IP, or no connection info, returns null.
      int ip = 0;
      if (null != info)
      {
          ip = info.getIpAddress();
      }
      String ipAddress = null;
      if (ip != 0)
      {
          ipAddress = (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "."
                  + ((ip >> 16) & 0xFF) + "."
                  + (ip >> 24 & 0xFF);
      }
      byte[] data = null;
      if(ipAddress != null)
      {
          try
          {
              data = ipAddress.getBytes("UTF-8");
          }
          catch (Exception e)
          {
              e.printStackTrace();
          }
      }

      return data;
  }
  
  /**
   * Shared by startTimeNotify and cancelTimeNotify. NOTIFY_CODE and NOTIFY_CODE + 1 are the
   * request codes of the noon and evening alarms.
   */
  private static final String NOTIFY_ACTION = "com.dx.xtol.ntaction";
  public static final int NOTIFY_CODE = 1122;
}
