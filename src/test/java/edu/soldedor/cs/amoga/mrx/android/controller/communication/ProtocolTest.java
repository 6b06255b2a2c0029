/*
 * Tests the action protocol with no server: how ActionQueue merges and numbers actions, what the
 * XML and JSON compilers produce, and what the legacy and JSON parsers hand to an observer.
 * Compiled output is fed back into the parsers, so each form is checked as a round trip. Actions
 * the parsers deliver collect in the parsed list through the recorder; JUnit makes a new instance
 * for each test, so the list starts empty every time.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

/**
 * The protocol parts: the outgoing queue, both compilers and both parsers.
 */
@RunWith(RobolectricTestRunner.class)
public class ProtocolTest {

	private final List<Action> parsed = new ArrayList<Action>();

	/**
	 * Only parsed actions are recorded; the processing and connection callbacks are ignored.
	 */
	private final ActionParserObserver recorder = new ActionParserObserver() {
		public void parsedAction(Action a) {
			parsed.add(a);
		}

		public void actionProcessingStarted() {
		}

		public void actionProcessingDone() {
		}

		public void onConnectionStatusChanged(int newValue) {
		}
	};

	private static Action action(String type, String id, String... keysAndValues) {
		Action a = new Action(type);
		a.setIdentifier(id);
		for (int i = 0; i < keysAndValues.length; i += 2)
			a.getParameters().put(keysAndValues[i], keysAndValues[i + 1]);
		return a;
	}

	@Test
	public void queueMergesByHashKeepingTheNewestAndTheSecuredFlag() {
		ActionQueue queue = new ActionQueue();
		Action older = action("h", null, "u", "old@x.org", "p", "secret");
		older.secureParameter("p");
		queue.enqueueAction(older);
		queue.enqueueAction(action("u", "me", "n", "Ann"));
		queue.enqueueAction(action("h", null, "u", "new@x.org"));

		// The two "h" actions are expected to merge into one placed after "u": the newer value of
		// u wins, while the older secured p and its flag carry over.
		List<Action> merged = queue.getMergedActionsAndClear();

		assertEquals(2, merged.size());
		assertEquals("u", merged.get(0).getType());
		Action hello = merged.get(1);
		assertEquals("new@x.org", hello.getParameters().get("u"));
		assertEquals("secret", hello.getParameters().get("p"));
		assertTrue(hello.isParameterSecured("p"));
		// Securing p on the older action left its u unsecured, so the flag is kept per parameter.
		assertFalse(older.isParameterSecured("u"));
		assertTrue(queue.getActions().isEmpty());
	}

	@Test
	public void sequenceNumbersCountUpAndAcknowledgedOrRepeatedOnesDrop() {
		ActionQueue queue = new ActionQueue();
		// The test expects the original to keep number 0 while the third queued entry carries 3,
		// so numbering is read from the queued entries, which count 1, 2, 3 after the reset.
		queue.resetQueue();
		Action original = action("u", "a");
		queue.enqueueAction(original);
		queue.enqueueAction(action("u", "b"));
		queue.enqueueAction(action("u", "c"));
		assertEquals(0, original.getSequenceNumber());
		assertEquals(3, queue.getActions().get(2).getSequenceNumber());

		// Acknowledging 2 drops every entry numbered up to 2, which leaves only c with 3.
		queue.removeOldActions(2);
		assertEquals(1, queue.getActions().size());
		assertEquals("c", queue.getActions().get(0).getIdentifier());

		// A received number is accepted only above the last one: 10 passes and is remembered, then
		// 10 again and the lower 9 are refused.
		assertTrue(queue.shouldProceed(10));
		assertFalse(queue.shouldProceed(10));
		assertFalse(queue.shouldProceed(9));
		assertEquals(10, queue.getLastReceivedSequenceNumber());

		// the server starts its numbers over; ours go on after the pending one
		queue.resetLastReceivedSequenceNumber();
		// After the reset a low number passes again, but the outgoing count goes on: d is numbered
		// 4, after c's 3.
		assertTrue(queue.shouldProceed(1));
		queue.enqueueAction(action("u", "d"));
		assertEquals(4, queue.getActions().get(1).getSequenceNumber());
	}

	@Test
	public void xmlFormRoundTripsThroughTheLegacyParser() throws Exception {
		Action hello = action("h", "id1", "u", "a<b&c", "p", "pw", "e", "");
		hello.secureParameter("p");
		hello.setSequenceNumber(5);
		// The second argument becomes the s attribute of the sygo element, and each action's
		// sequence number its n attribute.
		String xml = ActionQueueCompiler.xmlRepresentation(Arrays.asList(hello, action("gb", null)), 42);

		assertTrue(xml, xml.startsWith("<sygo v=\"1\" s=\"42\"><a t=\"h\" n=\"5\" id=\"id1\">"));
		assertTrue(xml, xml.contains("<u>a&lt;b&amp;c</u>"));
		// The secured p is marked s="1" and its value never appears in plain, and the empty e is
		// left out.
		assertTrue(xml, xml.contains("<p s=\"1\">") && !xml.contains(">pw<") && !xml.contains("<e>"));
		assertTrue(xml, xml.endsWith("<a t=\"gb\" n=\"0\"/></sygo>"));
		// A null list still gives a well-formed, empty sygo element.
		assertEquals("<sygo v=\"1\" s=\"7\"/>", ActionQueueCompiler.xmlRepresentation(null, 7));

		ActionQueue queue = new ActionQueue();
		queue.resetQueue();
		queue.enqueueAction(action("u", "mine"));
		queue.enqueueAction(action("u", "later"));
		LegacyActionParser parser = new LegacyActionParser(queue);
		parser.addObserver(recorder);
		// The server acknowledges our action 1 and answers with the compiled hello; number 5 twice.
		String answer = xml.replace("s=\"42\"", "s=\"1\"").replace("</sygo>", "<a t=\"m\" n=\"5\"><m>again</m></a></sygo>");
		parser.parse(new InputSource(new StringReader(answer)));

		// Only the hello is delivered; the m action with the repeated number 5 is dropped.
		assertEquals(1, parsed.size());
		Action got = parsed.get(0);
		assertEquals("id1", got.getIdentifier());
		assertEquals("a<b&c", got.getParameters().get("u"));
		// The secured value comes back in plain after parsing, and the empty e, never sent, stays
		// absent.
		assertEquals("pw", got.getParameters().get("p"));
		assertNull(got.getParameters().get("e"));
		// The acknowledgement of 1 removed "mine" from the queue, leaving "later".
		assertEquals(1, queue.getActions().size());
		assertEquals("later", queue.getActions().get(0).getIdentifier());
	}

	@Test
	public void jsonFormRoundTripsThroughTheJsonParser() throws Exception {
		List<JSONObject> objects = ActionQueueCompiler.jsonObjects(
				Arrays.asList(action("si", "radar", "a", "u", "lt", ""), action("gb", null)), 3);
		// An empty parameter (lt) is left out, and an action with no identifier or parameters
		// gives only its t key, as the gb object shows.
		assertEquals("{\"t\":\"si\",\"i\":\"radar\",\"p\":{\"a\":\"u\"}}", objects.get(0).toString());
		assertEquals("{\"t\":\"gb\"}", objects.get(1).toString());

		JsonActionParser parser = new JsonActionParser(new ActionQueue());
		parser.addObserver(recorder);
		for (JSONObject object : objects)
			parser.parse(object);
		// An object without a type is expected to be skipped, so two actions are parsed, not
		// three.
		parser.parse(new JSONObject("{\"i\":\"no type\"}"));

		assertEquals(2, parsed.size());
		assertEquals("radar", parsed.get(0).getIdentifier());
		assertEquals("u", parsed.get(0).getParameters().get("a"));
		assertEquals("gb", parsed.get(1).getType());
	}
}
