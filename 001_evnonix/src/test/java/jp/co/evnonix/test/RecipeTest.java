/*
 * Writes a recipe JSON file, runs Recipe.main on it and checks the CSV printed to standard output.
 * One test case takes its steps from an include that is resolved under $common.
 */
package jp.co.evnonix.test;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.Test;

public class RecipeTest {
	@Test
	public void mainPrintsCsvWithIncludes() throws Exception {
		File file = File.createTempFile("recipe", ".json");
		file.deleteOnExit();
		Files.write(file.toPath(), ("{\"a.B\": {\"m\": {\"target\": \"T\", \"testcase\": {"
				+ "\"1\": {\"type\": \"normal\", \"description\": \"d\", \"recipe\": [{\"bts\": \"7\", \"parameter\": {\"x\": \"1\"}, \"expects\": {\"y\": \"2\"}}]},"
				+ "\"2\": {\"include\": \"shared\"}}}},"
				+ "\"$common\": {\"shared\": {\"type\": \"error\", \"description\": \"c\", \"recipe\": [{\"bts\": \"8\"}]}}}").getBytes("UTF-8"));
		PrintStream saved = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Standard output is swapped for a UTF-8 buffer and restored in finally, even if main
		// throws.
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			Recipe.main(new String[] { file.getPath() });
		} finally {
			System.setOut(saved);
		}
		String csv = out.toString("UTF-8");
		assertTrue(csv, csv.contains("a.B,m,1,7,T,normal,d,x=1 ,y=2 \n"));
		// Case 2 takes its type, description and bts from the shared entry, but its target T comes
		// from the enclosing method entry.
		assertTrue(csv, csv.contains("a.B,m,2,8,T,error,c,,\n"));
		assertEquals("8", new Recipe(file).getRecipe("a.B", "m", "2").get(0).getAsString("bts"));
	}
}
