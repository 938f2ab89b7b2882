package jp.co.evnonix.util;

import java.util.ArrayList;
import java.util.List;

public class InputsParser {
    public static List<String> parse(String in) {
        in = in.trim();
        boolean initial = true;
        boolean escape = false;
        List<String> inputs = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < in.length(); i++) {
            char c = in.charAt(i);
            if (initial) {
                // A '"' at the start of a token keeps spaces until the next '"', e.g. a "b c"
                // gives [a, b c], and "" gives an empty token. Quotes inside an unquoted token are
                // dropped.
                if (c == '"' && !escape) {
                    escape = true;
                    continue;
                }

                initial = false;
            }

            // Each extra space yields an empty entry, e.g. "a  b" gives [a, "", b].
            if (c == ' ') {
                if (escape) {
                    sb.append(c);
                } else {
                    inputs.add(sb.toString());
                    sb = new StringBuilder();
                    initial = true;
                }
            } else if (c == '"') {
                if (escape) {
                    inputs.add(sb.toString());
                    sb = new StringBuilder();
                    initial = true;
                    escape = false;
                    // The space that ends a quoted item goes with it.
                    if (i + 1 < in.length() && in.charAt(i + 1) == ' ') {
                        i++;
                    }
                }
            } else {
                sb.append(c);
            }
        }

        // An unclosed quote keeps the rest as one token. An empty trailing token is not added.
        if (sb.length() > 0) {
            inputs.add(sb.toString());
            sb = null;
        }

        return inputs;
    }
}
