/*
 * Expands ${name} placeholders in a string from a map of string values whose values may hold
 * placeholders themselves. The map is resolved first: each templated value is expanded recursively
 * against a working copy, which records each name as it resolves. The input is then split into
 * literal and placeholder tokens, and each placeholder whose name is in the resolved map is
 * replaced. Unknown names stay in the output as written.
 */
package jp.co.evnonix.text;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class EL {

	private EL() {}

	/**
	 * 簡易 EL 評価<br>
	 * 変数を評価します。
	 * @return 評価後文字列
	 */
	public static String eval(final String exp, final Map<String, String> binding) {
		// Strings without any ${ return here, before the whole binding is resolved.
		if(exp.indexOf("${") == -1) {
			return exp;
		}
		final StringBuilder ret = new StringBuilder();
		final Map<String, String> context = eval(binding);
		final List<String> tokens = tokenize(exp);
		for(final String token : tokens) {
			if(token.startsWith("${") && token.endsWith("}")) {
				final String key = token.substring(2, token.length()-1);
				ret.append(context.containsKey(key) ? context.get(key) : token);
			} else {
				ret.append(token);
			}
		}
		return new String(ret);
	}

	/**
	 * Map内の変数を評価します。
	 * @return 評価後のMap
	 */
	public static Map<String, String> eval(final Map<String, String> m) {
		final Set<String> keys = m.keySet();
		final Map<String, String> ret = new HashMap<String, String>(m);
		for(String key : keys) {
			String value = m.get(key);
			if(value == null || value.equals("")) {
				continue;
			}
			int pos = value.indexOf("${");
			// A value is treated as a template only if a closing brace follows its first ${; other
			// values are copied unchanged.
			if(pos != -1 && value.indexOf("}", pos) != -1) {
				ret.put(key, evalProc(ret, value, 0));
			}
		}
		return ret;
	}

	/**
	 * 簡易EL評価と同じですが、プロパティ形式で変数値を渡すことができます。
	 * @return 評価後文字列
	 */
	public static String eval(final String exp, final Properties binding) {
		final Map<String, String> m = new HashMap<String, String>();
		final Enumeration<?> e = binding.propertyNames();
		while(e.hasMoreElements()) {
			final String key = (String)e.nextElement();
			m.put(key, binding.getProperty(key));
		}
		return eval(exp, m);
	}


	// 簡易 el 評価処理
	private static String evalProc(final Map<String, String> m, final String value, final int level) {
		// Mutual references such as a=${b}, b=${a} recurse until level 11 and then come back
		// unexpanded, instead of recursing without end.
		if(level > 10) {
			return value;
		}
		String ret = value;
		int start = ret.indexOf("${");
		while(start != -1) {
			final int end = ret.indexOf("}", start);
			if(end == -1) {
				return ret;
			}
			String name = ret.substring(start+2, end);
			// The expanded value is written back into m, so later lookups of the same name reuse
			// it; a value that names itself is skipped. Example: with m={a: x${b}, b: y}, x${b}
			// becomes xy.
			if(m.containsKey(name) && !m.get(name).contains("${"+name+"}")) {
				// 相互参照ではない
				m.put(name, evalProc(m, m.get(name), level + 1));
				ret = ret.replace("${"+name+"}", m.get(name));
			}
			start = ret.indexOf("${", start + 1);
		}
		return ret;
	}

	// トークンに分解
	private static List<String> tokenize(final String exp) {
		// Example: a${x}b gives [a, ${x}, b]; a placeholder at either end yields an empty literal
		// token beside it.
		final List<String> ret = new ArrayList<String>();
		String str = exp;
		boolean completed = false;
		int index = -1;
		int rindex = -1;
		while(!completed) {
			index = str.indexOf("${");
			rindex = str.indexOf("}", index + 2);
			if(index != -1 && rindex != -1) {
				ret.add(str.substring(0, index));
				ret.add(str.substring(index, rindex+1));
				str = str.substring(rindex+1);
			} else {
				ret.add(str);
				completed = true;
			}
		}
		return ret;
	}
}
