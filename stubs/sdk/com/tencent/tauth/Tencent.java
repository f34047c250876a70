// Stand-in for com.tencent.tauth.Tencent of the QQ open SDK (not served by the registries here). It stands for
// the QQ app too: login() signs the device's QQ user in to the app and answers the listener's onComplete with
// an access_token and openid issued for that sign-in; the session is the one the app then sets.
package com.tencent.tauth;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

public class Tencent {
    /** The request codes under which the QQ app hands a login result back to the activity. */
    private static final int REQUEST_LOGIN = 11101;
    private static final int REQUEST_OLD_LOGIN = 10100;
    /** The intent extra that carries the QQ app's JSON answer. */
    private static final String KEY_RESPONSE = "key_response";
    /** Lifetime, in seconds, of the tokens the QQ app issues. */
    private static final long TOKEN_LIFETIME_SECONDS = 7776000L;
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";

    private static final SecureRandom RANDOM = new SecureRandom();
    /** The QQ user signed in to the QQ app on this device (one per process). */
    private static final String QQ_USER = new BigInteger(128, RANDOM).toString(16);
    private static final Map<String, Tencent> INSTANCES = new HashMap<>();
    /** What the SDK found out about the apps a login can go to ("qq", "tim", "target"), until reset. */
    private static final Map<String, String> APP_INFO_CACHE = new HashMap<>();
    private static boolean permissionGranted;
    private static String deviceModel;

    private final String appId;
    private String accessToken;
    private String openId;
    private long expiresAtMillis;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static synchronized Tencent createInstance(String appId, Context context) {
        return createInstance(appId, context, null);
    }

    /** One instance per app id; authorities (the app's FileProvider) is only needed for sharing. */
    public static synchronized Tencent createInstance(String appId, Context context, String authorities) {
        Tencent instance = INSTANCES.get(appId);
        if (instance == null) {
            instance = new Tencent(appId);
            INSTANCES.put(appId, instance);
        }
        return instance;
    }

    /** The user agreed to the privacy policy: the SDK may read device details (the model) from now on. */
    public static synchronized void setIsPermissionGranted(boolean granted, String model) {
        permissionGranted = granted;
        deviceModel = granted ? model : null;
    }

    public static synchronized void resetQQAppInfoCache() {
        APP_INFO_CACHE.remove("qq");
    }

    public static synchronized void resetTimAppInfoCache() {
        APP_INFO_CACHE.remove("tim");
    }

    public static synchronized void resetTargetAppInfoCache() {
        APP_INFO_CACHE.remove("target");
    }

    /** The QQ app is the stand-in itself, so it is there once looked up. */
    public boolean isQQInstalled(Context context) {
        return lookUpApp("qq") != null;
    }

    /** The package that answers for app ("qq", or "target": where a login goes), cached until reset. */
    private static synchronized String lookUpApp(String app) {
        String found = APP_INFO_CACHE.get(app);
        if (found == null) {
            found = QQ_PACKAGE;
            APP_INFO_CACHE.put(app, found);
        }
        return found;
    }

    /**
     * Signs the device's QQ user in to this app for scope: 0 (started), and the answer reaches listener's
     * onComplete on the main thread: {ret, openid, access_token, expires_in}; -1 without a listener.
     */
    public int login(Activity activity, String scope, IUiListener listener) {
        if (listener == null || lookUpApp("target") == null) return -1;
        final JSONObject response = new JSONObject();
        try {
            response.put("ret", 0);
            response.put("openid", openIdOf(QQ_USER));
            response.put("access_token", String.format("%032X", new BigInteger(128, RANDOM)));
            response.put("expires_in", String.valueOf(TOKEN_LIFETIME_SECONDS));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(response));
        return 0;
    }

    /** Hands a result that the QQ app sent back to the activity to listener; false if it is not QQ's. */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_OLD_LOGIN) return false;
        if (listener == null) return false;
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
            return true;
        }
        handleResultData(data, listener);
        return true;
    }

    /** Reads the QQ app's JSON answer from data and hands it to listener. */
    public static boolean handleResultData(Intent data, IUiListener listener) {
        if (listener == null) return false;
        String raw = data == null ? null : data.getStringExtra(KEY_RESPONSE);
        if (raw == null) {
            listener.onError(new UiError(-6, "QQ returned no response", null));
            return false;
        }
        try {
            listener.onComplete(new JSONObject(raw));
            return true;
        } catch (JSONException e) {
            listener.onError(new UiError(-4, "QQ returned an unreadable response", raw));
            return false;
        }
    }

    /** expiresIn: seconds from now, as the login answer gives them. */
    public void setAccessToken(String token, String expiresIn) {
        accessToken = token;
        expiresAtMillis = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000L;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public boolean isSessionValid() {
        return accessToken != null && openId != null && System.currentTimeMillis() < expiresAtMillis;
    }

    public void logout(Context context) {
        accessToken = null;
        openId = null;
        expiresAtMillis = 0;
    }

    /** QQ's openid: one per QQ user and app, 32 upper-case hex digits. */
    private String openIdOf(String user) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((appId + ":" + user).getBytes(StandardCharsets.UTF_8));
            return String.format("%032X", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
