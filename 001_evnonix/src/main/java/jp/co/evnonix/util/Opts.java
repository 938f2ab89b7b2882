/*
 * Holds command-line option rules keyed by name. Rule carries an option's short and long names,
 * description, parameter details and a found flag as public fields. add stores a rule in a private
 * map.
 */
package jp.co.evnonix.util;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class Opts {
    public static class Rule {
        /**
         * オプションのショート名。
         */
        public String shortOpt;

        /**
         * オプションのロング名。
         */
        public String longOpt;

        /**
         * オプションの説明。
         * 任意
         */
        public String description;

        /**
         * パラメータがあるかどうか。
         */
        public boolean hasParameter;


        /**
         * パラメータ名
         */
        public String parameterName;

        /**
         * パラメータの値。
         */
        public String parameterValue;

        /**
         * オプションの有無。見つかったらtrueとする。
         */
        public boolean found;

        public Rule(String opt, String description) {
        }

        /**
         * Only the names and description are set; hasParameter and found start false and the
         * parameter fields null.
         */
        public Rule(String shortOpt, String longOpt, String description) {
            this.shortOpt = shortOpt;
            this.longOpt = longOpt;
            this.description = description;
        }
    }

    public void parse(String[] args) {
    }

    public void add(String name, Rule rule) {
        // HashMap.put replaces any rule already stored under the same name.
        rules_.put(name, rule);
    }

    public void setProgramName(String name) {
    }

    public void setVersion(String version) {
    }

    public void setVender(String vender) {
    }

    public void setBanner(String banner) {
    }

    public boolean has(String name) {
        return false;
    }

    public void printHelp() {
    }

    public void printVersion() {
    }

    public Properties toProperties() {
        return new Properties();
    }

    private Map<String, Rule> rules_ = new HashMap<String, Rule>();
}
