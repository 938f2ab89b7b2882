/*
 * Environment subclass whose product-specific directories end in cfro, giving temp/cfro and
 * var/run/cfro. It is built only through getInstance, which creates one shared instance on first
 * call and returns it afterwards. The base constructor reads the variable names held in this
 * class's constants.
 */
package jp.co.evnonix.util;

import java.io.File;

/**
 * 環境変数の情報を保持・提供するクラス
 *
 */
public class EnvironmentRO extends Environment {
    /**
     * インスタンス
     */
    private static Environment instance;

    /**
     * 環境変数名
     */
    private static final String CF_ENV_WINDOWS = "CREATEFORM_V11";

    /**
     * 環境変数名
     */
    private static final String CF_ENV_LINUX = "CREATEFORM_V11";

    /**
     * インスタンスを返す
     *
     * @return 環境インスタンス
     */
    public static Environment getInstance() {
        // Lazy creation on first call; this field is separate from EnvironmentMF's, so each
        // subclass keeps its own instance.
        if (instance == null) {
            instance = new EnvironmentRO(CF_ENV_WINDOWS, CF_ENV_LINUX);
        }

        return instance;
    }

    /**
     * コンストラクタ
     *
     * @param envWindows Windows環境の環境変数名
     * @param envLinux Linux環境の環境変数名
     */
    private EnvironmentRO(String envWindows, String envLinux) {
        super(envWindows, envLinux);
    }

    /**
     * 環境変数名を返す
     *
     * @return 環境変数名
     */
    @Override
    public String getEnvName() {
        if (isWindows()) {
            return CF_ENV_WINDOWS;
        }

        return CF_ENV_LINUX;
    }

    /**
     * 製品の一時ディレクトリを返す
     *
     * @return 製品の一時ディレクトリ
     */
    @Override
    public File getProductTempDir() {
        File tempDir = getTempDir();
        if (tempDir == null) {
            return null;
        }

        // e.g. temp dir T gives T/cfro; null when temp is unset.
        return new File(tempDir, "cfro");
    }

    /**
     * 製品のvar/runディレクトリを返す
     *
     * @return 製品のvar/runディレクトリ
     */
    @Override
    public File getProductVarRunDir() {
        File varDir = getVarDir();
        if (varDir == null) {
            return null;
        }

        File runDir = new File(varDir, "run");
        // e.g. var dir V gives V/run/cfro; null when var is unset.
        return new File(runDir, "cfro");
    }
}
