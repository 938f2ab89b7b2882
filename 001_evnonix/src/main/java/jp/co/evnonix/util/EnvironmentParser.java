/*
 * Reads one environment variable and turns it into a list of directories, returning null when the
 * variable is unset or empty. On Windows the value is split on the path separator; elsewhere it is
 * kept whole as a single entry.
 */
package jp.co.evnonix.util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 環境変数からディレクトリの一覧を取得するクラス
 *
 */
public class EnvironmentParser {

    /**
     * 環境変数を取得する。
     *
     * @param envName 環境変数名
     *
     * @return 環境変数ファイルリスト
     */
    public static List<File> getDirNames(String envName) {
        String env = System.getenv(envName);
        if (env == null || env.equals("")) {
            return null;
        }

        if (File.separatorChar == '\\') {
            List<File> dirs = new ArrayList<File>();

            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < env.length(); i++) {
                char c = env.charAt(i);
                // Each separator closes the current segment, so consecutive separators add an
                // empty path, e.g. A;;B gives A, an empty path, then B.
                if (c == File.pathSeparatorChar) {
                    File dir = new File(sb.toString());
                    dirs.add(dir);
                    sb = new StringBuilder();
                } else {
                    // The last segment is added only when the final character is not a separator,
                    // so A;B; gives just A and B.
                    if (i + 1 == env.length()) {
                        sb.append(c);
                        File dir = new File(sb.toString());
                        dirs.add(dir);
                        sb = null;
                        break;
                    }

                    sb.append(c);
                }
            }

            return dirs;
        } else {
            File dir = new File(env);
            List<File> dirs = new ArrayList<File>();
            dirs.add(dir);
            return dirs;
        }
    }
}
