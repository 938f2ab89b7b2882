/*
 * Checks EL substitution of ${name} references, where nested bindings expand and unknown names
 * stay as written, plus Ascii hex output and Octet round trips.
 */
package jp.co.evnonix.text;

import static org.junit.Assert.*;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class TextTest {
	@Test
	public void elResolvesBindingsAndKeepsUnknown() {
		Map<String, String> binding = new HashMap<String, String>();
		binding.put("home", "/opt/cf");
		binding.put("conf", "${home}/conf");
		// conf itself refers to home, so that reference is expanded too before insertion.
		assertEquals("dir=/opt/cf/conf x=${x}", EL.eval("dir=${conf} x=${x}", binding));
		assertEquals("plain", EL.eval("plain", binding));
	}

	@Test
	public void asciiAndOctet() {
		assertEquals("0X41", Ascii.toHexString('A').toUpperCase());
		String text = "Ab a/b";
		assertEquals(text, Octet.decode(Octet.encode(text)));
		assertEquals("\\101", Octet.encode("A"));
		assertEquals("日本", Octet.decode(Octet.encode("日本")));
	}
}
