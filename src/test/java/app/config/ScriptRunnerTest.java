package app.config;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * Script sections run as the map runs them: the map's script bytes, then RunScript for each portal
 * stepped on. print shows what ran; sex gives 男 and level 10.
 */
public class ScriptRunnerTest {

	static String run(String script, String[] sections) throws Exception {
		ScriptRunner.clear();
		ScriptRunner runner = ScriptRunner.getInstance();
		runner.setScriptBytes(script.getBytes("UTF-8"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			for (int i = 0; i < sections.length; i++) {
				runner.RunScript(sections[i]);
			}
		} finally {
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void ifJoinsItsGroupsWithAndOr() throws Exception {
		String script = "[41]\r\nif(level > 20 || sex == 女 || sex == 男)\r\n{\r\nprint(or3)\r\n}\r\n"
				+ "if(sex == 男 || level > 20)\r\n{\r\nprint(or)\r\n}\r\n"
				+ "if(sex == 男 || level > 20 && sex == 女)\r\n{\r\nprint(mixed)\r\n}\r\nreturn\r\n"
				+ "[42]\r\nif(level > 20 && sex == 男)\r\n{\r\nprint(and)\r\n}\r\nreturn\r\n[end]\r\n";
		// Two portals on one map: the second run starts again at the top.
		assertEquals("or3\nor\nmixed\n", run(script, new String[] { "42", "41" }));
	}

	@Test
	public void blankLineInASectionIsPassed() throws Exception {
		assertEquals("a\n", run("[41]\r\n\r\nprint(a)\r\nreturn\r\n[end]\r\n", new String[] { "41" }));
	}

	@Test
	public void sectionPastFourKilobytesRuns() throws Exception {
		StringBuffer script = new StringBuffer("[40]\r\n");
		for (int i = 0; i < 500; i++) {
			script.append("print(x)\r\n");
		}
		script.append("return\r\n[41]\r\nprint(far)\r\nreturn\r\n[end]\r\n");
		assertEquals("far\n", run(script.toString(), new String[] { "41" }));
	}
}
