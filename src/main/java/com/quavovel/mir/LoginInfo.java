/*
 * Holds the credentials and context of one login attempt and converts them to and from a flat JSON
 * object. Instances are made through Builder, which wraps a default LoginInfo and returns that
 * same object from build. fromJson uses the same Builder and then sets the timestamp field
 * directly. Enum values are stored as their integer codes; the descriptions are written alongside
 * them but ignored when read back.
 */
package com.quavovel.mir;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginInfo {

    private String account;
    private String password;
    private String phone;
    private String smsCode;
    private String token;
    private LoginType loginType;
    private SDKType sdkType;
    private String deviceId;
    private String channelId;
    private String gameServerId;
    private long timestamp;

    /**
     * Defaults are password login, the CUSTOM SDK type and the creation time in milliseconds; all
     * string fields start as null.
     */
    public LoginInfo() {
        this.loginType = LoginType.USERNAME_PASSWORD;
        this.sdkType = SDKType.CUSTOM;
        this.timestamp = System.currentTimeMillis();
    }

    /**
     * Null strings are written as "", so after a round trip through fromJson they come back as
     * empty strings rather than null.
     */
    public String toJson() {
        try {
            JSONObject json = new JSONObject();
            json.put("account", account != null ? account : "");
            json.put("password", password != null ? password : "");
            json.put("phone", phone != null ? phone : "");
            json.put("smsCode", smsCode != null ? smsCode : "");
            json.put("token", token != null ? token : "");
            // loginType and sdkType must be non-null here, because their getters are called
            // directly.
            json.put("loginType", loginType.getCode());
            json.put("loginTypeDesc", loginType.getDesc());
            json.put("sdkType", sdkType.getCode());
            json.put("sdkTypeDesc", sdkType.getDesc());
            json.put("deviceId", deviceId != null ? deviceId : "");
            json.put("channelId", channelId != null ? channelId : "");
            json.put("gameServerId", gameServerId != null ? gameServerId : "");
            json.put("timestamp", timestamp);
            return json.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return "{}";
        }
    }

    /**
     * Every key is optional. A missing key keeps the default set by the constructor; for example,
     * with no "loginType" key the type stays USERNAME_PASSWORD.
     */
    public static LoginInfo fromJson(String json) {
        try {
            JSONObject jsonObject = new JSONObject(json);
            LoginInfo.Builder builder = new LoginInfo.Builder();

            if (jsonObject.has("account")) {
                builder.setAccount(jsonObject.getString("account"));
            }
            if (jsonObject.has("password")) {
                builder.setPassword(jsonObject.getString("password"));
            }
            if (jsonObject.has("phone")) {
                builder.setPhone(jsonObject.getString("phone"));
            }
            if (jsonObject.has("smsCode")) {
                builder.setSmsCode(jsonObject.getString("smsCode"));
            }
            if (jsonObject.has("token")) {
                builder.setToken(jsonObject.getString("token"));
            }
            if (jsonObject.has("deviceId")) {
                builder.setDeviceId(jsonObject.getString("deviceId"));
            }
            if (jsonObject.has("channelId")) {
                builder.setChannelId(jsonObject.getString("channelId"));
            }
            if (jsonObject.has("gameServerId")) {
                builder.setGameServerId(jsonObject.getString("gameServerId"));
            }
            if (jsonObject.has("loginType")) {
                int loginTypeCode = jsonObject.getInt("loginType");
                // Scans the constants for a matching code. An unknown code such as 9 leaves the
                // default, and if two constants shared a code, the one declared first would win.
                for (LoginType lt : LoginType.values()) {
                    if (lt.getCode() == loginTypeCode) {
                        builder.setLoginType(lt);
                        break;
                    }
                }
            }
            if (jsonObject.has("sdkType")) {
                int sdkTypeCode = jsonObject.getInt("sdkType");
                for (SDKType st : SDKType.values()) {
                    if (st.getCode() == sdkTypeCode) {
                        builder.setSDKType(st);
                        break;
                    }
                }
            }
            if (jsonObject.has("timestamp")) {
                // Builder has no timestamp setter, so the field is set on the wrapped instance.
                // This compiles because an outer class and its nested class can reach each other's
                // private members.
                builder.loginInfo.timestamp = jsonObject.getLong("timestamp");
            }

            return builder.build();
        } catch (JSONException e) {
            e.printStackTrace();
            return new LoginInfo();
        }
    }

    public String getAccount() {
        return account;
    }

    public String getPassword() {
        return password;
    }

    public String getPhone() {
        return phone;
    }

    public String getSmsCode() {
        return smsCode;
    }

    public String getToken() {
        return token;
    }

    public LoginType getLoginType() {
        return loginType;
    }

    public SDKType getSDKType() {
        return sdkType;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getChannelId() {
        return channelId;
    }

    public String getGameServerId() {
        return gameServerId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    /**
     * Wraps one instance from the start. Because build returns that instance itself, setters
     * called after build still change the object already returned.
     */
    public static class Builder {
        private LoginInfo loginInfo;

        public Builder() {
            loginInfo = new LoginInfo();
        }

        public Builder setAccount(String account) {
            loginInfo.account = account;
            return this;
        }

        public Builder setPassword(String password) {
            loginInfo.password = password;
            return this;
        }

        public Builder setPhone(String phone) {
            loginInfo.phone = phone;
            return this;
        }

        public Builder setSmsCode(String smsCode) {
            loginInfo.smsCode = smsCode;
            return this;
        }

        public Builder setToken(String token) {
            loginInfo.token = token;
            return this;
        }

        public Builder setLoginType(LoginType loginType) {
            loginInfo.loginType = loginType;
            return this;
        }

        public Builder setSDKType(SDKType sdkType) {
            loginInfo.sdkType = sdkType;
            return this;
        }

        public Builder setDeviceId(String deviceId) {
            loginInfo.deviceId = deviceId;
            return this;
        }

        public Builder setChannelId(String channelId) {
            loginInfo.channelId = channelId;
            return this;
        }

        public Builder setGameServerId(String gameServerId) {
            loginInfo.gameServerId = gameServerId;
            return this;
        }

        public LoginInfo build() {
            return loginInfo;
        }
    }

    /**
     * toJson writes these numeric codes and fromJson matches on them, so changing a code makes
     * JSON written earlier map to a different constant or fall back to the default.
     */
    public enum LoginType {
        USERNAME_PASSWORD(1, "账号密码登录"),
        PHONE_SMS(2, "手机号验证码登录"),
        GUEST(3, "游客登录"),
        WECHAT(4, "微信登录"),
        QQ(5, "QQ登录"),
        SDK_AUTO(6, "SDK自动登录"),
        TOKEN(7, "Token登录");

        private final int code;
        private final String desc;

        LoginType(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    /**
     * Uses the same scheme as LoginType: the code is stored in JSON and matched on read, and
     * CUSTOM (0) is the constructor default.
     */
    public enum SDKType {
        CUSTOM(0, "自研SDK"),
        TENCENT(1, "腾讯SDK"),
        NETEASE(2, "网易SDK"),
        BILIBILI(3, "B站SDK"),
        HUAWEI(4, "华为SDK"),
        XIAOMI(5, "小米SDK");

        private final int code;
        private final String desc;

        SDKType(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }
}
