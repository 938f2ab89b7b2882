package jp.co.evnonix.json;

import static org.junit.Assert.*;

import org.junit.Test;

import jp.co.evnonix.leaf.Leaf;

public class JsonTest {
	@Test
	public void loadNestedDocument() throws Exception {
		Leaf leaf = Json.loadJsonFromString("{\"a\": {\"b\": [1, \"x\", true]}, \"n\": null}");
		assertEquals(3, leaf.get("a").get("b").size());
		assertEquals(1, leaf.get("a").get("b").get(0).asInt());
		assertEquals("x", leaf.get("a").get("b").get(1).asString());
		assertTrue(leaf.get("a").get("b").get(2).asBool());
	}
}
