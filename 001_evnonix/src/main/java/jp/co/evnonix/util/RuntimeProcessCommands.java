/*
 * Normalizes a tokenized command line for a fixed set of runtime executables. apply passes the
 * list through unchanged unless isRuntimeProcess finds both a matching first token and a later
 * token starting with -D. Only then are option tokens containing spaces split apart and
 * surrounding double quotes removed from the other tokens.
 */
package jp.co.evnonix.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * ランタイムプロセスのコマンドライン引数を修正するクラス。 以下の条件を満たすトークンの "" を除去する。
 *
 * <pre>
 * 1. 第1トークンにランタイムプロセスの実行形式ファイルが指定されている。
 * 2. 第2トークン以降に"-D"で始まるオプションが存在する。
 * </pre>
 *
 */
public class RuntimeProcessCommands implements Function<List<String>, List<String>> {
    /**
     * ランタイムプロセス実行形式ファイル名 ファイル名のextensionを除いた形で設定する。
     */
    private static final List<String> RUNTIME_PROCESS_NAMES = Arrays.asList("ccast", "cscreen", "cprint", "cprintst", "cexpage");

    /**
     * ランタイムプロセスが受け入れる実行時引数の設定オプション 実行時引数によらず共通のオプションの先頭部分を指定する。
     */
    private static final String RUNTIME_PROCESS_REQUIRE_OPTION = "-D";

    /**
     * ランタイムプロセスの引数文字列の修正
     * @param tokens 引数文字列のトークンリスト
     * @return 修正後の引数文字列のトークンリスト
     */
    @Override
    public List<String> apply(List<String> tokens) {
        // 指定されたトークンがランタイムプロセスのコマンドラインを表していない場合（ランタイムプロセスでない場合及びvalidなコマンドラインでない場合）修正しない。
        if (!isRuntimeProcess(tokens)) {
            // The caller gets back the same list instance, not a copy.
            return tokens;
        }

        // 引数をトークンリストごとに処理
        List<String> commands = new ArrayList<>();
        for (final String token : tokens) {
            // An option token holding several options is split on single spaces, e.g. -Da=1 -Db=2
            // becomes -Da=1 and -Db=2; two spaces in a row yield an empty token.
            if (token.startsWith("-") && token.contains(" ")) {
                commands.addAll(Arrays.asList(token.split(" ")));
            } else if (token.startsWith("-")) {
                commands.add(token);
            } else {
                String conv = token;
                // Non-option tokens, the executable included, lose one pair of surrounding quotes,
                // e.g. "out file" becomes out file and "" an empty string; the lowercasing used
                // for detection does not reach the output.
                if (conv.startsWith("\"") && conv.endsWith("\"")) {
                    conv = conv.length() == 2 ? "" : conv.substring(1, conv.length() - 1);
                }

                commands.add(conv);
            }
        }

        return commands;
    }

    /**
     * 指定されたトークンリストがランタイムプロセスのコマンドライン引数になっているかどうかを判定する
     * @param tokens コマンドライン引数のトークンリスト
     * @return ランタイムプロセス用の場合にtrue、それ以外の場合にfalse
     */
    private boolean isRuntimeProcess(List<String> tokens) {
        // A lone executable with no arguments cannot carry a -D option, so one token or fewer is
        // never rewritten.
        if (tokens.size() <= 1) {
            return false;
        }

        // 第1トークンを小文字化して大文字小文字を区別せずに判定する
        String executable = tokens.get(0).toLowerCase();
        if (executable.isEmpty()) {
            return false;
        }

        // Quotes are stripped only for matching, so "X\CPRINT.EXE" is tested as x\cprint.exe.
        if (executable.startsWith("\"") && executable.endsWith("\"")) {
            // 中身が空の "" は対象外
            if (executable.length() == 2) {
                return false;
            }

            // 第1トークンの""を除去
            executable = executable.substring(1, executable.length() - 1);
        }

        // 第1トークンがランタイムプロセスの実行形式ファイル指定に該当しない場合は修正処理を行わない。
        if (!isRuntimeProcessExecutable(executable)) {
            return false;
        }

        // 第2トークン以降にランタイムプロセス実行時引数の設定オプションが存在しない場合は修正処理を行わない。
        return tokens.stream().skip(1).anyMatch(token -> token.startsWith(RUNTIME_PROCESS_REQUIRE_OPTION));
    }

    /**
     * 指定したファイル名がランタイムプロセスの実行形式ファイルに該当しているかどうかを判定する
     * @param executable ファイル名
     * @return ランタイムプロセス用の場合に true、それ以外の場合に false
     */
    private boolean isRuntimeProcessExecutable(String executable) {
        // Matching is by suffix, so any directory prefix is accepted, e.g. /usr/bin/ccast or
        // ccast.exe, and a name merely ending in a listed name, such as xccast, also matches.
        return RUNTIME_PROCESS_NAMES.stream().anyMatch(name -> executable.endsWith(name) || executable.endsWith(name + ".exe"));
    }
}
