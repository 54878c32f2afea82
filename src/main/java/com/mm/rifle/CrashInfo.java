/*
 * Builds one crash report as a single JSONObject in which each setter writes one fixed key. Each
 * put logs and swallows JSONException instead of throwing. Getters read values back and fall back
 * to 0, null or -1 when a key is missing or unreadable. User attributes go into a nested object
 * that is created on the first putUserAttribute and stored in json under "userAttributes", so
 * later additions show up in toString. Only the two putUserAttribute methods are synchronized.
 */
package com.mm.rifle;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * crash 的信息框架
 */
class CrashInfo {

    /**
     * Package-private, so same-package code can read or change the report directly; toString
     * serializes exactly this object.
     */
    JSONObject json;

    // userAttributes 相关变量
    private StringGuard keyLimiter;
    /**
     * Created only together with userAttributes, with a limit of 100 for keys and 500 for string
     * values.
     */
    private StringGuard valueLimiter;
    /**
     * Null until the first putUserAttribute; after that the same object is also the value of
     * json's "userAttributes" key.
     */
    private JSONObject userAttributes;

    /**
     * A fresh report holds only the "platform" key.
     */
    public CrashInfo() {
        json = new JSONObject();
        setPlatform();
    }

    /**
     * Rebuilds a report from its serialized text. On malformed input all old data is lost and only
     * the platform key is set, whereas on success platform comes from the parsed text.
     */
    public CrashInfo(String json) {
        try {
            this.json = new JSONObject(json);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
            this.json = new JSONObject();
            setPlatform();
        }
    }

    public void setUserId(String userId) {
        try {
            // With Android's org.json, put with a null value removes the key, so passing null to a
            // setter clears the field instead of storing JSON null.
            json.put("userId", userId);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setPackageName(String packageName) {
        try {
            json.put("packageName", packageName);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setProcessName(String processName) {
        try {
            json.put("process", processName);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setThreadName(String threadName) {
        try {
            json.put("threadName", threadName);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public long getStartTimeMillis() {
        try {
            // Returns 0 when the start time was never set or cannot be read as a number.
            return json.getLong("startTimeMillis");
        } catch (JSONException ignore) {
            return 0L;
        }

    }

    public void setStartTimeMillis(long startTimeMillis) {
        try {
            json.put("startTimeMillis", startTimeMillis);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setCrashTimeMillis(long crashTimeMillis) {
        try {
            json.put("crashTimeMillis", crashTimeMillis);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setAppVersion(String appVersion) {
        try {
            // Null, empty or whitespace-only input becomes "unknown", e.g. "  " is stored as
            // "unknown"; any other value is stored untrimmed.
            if (appVersion == null || TextUtils.isEmpty(appVersion.trim())) {
                appVersion = "unknown";
            }
            json.put("appVersion", appVersion);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public String getAppVersionCode() {
        try {
            // Null means the version code was never set.
            return json.getString("appVersionCode");
        } catch (JSONException ignore) {
            return null;
        }
    }

    public void setAppVersionCode(String appVersionCode) {
        try {
            json.put("appVersionCode", appVersionCode);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setRom(String rom) {
        try {
            json.put("rom", rom);

        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setArchitecture(String architecture) {
        try {
            json.put("architecture", architecture);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setModel(String model) {
        try {
            json.put("model", model);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setManufacturer(String manufacturer) {
        try {
            json.put("manufacturer", manufacturer);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setSysVerName(String sysVerName) {
        try {
            json.put("sysVerName", sysVerName);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setSysVerCode(int sysVerCode) {
        try {
            json.put("sysVerCode", sysVerCode);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public synchronized void putUserAttribute(String key, String value) {
        // 仅仅在需要的时候初始化下面成员
        if (userAttributes == null) {
            // Lazy setup on the first attribute; the limiters log to the console according to
            // Config.printConsole.
            keyLimiter = new StringGuard(100, Config.printConsole);
            valueLimiter = new StringGuard(500, Config.printConsole);
            userAttributes = new JSONObject();
            try {
                json.put("userAttributes", userAttributes);
            } catch (JSONException e) {
                RifleLog.logThrowable(e);
            }
        }

        // 不能为 null
        if (keyLimiter.checkNotNull(key, "key")) {
            return;
        }
        if (keyLimiter.checkNotNull(value, "value")) {
            return;
        }
        // 数量最多放 50 个
        if (userAttributes.length() >= 50) {
            return;
        }
        // 裁切字符串长度
        key = keyLimiter.truncate(key);
        value = valueLimiter.truncate(value);
        // 新的 key 直接写入，已有的 key 只检查类型
        if (!userAttributes.has(key)) {
            try {
                userAttributes.put(key, value);
            } catch (JSONException e) {
                RifleLog.logThrowable(e);
            }
            return;
        }

        Object obj = null;
        try {
            obj = userAttributes.get(key);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
        // A key that already holds a Number, from the other overload, makes a String put throw
        // RuntimeException back to the caller.
        if (!(obj instanceof String)) {
            throw new RuntimeException("value type can not be changed");
        }
    }

    /**
     * Same rules as the String overload, except that only the key is truncated and the Number is
     * stored as given.
     */
    public synchronized void putUserAttribute(String key, Number value) {
        // 仅仅在需要的时候初始化下面成员
        if (userAttributes == null) {
            keyLimiter = new StringGuard(100, Config.printConsole);
            valueLimiter = new StringGuard(500, Config.printConsole);
            userAttributes = new JSONObject();
            try {
                json.put("userAttributes", userAttributes);
            } catch (JSONException e) {
                RifleLog.logThrowable(e);
            }
        }

        // 不能为 null
        if (keyLimiter.checkNotNull(key, "key")) {
            return;
        }
        // The value is null-checked through keyLimiter, because no length limit applies to
        // numbers.
        if (keyLimiter.checkNotNull(value, "value")) {
            return;
        }
        // 数量最多放 50 个
        if (userAttributes.length() >= 50) {
            return;
        }
        // 裁切字符串长度
        key = keyLimiter.truncate(key);
        // 新的 key 直接写入，已有的 key 只检查类型
        if (!userAttributes.has(key)) {
            try {
                userAttributes.put(key, value);
            } catch (JSONException e) {
                RifleLog.logThrowable(e);
            }
            return;
        }

        Object obj = null;
        try {
            obj = userAttributes.get(key);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
        // The reverse case: a key that first got a String throws here when a Number is put for it.
        if (!(obj instanceof Number)) {
            throw new RuntimeException("value type can not be changed");
        }
    }

    public void setCrashType(CrashType crashType) {
        try {
            // Stores the numeric code (1, 2, 3 or -1), not the name; crashType must not be null.
            json.put("crashType", crashType.getValue());
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public int getCrashType() {
        try {
            // -1 when the key is absent, which matches UNKNOWN's code, so CrashType.parse on the
            // result gives UNKNOWN.
            return json.getInt("crashType");
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
            return -1;
        }
    }

    public void setForeground(int value) {
        try {
            // Stored as an int, unlike isRoot, which is stored as a boolean.
            json.put("isForeground", value);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setDeviceId(String deviceId) {
        try {
            json.put("deviceId", deviceId);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setChannel(String channel) {
        try {
            json.put("channel", channel);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setRoot(boolean value) {
        try {
            json.put("isRoot", value);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setMappingMD5(String mappingMD5) {
        try {
            json.put("mappingMD5", mappingMD5);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setPlatform() {
        try {
            // The constructors call this, so every report has platform 1 unless parsed text says
            // otherwise.
            json.put("platform", 1);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setSdkVersionNumber(long sdkVersionNumber) {
        try {
            json.put("sdkVersionNumber", sdkVersionNumber);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setNativeSdkVersionNumber(long nativeSdkVersionNumber) {
        try {
            // The JSON key is spelled "nativeSDKVersionNumber", with different capitals from the
            // method name; readers must use this exact spelling.
            json.put("nativeSDKVersionNumber", nativeSdkVersionNumber);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setRamLeft(int val) {
        try {
            json.put("ramLeft", val);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setDiskLeft(int val) {
        try {
            json.put("diskLeft", val);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setSdcardLeft(int val) {
        try {
            json.put("sdcardLeft", val);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setFilter(String val) {
        try {
            json.put("filter", val);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setDeviceOrientation(int val) {
        try {
            json.put("deviceOrientation", val);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setPackageVersion(String packageVersion) {
        try {
            json.put("packageVersion", packageVersion);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setRifleVersion(int rifleVersion) {
        try {
            json.put("rifleVersion", rifleVersion);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setCrashMessage(String crashMessage) {
        try {
            json.put("crashMessage", crashMessage);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setNetworkType(String networkType) {
        try {
            json.put("networkType", networkType);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setProcessInfo(JSONObject processInfo) {
        try {
            json.put("processInfo", processInfo);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setUptime(long uptime) {
        try {
            json.put("uptime", uptime);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setTotalStorage(long totalStorage) {
        try {
            json.put("totalStorage", totalStorage);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setAvailableStorage(long availableStorage) {
        try {
            json.put("availableStorage", availableStorage);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setSystemInfo(JSONObject systemInfo) {
        try {
            json.put("systemInfo", systemInfo);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setApplicationId(String applicationId) {
        try {
            json.put("applicationId", applicationId);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    public void setFirstInstallTime(long firstInstallTime) {
        try {
            json.put("firstInstallTime", firstInstallTime);
        } catch (JSONException e) {
            RifleLog.logThrowable(e);
        }
    }

    @Override
    public String toString() {

        // This is the form stored and uploaded, and the String constructor can parse it back.
        return json.toString();
    }
}
