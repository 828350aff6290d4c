/*
 * Connects the Lua game layer with Android platform code in both directions. Lua calls the static
 * methods here, and callPlatformFunc takes a JSON string whose "func" field picks a PlatformSDK
 * action to run on the UI thread. Results go back through pushPlatformFunc, which runs a Lua
 * function on the GL thread using the handle stored by setPlatfromListener. Most methods guard on
 * mContext and return early, or return a default, when it is null.
 */
package org.cocos2dx.lua;

import android.util.DisplayMetrics;
import android.util.Log;

import com.quavovel.mir.R;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class LuaJavaBridge
{
    private static String TAG = "Legend";
    /**
     * Read once from AppActivity.getContext() when the class is first loaded, and nothing in this
     * class reassigns it. If the class loads before that context exists, every guarded method
     * below stays a no-op.
     */
    private static Cocos2dxActivity mContext = (Cocos2dxActivity)AppActivity.getContext();
    /**
     * Lua function handle set by setPlatfromListener. While it is 0, pushPlatformFunc drops its
     * messages.
     */
    private static int platformListener = 0;
    public static void callPlatformFunc(String dict)
    {
		Log.d(TAG, "---callPlatformFunc--");
        if (mContext == null) return;

        // Parsing and the read of "func" happen on the calling thread. A malformed string or a
        // missing func key is caught below, and nothing is posted to the UI thread.
        try {
			final JSONObject jsonObject = new JSONObject(dict);
			final String func = jsonObject.getString("func");
			// The JSONObject is final so the runnable can read the other fields later on the UI
			// thread. A func value that matches no branch does nothing.
			mContext.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
				        Log.d(TAG, "---callPlatformFunc is:--->" + func);

						if(func.equals("login")){
							PlatformSDK.loginSDK(mContext);
						} else if(func.equals("testlogin")){
							// The account is passed as both name and token, so onLogin runs
							// without any SDK login.
							String account = jsonObject.optString("account");
							PlatformSDK.onLogin(account,account);

						} else if(func.equals("relogin")){
					        PlatformSDK.reloginSDK(mContext);

						} else if(func.equals("showExit")){
					        PlatformSDK.showExit(mContext, true);

						} else if(func.equals("pay")){
						    // The opt getters give "" or 0 for absent fields instead of throwing,
						    // so a pay request with missing fields still reaches payForVcoin.
						    String goodsName = jsonObject.optString("goodsname");
						    int goodsPrice = jsonObject.optInt("goodsprice");
						    int goodsNumber = jsonObject.optInt("goodsnumber");
						    PlatformSDK.payForVcoin(mContext,goodsName,goodsPrice,goodsNumber);

						} else if(func.equals("submitExtendData")){
                            // All nine keys are required. If any is missing, this inner catch logs
                            // it and submitExtendData is not called.
                            try {
                                String subType = jsonObject.getString("subType");
                                String roleId = jsonObject.getString("roleId");
                                String roleName = jsonObject.getString("roleName");
                                String roleLevel = jsonObject.getString("roleLevel");
                                String zoneId = jsonObject.getString("zoneId");
                                String zoneName = jsonObject.getString("zoneName");
                                String roleGender = jsonObject.getString("roleGender");
                                String roleJob = jsonObject.getString("roleJob");
                                String roleVip = jsonObject.getString("roleVip");

                                PlatformSDK.submitExtendData(mContext,subType, roleId,roleName,roleLevel,zoneId,zoneName,roleGender,roleJob,roleVip);
		                    } catch (JSONException e) {
                                e.printStackTrace();    
                            }

						} else if(func.equals("alert")) {
                           // Here getString and getInt throw when a key is missing, and that is
                           // caught by the outer catch inside the runnable.
                           String msg = jsonObject.getString("msg");
                           int time = jsonObject.getInt("time");
						   PlatformSDK.showAlert(mContext, msg, time);

                        } 
					} catch (Exception e) {
						Log.e(TAG, "出错了");
						e.printStackTrace();
					}
				}
	        });
		} catch (JSONException e) {
			Log.e(TAG, "Json解析错误");
			e.printStackTrace();
		}
    }
    
    /**
     * The handle is stored before initToLua runs, because initToLua pushes onInit at once. Setting
     * it afterwards would make pushPlatformFunc drop that message. This method has no mContext
     * guard.
     */
    public static void setPlatfromListener(int pID)
    {
		Log.d(TAG, "----setPlatfromListener---");
        platformListener = pID;
        PlatformSDK.initToLua(AppActivity.instance);
    }
    
    public static void pushPlatformFunc(final String dict)
    {
        if (mContext == null) return;

        // The handle is checked when the runnable runs, not when it is posted. A message queued
        // before setPlatfromListener is still delivered if the handle is set by then.
        mContext.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                if (platformListener != 0)
                {
                	Cocos2dxLuaJavaBridge.callLuaFunctionWithString(platformListener, dict);
                }
            }
        });
    }
	
	public static void openURL(String url) {
        if (mContext == null) return;

		YileUtil.openURL(mContext, url);
	}

	public static void showToast(String str, int time) {
        if (mContext == null) return;

	    YileUtil.showToast(mContext, str, time);
	}

	/**
	 * Maps a fixed set of keys to device, build or resource values; unknown keys and assets_code
	 * give "". The key must not be null, since key.equals is called on it.
	 */
	public static String getConfigString(String key) {
        if (mContext == null) return "";
		if (key.equals("system_code")) {
			return YileUtil.getUUID(mContext);
		}else if (key.equals("system_name")) {
			return YileUtil.getSystemName();
		}else if (key.equals("platform_name")) {
			return mContext.getString(R.string.platform_name);
		}else if (key.equals("platform_tag")) {
			return mContext.getString(R.string.platform_tag);
		}else if (key.equals("platform_id")) {
			return mContext.getString(R.string.platform_id);
		}else if (key.equals("app_sku")) {
			return mContext.getString(R.string.app_sku);
		}else if (key.equals("version")) {
			return YileUtil.getVersion(mContext);
		}else if (key.equals("version_code")) {
			// Concatenating with "" turns the int version code into a string.
			return YileUtil.getVersionCode(mContext) + "";
		}else if (key.equals("assets_code")) {
			return "";
		}else if(key.equals("device_size")){
		    DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            // A 1080 by 2340 pixel display gives "1080|2340".
            return dm.widthPixels + "|" + dm.heightPixels;
        }
		return "";
	}
	
	public static int getNetState() {
        if (mContext == null) return 0;
	    return YileUtil.getNetState(mContext);
	}

	public static void showActivityIndicator(String message){
        if (mContext == null) return;
	    YileUtil.showActivityIndicator(mContext, message);
	}
	public static void hideActivityIndicator(){
        if (mContext == null) return;
	    YileUtil.hideActivityIndicator(mContext);
	}

	public static String getVersion() {
        if (mContext == null) return "";
	    return YileUtil.getVersion(mContext);
	}

	public static int getVersionCode() {
        if (mContext == null) return 0;
	    return YileUtil.getVersionCode(mContext);
	}

	public static void restartApp(){
        if (mContext == null) return;
		YileUtil.restartApp(mContext);
	}
	public static void installApk(String path){
        if (mContext == null) return;
		YileUtil.installApk(mContext, path);
	}

	/**
	 * These two do not use mContext, so they still work when it is null.
	 */
	public static boolean existSDCard() {
		return YileUtil.existSDCard();
	}

	public static String getSDCardPath() {
		return YileUtil.getSDCardPath();
	}

}
