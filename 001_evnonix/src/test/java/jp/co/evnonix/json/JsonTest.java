/*
 * Checks Json loading and JsonParser events. Nested objects and arrays become Leaf trees with
 * typed accessors, and the listener hears every object key in order. Empty objects inside
 * containers don't swallow their siblings, and malformed input raises JsonParseException.
 * Serialisation round-trips escaped text and UTF-8 input.
 */
package jp.co.evnonix.json;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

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
		assertTrue(leaf.isNull("n"));
	}

	@Test
	public void parserReportsToListener() throws Exception {
		final List<String> keys = new ArrayList<String>();
		// Only onEndObjectKey is overridden, so the nested key c arrives after its parents a and
		// b, in document order.
		new JsonParser().parse(new StringReader("{\"a\": 1, \"b\": {\"c\": \"d\"}}"), new JsonParseAdapter() {
			@Override
			public void onEndObjectKey(String value) {
				keys.add(value);
			}
		});
		assertEquals("[a, b, c]", keys.toString());
	}

	@Test
	public void emptyObjectInsideArrayKeepsNextElement() throws Exception {
		assertEquals(2, Json.loadJsonFromString("[{}, 1]").size());
		Leaf leaf = Json.loadJsonFromString("{\"arr\":[{}, {}, 3]}");
		assertEquals(3, leaf.get("arr").size());
		assertEquals(3, leaf.get("arr").getAsInt(2));
		assertEquals(1, Json.loadJsonFromString("{\"o\": {}, \"k\": 1}").getAsInt("k"));
	}

	@Test
	public void malformedJsonThrows() throws Exception {
		// Each case breaks a different rule: a second decimal point, a truncated literal, a raw
		// newline inside a string, and two values without a comma.
		for (String bad : new String[] { "[1.2.3]", "[tru]", "{\"a\": \"x\ny\"}", "[1 2]" }) {
			try {
				Json.loadJsonFromString(bad);
				fail(bad);
			} catch (JsonParseException e) {
			}
		}
	}

	@Test
	public void roundTripWithEscapedKeysAndValues() throws Exception {
		Leaf leaf = Json.loadJsonFromString("{\"q\\\"k\": \"v\\\"w\", \"list\": [1.5, false, {\"x\": \"y\"}]}");
		String json = Json.toJson(leaf);
		Leaf again = Json.loadJsonFromString(json);
		assertEquals("v\"w", again.getAsString("q\"k"));
		assertEquals(1.5, again.get("list").getAsDouble(0), 0.0);
		assertEquals("y", again.query("list[2].x").asString());
		// Serialising the reloaded tree must give identical text, so toJson output is stable for
		// the same content.
		assertEquals(json, Json.toJson(again));
		assertEquals("\"a\\\"b\"", Json.toJson("a\"b".toCharArray()));
	}

	@Test
	public void utf8StreamKeepsNonAscii() throws Exception {
		// The bytes are UTF-8, so loadJson has to decode the stream that way for the non-ASCII
		// value to survive.
		Leaf leaf = Json.loadJson(new ByteArrayInputStream("{\"k\": \"日本\"}".getBytes("UTF-8")));
		assertEquals("日本", leaf.getAsString("k"));
	}
}
