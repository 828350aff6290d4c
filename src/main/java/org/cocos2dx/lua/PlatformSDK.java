/*
 * Carries out the platform actions LuaJavaBridge dispatches from Lua. It reports back through
 * LuaJavaBridge.pushPlatformFunc as "|"-separated strings whose first field names the event:
 * onInit, onChangeAccount, onPay or onLoginZk. initToLua sends device and build details once a Lua
 * listener is set, and onLogin builds the auth JSON and target URL for Lua. Role and zone details
 * from submitExtendData are kept in static fields, and mShowExit stops a second exit dialog from
 * opening over one already shown.
 */
package org.cocos2dx.lua;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import com.quavovel.mir.R;

import billing.BillingService;

import org.json.JSONException;
import org.json.JSONObject;

public class PlatformSDK
{
	private static String TAG = "Legend";

	private static String mRoleId;
	private static String mRoleName;
	private static String mRoleLevel;
	private static String mZoneId;
	private static String mZoneName;
	private static boolean mShowExit = false;
	
	public static void initToLua(Activity pActivity)
    {
		Log.d(TAG, "=========>initToLua");

		String sku = pActivity.getString(R.string.app_sku);
		String platform_name = pActivity.getString(R.string.platform_name);
        String sPlatform_id = pActivity.getString(R.string.platform_id);
        // parseInt throws NumberFormatException if the resource is not numeric, and that is not
        // caught here. When the value is 9999, the id sent to Lua is read from the manifest
        // meta-data key platform_id. If the package lookup fails, the resource value is kept.
        int platform_id = Integer.parseInt(sPlatform_id);
        if (platform_id == 9999) {
            try{
                ApplicationInfo info = pActivity.getPackageManager().getApplicationInfo(pActivity.getPackageName(), PackageManager.GET_META_DATA);
                sPlatform_id = info.metaData.getString("platform_id");
            }catch(PackageManager.NameNotFoundException e){
                e.printStackTrace();
            }
        }
                
        // Field order for Lua is onInit, platform name, platform id, sku, OS release,
        // manufacturer, getUUID value, model and login URL. A value containing "|" would shift
        // every later field.
        StringBuilder argString = new StringBuilder();
        argString.append("onInit");
        argString.append("|");
        argString.append(platform_name);
        argString.append("|");
        argString.append(sPlatform_id);
        argString.append("|");
        argString.append(sku);
        argString.append("|");
        argString.append(Build.VERSION.RELEASE);
        argString.append("|");
        argString.append(Build.MANUFACTURER);
        argString.append("|");
        argString.append(YileUtil.getUUID(AppActivity.instance));
        argString.append("|");
        argString.append(Build.MODEL);
        argString.append("|");
        argString.append(pActivity.getString(R.string.userlogin_url));
                        
        LuaJavaBridge.pushPlatformFunc(argString.toString());  

		initSDK(pActivity);
    }

    public static void reloginSDK(Activity pActivity)
    {
    	// No SDK call is made; Lua is only told to change account, with the flag true.
    	LuaJavaBridge.pushPlatformFunc("onChangeAccount|true");
    }

	public static void initSDK(Activity pActivity)
	{	
	}

	public static void loginSDK(Activity pActivity)
	{
		// Posting makes startSDKLogin run on the UI thread whatever thread calls this. From
		// callPlatformFunc it is already on the UI thread, so it runs at once.
		pActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				LoginStateManager.getInstance().startSDKLogin();
			}
		});
	}

	/**
	 * The order goes to the platform's billing service; Lua gets "onPay|goods name|paid" or
	 * "onPay|goods name|unpaid".
	 */
	public static void payForVcoin(Activity pActivity, String goodsName, int goodsPrice, int goodsNumber)
	{
		// The boolean returned by pay alone decides whether Lua sees paid or unpaid.
		boolean paid = BillingService.pay(goodsName, goodsPrice, goodsNumber);
		LuaJavaBridge.pushPlatformFunc("onPay|" + goodsName + "|" + (paid ? "paid" : "unpaid"));
	}

	public static void submitExtendData(Activity pActivity,
		String subType,
		String roleId,
		String roleName,
		String roleLevel,
		String zoneId,
		String zoneName,
		String roleGender,
		String roleJob,
		String roleVip
	)
	{

		// Each call overwrites the role and zone stored by the previous one; subType, gender, job
		// and vip are not stored.
		mRoleId = roleId;
		mRoleName = roleName;
		mRoleLevel = roleLevel;
		mZoneId = zoneId;
		mZoneName = zoneName;
	}

	public static void showAlert(Activity pActivity, String msg, int time)
	{
	    YileUtil.showToast(pActivity, msg, time);
	}

	public static void showExit(final Activity pActivity, final boolean forExit)
	{
    	// While a dialog opened here is still up, further calls return without building another.
    	if(mShowExit)
    		return;

		AlertDialog.Builder builder = new AlertDialog.Builder(pActivity);
		builder.setTitle("退出游戏");
		builder.setMessage("真的要狠心退出游戏吗？");
		// The positive button only closes the dialog, and the dismiss listener below then clears
		// mShowExit.
		builder.setPositiveButton("再玩一会", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		builder.setNegativeButton("狠心退出", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

				// The flag is cleared before the activity finishes and System.exit(0) ends the
				// process.
				mShowExit = false;
            	pActivity.finish();
				System.exit(0);
            }
		});
		builder.setCancelable(true);
		// Whichever way the dialog closes, the next showExit may show it again.
		builder.setOnDismissListener(dialog -> mShowExit = false);
		mShowExit = true;
		builder.show();
	}

	public static void onLogin(String name,String token){

		// Uses AppActivity.instance rather than a passed activity. It is reached from the
		// testlogin branch with the account as both name and token.
		Activity pActivity = AppActivity.instance;

		try {
		    String dist = pActivity.getString(R.string.platform_id);
            String center_url = pActivity.getString(R.string.userlogin_url);

		    // The suffix is joined to the resource URL with no separator, so userlogin_url must
		    // already end with whatever separator the path needs.
		    String url = center_url + "playerAuth";

            // 测试渠道 888 使用测试认证接口
            if(dist.equals("888")){
                url=center_url+"playerAuthTest";
            }

            JSONObject json = new JSONObject();
            json.put("deviceOs",Build.VERSION.RELEASE);
            json.put("deviceVender",Build.MANUFACTURER);
            json.put("deviceId",YileUtil.getUUID(pActivity));
            json.put("deviceType",Build.MODEL);
            json.put("token",token);
            json.put("accountId",name);
            json.put("sku",pActivity.getString(R.string.app_sku));
            // Both are read from stored key-value entries and default to "0" when absent.
            json.put("serverVersion", YileUtil.getStringForKey(pActivity,"serverVersion","0"));
            json.put("anncVersion", YileUtil.getStringForKey(pActivity,"anncVersion","0"));
            json.put("dist",dist);
            json.put("versionCode",YileUtil.getVersionCode(pActivity));
            json.put("version",YileUtil.getVersion(pActivity));

            json.put("centerurl",pActivity.getString(R.string.userlogin_url));
            
            // Lua receives the request body and the target URL as onLoginZk, json, url. No request
            // is sent from Java here.
            StringBuilder argString = new StringBuilder();
            argString.append("onLoginZk");
            argString.append("|");
            argString.append(json.toString());
            argString.append("|");
            argString.append(url);

            LuaJavaBridge.pushPlatformFunc(argString.toString());  
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }

}
