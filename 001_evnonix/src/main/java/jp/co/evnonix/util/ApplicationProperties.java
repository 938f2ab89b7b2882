/*
 * Keeps one process-wide map of string settings, seeded from environment variables (prefixed env.)
 * and system properties and then extended from resource bundles, maps, Properties objects or
 * key=value files. Values are stored raw, and ${name} references are expanded through EL against
 * the whole map only when read, so a reference picks up whatever its target holds at that moment.
 * Bundles are tracked by name, so load reads each one once while reload reads it again. Keys added
 * later overwrite earlier ones.
 */
package jp.co.evnonix.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;

import jp.co.evnonix.io.Streams;
import jp.co.evnonix.text.EL;

public class ApplicationProperties {
	
	/**
	 * Built on the first getInstance call; later calls return the same object.
	 */
	static ApplicationProperties instance_;
	
	/**
	 * Raw values keyed by name; the getters, getProperties and list pass them through eval before
	 * returning them.
	 */
	Map<String, String> values_ = new HashMap<String, String>();
	
	Set<String> loadedBundleNames_ = new HashSet<String>();
	
	ApplicationProperties() {
		loadEnv();
		loadSystemProperties();
	}
	
	public static ApplicationProperties getInstance(){
		if(instance_ == null){
			instance_ = new ApplicationProperties();
		}
		return instance_;
	}
	
	public void load(String name) {
		load(name, false);
	}
	
	public void reload(String name) {
		load(name, true);
	}
	
	public void setProperty(String key, String value) {
		values_.put(key, value);
	}
	
	public String getProperty(String key) {
		return values_.containsKey(key) ? eval(values_.get(key)) : null;
	}

	public String getProperty(String key, String def) {
		// The default also goes through eval, so it may contain ${...} references.
		return eval(values_.containsKey(key) ? values_.get(key) : def);
	}
	
	public Map<String, String> getProperties() {
		final Map<String, String> properties = new HashMap<String, String>();
		for(final String key : values_.keySet()) {
			properties.put(key, eval(values_.get(key)));
		}
		return properties;
	}
	
	public void removeProperty(String key) {
		values_.remove(key);
	}
	
	public boolean containsKey(String key) {
		return values_.containsKey(key);
	}
	
	public void addProperties(Map<String, String> properties) {
		values_.putAll(properties);
	}
	
	public void addProperties(Properties properties) {
		final Enumeration<?> e = properties.propertyNames();
		while(e.hasMoreElements()) {
			final String key = (String)e.nextElement();
			values_.put(key, properties.getProperty(key));
		}
	}

	public void addProperties(File file) throws IOException {
		addProperties(file, "Windows-31J");
	}
	
	public void addProperties(File file, String charset) throws IOException {
		final Properties props = new Properties();
		BufferedReader reader = null;
		try {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				reader = new BufferedReader(new InputStreamReader(in, charset));
				String line = null;
				while ((line = reader.readLine()) != null) {
					// Only the first = splits, so a value may contain =; lines without one are
					// skipped. No comment syntax is recognised, so a line # a=b stores the key "#
					// a".
					int pos = line.indexOf("=");
					if (pos == -1) {
						continue;
					}
					String key = line.substring(0, pos).trim();
					String value = line.substring(pos+1).trim();
					props.setProperty(key, value);
					if(key.startsWith("java$")){
						// java$ で始まる項目はシステムプロパティとして設定する
						System.setProperty(key.substring("java$".length()), value);
					}
					// The entry keeps its full java$ key here, while the system property gets the
					// name without the prefix.
					values_.put(key, value);
				}
			}
			catch (UnsupportedEncodingException e) {
				// When the charset is rejected the reader was never built, so the raw stream goes
				// to Streams.close here; otherwise the stream sits under reader, which the finally
				// block passes on.
				Streams.close(in);
				throw e;
			}
		}
		catch (Exception e) {
			throw e;
		}
		finally {
			Streams.close(reader);
		}
	}
	
	public String eval(String str) {
		return EL.eval(str, values_);
	}
	
	public void list(PrintStream out) {
		final Properties props = new Properties();
		// Keys are walked in sorted order, and the expanded values are written, not the raw ones.
		for(final String key : new TreeSet<String>(values_.keySet())) {
			props.setProperty(key, eval(values_.get(key)));
		}
		try {
			props.store(out, null);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
	}
	

	protected void load(String name, boolean reload) {
		// The name is recorded before loading, so a missing bundle still counts as loaded and is
		// read again only through reload.
		if(!reload && loadedBundleNames_.contains(name)) {
			return;
		}
		loadedBundleNames_.add(name);
		// The -preload bundle is read first, so keys in the main bundle override it.
		loadResourceBundle(name+"-preload");
		loadResourceBundle(name);
	}
	
	protected void loadResourceBundle(String name) {
		try {
			// A missing bundle throws here before any put, leaving values_ unchanged.
			ResourceBundle res = ResourceBundle.getBundle(name);
			Enumeration<String> e = res.getKeys();
			while(e.hasMoreElements()) {
				String key = e.nextElement();
				values_.put(key, res.getString(key));
			}
		}
		catch (MissingResourceException e) {}
	}
	
	protected void loadEnv() {
		for(final String key : System.getenv().keySet()) {
			values_.put("env." + key, System.getenv(key));
		}
	}
	
	protected void loadSystemProperties() {
		addProperties(System.getProperties());
	}
}
