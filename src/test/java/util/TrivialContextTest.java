/*
 * Runs commands through TrivialContext directly and checks the packets it records. run returns the
 * exit code once the program ends, while the program's output and status changes arrive as packets
 * that are read back by index. waitFor scans those packets in order, blocking on each index until
 * that packet exists.
 */
package util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** The context's synchronous runs. */
public class TrivialContextTest {

	private static TrivialContext context() throws Exception {
		TrivialContext context = new TrivialContext();
		HashMap<String, String> config = new HashMap<String, String>();
		// watchDir is relative to the working directory, where the script below creates
		// watch/f.txt.
		config.put("baseURL", "http://host1.example/WappenLite/config.json");
		config.put("watchDir", "watch");
		context.configure(config);
		return context;
	}

	// Waits for a packet whose key holds value (any value when null), and returns that packet.
	private static HashMap<String, Object> waitFor(TrivialContext context, String key, Object value) throws Exception {
		// Returns the first matching packet, counting from index 0; the test timeouts bound the
		// search if no match ever arrives.
		for (int i = 0; ; i++) {
			context.waitForRead(i);
			HashMap<String, Object> packet = context.read(i).get(0);
			if (packet.containsKey(key) && (value == null || value.equals(packet.get(key)))) return packet;
		}
	}

	@Test(timeout = 30000)
	public void runTurnsOutputIntoPackets() throws Exception {
		TrivialContext context = context();
		// run returns 3, the script's exit status, only after the program ends; by then packet 0
		// already says running is the string "true".
		assertEquals(3, context.run(new String[] {"sh", "-c", "echo made > watch/f.txt; echo out; echo err >&2; exit 3"}));
		ArrayList<HashMap<String, Object>> packets = context.read(0);
		assertEquals("true", packets.get(0).get("running"));
		assertEquals("STDOUT", waitFor(context, "output", "out\n").get("kind"));
		assertEquals("ERROR", waitFor(context, "output", "err\n").get("kind"));
		waitFor(context, "running", "false");
		assertTrue(((HashMap<?, ?>) waitFor(context, "watchDir", null).get("watchDir")).containsKey("watch/f.txt"));
	}

	@Test(timeout = 30000)
	public void writeEofAndAbortActOnTheStartedProgram() throws Exception {
		final TrivialContext cat = context();
		// run blocks until the program ends, so it runs on another thread while the test writes to
		// the program.
		FutureTask<Integer> run = new FutureTask<Integer>(() -> cat.run(new String[] {"cat"}));
		new Thread(run).start();
		waitFor(cat, "running", "true");
		cat.write("line\n");
		assertEquals("line\n", waitFor(cat, "kind", "STDOUT").get("output"));
		cat.eof();
		assertEquals(0, (int) run.get(10, TimeUnit.SECONDS));

		final TrivialContext sleep = context();
		run = new FutureTask<Integer>(() -> sleep.run(new String[] {"sleep", "30"}));
		new Thread(run).start();
		waitFor(sleep, "running", "true");
		// Aborting ends the sleep early, which gives a non-zero exit code.
		sleep.abort();
		assertNotEquals(0, (int) run.get(10, TimeUnit.SECONDS));
	}
}
