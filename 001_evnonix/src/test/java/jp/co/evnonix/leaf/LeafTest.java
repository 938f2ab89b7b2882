/*
 * Tests the Leaf tree: dotted and indexed query paths, typed getters with defaults, deep clone
 * independence and the binary writeTo/load round trip. It also covers conversion of plain maps and
 * lists through Leaves, and visiting scalar leaves with a LeafWalker.
 */
package jp.co.evnonix.leaf;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import jp.co.evnonix.json.Json;

public class LeafTest {
	@Test
	public void typedGettersQueryCloneAndBinary() throws Exception {
		Leaf leaf = Json.loadJsonFromString("{\"a\": {\"b\": [{\"c\": \"7\"}, 2]}, \"s\": \"x\", \"t\": true}");
		assertEquals(7, leaf.query("a.b[0].c").asInt());
		assertEquals(2L, leaf.query("a.b[1]").asLong());
		// A path through a missing key and index yields a null leaf instead of throwing.
		assertTrue(leaf.query("a.nothing[3]").isNull());
		assertEquals("dflt", leaf.getAsString("missing", "dflt"));
		assertTrue(leaf.getAsBool("t", false));

		Leaf copy = (Leaf) leaf.clone();
		// Changing the clone's nested value leaves the original at 7, so clone copies the nested
		// tree.
		copy.get("a").get("b").get(0).put("c", "8");
		assertEquals("7", leaf.query("a.b[0].c").asString());
		assertEquals(2, leaf.get("a").get("b").query("[1]").asInt());
		assertEquals(20000001, new StringLeaf("20000001").asInt());

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		leaf.writeTo(new DataOutputStream(bytes));
		Leaf loaded = Leaf.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		// The loaded tree is compared through its JSON text; equal serialisations show the binary
		// form kept every value.
		assertEquals(Json.toJson(leaf), Json.toJson(loaded));
	}

	@Test
	public void doubleGettersWithDefault() throws Exception {
		Leaf leaf = Json.loadJsonFromString("{\"d\": 2.5, \"a\": [3.5]}");
		assertEquals(2.5, leaf.getAsDouble("d", 9.0), 0.0);
		assertEquals(9.0, leaf.getAsDouble("none", 9.0), 0.0);
		assertEquals(3.5, leaf.get("a").getAsDouble(0, 9.0), 0.0);
		// Index 1 lies past the one-element array, so the default 9.0 comes back.
		assertEquals(9.0, leaf.get("a").getAsDouble(1, 9.0), 0.0);
		assertEquals(2.5, new StringLeaf("2.5").asDouble(), 0.0);
	}

	@Test
	public void walkerAndLeaves() throws Exception {
		Map<String, Object> map = new LinkedHashMap<String, Object>();
		map.put("name", "q");
		// The map is copied at this point: n, added afterwards, never reaches leaf, and only the
		// fresh conversion below shows it as a number.
		Leaf leaf = Leaves.toLeaf(map);
		map.put("n", 2);
		leaf.put("list", Leaves.toLeaf(Arrays.asList("p", 1, true, Arrays.asList("r"))));
		assertEquals("p", leaf.get("list").getAsString(0));
		assertEquals(LeafType.NUMBER, leaf.get("list").get(1).getType());
		assertEquals(LeafType.BOOLEAN, leaf.get("list").get(2).getType());
		assertEquals("r", leaf.query("list[3][0]").asString());
		assertEquals(LeafType.NUMBER, Leaves.toLeaf(map).get("n").getType());
		assertEquals("q", Leaves.findFirst(leaf, "name").asString());

		final List<String> seen = new ArrayList<String>();
		// Only scalars are visited: q, p, the number 1, true and the nested r make five visits,
		// which also proves the later n is absent.
		leaf.accept(new LeafWalker() {
			public void walk(BooleanLeaf l) { seen.add("b"); }
			public void walk(NullLeaf l) { seen.add("null"); }
			public void walk(NumberLeaf l) { seen.add("n"); }
			public void walk(StringLeaf l) { seen.add(l.asString()); }
		});
		assertTrue(seen.containsAll(Arrays.asList("p", "q", "n", "b", "r")));
		assertEquals(5, seen.size());
	}
}
