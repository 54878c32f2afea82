/*
 * Holds the crash collector configuration, created only through Builder: chained setters collect
 * values and build copies them into a new UserStrategy that has getters only. Unset booleans stay
 * false, so both collectors are off unless enabled, and unset references stay null. Rifle.init
 * stores it in Config.strategy, where Rifle and NativeCollector read it.
 */
package com.mm.rifle;

/**
 * 用户配置崩溃收集器的策略
 */

public class UserStrategy {

    private CrashCallback crashCallback;

    /**
     * Passed to the native init as its consume flag.
     */
    private boolean consumeCrash;

    /**
     * When false, Rifle.init skips NativeCollector.initialize.
     */
    private boolean enableNativeCollector;

    /**
     * When false, Rifle.init skips CrashHandler.install.
     */
    private boolean enableJavaCollector;

    private String versionCode;

    private String versionName;

    private String channel;

    // 加载库，默认使用 System.loadLibrary
    private NameFilter libraryLoader;

    /**
     * Private, so instances come only from Builder.build, and the fields cannot change afterwards.
     */
    private UserStrategy(Builder builder) {
        crashCallback = builder.crashCallback;
        consumeCrash = builder.consumeCrash;
        enableNativeCollector = builder.enableNativeCollector;
        enableJavaCollector = builder.enableJavaCollector;
        versionCode = builder.versionCode;
        versionName = builder.versionName;
        channel = builder.channel;
        libraryLoader = builder.libraryLoader;
    }

    public CrashCallback getCrashCallback() {
        return crashCallback;
    }

    public boolean isConsumeCrash() {
        return consumeCrash;
    }

    public boolean isEnableNativeCollector() {
        return enableNativeCollector;
    }

    public boolean isEnableJavaCollector() {
        return enableJavaCollector;
    }

    public String getVersionCode() {
        return versionCode;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getChannel() {
        return channel;
    }

    public NameFilter getLibraryLoader() {
        return libraryLoader;
    }

    /**
     * Each setter returns this for chaining, and each build call makes a new strategy from the
     * builder's current values.
     */
    public static final class Builder {
        private CrashCallback crashCallback;

        private boolean consumeCrash;

        private boolean enableNativeCollector;

        private boolean enableJavaCollector;

        private String versionCode;

        private String versionName;

        private String channel;

        private NameFilter libraryLoader;

        public Builder() {
        }

        public Builder crashCallback(CrashCallback val) {
            crashCallback = val;
            return this;
        }

        public Builder consumeCrash(boolean val) {
            consumeCrash = val;
            return this;
        }

        public Builder enableNativeCollector(boolean val) {
            enableNativeCollector = val;
            return this;
        }

        public Builder enableJavaCollector(boolean val) {
            enableJavaCollector = val;
            return this;
        }

        public Builder versionCode(String val) {
            versionCode = val;
            return this;
        }

        public Builder versionName(String val) {
            versionName = val;
            return this;
        }

        public Builder channel(String val) {
            channel = val;
            return this;
        }

        /**
         * Called with the name "rifle"; returning false or throwing falls back to
         * System.loadLibrary.
         */
        public Builder libraryLoader(NameFilter val) {
            libraryLoader = val;
            return this;
        }

        public UserStrategy build() {
            return new UserStrategy(this);
        }
    }
}
