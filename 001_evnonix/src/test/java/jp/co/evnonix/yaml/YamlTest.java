/*
 * Checks that YamlParser flattens indented YAML into dotted property names. It also checks that
 * Yaml.toYaml nests dotted names back, so parsing its output returns the same map.
 */
package jp.co.evnonix.yaml;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class YamlTest {
	@Test
	public void nestedKeysBecomeDottedProperties() throws Exception {
		File file = File.createTempFile("yaml", ".properties");
		file.deleteOnExit();
		// Values keep inner colons and runs of spaces, and a key that already contains a dot stays
		// as written.
		Files.write(file.toPath(), ("a: test1\nproject:\n   yaml:\n      write: test3\n      a:\n         b: test5\n"
				+ "   other: x:y\n      spaced: a   b\nstorage.dbPath: /data\n").getBytes("UTF-8"));
		Map<String, String> props = new YamlParser(file).getProperties();
		assertEquals("test1", props.get("a"));
		assertEquals("test3", props.get("project.yaml.write"));
		assertEquals("test5", props.get("project.yaml.a.b"));
		assertEquals("x:y", props.get("project.other"));
		assertEquals("/data", props.get("storage.dbPath"));
		assertEquals("a   b", props.get("project.yaml.spaced"));
		// Six leaves in all: the intermediate keys project, yaml and a produce no entries of their
		// own.
		assertEquals(6, props.size());
	}

	@Test
	public void toYamlNestsAgain() throws Exception {
		Map<String, String> props = new TreeMap<String, String>();
		props.put("a", "1");
		props.put("p.q.r", "2");
		props.put("p.s", "3");
		File file = File.createTempFile("yaml", ".properties");
		file.deleteOnExit();
		Files.write(file.toPath(), Yaml.toYaml(props).getBytes("UTF-8"));
		assertEquals(props, new TreeMap<String, String>(new YamlParser(file).getProperties()));
	}
}
