/*
 * Resolves the product's directory layout from one environment variable and derives per-purpose
 * paths, port numbers and kernel port reservations from it. The constructor asks EnvironmentParser
 * for the variable's directory list once and stores up to five base directories. Every getter
 * after that only combines those fields and returns null whenever the base it needs is unset. On
 * Windows all five bases come from the variable, and the bundled JRE, Jetty and MongoDB sit two
 * levels above the module directory. Elsewhere only the module directory is read and the other
 * bases are fixed children of it. An unset variable leaves every field null, which check and
 * checkAndThrow report.
 */
package jp.co.evnonix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import jp.co.evnonix.io.Files;
import jp.co.evnonix.io.ProcessHandler;

/**
 * 環境変数の情報を保持・提供するクラス
 *
 */
public class Environment {
    /**
     * 環境変数名
     */
    private static final String CF_ENV_WINDOWS = "CREATEFORM_V11";

    /**
     * 環境変数名
     */
    private static final String CF_ENV_LINUX = "CREATEFORM_V11";

    /**
     * Windows環境かどうかを示すフラグ
     */
    private static final boolean isWindows_ = File.separatorChar == '\\';

    /**
     * モジュールディレクトリ
     */
    private File moduleDir_;

    /**
     * confディレクトリ
     */
    private File confDir_;

    /**
     * varディレクトリ
     */
    private File varDir_;

    /**
     * workディレクトリ
     */
    private File workDir_;

    /**
     * tempディレクトリ
     */
    private File tempDir_;

    /**
     * コンストラクタ
     */
    public Environment() {
        // Uses the variable names held in this class's constants; the subclasses call the
        // two-argument package-private constructor with their own names instead.
        this(CF_ENV_WINDOWS, CF_ENV_LINUX);
    }

    /**
     * コンストラクタ
     *
     * @param envWindows Windows環境の環境変数名
     * @param envLinux Linux環境の環境変数名
     */
    Environment(String envWindows, String envLinux) {
        // The platform decides how the variable is read: on Windows it is a list of separate
        // directories, elsewhere a single root.
        if (isWindows()) {
            List<File> dirs = EnvironmentParser.getDirNames(envWindows);
            // An unset or empty variable yields null, so every directory field stays null and
            // check() later returns false.
            if (dirs == null) {
                return;
            }

            // Entries are assigned strictly by position: module, conf, var, work, temp. A shorter
            // list leaves the trailing fields null, e.g. two entries set only module and conf, and
            // entries past the fifth are ignored.
            Iterator<File> it = dirs.iterator();
            if (it.hasNext()) {
                moduleDir_ = it.next();
            }
            if (it.hasNext()) {
                confDir_ = it.next();
            }
            if (it.hasNext()) {
                varDir_ = it.next();
            }
            if (it.hasNext()) {
                workDir_ = it.next();
            }
            if (it.hasNext()) {
                tempDir_ = it.next();
            }
        } else {
            // Outside Windows the parser returns the whole variable as a single directory, so at
            // most one entry is present.
            List<File> dirs = EnvironmentParser.getDirNames(envLinux);
            if (dirs == null) {
                return;
            }

            Iterator<File> it = dirs.iterator();
            // The four other bases are fixed children of the module root, so a root R gives
            // R/conf, R/var, R/work and R/temp.
            if (it.hasNext()) {
                moduleDir_ = it.next();
                confDir_ = new File(moduleDir_, "conf");
                varDir_ = new File(moduleDir_, "var");
                workDir_ = new File(moduleDir_, "work");
                tempDir_ = new File(moduleDir_, "temp");
            }
        }
    }

    /**
     * 環境変数名を返す
     *
     * @return 環境変数名
     */
    public String getEnvName() {
        // Chosen by platform; both constants hold the same name, so the result is the same on
        // either platform.
        if (isWindows()) {
            return CF_ENV_WINDOWS;
        }

        return CF_ENV_LINUX;
    }

    /**
     * 環境変数の設定状態をチェックする
     *
     * @return 問題がある場合はfalse、問題がない場合はtrue
     */
    public boolean check() {
        // Only tests that each derived path is non-null; whether the directories exist on disk is
        // not checked. The two conf checks fail exactly when confDir_ is null.
        if (getModuleDir() == null) {
            return false;
        }
        if (getConfPrivateDir() == null) {
            return false;
        }
        if (getConfSystemDir() == null) {
            return false;
        }
        if (getVarDir() == null) {
            return false;
        }
        if (getWorkDir() == null) {
            return false;
        }
        if (getTempDir() == null) {
            return false;
        }

        return true;
    }

    /**
     * 環境変数の設定状態をチェックして、例外を送出する
     *
     * @throws Exception 環境変数の設定が不正の場合に例外を送出する
     */
    public void checkAndThrow() throws Exception {
        // Returns quietly when every path is set, so callers can invoke this unconditionally at
        // startup.
        if (check()) {
            return;
        }

        String message = null;
        String envName = getEnvName();
        // The message language follows the platform: Japanese on Windows, English elsewhere.
        if (isWindows()) {
            message = "環境変数 [" + envName + "] が正しくありません。";
        } else {
            message = "environment variable [" + envName + "] is invalid.";
        }

        throw new Exception(message);
    }

    /**
     * Windows環境かどうかを返す
     *
     * @return Windows環境の場合にtrue、それ以外の場合にfalse
     */
    public static boolean isWindows() {
        return isWindows_;
    }

    /**
     * モジュールディレクトリを返す
     *
     * @return モジュールディレクトリ
     */
    public File getModuleDir() {
        return moduleDir_;
    }

    /**
     * confディレクトリを返す
     *
     * @return confディレクトリ
     */
    public File getConfDir() {
        return confDir_;
    }

    /**
     * 管理者用confディレクトリを返す
     *
     * @return 管理者用confディレクトリ
     */
    public File getConfPrivateDir() {
        if (confDir_ == null) {
            return null;
        }

        // On Windows private and system settings are separate children of conf; elsewhere both
        // getters return conf itself, e.g. R/conf for either.
        if (isWindows()) {
            File confPrivateDir = new File(confDir_, "private");
            return confPrivateDir;
        } else {
            return confDir_;
        }
    }

    /**
     * システム用confディレクトリを返す
     *
     * @return システム用confディレクトリ
     */
    public File getConfSystemDir() {
        if (confDir_ == null) {
            return null;
        }

        if (isWindows()) {
            File confSystemDir = new File(confDir_, "system");
            return confSystemDir;
        } else {
            return confDir_;
        }
    }

    /**
     * varディレクトリを返す
     *
     * @return varディレクトリ
     */
    public File getVarDir() {
        return varDir_;
    }

    /**
     * workディレクトリを返す
     *
     * @return workディレクトリ
     */
    public File getWorkDir() {
        return workDir_;
    }

    /**
     * work/jobsディレクトリを返す
     *
     * @return work/jobsディレクトリ
     */
    public File getWorkJobsDir() {
        // Derived on each call, e.g. work dir W gives W/jobs; nothing is created on disk.
        File workDir = getWorkDir();
        if (workDir == null) {
            return null;
        }

        return new File(workDir, "jobs");
    }

    /**
     * tempディレクトリを返す
     *
     * @return tempディレクトリ
     */
    public File getTempDir() {
        return tempDir_;
    }

    /**
     * commons container 用の一時ディレクトリを返す
     *
     * @return commons container 用の一時ディレクトリ
     */
    public File getCommonsContainerTempDir() {
        File tempDir = getTempDir();
        if (tempDir == null) {
            return null;
        }

        // e.g. temp dir T gives T/cc.
        return new File(tempDir, "cc");
    }

    /**
     * ストレージセッション用のロックファイル保存ディレクトリを返す
     *
     * @return ストレージセッション用一時ディレクトリ
     */
    public File getStorageTempDir() {
        File tempDir = getTempDir();
        if (tempDir == null) {
            return null;
        }

        // Built by Files.makePath from the temp dir and the names storage and lock;
        // getStorageUpgradeTempFile shares the storage parent but ends in upgrade.
        return Files.makePath(tempDir, "storage", "lock");
    }

    /**
     * アップグレード処理の重複実行抑止用ファイルを返す
     *
     * @return アップグレード処理の重複実行抑止用ファイル
     */
    public File getStorageUpgradeTempFile() {
        File tempDir = getTempDir();
        if (tempDir == null) {
            return null;
        }

        return Files.makePath(tempDir, "storage", "upgrade");
    }

    /**
     * 製品の一時ディレクトリを返す
     *
     * @return 製品の一時ディレクトリ
     * @exception RuntimeException
     */
    public File getProductTempDir() {
        // The base class has no product-specific directory and throws here; EnvironmentMF and
        // EnvironmentRO override this with their own subdirectory of temp.
        throw new RuntimeException();
    }

    /**
     * 製品のvar/runディレクトリを返す
     *
     * @return 製品のvar/runディレクトリ
     * @exception RuntimeException
     */
    public File getProductVarRunDir() {
        // Overridden in EnvironmentMF and EnvironmentRO with var/run plus a product name.
        throw new RuntimeException();
    }

    /**
     * 製品のvar/logディレクトリを返す
     *
     * @return 製品のvar/logディレクトリ
     */
    public File getVarLogDir() {
        File varDir = getVarDir();
        if (varDir == null) {
            return null;
        }

        // e.g. var dir V gives V/log; null when var is unset.
        return new File(varDir, "log");
    }

    /**
     * Java実行環境のインストールディレクトリを返す
     *
     * @return Java実行環境のインストールディレクトリ
     */
    public File getJreDir() {
        File moduleDir = getModuleDir();
        if (moduleDir == null) {
            return null;
        }

        // On Windows the JRE sits in the grandparent of the module directory, e.g. module C:\A\B\M
        // gives C:\A\Jre; elsewhere it is under the module's vender folder, R/vender/jre.
        if (isWindows()) {
            File createformDir = moduleDir.getParentFile();
            File infotecDir = createformDir.getParentFile();
            return new File(infotecDir, "Jre");
        } else {
            File venderDir = new File(moduleDir, "vender");
            return new File(venderDir, "jre");
        }
    }

    /**
     * Webアプリケーションサーバのインストールディレクトリを返す
     *
     * @return Webアプリケーションサーバのインストールディレクトリ
     */
    public File getJettyDir() {
        File moduleDir = getModuleDir();
        if (moduleDir == null) {
            return null;
        }

        // Same layout rule as getJreDir, ending in Jetty on Windows and vender/jetty elsewhere.
        if (isWindows()) {
            File createformDir = moduleDir.getParentFile();
            File infotecDir = createformDir.getParentFile();
            return new File(infotecDir, "Jetty");
        } else {
            File venderDir = new File(moduleDir, "vender");
            return new File(venderDir, "jetty");
        }
    }

    /**
     * MongoDBのインストールディレクトリを返す
     *
     * @return MongoDBのインストールディレクトリ
     */
    public File getMongoDir() {
        File moduleDir = getModuleDir();
        if (moduleDir == null) {
            return null;
        }

        // Same layout rule as getJreDir, ending in MongoDB on Windows and vender/mongodb
        // elsewhere.
        if (isWindows()) {
            File createformDir = moduleDir.getParentFile();
            File infotecDir = createformDir.getParentFile();
            return new File(infotecDir, "MongoDB");
        } else {
            File venderDir = new File(moduleDir, "vender");
            return new File(venderDir, "mongodb");
        }
    }

    /**
     * Webアプリケーションサーバで使用するポート番号を返す
     *
     * @return Webアプリケーションサーバで使用するポート番号
     */
    public int getJettyPort(int defaultPort) throws Exception {
        // Falls back to defaultPort when the Jetty directory is unknown, when start.d/http.ini is
        // absent, or when no matching line contains '='.
        File jettyDir = getJettyDir();
        if (jettyDir == null) {
            return defaultPort;
        }

        File httpFile = Files.makePath(jettyDir, "start.d", "http.ini");
        if (!httpFile.exists()) {
            return defaultPort;
        }

        // Read as UTF-8; try-with-resources closes the reader on every exit, including the return
        // from inside the loop.
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(httpFile), "UTF-8"))) {
            String line = null;
            while ((line = in.readLine()) != null) {
                // Matched by prefix, so a commented-out line such as #jetty.http.port=8080 is
                // skipped because it starts with '#'.
                if (!line.startsWith("jetty.http.port")) {
                    continue;
                }
                int pos = line.indexOf('=');
                if (pos != -1) {
                    // Everything after the first '=' is trimmed and parsed, e.g. jetty.http.port =
                    // 8080 gives 8080; a non-numeric value throws NumberFormatException to the
                    // caller.
                    return Integer.valueOf(line.substring(pos + 1).trim());
                }
            }

            return defaultPort;
        }
    }

    /**
     * リモートオブジェクトサービスで使用するポート番号を返す
     *
     * @return リモートオブジェクトサービスで使用するポート番号
     */
    public int getRemoteObjectPort(int defaultPort) throws Exception {
        // The file is looked up in the private conf directory, which outside Windows is conf
        // itself.
        File confDir = getConfPrivateDir();
        if (confDir == null) {
            return defaultPort;
        }

        File confFile = new File(confDir, "cfro-server.properties");
        if (!confFile.exists()) {
            return defaultPort;
        }

        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(confFile), "UTF-8"))) {
            String line = null;
            while ((line = in.readLine()) != null) {
                int pos = line.indexOf('=');
                // Lines without '=' and lines whose first character is '#' are skipped.
                if (pos == -1 || line.startsWith("#")) {
                    continue;
                }

                // Key and value are trimmed separately, so ' port = 9000 ' yields 9000; only the
                // first line whose key is exactly port counts.
                String key = line.substring(0, pos).trim();
                String value = line.substring(pos + 1).trim();
                if (key.equals("port")) {
                    return Integer.parseInt(value);
                }
            }

            return defaultPort;
        }
    }

    /**
     * TCP ポートを予約ポートに追加する（Windows環境では Excluded に追加する）
     *
     * @param port 予約する TCP ポート
     *
     * @return 内部処理ログ
     *
     * @throws IOException 引数が不正な場合
     */
    public String addReservedPort(int port) throws IOException {
        // Zero and negative ports are rejected before any command runs.
        if (port <= 0) {
            throw new IOException("Invalid port [" + port + "]");
        }

        if (isWindows()) {
            // On Windows one port is added to the excluded range through netsh; the command's
            // output and error text are returned in the log string, not inspected.
            ProcessHandler handler = new ProcessHandler("netsh int ipv4 add excludedportrange protocol=tcp startport=" + port + " numberofports=1", null, true);
            handler.waitFor();

            return "Add reserved port: [" + port + "][" + handler.getInputBuffer() + "][" + handler.getErrorBuffer() + "]";
        }

        // Elsewhere the current reserved-port list is read first, because the write below sets the
        // whole value rather than appending to it.
        ProcessHandler handler = new ProcessHandler("sysctl -n net.ipv4.ip_local_reserved_ports", null, true);
        handler.waitFor();

        // The comma-separated output is trimmed and split with blank entries dropped, e.g. '1000,
        // 2000' becomes [1000, 2000] and empty output an empty list.
        List<String> reservedPorts = Stream.of(handler.getInputBuffer().trim().split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        // Membership is an exact string match, so an entry written as a range such as 8000-8010
        // does not count as listing 8005.
        if (!reservedPorts.contains(String.valueOf(port))) {
            reservedPorts.add(String.valueOf(port));
            // The whole list is written back, e.g. adding 3000 to [1000, 2000] writes
            // 1000,2000,3000.
            handler = new ProcessHandler("sysctl -w net.ipv4.ip_local_reserved_ports=" + String.join(",", reservedPorts), null, true);
            handler.waitFor();

            return "Add reserved port: [" + String.join(",", reservedPorts) + "][" + handler.getInputBuffer() + "][" + handler.getErrorBuffer() + "]";
        }

        // No command is run when the port is already listed.
        return "Already add reserved port [" + port + "]";
    }

    /**
     * TCP ポートを予約ポートから除外する（Windows環境では Excluded から除外する）
     *
     * @param port 除外する TCP ポート
     *
     * @return 内部処理ログ
     *
     * @throws IOException 引数が不正な場合
     */
    public String removeReservedPort(int port) throws IOException {
        if (port <= 0) {
            throw new IOException("Invalid port [" + port + "]");
        }

        if (isWindows()) {
            ProcessHandler handler = new ProcessHandler("netsh int ipv4 delete excludedportrange protocol=tcp startport=" + port + " numberofports=1", null, true);
            handler.waitFor();

            return "Remove reserved port: [" + port + "][" + handler.getInputBuffer() + "][" + handler.getErrorBuffer() + "]";

        }

        // Same read-then-write of the complete list as addReservedPort.
        ProcessHandler handler = new ProcessHandler("sysctl -n net.ipv4.ip_local_reserved_ports", null, true);
        handler.waitFor();

        List<String> reservedPorts = Stream.of(handler.getInputBuffer().trim().split(",")).map(String::trim).filter(s -> !s.isEmpty()).collect(Collectors.toList());
        if (reservedPorts.contains(String.valueOf(port))) {
            // The String argument selects List.remove(Object), which removes the first equal entry
            // rather than an element by index.
            reservedPorts.remove(String.valueOf(port));
            // Writes the shortened list back; removing the only entry writes an empty value.
            handler = new ProcessHandler("sysctl -w net.ipv4.ip_local_reserved_ports=" + String.join(",", reservedPorts), null, true);
            handler.waitFor();

            return "Remove reserved port: [" + String.join(",", reservedPorts) + "][" + handler.getInputBuffer() + "][" + handler.getErrorBuffer() + "]";
        }

        return "Already remove reserved port [" + port + "]";
    }

    /**
     * Jetty の tmp ディレクトリ配下の不要なディレクトリを削除する
     *
     * @param webappName 削除対象のディレクトリ名に含まれる文字列
     * @param rootDirName 削除対象から除外するディレクトリ名に含まれる文字列
     *
     */
    public void cleanupJettyTempDir(String webappName, String rootDirName) {
        // A null tempDir_ makes the File constructor treat jetty as a path relative to the working
        // directory; listFiles gives null when the directory is missing or unreadable.
        File[] files = new File(tempDir_, "jetty").listFiles();

        if (files == null || files.length == 0 || rootDirName == null || rootDirName.equals("")) {
            return;
        }

        for (File file : files) {
            if (file.isDirectory()) {
                String dirName = file.getName();

                // A directory is passed to Files.remove only when its name contains webappName and
                // not rootDirName, e.g. with app and ROOT, x-app-1 goes and x-app-ROOT stays;
                // plain files are skipped.
                if (dirName.contains(webappName) && !dirName.contains(rootDirName)) {
                    Files.remove(file);
                }
            }
        }
    }
}
