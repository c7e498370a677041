/*
 * Drives SmsClientMidlet end to end in MicroEmulator against the SmsServlet process from stubs/.
 * Each test launches the MIDlet headless on its own thread, waits for a new
 * SmsClientMidlet.instance, then sends key presses by calling commandAction directly and waits
 * with await on screens, titles and static fields. A second user is played by posting the servlet
 * protocol straight to the same server, and the servlet's console lines, collected in stubOut,
 * show registrations, SMS hand-offs and offline notes. Before each test the files under user.home
 * are deleted; after each test the poll timer is cancelled and the proxy port restored. The start
 * helpers build on each other: launch, then start, then startNamed.
 */
import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The jobs of SmsClientMidlet, each from the MIDlet's start in MicroEmulator against the stand-in
 * servlet from stubs/; key presses are commandAction calls on the screen that shows.
 */
public class SmsClientMidletTest {

	/**
	 * One servlet process serves the whole class and is destroyed only after the last test, so
	 * users registered by earlier tests stay known to it.
	 */
	static Process stub;
	/**
	 * Lines are added by the reader thread while test threads search them, hence a copy-on-write
	 * list.
	 */
	static final List<String> stubOut = new CopyOnWriteArrayList<>();
	/**
	 * The port the servlet reported; it is used for the proxy setting and for direct posts.
	 */
	static String port;
	/**
	 * The instance from the latest launch; each start replaces it.
	 */
	SmsClientMidlet m;

	@BeforeClass
	public static void startStub() throws Exception {
		// The argument "0" lets the server pick a free port, and merged error output means the one
		// reader thread drains everything the process prints.
		stub = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/SmsServlet.java", "0")
				.redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(stub.getInputStream()));
		port = in.readLine().replaceAll(".*:", "");
		// Keeps reading for the life of the process, so later prints such as "registered user …"
		// become visible to assertions.
		new Thread(() -> in.lines().forEach(stubOut::add)).start();
		// With these proxy properties, the MIDlet's requests go to the local server, whose context
		// "/" accepts any path.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", port);
	}

	@AfterClass
	public static void stopStub() {
		stub.destroy();
	}

	@Before
	public void emptyRecordStores() {
		deleteAll(new File(System.getProperty("user.home")));
	}

	@After
	public void stopPolling() {
		// An active timer would call the static pollNow during the next test; cancelling it also
		// ends its Timer thread.
		if (SmsClientMidlet.poller != null) {
			SmsClientMidlet.poller.cancel();
		}
		// The connection-error test points the proxy at port 1, so restoring the port here keeps a
		// failing assertion there from breaking the tests that follow.
		System.setProperty("http.proxyPort", port);
	}

	/**
	 * Depth-first: children go before their directory because File.delete does not remove a
	 * non-empty directory. listFiles gives null for plain files, which ends the recursion, and
	 * failed deletes are ignored.
	 */
	static void deleteAll(File f) {
		File[] children = f.listFiles();
		if (children != null) {
			for (File c : children) {
				deleteAll(c);
			}
		}
		f.delete();
	}

	static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked every 50 ms. The assertion fails with the description only once
		// 20 seconds have passed without the condition holding.
		for (long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(50)) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
		}
	}

	/** Starts the MIDlet as MicroEmulator does; the test's record store is "memory" or "file". */
	void launch(String rms) throws InterruptedException {
		// A timer left over from an earlier launch would still fire the static pollNow. Clearing
		// poller here means awaitPollRestarted can only see a timer set by this launch.
		if (SmsClientMidlet.poller != null) {
			SmsClientMidlet.poller.cancel();
			SmsClientMidlet.poller = null;
		}
		SmsClientMidlet old = SmsClientMidlet.instance;
		// The emulator runs on its own thread and keeps running. The system class loader option
		// makes the MIDlet's static fields the same ones this test reads.
		new Thread(() -> Headless.main(new String[] {"--usesystemclassloader",
				"--propertiesjad", "target/SmsClientMidlet.jad", "--rms", rms, "SmsClientMidlet"})).start();
		// Comparing with the old instance keeps a previous test's MIDlet from passing at once.
		// Waiting for returnScreen makes sure the new instance has its screens.
		await("the start", () -> SmsClientMidlet.instance != old && SmsClientMidlet.instance.returnScreen != null);
		m = SmsClientMidlet.instance;
	}

	/** Starts the MIDlet and waits until the splash screen is gone. */
	void start(String rms) throws InterruptedException {
		launch(rms);
		// splashForm becomes null when WebClient.afterNameForm releases it, which follows
		// registration or its failure.
		await("the end of the splash screen", () -> m.splashForm == null);
	}

	/** First start with its own record store, name saved: the inbox shows, and its first poll is done. */
	void startNamed(String rms) throws InterruptedException {
		start(rms);
		// Saving the name opens the inbox, whose first poll sets the next timer that
		// awaitPollRestarted waits for.
		m.inputField.setString("Alice");
		m.commandAction(m.saveNameCommand, m.nameForm);
		awaitPollRestarted();
	}

	String title() {
		// getCurrent can be null before anything has been shown.
		Displayable d = m.display.getCurrent();
		return d == null ? null : d.getTitle();
	}

	void awaitTitle(String title) throws InterruptedException {
		await("the screen " + title, () -> title.equals(title()));
	}

	static String text(Form f) {
		// Only StringItems count, so images and text fields are skipped; the splash form's
		// ImageItem is dropped, leaving "Version 1.0.0". A null form gives "".
		StringBuilder sb = new StringBuilder();
		for (int i = 0; f != null && i < f.size(); i++) {
			if (f.get(i) instanceof StringItem) {
				sb.append(((StringItem) f.get(i)).getText());
			}
		}
		return sb.toString();
	}

	static byte[] post(String body) throws Exception {
		// NO_PROXY bypasses the proxy properties set for the MIDlet and goes to the server
		// directly. setDoOutput turns the request into a POST.
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/s.php")
				.openConnection(Proxy.NO_PROXY);
		c.setDoOutput(true);
		c.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		return c.getInputStream().readAllBytes();
	}

	/** A second user, speaking the protocol: {id, hash, phone}. */
	static String[] register() throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(post("a=r&lang=en")));
		// Layout: status byte 0, an int id, then the hash and the number. Each of these is a
		// two-byte length followed by ASCII bytes, which readUTF decodes as written.
		assertEquals(0, in.read());
		return new String[] {String.valueOf(in.readInt()), in.readUTF(), in.readUTF()};
	}

	static void send(String[] from, String name, String to, String text) throws Exception {
		// Only the text is URL-encoded; the name and number are sent as they are, and with no "i"
		// field the servlet opens a new conversation.
		byte[] answer = post("a=s&u=" + from[0] + "&h=" + from[1] + "&s=" + name + "&r0=" + to
				+ "&m=" + URLEncoder.encode(text, StandardCharsets.UTF_8) + "&t=0&lang=en");
		// A first byte of 0 means done; a refusal starts with 1 followed by its text.
		assertEquals(0, answer[0]);
	}

	/** Messages waiting for a user, as "conversation:name:number:text" lines; each is handed out once. */
	static String poll(String[] user) throws Exception {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(
				post("a=p&u=" + user[0] + "&h=" + user[1] + "&t=0&lang=en")));
		assertEquals(0, in.read());
		StringBuilder sb = new StringBuilder();
		// The count is an unsigned short. Each message holds from, name, text, an age in seconds
		// and an int conversation. Since the servlet clears the queue after answering, a second
		// poll returns "".
		for (int n = in.readUnsignedShort(); n-- > 0; ) {
			String from = in.readUTF(), name = in.readUTF(), text = in.readUTF();
			// Skips the age field, which changes with time.
			in.readUTF();
			// For example, conversation 3 from Bob at 01701234567 saying "hi" gives
			// "3:Bob:01701234567:hi\n".
			sb.append(in.readInt()).append(':').append(name).append(':').append(from).append(':').append(text).append('\n');
		}
		return sb.toString();
	}

	void check(int expected) throws InterruptedException {
		m.commandAction(m.checkCommand, m.conversationList);
		// The log must name exactly the expected count, so a check that received fewer messages
		// keeps waiting and times out.
		await("the check", () -> text(m.logForm).contains(expected + " messages received"));
	}

	void compose(String text, String... recipients) throws InterruptedException {
		// The text is entered first, and nextCommand moves on to the recipient form. One recipient
		// field exists already; each further one needs addRecipientCommand. With no recipients the
		// send goes out with the first field empty.
		m.commandAction(m.composeCommand, m.conversationList);
		m.messageBox.setString(text);
		m.commandAction(m.nextCommand, m.messageBox);
		for (int i = 0; i < recipients.length; i++) {
			if (i > 0) {
				m.commandAction(m.addRecipientCommand, m.composeForm);
			}
			((TextField) m.recipientFields.elementAt(i)).setString(recipients[i]);
		}
		m.commandAction(m.sendCommand, m.composeForm);
	}

	/** The timer that a poll restarts with interval "automatic" waits a retry delay of minutes. */
	void awaitPollRestarted() throws InterruptedException {
		// A scheduled time more than 100 seconds ahead rules out a timer with a shorter interval.
		await("a poll and its next timer", () -> SmsClientMidlet.poller != null
				&& SmsClientMidlet.poller.scheduledExecutionTime() > System.currentTimeMillis() + 100000);
	}

	void awaitSent() throws InterruptedException {
		await("the send", () -> text(m.logForm).contains("Sent to: "));
	}

	// 1. Start
	@Test
	public void firstStartRegistersAndAsksForTheNameLaterStartsShowTheInbox() throws Exception {
		// The "file" store is used so that the settings in record 1 survive into the second start.
		launch("file");
		awaitTitle("SMS Client");
		Form splash = (Form) m.display.getCurrent();
		assertTrue(splash.get(0) instanceof ImageItem);
		assertEquals("Version 1.0.0", text(splash));
		awaitTitle("Sender name");
		int userId = m.settingsStore.userId;
		// The servlet's console line ties the stored userId and phone number to a real
		// registration.
		assertTrue(stubOut.contains("registered user " + userId + " with phone number " + m.settingsStore.phoneNumber));

		m.inputField.setString("Alice");
		m.commandAction(m.saveNameCommand, m.nameForm);
		// An unchanged count after the restart shows that the id was read back from record 1 and
		// no new registration was made.
		long registrations = stubOut.stream().filter(l -> l.startsWith("registered")).count();
		start("file");
		awaitTitle("Inbox");
		assertEquals("Alice", m.senderName);
		assertEquals(userId, m.settingsStore.userId);
		assertEquals(registrations, stubOut.stream().filter(l -> l.startsWith("registered")).count());
	}

	// 2. Sender name
	@Test
	public void senderNameIsSavedAndChangedFromTheInbox() throws Exception {
		startNamed("memory");
		assertEquals("Alice", m.senderName);
		m.commandAction(m.changeNameCommand, m.conversationList);
		awaitTitle("Sender name");
		m.inputField.setString("Bob");
		m.commandAction(m.saveNameCommand, m.nameForm);
		awaitTitle("Inbox");
		String[] b = register();
		compose("hi", b[2]);
		awaitSent();
		// The message polled by the second user carries the changed sender name.
		assertTrue(poll(b).contains(":Bob:" + m.settingsStore.phoneNumber + ":hi"));
	}

	// 3. New message; "+" becomes "00", duplicates cleared
	@Test
	public void newMessageIsSentLoggedAndKept() throws Exception {
		startNamed("memory");
		String[] b = register();
		// An unregistered number plus the second user's number typed twice.
		compose("Hello", "+49123456789", b[2], b[2]);
		awaitSent();
		// The third field, a duplicate of the second, is emptied on sending.
		assertEquals("", ((TextField) m.recipientFields.elementAt(2)).getString());
		assertTrue(text(m.logForm).contains(b[2]));
		assertTrue(poll(b).contains(":Alice:" + m.settingsStore.phoneNumber + ":Hello"));
		// A number without a user is handed off as an SMS, with "+" turned into "00".
		await("the SMS", () -> stubOut.contains("SMS from " + m.settingsStore.phoneNumber + " to 0049123456789: Hello"));
		assertEquals(1, m.outgoingList.size());
		// The sent list still shows the number as it was typed.
		assertTrue(m.outgoingList.getString(0).startsWith("+49123456789 "));
	}

	// 4. Check messages
	@Test
	public void checkShowsReceivedMessagesNewestFirst() throws Exception {
		startNamed("memory");
		String[] b = register();
		send(b, "first", m.settingsStore.phoneNumber, "one");
		send(b, "second", m.settingsStore.phoneNumber, "two");
		check(2);
		assertEquals(2, m.conversationList.size());
		// Entries are "name (number) …", with the later message at index 0.
		assertTrue(m.conversationList.getString(0).startsWith("second (" + b[2] + ") "));
		assertTrue(m.conversationList.getString(1).startsWith("first (" + b[2] + ") "));
	}

	// 5. Background polling, going on after Close
	@Test
	public void backgroundPollAlertsAfterCloseAndGoesOn() throws Exception {
		start("memory");
		String[] b = register();
		// The message is queued before the name is saved, so the first background poll finds it.
		send(b, "Bob", m.settingsStore.phoneNumber, "ping");
		m.inputField.setString("Alice");
		m.commandAction(m.saveNameCommand, m.nameForm);
		m.commandAction(m.closeCommand, m.conversationList);
		// After Close, returnScreen is null, and a new message is then announced by an Alert.
		assertNull(m.returnScreen);
		await("the alert", () -> m.display.getCurrent() instanceof Alert && "New message".equals(title()));
		assertEquals(1, m.conversationList.size());
		awaitPollRestarted();
	}

	// 6. Inbox
	@Test
	public void inboxOpensMarksAndDeletesKeepingTheChanges() throws Exception {
		startNamed("file");
		String[] b = register();
		send(b, "Bob", m.settingsStore.phoneNumber, "hello");
		check(1);
		// icons[0] marks unread and icons[3] read; opening the message switches it to read.
		assertSame(m.icons[0], m.conversationList.getImage(0));
		m.commandAction(m.openCommand, m.conversationList);
		awaitTitle("Message");
		assertTrue(text(m.detailForm).contains("Text \nhello"));
		assertSame(m.icons[3], m.conversationList.getImage(0));
		m.commandAction(m.markUnreadCommand, m.conversationList);
		assertSame(m.icons[0], m.conversationList.getImage(0));
		// The restart with the "file" store shows that the unread mark was kept.
		start("file");
		assertSame(m.icons[0], m.conversationList.getImage(0));
		m.commandAction(m.markReadCommand, m.conversationList);
		assertSame(m.icons[3], m.conversationList.getImage(0));
		m.commandAction(m.deleteCommand, m.conversationList);
		assertEquals(0, m.conversationList.size());
		// The deletion is kept across a restart as well.
		start("file");
		assertEquals(0, m.conversationList.size());
	}

	// 7. Sent list
	@Test
	public void sentListOpensMarksDeletesAndGoesBack() throws Exception {
		startNamed("memory");
		compose("out", "0049123456789");
		awaitSent();
		m.commandAction(m.viewOutgoingCommand, m.conversationList);
		awaitTitle("Sent messages");
		m.commandAction(m.openCommand, m.outgoingList);
		awaitTitle("Message");
		assertTrue(text(m.detailForm).contains("To \n0049123456789"));
		m.commandAction(m.markUnreadCommand, m.outgoingList);
		assertSame(m.icons[0], m.outgoingList.getImage(0));
		m.commandAction(m.markReadCommand, m.outgoingList);
		assertSame(m.icons[3], m.outgoingList.getImage(0));
		m.commandAction(m.backCommand, m.outgoingList);
		awaitTitle("Inbox");
		m.commandAction(m.viewOutgoingCommand, m.conversationList);
		m.commandAction(m.deleteCommand, m.outgoingList);
		assertEquals(0, m.outgoingList.size());
	}

	// 8. Reply
	@Test
	public void replyGoesToTheSenderInTheSameConversation() throws Exception {
		startNamed("memory");
		String[] b = register();
		send(b, "Bob", m.settingsStore.phoneNumber, "question");
		check(1);
		// Each entry is a String[][] whose [4][0] holds the conversation id as text, matching the
		// int that poll prints.
		String conversation = ((String[][]) m.conversations.elementAt(0))[4][0];
		m.commandAction(m.replyCommand, m.conversationList);
		m.messageBox.setString("answer");
		m.commandAction(m.sendCommand, m.messageBox);
		awaitSent();
		// assertEquals on the whole poll shows that exactly one message went to the sender, within
		// the existing conversation.
		assertEquals(conversation + ":Alice:" + m.settingsStore.phoneNumber + ":answer\n", poll(b));
		assertSame(m.icons[1], m.conversationList.getImage(0));
	}

	// 9. Forward
	@Test
	public void forwardCopiesTheTextToNewRecipientsAndMarksTheOriginal() throws Exception {
		startNamed("memory");
		String[] b = register(), c = register();
		send(b, "Bob", m.settingsStore.phoneNumber, "news");
		check(1);
		// replyAllCommand copies the text into the message box and then asks for new recipients;
		// afterwards the original gets icons[2].
		m.commandAction(m.replyAllCommand, m.conversationList);
		assertEquals("news", m.messageBox.getString());
		m.commandAction(m.nextCommand, m.messageBox);
		((TextField) m.recipientFields.elementAt(0)).setString(c[2]);
		m.commandAction(m.sendCommand, m.composeForm);
		awaitSent();
		assertTrue(poll(c).contains(":Alice:" + m.settingsStore.phoneNumber + ":news"));
		assertSame(m.icons[2], m.conversationList.getImage(0));
	}

	// 10. Conversation
	@Test
	public void conversationShowsTheThreadAndAnswersThePartner() throws Exception {
		startNamed("memory");
		String[] b = register();
		send(b, "Bob", m.settingsStore.phoneNumber, "first");
		check(1);
		String conversation = ((String[][]) m.conversations.elementAt(0))[4][0];
		m.commandAction(m.threadCommand, m.conversationList);
		awaitTitle("Conversation");
		Thread.sleep(1100); // the answer's timestamp, in seconds, comes later
		m.commandAction(m.forwardCommand, m.threadForm);
		m.messageBox.setString("second");
		m.commandAction(m.sendCommand, m.messageBox);
		awaitSent();
		assertEquals(conversation + ":Alice:" + m.settingsStore.phoneNumber + ":second\n", poll(b));
		m.commandAction(m.threadCommand, m.conversationList);
		String thread = text(m.threadForm);
		// The thread lists the newer sent answer before the received message; (?s) lets ".*" run
		// across the line breaks.
		assertTrue(thread, thread.matches("(?s)To \n" + b[2] + " \nText \nsecond .*From \nBob - " + b[2] + " \nText \nfirst .*"));
	}

	// 11. Options
	@Test
	public void chosenPollIntervalIsKeptAndRestartsTheTimer() throws Exception {
		startNamed("file");
		m.commandAction(m.optionsCommand, m.conversationList);
		awaitTitle("Options");
		// Index 1 is the "10 seconds" choice, so the next poll picks up the message within await's
		// 20-second limit, without a check.
		m.settingsList.setSelectedIndex(1, true);
		m.commandAction(m.saveCommand, m.settingsList);
		String[] b = register();
		send(b, "Bob", m.settingsStore.phoneNumber, "later");
		await("the next poll", () -> m.conversations.size() == 1);
		start("file");
		m.commandAction(m.optionsCommand, m.conversationList);
		assertEquals("10 seconds", m.settingsList.getString(m.settingsList.getSelectedIndex()));
	}

	// 12. Language
	@Test
	public void germanRebuildsTheScreensAndIsKept() throws Exception {
		startNamed("file");
		m.commandAction(m.languageCommand, m.conversationList);
		awaitTitle("Language");
		assertEquals("Deutsch", m.settingsStore.languageList.getString(1));
		m.settingsStore.languageList.setSelectedIndex(1, true);
		m.commandAction(m.settingsStore.languageSelectCommand, m.settingsStore.languageList);
		awaitTitle("Posteingang");
		assertEquals("Nachrichten abrufen", m.checkCommand.getLabel());
		start("file");
		awaitTitle("Posteingang");
	}

	// 13. Statistics
	@Test
	public void statisticsShowThisRunAndTotalsKeptAcrossStarts() throws Exception {
		// These counters are static and outlive launches in this JVM, so they are reset to start
		// from zero.
		WebClient.sentBytes = WebClient.sentBytesTotal = 0; // as in a new install
		startNamed("file");
		compose("x".repeat(1100), "0049123456789");
		awaitSent();
		m.commandAction(m.statsCommand, m.conversationList);
		awaitTitle("Statistics");
		assertTrue(text(m.statsForm).startsWith("Data sent \nThis session: 1 KB \nTotal: 1 KB"));
		// The constructor of WebClient reads sentBytesTotal back from record 1, which sendRequest
		// saves after each request, while sentBytes starts from zero here.
		WebClient.sentBytes = 0; // a new run of the phone's VM
		start("file");
		m.commandAction(m.statsCommand, m.conversationList);
		assertTrue(text(m.statsForm).startsWith("Data sent \nThis session: 0 KB \nTotal: 1 KB"));
	}

	// 14. About
	@Test
	public void aboutShowsTheAboutText() throws Exception {
		startNamed("memory");
		m.commandAction(m.aboutCommand, m.conversationList);
		awaitTitle("About");
		assertEquals("SMS client: reads and sends SMS through the messaging service.", text(m.aboutForm));
		m.commandAction(m.backCommand, m.aboutForm);
		awaitTitle("Inbox");
	}

	// 15. Exit
	@Test
	public void exitSaysGoodbyeGoesOfflineAndEnds() throws Exception {
		startNamed("memory");
		m.commandAction(m.exitCommand, m.conversationList);
		// Exit logs the goodbye, posts "a=o" (which the servlet prints as going offline) and then
		// ends the MIDlet, so MIDletBridge stops reporting it.
		await("the goodbye", () -> text(m.logForm).equals("Goodbye!"));
		await("the offline note", () -> stubOut.contains("user " + m.settingsStore.userId + " went offline"));
		await("the end", () -> MIDletBridge.getCurrentMIDlet() != m);
	}

	// 16. Storage; 130 entries: more than a signed byte holds, and a message count byte of 0x80 or more
	@Test
	public void manyMessagesArriveWithOneCheckAndSurviveARestart() throws Exception {
		startNamed("file");
		String[] b = register();
		for (int i = 0; i < 130; i++) {
			send(b, "Bob", m.settingsStore.phoneNumber, "m" + i);
		}
		check(130);
		assertEquals(130, m.conversationList.size());
		start("file");
		assertEquals(130, m.conversationList.size());
	}

	@Test
	public void pastTheStorageLimitTheOldestMessagesGo() throws Exception {
		startNamed("memory");
		String[] b = register();
		for (int i = 0; i < 12; i++) {
			// Each text starts with its index, so "2x…" can only be message 2; "10x" and "11x"
			// start with "1".
			send(b, "Bob", m.settingsStore.phoneNumber, i + "x".repeat(1900));
		}
		check(12);
		assertEquals(10, m.conversations.size());
		// Only 10 of the 12 are kept; element 0 is the oldest remaining, so messages 0 and 1 were
		// dropped.
		assertTrue(((String[][]) m.conversations.elementAt(0))[3][0].startsWith("2x"));
	}

	// error paths
	@Test
	public void refusedAnswersShowTheServletsText() throws Exception {
		startNamed("memory");
		// With a wrong hash the servlet refuses, and its text "Unknown user" appears in the log.
		m.settingsStore.hash = "wrong";
		m.commandAction(m.checkCommand, m.conversationList);
		await("the refusal", () -> text(m.logForm).contains("Unknown user"));
	}

	@Test
	public void withoutConnectionTheStartWarnsAndTheNextStartRegisters() throws Exception {
		// Nothing is expected to listen on port 1, so registration fails and sendRequest sets
		// errorCode to -1, shown after the "Connection error" text.
		System.setProperty("http.proxyPort", "1");
		start("file");
		await("the alert", () -> m.display.getCurrent() instanceof Alert
				&& ((Alert) m.display.getCurrent()).getString().equals("Connection error -1"));
		// The alert returns to the name form even though no user id was obtained.
		assertSame(m.nameForm, m.returnScreen);
		System.setProperty("http.proxyPort", port);
		start("file");
		awaitTitle("Sender name");
		// userId stayed 0 after the failure, so this start registered anew.
		assertNotEquals(0, m.settingsStore.userId);
	}

	@Test
	public void shortNumbersAndMissingRecipientsAreLogged() throws Exception {
		startNamed("memory");
		// A seven-digit number is rejected as invalid, and only the log shows.
		compose("short", "1234567");
		awaitTitle("Log");
		assertEquals("Invalid number (1234567) \n", text(m.logForm));
		compose("nobody");
		// With the only recipient field empty, nothing is sent and no outgoing message is kept.
		await("the log", () -> text(m.logForm).equals("Sending... \n0 Recipient"));
		assertEquals(0, m.outgoingMessages.size());
	}
}
