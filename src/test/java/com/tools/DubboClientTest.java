/*
 * Integration tests drive DubboClient against live providers on one ZooKeeper registry. start()
 * first launches the registry and facade provider through FamilyUserFacadeStub.main, then exports
 * Echo in group g1 and with no group, and Other in g1, before building the shared static client.
 * Each test passes a parameter string to request and compares the JSON text returned. Entries take
 * the form kind##className##value, "||" joins several entries, and "null" means no parameters.
 * printed captures System.out so that output-only behaviour can be asserted.
 */
package com.tools;

import static com.ztjy.familybase.facade.FamilyUserFacadeStub.export;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.ztjy.familybase.facade.FamilyUserFacadeStub;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * One registry (the stubs/ starter's, on 127.0.0.1:2181) and the providers below serve every test.
 */
public class DubboClientTest {

	static final String REGISTRY = "zookeeper://127.0.0.1:2181";
	static final String ECHO = Echo.class.getName();
	static DubboClient client;

	public static class User implements Serializable {
		private String name;
		private int age;
		public String getName() { return name; }
		public void setName(String name) { this.name = name; }
		public int getAge() { return age; }
		public void setAge(int age) { this.age = age; }
	}

	public interface Echo {
		Map<String, Object> none();
		String user(User user);
		String users(List<User> users);
		String texts(List<String> texts);
		String basic(String text, Long number);
	}

	public interface Other {
		String none();
	}

	public static class EchoProvider implements Echo {
		final String group;
		EchoProvider(String group) { this.group = group; }
		public Map<String, Object> none() {
			Map<String, Object> answer = new HashMap<>();
			answer.put("group", group);
			answer.put("missing", null);
			return answer;
		}
		public String user(User user) { return user.getName() + user.getAge(); }
		/**
		 * Reads index 1, so the list needs at least two elements: ann and bob give size 2 plus
		 * "bob", that is "2bob".
		 */
		public String users(List<User> users) { return users.size() + users.get(1).getName(); }
		public String texts(List<String> texts) { return String.join("", texts); }
		/**
		 * The Long is unboxed before adding, so 41 with "a" gives "a42".
		 */
		public String basic(String text, Long number) { return text + (number + 1); }
	}

	@BeforeClass
	public static void start() throws Exception {
		FamilyUserFacadeStub.main(new String[0]);
		System.setProperty("dubbo.registry.address", REGISTRY);
		export(Echo.class, new EchoProvider("g1"), "g1");
		// A null group exports an ungrouped provider; registriesAndGroup reaches it through a
		// client whose group is "null", and the "none" marker shows which provider answered.
		export(Echo.class, new EchoProvider("none"), null);
		export(Other.class, new Other() {
			public String none() { return "other"; }
		}, "g1");
		client = new DubboClient(REGISTRY, "dubbo", "g1");
	}

	static String printed(Runnable run) {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// Autoflush pushes every println into the buffer before the stream is swapped back.
		System.setOut(new PrintStream(buffer, true));
		try {
			run.run();
		} finally {
			// Restoring in finally keeps a throwing run from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
		return buffer.toString();
	}

	@Test
	public void mainPrintsFiveAnswersFromTheFacade() {
		String out = printed(() -> DubboClient.main(new String[0]));
		// n matches split the text into n+1 pieces, so the count minus one is taken as the number
		// of matching response lines.
		assertEquals(5, out.split("response:\\{.*921a470914bb0bd6bb12").length - 1);
	}

	@Test
	public void noParametersKeepsNullFields() {
		// The map entry with a null value must still appear in the JSON.
		assertEquals("{\"missing\":null,\"group\":\"g1\"}", client.request(ECHO, "none", "null"));
	}

	@Test
	public void objectKind() {
		assertEquals("\"ann7\"", client.request(ECHO, "user", "1##" + User.class.getName() + "##{\"name\":\"ann\",\"age\":7}"));
	}

	@Test
	public void listKind() {
		assertEquals("\"2bob\"", client.request(ECHO, "users", "2##" + User.class.getName() + "##[{\"name\":\"ann\"},{\"name\":\"bob\"}]"));
		assertEquals("\"ab\"", client.request(ECHO, "texts", "2##java.lang.String##[\"a\",\"b\"]"));
	}

	@Test
	public void basicKindsJoined() {
		assertEquals("\"a42\"", client.request(ECHO, "basic", "3##java.lang.String##a||3##java.lang.Long##41"));
		// "42" rather than "null42" shows that an empty value arrives as an empty String.
		assertEquals("\"42\"", client.request(ECHO, "basic", "3##java.lang.String##||3##java.lang.Long##41"));
	}

	@Test
	public void registriesAndGroup() {
		// Comma-separated addresses, here two names for the same server.
		DubboClient twoRegistries = new DubboClient(REGISTRY + ",zookeeper://localhost:2181", "dubbo", "g1");
		assertTrue(twoRegistries.request(ECHO, "none", "null").contains("\"g1\""));
		DubboClient noGroup = new DubboClient(REGISTRY, "dubbo", "null");
		assertTrue(noGroup.request(ECHO, "none", "null").contains("\"none\""));
	}

	@Test
	public void eachInterfaceAnswersItsOwnCalls() {
		assertTrue(client.request(ECHO, "none", "null").contains("\"g1\""));
		assertEquals("\"other\"", client.request(Other.class.getName(), "none", "null"));
	}

	@Test
	public void object2JsonGivesTheDefaultInstance() {
		// Expected defaults are "" for the String field and 0 for the int.
		assertEquals("{\"age\":0,\"name\":\"\"}", DubboClient.object2Json(User.class.getName()));
	}

	@Test
	public void unknownKindIsReportedAndTheCallFails() {
		String out = printed(() -> {
			try {
				client.request(ECHO, "basic", "9##java.lang.String##a");
				// fail throws AssertionError, which is not a RuntimeException, so the catch below
				// lets it through and the test fails.
				fail();
			} catch (RuntimeException expected) {
			}
		});
		assertTrue(out.contains("requestType not exist:9"));
	}
}
