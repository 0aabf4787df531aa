/*
 * Puts Tencent QQ login and Unipay payment behind SDKDelegate. initSDK creates the QQAuth and
 * Tencent instances and binds the Unipay service. accountLogin starts a QQ login, and its listener
 * gathers openid, tokens and pf values, keeps the payment credentials and reports success to
 * MainEventHandler. recharge sends a coin purchase using those credentials. Unipay results arrive
 * on a binder callback, are kept in retCode and passed to a Handler that shows them, rebinds on -2
 * and reports success on 0. initSDK must run first, because the other methods use the objects it
 * creates.
 */
package com.dx.sdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.Log;
import android.widget.Toast;

import com.dx.xtol.R;
import com.dx.xtol.event.MainEventHandler;
import com.tencent.connect.UserInfo;
import com.tencent.connect.auth.QQAuth;
import com.tencent.stat.StatService;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;
import com.tencent.unipay.plugsdk.IUnipayServiceCallBack;
import com.tencent.unipay.plugsdk.UnipayPlugAPI;

import java.io.ByteArrayOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class YingYongBaoSDK implements SDKDelegate {

    /**
     * Serves as the context for every SDK call, toast and resource lookup.
     */
    private final Activity mainActivity;
    /**
     * App申请的APP_ID
     */
    public  static  String mAppid;

    /**
     * Stays null until initSDK calls initPayParam, so recharge and releaseSDK depend on that call
     * having happened.
     */
    private UnipayPlugAPI unipayAPI = null;
    /**
     * Holds the last Unipay result code; the binder callback writes it and handler reads it. -100
     * is only the value before any callback arrives.
     */
    private int retCode = -100;
    public static QQAuth mQQAuth;
    private Tencent mTencent;
    private UserInfo mInfo;
    /**
     * game_userId and game_amount are kept by recharge so that the handler can report the same
     * user and amount when payment succeeds.
     */
    public static String game_userId;
    public static int game_amount;

    /**
     * These payment credentials are filled by setPayParams from the login response; until then
     * recharge passes empty strings.
     */
    private String userId = "";
    private String userKey = "";
    private String sessionId = "";
    private String sessionType = "";
    private String zoneId = "";
    private String pf = "";
    private String pfKey = "";
    private String acctType = "";
    private int resId = 0;
    private byte[] appResData = null;

    public YingYongBaoSDK(Activity mainActivity) {
        this.mainActivity = mainActivity;
    }

    // =================================== 接收Unipay回调接口 ===================================
    IUnipayServiceCallBack.Stub unipayStubCallBack = new IUnipayServiceCallBack.Stub() {


        @Override
        public void UnipayNeedLogin() throws RemoteException {
            Log.i("UnipayPlugAPI", "UnipayNeedLogin");
            // When Unipay asks for a login, the whole QQ login flow runs again, and that flow
            // refreshes the payment credentials.
            accountLogin();
        }

        @Override
        public void UnipayCallBack(int resultCode, int payChannel, int payState, int providerState, int saveNum, String resultMsg, String extendInfo) throws RemoteException {
            Log.i("UnipayPlugAPI",
                    "UnipayCallBack \n\nresultCode = " + resultCode
                            + "\npayChannel = " + payChannel + "\npayState = " + payState
                            + "\nproviderState = " + providerState);

            // The callback runs on a binder thread, so the code is stored first and an empty
            // message moves the toast, rebinding and notification onto the handler's thread.
            retCode = resultCode;
            handler.sendEmptyMessage(0);

        }

    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs this object.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            Toast.makeText(mainActivity, "call back retCode="
                    + retCode, Toast.LENGTH_SHORT).show();

            // 返回-2时重新绑定支付服务
            if(retCode == -2 ) {
                unipayAPI.bindUnipayService();
            }

            // 仅在支付成功时通知
            if (retCode == 0) {
                MainEventHandler.NotifyPaySuccess(game_userId, game_amount);
            }
        }
    };


    /**
     * Copies openid, pay_token, pf and pfkey from the response and fixes the rest. getString
     * throws on a missing key, so fields assigned before that key are updated and the later ones
     * keep their old values.
     */
    private void setPayParams(JSONObject values) {
        try {
            userId = values.getString("openid");
            userKey = values.getString("pay_token");
            sessionId = "openid";// 固定
            sessionType = "kp_actoken"; // 固定
            zoneId = "1";// 固定值
            pf = values.getString("pf");
            pfKey = values.getString("pfkey");
            acctType = "common";
        } catch ( JSONException e  ) {
            e.printStackTrace();
        }
    }

    @Override
    public void initSDK() {
        // mAppid must be set before both createInstance calls, which take it as their id.
        mAppid = AppConstants.APP_ID;
        mQQAuth = QQAuth.createInstance(mAppid, mainActivity);
        mTencent = Tencent.createInstance(mAppid, mainActivity);

        StatService.trackCustomEvent(mainActivity, "onCreate", "");

        initPayParam();


    }

    @Override
    public void releaseSDK() {
        unipayAPI.unbindUnipayService();
    }

    @Override
    public void accountLogin() {
            // Logs out first, so every call starts a fresh login.
            mQQAuth.logout(mainActivity);
            IUiListener listener = new LoginUiListener();
            mTencent.login(mainActivity, "all", listener);
    }

    /**
     * Each login attempt gets one instance. Its fields outlive the first response, so a later
     * user-info response can add to them.
     */
    private class LoginUiListener implements IUiListener {
        String nickname=null;
        String openId=null;
        String access_token=null;
        String pf=null;
        String pfkey=null;
        String pay_token=null;

        @Override
        public void onComplete(Object response) {
            // The response is assumed to be a JSONObject; any other type throws
            // ClassCastException.
            doComplete((JSONObject)response);
        }

        protected void doComplete(JSONObject values) {
            try
            {
                // A key is read only when it is present, so values from an earlier response
                // survive. For example, a login reply with openid and access_token but no nickname
                // triggers the user-info request, and that reply supplies the nickname while the
                // earlier openid is kept.
                if(values.has("nickname"))
                    nickname=values.getString("nickname");
                if(values.has("openid"))
                    openId=values.getString("openid");
                if(values.has("access_token"))
                    access_token=values.getString("access_token");
                if(values.has("pf"))
                    pf=values.getString("pf");
                if(values.has("pfkey"))
                    pfkey=values.getString("pfkey");
                if(values.has("pay_token"))
                    pay_token=values.getString("pay_token");
                System.out.println("---LoginUiListener doComplete---|"+nickname+"|"+openId+"|"+pf);
                if(openId!=null&&access_token!=null) {
                    if(nickname!=null) {
                        // Values that are absent are joined as the text "null", for example
                        // "tok|pfv|null|key".
                        String params = access_token + "|" + pf + "|" + pay_token + "|" + pfkey;
                        MainEventHandler.NotifyLoginSuccess(nickname, openId, params);
                    }else {
                        // 没有昵称时再拉取用户信息，结果回到本监听器
                        mInfo = new UserInfo(mainActivity, mQQAuth.getQQToken());
                        mInfo.getUserInfo(this);
                        // This branch is the only place that stores the payment credentials. The
                        // user-info reply carries a nickname, so it does not reach this branch
                        // again.
                        setPayParams(values);
                    }
                }
            } catch (JSONException e){
                e.printStackTrace();
            }
        }

        @Override
        public void onError(UiError e) {
            // Both error and cancel restart the login straight away, so the login keeps repeating
            // until it completes.
            Util.dismissDialog();
            accountLogin();
        }

        @Override
        public void onCancel() {
            Util.dismissDialog();
            accountLogin();
        }
    }

    @Override
    public void recharge(String puserId, int amount) {
        game_userId = puserId;
        game_amount = amount;
        unipayAPI.setEnv("release");

        unipayAPI.setOfferId(AppConstants.APP_ID);

        unipayAPI.setLogEnable(true);

        // The icon is re-encoded as a PNG at quality 100, and Unipay receives it as raw bytes.
        resId = R.drawable.sample_yuanbao;
        Bitmap bmp = BitmapFactory.decodeResource(mainActivity.getResources(), resId);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
        appResData = baos.toByteArray();

        try {
            // The amount is sent as ten times its value in text, for example 6 becomes "60".
            unipayAPI.SaveGameCoinsWithNum(userId, userKey, sessionId, sessionType,
                    zoneId, pf, pfKey, acctType, String.valueOf(amount*10), false, appResData);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public  void initPayParam(){
        // The callback is set before binding, so results produced once the service is bound reach
        // unipayStubCallBack.
        unipayAPI = new UnipayPlugAPI(mainActivity);
        unipayAPI.setCallBack(unipayStubCallBack);
        unipayAPI.bindUnipayService();
    }
}
