import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * <h1>SmsClientMidlet -- a Midlet for SMS reading and sending</h1>
 * This is the main application logic running inside the Midlet.
 *
 */
public class SmsClientMidlet extends MIDlet
		implements Runnable, CommandListener {

	/**
	 * The URL of the application servlet.
	 */
	public static String SERVLET_URL = "http://messaging.example/s.php";

	/**
	 * Poll delays in seconds, used when no fixed poll interval is selected.
	 * The entry is picked by {@link #retryIndex}.
	 * 
	 * @see SmsClientMidlet#pollIntervals
	 * @see SmsClientMidlet#pollIntervalIndex
	 */
	public static final int[] retryDelays = {300,120,120,120,60,60,60,30,30,30};

	/**
	 * Maximum character count of all stored messages.
	 */
	private static final int STORAGE_LIMIT = 20000;

	// commands
	public Command saveCommand, nextCommand, backCommand,
			sendCommand, exitCommand, closeCommand;
	public Command composeCommand, viewOutgoingCommand, addRecipientCommand;
	public Command deleteCommand, openCommand, saveNameCommand, checkCommand;
	public Command changeNameCommand, replyCommand, replyAllCommand;
	public Command markReadCommand, markUnreadCommand, aboutCommand;
	public Command threadCommand, forwardCommand, statsCommand, languageCommand,
			optionsCommand;

	// list and display elements
	public Form splashForm, logForm, composeForm, nameForm, detailForm;
	public Form statsForm, aboutForm, threadForm;
	public List conversationList, outgoingList;
	public List settingsList;
	public TextBox messageBox;
	public TextField inputField;
	public Display display;
	public Vector recipientFields;

	// internal data structures
	public Vector conversations = new Vector();
	public Vector outgoingMessages = new Vector();
	public Vector threadMessages; // all messages of selected thread
	public Image icons[]; // graphical status markers
	public Displayable returnScreen = null;
	public Vector navigationStack = new Vector();

	// internal states, mostly persistent
	public String senderName = "";
	public String[][] selectedMessage = null;
	public String recipient = null;
	public int statusFlags = 0;

	// status bit set once a sender name was saved
	private static final int STATUS_NAME_SAVED = 0x0008;

	// internal states, temporary
	public int pendingTask = -1; // queued operation
	public boolean pollStarted = false; // poll timer started before?
	public int retryIndex = 0; // index into retryDelays
	public int messageMode = 0; // send mode in message box

	// polling options
	public int[] pollIntervals = {0,10,30,60,120,300};
	public int pollIntervalIndex = 0; // length of polling interval

	// internal utilities
	public static WebClient settingsStore;
	public static PollTimer poller;
	public static SmsClientMidlet instance;

	public SmsClientMidlet () {
		instance = this;
	}


	/**
	 * Release the current screen if the display is already set up.
	 */
	public final void releaseScreen () {
		if ( display != null ){
			navigateTo(null);
		}
	}


	public final void destroyApp ( boolean unconditional ) throws MIDletStateChangeException {}


	public final void pauseApp () {}


	public final void startApp () throws MIDletStateChangeException {

		// one-time activities
		if ( display == null ){
			display = Display.getDisplay(this);
			settingsStore = new WebClient(this);

			loadState();
			// load localized resources
			initScreens();

			scheduleTask(0);
		}

		// re-focus after login/registration
		else if ( returnScreen == null )
			popScreen();
		else
			display.setCurrent(returnScreen);

	}


	/**
	 *  Change from registration/change of nickname to the next active screen.
	 *  After the first successful registration a hint alert is presented.
	 */
	public final void handleNameForm () {

		if ( ( statusFlags & STATUS_NAME_SAVED ) != 0 ){
			refreshLists();
			scheduleTask(6);
			navigateTo(conversationList);
			// show the hint only once
			if ( ( statusFlags & 0x40 ) == 0 ){
				statusFlags |= 0x40;
				saveState();
				Alert a = new Alert(
						localString(103),
						localString(113), null, AlertType.INFO);
				a.setTimeout(Alert.FOREVER);
				showAlert(a, returnScreen);
			}
		}else{
			buildNameForm();
			nameForm.removeCommand(backCommand);
			navigateTo(nameForm);
		}
		
		settingsStore.afterNameForm();

	}


	/**
	 * Change activity after changing {@link #pendingTask}.
	 * Waits while a task is still queued, so a task scheduled at the same time
	 * from another thread does not replace it.
	 */
	public final synchronized void scheduleTask ( int task ) {
		while ( pendingTask >= 0 ) {
			try {
				wait();
			}
			catch ( InterruptedException e ) {}
		}
		pendingTask = task;
		(new Thread(this)).start();
	}


	/**
	 * Perform service functions after initializing or receiving a command.
	 */
	public final void run () {
		int task;
		synchronized ( this ) {
			task = pendingTask;
			pendingTask = -1;
			notifyAll();
		}
		switch ( task ){
			case 0: // picked up from start app
				showSplash();
			break;
			case 3: // picked up from send command
				sendMessage(messageMode);
			break;
			case 4: // picked up from check command
				pollMessages(false);
			break;
			case 5:
				exitApp();
			break;
			case 6: // restart the poll timer
				if ( poller != null ) {
					poller.cancel();
				}
				// The first start uses a one-second delay; later restarts use the chosen interval,
				// or the retry delay when interval 0 (automatic) is selected.
				int i = pollIntervals[pollIntervalIndex];
				poller = new PollTimer(
						pollStarted? ( ( i > 0 )? i : retryDelays[retryIndex] ):1);
				pollStarted = true;
			break;
		}
	}


	/**
	 * Present a splash screen and set a minimal visibility timeout.
	 * @see #startApp()
	 */
	public final void showSplash () {
		navigateTo(splashForm);
		try {
			// Keeps the splash visible for at least three seconds before the next step.
			Thread.sleep(3000);
		}
		catch ( InterruptedException e ) {}

		settingsStore.afterSplash();
	}


	/**
	 * Send messages and attach a status report.
	 * Display the result and queue restarting the poll timer.
	 * @param mode the sending mode: 1 replies to the selected message's sender,
	 * 3 replies to the recipient of the selected thread, any other value sends
	 * to the entered recipients
	 * @see #messageMode
	 */
	public final void sendMessage ( int mode ) {

		createLogForm();
		logForm.append(localString(0) + " \n");
		navigateTo(logForm);

		if ((messageMode == 1) || (messageMode == 3)) {

		} else {

			// count recipients
			int n_rec = 0;
			for ( int r = 0, l = recipientFields.size(); r < l; ++r ) {
				String rec = ((TextField)recipientFields.elementAt(r)).getString();
				// Only entries longer than six characters count as recipients, while all non-empty
				// ones are sent; validateRecipients enforces eight characters after prefix
				// conversion.
				if ( rec.length() > 6 ) {
					++n_rec;
				}
			}

			// stop if no receiver was filled in
			if ( n_rec == 0 ) {
				logForm.append("0 " + localString(8));
				return;
			}

			// filter duplicate recipients
			for ( int a = 0; a < recipientFields.size(); ++a ) {
				String rec = ((TextField)recipientFields.elementAt(a)).getString();

				// Later duplicates are cleared in place, so the first occurrence stays and empty
				// fields are skipped when building the request.
				for ( int b = recipientFields.size(); b > a + 1; ) {
					TextField tf = (TextField)recipientFields.elementAt(--b);
					if ( rec.equals(tf.getString()) ) {
						tf.setString(""); // clean up duplicate
					}
				}
			}
		}

		// create new view stack
		navigationStack = new Vector();
		navigationStack.addElement(conversationList);

		// build servlet request
		String time = String.valueOf(System.currentTimeMillis() / 1000l);

		StringBuffer request = new StringBuffer();
		request.append("a=s");
		request.append("&u=" + String.valueOf(settingsStore.userId));
		request.append("&h=" + settingsStore.hash);
		request.append("&m=" + WebClient.urlEncode(messageBox.getString()));
		request.append("&s=" + WebClient.urlEncode(senderName));
		request.append("&t=" + time);
		request.append("&lang=" + settingsStore.languageCodes[settingsStore.languageIndex]);

		if ((mode == 1) || (mode == 3)) {

			// Replies reuse the conversation ID of the selected message; mode 3 needs
			// buildThreadForm to have set recipient.
			request.append("&i="+selectedMessage[4][0]); // conversation id
			if (mode == 3) {
				request.append("&r0="+recipient);
			} else {
				request.append("&r0="+selectedMessage[0][0]); // sender address
			}

		} else {

			// add recipients to request
			for ( int n = 0, r = 0, l = recipientFields.size(); r < l; ++r ) {
				String rec = ( (TextField) recipientFields.elementAt(r) ).getString();

				if ( rec.length() > 0 ) {
					if ( rec.startsWith("+") ) {
						// A leading "+" becomes "00", so "+4912345" is sent as "004912345".
						rec = "00" + rec.substring(1, rec.length());
					}
					request.append("&r" + String.valueOf(n) + "=" + rec);
					++n;
				}
			}
		}

		// submit request
		byte[] response;
		if ( ( response = WebClient.sendRequest( SERVLET_URL, request.toString() ) ) != null
						&& response.length > 0 ) {
			if ( response[0] == 0 ) {
				// get servlet-assigned message ID
				int msgId = ( response[1] & 0xff ) << 24 | ( response[2] & 0xff ) << 16
						| ( response[3] & 0xff ) << 8 | response[4] & 0xff;
				Vector t = new Vector(); // create simple order list for store
				logForm.append(localString(95));


				if (mode == 3) {

					logForm.append(recipient);
					t.addElement(recipient);

				} else if (mode == 1) {

					logForm.append(selectedMessage[0][0]);
					t.addElement(selectedMessage[0][0]);

				} else {
					for ( int a = 0, l = recipientFields.size(); a < l; ++a ) {
						String rec = ( (TextField) recipientFields.elementAt(a) ).getString();

						if ( rec.length() > 0 ) {
							logForm.append(rec + " \n");
							t.addElement(rec);
						}
					}
				}

				int new_status;
				if (mode == 1){
					// Marking the replied or replied-to-all bit changes the selected message in
					// place; it is saved with the new outgoing entry.
					new_status = (selectedMessage[6][0]).charAt(0);
					new_status = new_status | 2;
					selectedMessage[6][0] = "" + (char)new_status;
				}
				if (mode == 2){
					new_status = (selectedMessage[6][0]).charAt(0);
					new_status = new_status | 4;
					selectedMessage[6][0] = "" + (char)new_status;
				}

				addEntry(
						createMessage(
								settingsStore.phoneNumber,
								senderName,
								t,
								messageBox.getString(),
								String.valueOf(msgId), // servlet-assigned
								time,
								0x11),
						outgoingMessages, true);
				refreshLists();
			}
			else {
				logForm.append( new String(response, 1, response.length - 1) );
			}
		} else {
			logForm.append(localString(52) + " " + String.valueOf( WebClient.errorCode ) );
		}

		// After sending, polling restarts at the shortest automatic delay of 30 seconds.
		retryIndex = retryDelays.length-1;
		scheduleTask(6);

	}


	public static final void pollNow () {
		instance.pollMessages(true);
	}


	/**
	 * Return a list with message objects on the servlet.
	 * In background mode display an alert if there is anything.
	 * @param silent If set display pop-up alert for received messages
	 * instead of the log form.
	 */
	public final void pollMessages ( boolean silent ) {

		long mTime = System.currentTimeMillis();

		if ( !silent ) {
			createLogForm();
			logForm.append(localString(17) + " \n");
			navigateTo(logForm);
		}

		// build servlet request
		StringBuffer request = new StringBuffer();
		request.append("a=p"); // poll mode
		request.append("&u=" + String.valueOf(settingsStore.userId));
		request.append("&h=" + settingsStore.hash);
		int i = pollIntervals[pollIntervalIndex];
		request.append("&t=" + (( i > 0 )? i : retryDelays[retryIndex]) );
		request.append("&lang=" + settingsStore.languageCodes[settingsStore.languageIndex]);

		// submit request for message list
		byte[] response =
				WebClient.sendRequest( SERVLET_URL, request.toString() );
		if ( silent ) {
			// Each background poll moves one step toward the front of retryDelays, lengthening the
			// delay up to 300 seconds; sending resets it to the last, shortest delay.
			retryIndex = Math.max(retryIndex - 1, 0);
		}

		if ( response != null && response.length > 0 ) {
			if ( response[0] == 0 ) {
				// get number of messages
				int p = 1;
				// The message count is a 2-byte big-endian number. Each record then holds four
				// fields, each a 2-byte big-endian length followed by that many bytes, then a 4-byte
				// conversation ID.
				int n = ( ( response[p++] & 0xff ) << 8 ) | ( response[p++] & 0xff );

				for ( int a = n; a-- > 0; ) {
					int l = ( ( response[p++] & 0xff ) << 8 ) | ( response[p++] & 0xff );
					String rec = new String(response, p, l);
					p += l;
					l = ( ( response[p++] & 0xff ) << 8 ) | ( response[p++] & 0xff );
					String name = new String(response, p, l);
					p += l;
					l = ( ( response[p++] & 0xff ) << 8 ) | ( response[p++] & 0xff );
					String text = new String(response, p, l);
					p += l;
					l = ( ( response[p++] & 0xff ) << 8 ) | ( response[p++] & 0xff );
					String time = new String(response, p, l);
					p += l;

					// the servlet sends the message age; turn it into a timestamp
					time = String.valueOf( System.currentTimeMillis() / 1000l -
							Long.parseLong(time) );

					// get conversation ID
					int newID = ( ( response[p++] & 0xff ) << 24 ) | ( ( response[p++] & 0xff ) << 16 )
							| ( ( response[p++] & 0xff ) << 8 ) | ( response[p++] & 0xff );

					// add message to array
					addEntry(
							createMessage(
									rec, name, new Vector(), text, String.valueOf(newID), time, 8),
							conversations, a == 0);
				}

				if ( n > 0 ) {
					refreshLists();

					// present pop-up for incoming message
					if ( silent ) {
						Alert a = new Alert(
								localString(30),
								localString(21), null, AlertType.ALARM);
						display.setCurrent(a, returnScreen);
					}
				}

				if ( !silent ) {
					logForm.append( n + " " + localString(75) );
				}
			}
			else {
				if ( !silent ) {
					logForm.append( new String(
							response, 1, response.length - 1) );
				}
			}
		} else {
			if ( !silent ) {
				logForm.append( localString(52) + " " +
						String.valueOf( WebClient.errorCode ) );
			}
		}

		scheduleTask(6);
	}


	/**
	 * Show a closing note and end the application.
	 */
	public final void exitApp () {

		createLogForm();
		logForm.removeCommand(backCommand);
		logForm.append(localString(9));
		navigateTo(logForm);

		// build servlet request
		StringBuffer request = new StringBuffer();
		request.append("a=o"); // offline mode
		request.append("&u=" + String.valueOf(settingsStore.userId));
		request.append("&h=" + settingsStore.hash);
		request.append("&lang=" + settingsStore.languageCodes[settingsStore.languageIndex]);
		WebClient.sendRequest( SERVLET_URL, request.toString() );

		notifyDestroyed();
	}


	/**
	 * Rebuild the conversation and outgoing lists and replace the old
	 * lists in the navigation stack.
	 */
	public final void refreshLists () {

		// swap navigation stack
		List oldCL = conversationList;
		List oldOL = outgoingList;
		buildConversationList();

		// replace formerly referenced lists in navigation
		for ( int l = 0; ( l = navigationStack.indexOf(oldCL) ) >= 0; ++l ) {
			navigationStack.removeElementAt(l);
			navigationStack.insertElementAt(conversationList, l);
		}
		buildOutgoingList();
		for ( int l = 0; ( l = navigationStack.indexOf(oldOL) ) >= 0; ++l ) {
			navigationStack.removeElementAt(l);
			navigationStack.insertElementAt(outgoingList, l);
		}

		// show the rebuilt list if the old one was active
		if ( returnScreen != null ) {
			// returnScreen is compared with the old instance because the fields now hold the new
			// lists.
			if ( returnScreen.equals(oldCL) ) {
				navigateTo(conversationList);
				navigationStack = new Vector();
			}
			if ( returnScreen.equals(oldOL) ) {
				navigateTo(outgoingList);
				dropHistory();
			}
		}

	}

	/**
	 * Create internal representation of a message.
	 *
	 * @param addr complete number from received from servlet
	 * @param name associated or copied sender name
	 * @param address recipients list
	 * @param payload text of message or part description
	 * @param id conversation ID assigned by the servlet
	 * @param time time stamp in seconds since the Unix epoch
	 * @param status a combination of status bits
	 * @return an array representing the given message
	 */
	public final String[/*7*/][] createMessage (
			String addr, String name, Vector address, String payload,
			String id, String time, int status ) {

		// Slots: 0 sender address, 1 sender name, 2 recipients, 3 text, 4 conversation ID, 5
		// timestamp in seconds, 6 status char. Slot 2 may be empty, all others hold exactly one
		// element.
		String[][] m = new String[7][];
		m[0] = new String[1];
		m[1] = new String[1];
		m[3] = new String[1];
		m[4] = new String[1];
		m[5] = new String[1];
		m[6] = new String[1];
		m[2] = new String[address.size()];

		m[0][0] = addr;
		m[1][0] = name;
		m[3][0] = payload;
		m[4][0] = id;
		m[5][0] = time;

		// The status bits live in one char: 1 opened, 2 replied, 4 forwarded or replied to all, 8
		// incoming, 0x10 outgoing; 0x11 is an opened outgoing message.
		m[6][0] = String.valueOf( (char) status );

		for ( int recNum = address.size(); recNum-- > 0; ) {
			m[2][recNum] = (String) address.elementAt(recNum);
		}

		return m;

	}


	/**
	 * Produce the list label for an incoming or sent message.
	 * @param index the index of the addressed message
	 * @param vtView the set of messages to display in the list form
	 * @param full whether to show sender name and address instead of the
	 * first recipient
	 * @see #refreshLists
	 */
	public final String describeEntry ( int index, Vector vtView, boolean full ) {
		String[][] m = (String[][]) vtView.elementAt(index);

		if ( full ){
			return
					m[1][0] + " (" + m[0][0] + ") " +
					formatTimestamp(m[5][0]);
		}

		String rec = "";
		if ( m[2].length > 0 ) {
			rec += m[2][0] + " ";
		}

		return rec + formatTimestamp(m[5][0]);
	}

	/**
	 * Retrieve state and type icon for a message depending on its status.
	 * @param index the position of the addressed message in <i>vtView</i>
	 * @param vtView either the conversation list or the outbox
	 * @return the status icon
	 * @see #buildConversationList
	 * @see #buildOutgoingList
	 */
	public final Image entryIcon ( int index, Vector vtView ) {

		char s = ( (String[][]) vtView.elementAt(index) )[6][0].charAt(0);

		if ( ( s & 1/*opened*/ ) != 0 ){
			if ( ( s & 2 ) != 0 ){
				return icons[4];
			}else if ( ( s & 4 ) != 0 ){
				return icons[5];
			}else{
				return icons[3];
			}
		}else{
			if ( ( s & 2 ) != 0 ){
				return icons[1];
			}else if ( ( s & 4 ) != 0 ){
				return icons[2];
			}else{
				return icons[0];
			}
		}
	}


	/**
	 * Turns a string representing seconds since epoch into a
	 * formatted date/time stamp.
	 * @param tStamp input consisting of digits (decimal)
	 * @return a display string like <tt>2007-3-5 11:05</tt>
	 */
	public final String formatTimestamp ( String tStamp ) {
		long t = Long.parseLong(tStamp) * 1000l;

		Calendar c = Calendar.getInstance();
		c.setTime(new Date(t));

		String h = "" + c.get(Calendar.HOUR_OF_DAY);
		String m = "" + c.get(Calendar.MINUTE);

		while ( h.length() < 2 ) {
			h = "0" + h;
		}
		while ( m.length() < 2 ) {
			m = "0" + m;
		}

		return
				"" + c.get(Calendar.YEAR) +
				"-" + (c.get(Calendar.MONTH) + 1) +
				"-" + c.get(Calendar.DATE) +
				" " + h + ":" + m;

	}


	/**
	 * Add-ons and clean-ups delayed from the creation of a new entry.
	 * @param m_cur the entry assumed to contain a valid payload
	 * @param vtView the list of all stored messages
	 * @param save whether to also activate the saving of all messages
	 * @see #createMessage
	 */
	public final void addEntry ( String[][] m_cur, Vector vtView, boolean save ) {

		vtView.addElement(m_cur);

		// keep storage below the limit
		trimStorage();

		// keep track of results
		if ( save ){
			saveState();
		}

	}


	/**
	 * Initialize message composition.
	 */
	public final void startCompose () {

		composeForm = null;
		buildMessageBox();
		buildComposeForm();

		if (selectedMessage != null && messageMode == 2) {
			messageBox.setString(selectedMessage[3][0]);
		}

		navigateTo(messageBox);

	}


	/**
	 * Check all filled in addresses for a usable length.
	 * Any inconsistencies are logged in order of occurrence.
	 * @return whether we can submit the addresses to the underlying
	 * communication layer
	 */
	public final boolean validateRecipients () {

		boolean ok = true;
		createLogForm(); // get updated log form

		for ( int a = 0, l = recipientFields.size(); a < l; ++a ){
			TextField tf = (TextField) recipientFields.elementAt(a);
			String rec = tf.getString();

			if ( rec.length() > 0 ){
				if ( rec.startsWith("+") ){
					rec = "00" + rec.substring(1, rec.length());
				}

				if ( rec.length() < 8 ){
					logForm.append(
							localString(47) + " (" + rec + ")" + " \n");
					ok = false;
				}
			}
		}

		if ( !ok ){
			navigateTo(logForm);
		}

		return ok;

	}


	/**
	 * Set current screen and push that one to the navigation stack.
	 * @param d the displayable to make active
	 */
	public final void navigateTo ( Displayable d ) {

		returnScreen = d;

		Displayable current = display.getCurrent();
		if ( current != null ){
			navigationStack.addElement(current);
		}
		display.setCurrent(d);

	}


	/**
	 * Show an alert and push the previous screen to the navigation stack.
	 * @param a the alert to make active
	 * @param d the displayable that returns from alert
	 */
	public final void showAlert ( Alert a, Displayable d ) {

		returnScreen = d;
		Displayable current = display.getCurrent();
		if ( current != null ){
			navigationStack.addElement(current);
		}
		display.setCurrent(a, d);

	}


	/**
	 * Change active displayable to top of navigation stack and pop from there.
	 */
	public final void popScreen () {
		int l = navigationStack.size();
		if ( l > 0 ){
			// The top entry is shown and then removed, so the stack shrinks by one per back step.
			returnScreen = (Displayable) navigationStack.elementAt(l - 1);
			display.setCurrent(returnScreen);
			dropHistory();
		}else{
			releaseScreen();
		}
	}


	/**
	 * Remove the top entry of the navigation stack, if any.
	 */
	public final void dropHistory () {
		int l = navigationStack.size();
		if ( l > 0 ){
			navigationStack.removeElementAt(l - 1);
		}
	}


	/**
	 * Handle the commands of all screens of the application.
	 * @param c the command picked from a selected screen
	 * @param d the screen that calls this method
	 */
	public final void commandAction ( Command c, Displayable d ) {

		if ( d == conversationList ){
			if ( conversations.size() > 0 ){
				if ( c == openCommand || c == List.SELECT_COMMAND ) {
					// The lists show entries newest first while the vectors are oldest first, so a
					// list index i maps to size - 1 - i.
					showEntryDetail(
							conversations.size() - 1 - conversationList.getSelectedIndex(),
							conversations);
					navigateTo(detailForm);
					refreshLists();
				}
				if ( c == deleteCommand ){
					conversations.removeElementAt(
							conversations.size() - 1 - conversationList.getSelectedIndex());
					refreshLists();
					navigateTo(conversationList);
					navigationStack = new Vector();
					saveState();
				}
				if ( c == replyCommand || c == replyAllCommand || c == threadCommand ){
					selectedMessage =
							(String[][]) conversations.elementAt(
							conversations.size() - 1 - conversationList.getSelectedIndex());
				}
				if ( c == markReadCommand ){
					String[][] m =
							(String[][]) conversations.elementAt(
							conversations.size() - 1 - conversationList.getSelectedIndex());
					int s = m[6][0].charAt(0) | 1; // set opened flag
					m[6][0] = "" + (char) s;

					refreshLists();
					navigateTo(conversationList);
					navigationStack = new Vector();
					saveState();
				}
				if ( c == markUnreadCommand ){
					String[][] m =
							(String[][]) conversations.elementAt(
							conversations.size() - 1 - conversationList.getSelectedIndex());
					int s = m[6][0].charAt(0) & (~1); // clear opened flag
					m[6][0] = "" + (char) s;

					refreshLists();
					navigateTo(conversationList);
					navigationStack = new Vector();
					saveState();
				}
			}
		}else if ( d == outgoingList ){
			if ( outgoingMessages.size() > 0 ){
				if ( c == openCommand || c == List.SELECT_COMMAND ) {
					showEntryDetail(
							outgoingMessages.size() - 1 - outgoingList.getSelectedIndex(),
							outgoingMessages);
					navigateTo(detailForm);
					refreshLists();
				}
				if ( c == deleteCommand ){
					outgoingMessages.removeElementAt(
							outgoingMessages.size() - 1 - outgoingList.getSelectedIndex());
					refreshLists();
					navigateTo(outgoingList);
					dropHistory();
					saveState();
				}
				if ( c == replyAllCommand || c == threadCommand ){
					selectedMessage = (String[][])
							outgoingMessages.elementAt(
							outgoingMessages.size() - 1 - outgoingList.getSelectedIndex());
				}
				if ( c == markReadCommand ){
					String[][] m =
							(String[][]) outgoingMessages.elementAt(
							outgoingMessages.size() - 1 - outgoingList.getSelectedIndex());
					int s = m[6][0].charAt(0) | 1; // set opened flag
					m[6][0] = "" + (char) s;

					refreshLists();
					navigateTo(outgoingList);
					dropHistory();
					saveState();
				}
				if ( c == markUnreadCommand ){
					String[][] m =
							(String[][]) outgoingMessages.elementAt(
							outgoingMessages.size() - 1 - outgoingList.getSelectedIndex());
					int s = m[6][0].charAt(0) & (~1); // clear opened flag
					m[6][0] = "" + (char) s;

					refreshLists();
					navigateTo(outgoingList);
					dropHistory();
					saveState();
				}

				// back from the outgoing message list
				if ( c == backCommand ){
					navigateTo(conversationList);
					navigationStack = new Vector();
					return;
				}
			
			}
		}else if ( d == messageBox ){
			if ( c == sendCommand || c == nextCommand ){
				if ((messageMode == 1) || (messageMode == 3)) {
					scheduleTask(3);
				} else {
					navigateTo(composeForm);
				}
			}
		}else if ( d == composeForm ){
			if ( c == sendCommand ){
				if ( validateRecipients() ){
					scheduleTask(3);
				}
			}
			if ( c == addRecipientCommand ){
				buildComposeForm();
				navigateTo(composeForm);
				dropHistory();
			}
		}else if ( d == nameForm ){
			if ( c == saveNameCommand ){
				statusFlags |= STATUS_NAME_SAVED;
				senderName = inputField.getString();
				saveState();
			}
			// Back leaves the name form without handleNameForm; the shared back handler below pops
			// the screen.
			if ( c != backCommand ){
				handleNameForm();
			}
		}else if ( d == detailForm ){
			if ( c == backCommand ){
				selectedMessage = null;
			}
		}else if ( d == settingsList ){
			if ( c == saveCommand || c == List.SELECT_COMMAND ) {
				pollIntervalIndex = settingsList.getSelectedIndex();
				saveState();
				scheduleTask(6); // reset timer
				
				popScreen(); // go back
			}
		}else if ( d == settingsStore.languageList ){
			if ( c == settingsStore.languageSelectCommand ||
					c == List.SELECT_COMMAND ) {
				// The selected row is mapped to a language code index; an unmatched code falls
				// back to index 0.
				settingsStore.languageIndex = 0;
				int l = settingsStore.languageCodes.length,
						s = settingsStore.languageList.getSelectedIndex();
				for ( int a = 0; a < l; ++a ){
					if ( settingsStore.languageCodes[a].equals( WebClient.listedLanguages[s] ) ){
						settingsStore.languageIndex = a;
					}
				}
				settingsStore.loadLanguage(settingsStore.languageIndex);
				settingsStore.saveSettings();

				// build up list localized ---
				initScreens();
				navigateTo(conversationList);
			}
			if ( c == settingsStore.languageBackCommand ){
				popScreen(); // go back
			}
		}

		// exit directly from the log form
		if ( d == logForm && c == exitCommand ){
			notifyDestroyed();
			return;
		}

		// commands shared by several screens
		if ( c == exitCommand ){
			scheduleTask(5);
		}
		if ( c == backCommand ){
			popScreen();
		}
		if ( c == composeCommand ){
			selectedMessage = null;
			messageMode = 0;
			startCompose();
		}
		if ( c == viewOutgoingCommand ){
			refreshLists();
			navigateTo(outgoingList);
		}
		if ( c == changeNameCommand ){
			buildNameForm();
			navigateTo(nameForm);
		}
		if ( c == checkCommand ){
			scheduleTask(4);
		}
		if ( c == replyCommand && selectedMessage != null ){
			messageMode = 1;
			startCompose();
		}
		if ( c == replyAllCommand && selectedMessage != null ){
			messageMode = 2;
			startCompose();
		}
		if ( c == forwardCommand && selectedMessage != null ){
			messageMode = 3;
			startCompose();
		}
		if ( c == closeCommand ){
			releaseScreen();
		}
		if ( c == languageCommand ){

			settingsStore.buildLanguageList();
			settingsStore.languageList.setCommandListener(this);
			navigateTo(settingsStore.languageList);

		}
		if ( c == threadCommand && selectedMessage != null ){

			buildThreadForm();
			navigateTo(threadForm);

		}
		if ( c == statsCommand ){
			buildStatsForm();
			navigateTo(statsForm);
		}
		if ( c == aboutCommand ){
			navigateTo(aboutForm);
		}
		if ( c == optionsCommand ){
			buildSettingsList();
			navigateTo(settingsList);
		}

	}


	/**
	 * Delete oldest received and sent messages until we are below the
	 * storage limit.
	 */
	public final void trimStorage () {

		// Always drops the older head of the two vectors, comparing timestamps, and falls back to
		// conversations when the outbox is empty. Both vectors are assumed oldest first, since
		// entries are appended.
		while ( storageSize() > STORAGE_LIMIT ){
			// If conversations is empty but storage is still over the limit, the outbox is trimmed
			// instead; the loop ends once both are small enough.
			if ( outgoingMessages.size() == 0 || ( conversations.size() > 0 &&
					Long.parseLong(
					( (String[][]) conversations.elementAt(0) )[5][0] ) <
					Long.parseLong(
					( (String[][]) outgoingMessages.elementAt(0) )[5][0]) ) ){
				conversations.removeElementAt(0);
			}
			else{
				outgoingMessages.removeElementAt(0);
			}
		}

	}


	/**
	 * Compute the length of the stored messages.
	 * This is needed to keep under the practical limit.
	 */
	public final int storageSize () {

		int n = 0;
		for ( int l = conversations.size(); l-- > 0; ){
			n += measureEntry( (String[][]) conversations.elementAt(l) );
		}
		for ( int l = outgoingMessages.size(); l-- > 0; ){
			n += measureEntry( (String[][]) outgoingMessages.elementAt(l) );
		}

		return n;

	}

	/**
	 * Sum the lengths of all strings in a message.
	 * @param m a single message from the underlying array
	 * @return the number of characters in that array
	 * @see #storageSize()
	 */
	public final int measureEntry ( String[][] m ) {

		int n = 0;
		// Every slot counts, so the limit covers addresses, names, IDs, timestamps and status as
		// well as text.
		for ( int p, l = m.length; l-- > 0; ){
			for ( p = m[l].length; p-- > 0; ){
				n += m[l][p].length();
			}
		}

		return n;

	}

	/**
	 * Load sender name, settings and stored messages from the record store.
	 */
	public final void loadState () {

		byte[] recData =
				WebClient.readRecord("cell_smsr", 2);
		if ( recData != null ) {
			ByteArrayInputStream bais =
					new ByteArrayInputStream(recData);
			DataInputStream dis =
					new DataInputStream(bais);

			try{
				// Fields are read in the order saveState writes them; any read error stops loading
				// and keeps what was already read.
				senderName = dis.readUTF();
				statusFlags = dis.readInt();
				pollIntervalIndex = dis.readInt();
				readEntries(conversations, dis);
				readEntries(outgoingMessages, dis);
			}
			catch ( IOException e ){ }
			finally {
				try{
					dis.close();
				}
				catch ( Exception e ){ }
			}

		}
	}


	/**
	 * Restore a flattened list of message entries and recreate their internal
	 * double-array data structure.
	 * @param vtView the vector where to deploy the retrieved messages
	 * @param dis the data input stream to read the entries from
	 * @throws IOException exposing on-the-fly trouble
	 * @see #loadState()
	 */
	public final void readEntries ( Vector vtView, DataInputStream dis )
			throws IOException {

		// The entry count is written as a short, which holds every count the storage limit allows.
		for ( int l = dis.readShort(); l-- > 0; ){
			Vector t = new Vector();
			for ( int p = dis.readShort(); p-- > 0; ){
				t.addElement( dis.readUTF() );
			}

			addEntry(createMessage(
					dis.readUTF(),
					dis.readUTF(),
					t,
					dis.readUTF(),
					dis.readUTF(),
					dis.readUTF(),
					dis.readUTF().charAt(0)),
					vtView, l == 0);
		}

	}

	/**
	 * Keep conversation state (current and sent messages).
	 */
	public final void saveState () {

		ByteArrayOutputStream baos =
				new ByteArrayOutputStream();
		DataOutputStream dos =
				new DataOutputStream(baos);

		try{
			dos.writeUTF(senderName);
			dos.writeInt(statusFlags);

			dos.writeInt(pollIntervalIndex);

			writeEntries(conversations, dos);
			writeEntries(outgoingMessages, dos);

			baos.flush();
			dos.flush();
		}
		catch ( IOException e ){ }
		finally{
			try{
				baos.close();
				dos.close();
			}
			catch ( Exception e ){ }
		}

		// The stream is written even after an IOException, storing whatever was buffered.
		WebClient.writeRecord(
				"cell_smsr", 2, baos.toByteArray() );

	}

	/**
	 * Store a vector of message entries row-wise in the output stream.
	 * @param vtView the vector of messages
	 * @param dos a data output stream to write to (typically closed after)
	 * @throws IOException exposing on-the-fly trouble
	 * @see #saveState()
	 */
	public final void writeEntries ( Vector vtView, DataOutputStream dos )
			throws IOException {

		// The size is kept as a short; the matching reader takes the count as one.
		dos.writeShort(vtView.size());
		for ( int l = 0, s = vtView.size(); l < s; ++l ){
			String[][] m = (String[][]) vtView.elementAt(l);
			dos.writeShort(m[2].length);
			for ( int p = 0, pl = m[2].length; p < pl; ++p ){
				dos.writeUTF(m[2][p]);
			}
			dos.writeUTF(m[0][0]);
			dos.writeUTF(m[1][0]);
			dos.writeUTF(m[3][0]);
			dos.writeUTF(m[4][0]);
			dos.writeUTF(m[5][0]);
			dos.writeUTF(m[6][0]);
		}

	}


	/**
	 * Create commands, icons and the frequently accessed screens.
	 * @see #startApp()
	 */
	public final void initScreens () {
	
		// shared commands
		createCommands();

		// status icons
		loadIcons();

		// splash screen
		createSplashForm();

		// message lists
		buildConversationList();
		buildOutgoingList();

		// message input
		buildMessageBox();

		// static text
		buildAboutForm();

		collectGarbage();

	}


	/**
	 * Create shared command objects.
	 */
	public final void createCommands () {

		saveCommand =
				new Command(localString(84), Command.OK, 6);
		nextCommand =
				new Command(localString(19), Command.OK, 8);
		sendCommand =
				new Command(localString(110), Command.OK, 9);

		closeCommand =
				new Command(localString(16), Command.OK, 115);

		viewOutgoingCommand =
				new Command(localString(15), Command.OK, 60);

		composeCommand =
				new Command(localString(112), Command.OK, 2);
		forwardCommand =
				new Command(localString(50), Command.OK, 2);
		addRecipientCommand =
				new Command(localString(99), Command.OK, 10);
		deleteCommand =
				new Command(localString(106), Command.OK, 40);
		saveNameCommand =
				new Command(localString(89), Command.OK, 2);
		changeNameCommand =
				new Command(localString(24), Command.OK, 100);
		checkCommand =
				new Command(localString(94), Command.OK, 50);

		openCommand =
				new Command(localString(101), Command.OK, 1);
		replyCommand =
				new Command(localString(3), Command.OK, 20);
		replyAllCommand =
				new Command(localString(97), Command.OK, 30);
		threadCommand =
				new Command(localString(74), Command.OK, 65);
		markReadCommand =
				new Command(localString(56), Command.OK, 70);
		markUnreadCommand =
				new Command(localString(63), Command.OK, 71);
		aboutCommand =
				new Command(localString(103), Command.OK, 115);
		statsCommand =
				new Command(localString(13), Command.OK, 113);
		languageCommand =
				new Command(localString(109), Command.OK, 114);

		optionsCommand =
				new Command(localString(108), Command.OK, 116);

		backCommand =
				new Command(localString(49), Command.BACK, 110);
		exitCommand =
				new Command(localString(80), Command.EXIT, 120);

	}


	/**
	 * Prepare status icons for paintings.
	 */
	public final void loadIcons () {

		icons = new Image[8];

		for ( int l = icons.length; l-- > 0; ){
			try{
				// Icons load from resources named "/1" to "/8"; a missing one stays null and the
				// list shows no image.
				icons[l] = Image.createImage("/" + String.valueOf(l + 1));
			}catch ( Exception e ){
				icons[l] = null;
			}
		}

	}

	
	/**
	 * Initialize and customize splash screen form.
	 */
	public final void createSplashForm () {
		
		if( splashForm == null ) {

			Image splashImage;
			try {
				splashImage = Image.createImage("/0");
			}catch ( Exception e ){
				splashImage = null;
			}

			splashForm = new Form(localString(62));
			if ( splashImage != null ) {
				splashForm.append(splashImage);
			}
			splashForm.append( localString(91) );
			splashForm.append( getAppProperty("MIDlet-Version") );
		}
		
	}


	/**
	 * Setup log form with listener for regular actions.
	 */
	public final void createLogForm () {
		logForm = new Form(localString(25));
		logForm.setCommandListener(this);
		// Removing backCommand first keeps it from being added twice.
		logForm.removeCommand(exitCommand);
		logForm.removeCommand(backCommand);
		logForm.addCommand(backCommand);
	}


	/**
	 * Initialize/update form for user input of recipients.
	 */
	public final void buildComposeForm () {

		if ( composeForm == null ) {

			composeForm = new Form(localString(44));
			recipientFields = new Vector();

			// add a new empty field
			recipientFields.addElement(
					new TextField(
					localString(8) + " " + String.valueOf(
					recipientFields.size() + 1),
					"", 80, TextField.PHONENUMBER));

			// attach fields to the form
			composeForm.append( localString(64) );
			for ( int a = 0, l = recipientFields.size(); a < l; ++a ) {
				composeForm.append(
						(TextField) recipientFields.elementAt(a) );
			}

			// finalize
			composeForm.addCommand(backCommand);
			composeForm.addCommand(sendCommand);
			composeForm.addCommand(addRecipientCommand);
			composeForm.addCommand(closeCommand);
			composeForm.setCommandListener(this);

		} else {

			// add a new empty field
			TextField tf = new TextField(
					localString(8) + " " + String.valueOf(
					recipientFields.size() + 1),
					"", 80, TextField.PHONENUMBER);
			recipientFields.addElement(tf);
			composeForm.append(tf);

		}

	}


	/**
	 * Create conversation list form.
	 * @see #refreshLists
	 */
	public final void buildConversationList () {

		conversationList = new List(localString(70), List.IMPLICIT);

		// accept local commands
		conversationList.addCommand(exitCommand);
		conversationList.addCommand(composeCommand);
		conversationList.addCommand(openCommand);
		conversationList.addCommand(replyCommand);
		conversationList.addCommand(replyAllCommand);
		conversationList.addCommand(deleteCommand);
		conversationList.addCommand(checkCommand);
		conversationList.addCommand(viewOutgoingCommand);
		conversationList.addCommand(threadCommand);
		conversationList.addCommand(markReadCommand);
		conversationList.addCommand(markUnreadCommand);
		conversationList.addCommand(changeNameCommand);
		conversationList.addCommand(statsCommand);
		conversationList.addCommand(languageCommand);
		conversationList.addCommand(closeCommand);
		conversationList.addCommand(optionsCommand);
		conversationList.addCommand(aboutCommand);
		conversationList.setCommandListener(this);

		// Appending in reverse makes the newest message the first list row; commandAction relies
		// on this mapping.
		for ( int index = conversations.size(); index-- > 0; ){
			conversationList.append(
					describeEntry(index, conversations, true),
					entryIcon(index, conversations));
		}

	}


	/**
	 * Create outbox form without an exit option.
	 * @see #refreshLists
	 */
	public final void buildOutgoingList () {

		outgoingList = new List(localString(58), List.IMPLICIT);

		// accept local commands
		outgoingList.addCommand(openCommand);
		outgoingList.addCommand(replyAllCommand);
		outgoingList.addCommand(deleteCommand);
		outgoingList.addCommand(threadCommand);
		outgoingList.addCommand(markReadCommand);
		outgoingList.addCommand(markUnreadCommand);
		outgoingList.addCommand(backCommand);
		outgoingList.setCommandListener(this);

		for ( int l = outgoingMessages.size(); l-- > 0; ){
			outgoingList.append(
					describeEntry(l, outgoingMessages, false),
					entryIcon(l, outgoingMessages));
		}
	}


	/**
	 * Create a text box for body input of a message.
	 * Replies (modes 1 and 3) are sent directly, other modes continue to
	 * the recipient form.
	 */
	public final void buildMessageBox () {

		messageBox = new TextBox(localString(92), "", 2048, 0);
		messageBox.addCommand(backCommand);
		if ((messageMode == 3) || (messageMode == 1)) { // send mode
			messageBox.addCommand(sendCommand);
		} else {
			messageBox.addCommand(nextCommand);
		}
		messageBox.setCommandListener(this);

	}


	/**
	 * Create details form for both incoming and sent messages (outbox).
	 * @param index the index of the addressed message
	 * @param vtView the list vector containing the conversations or
	 *               the outgoing messages
	 * @see #buildConversationList
	 */
	public final void showEntryDetail ( int index, Vector vtView ) {
		detailForm = new Form(localString(6));

		String[][] m =
				(String[][]) vtView.elementAt(index);

		selectedMessage = m;

		// Opening a message always marks it opened and saves at once.
		int s = m[6][0].charAt(0) | 1; // set opened flag
		m[6][0] = "" + (char) s;
		saveState(); // store the flag too

		// Incoming messages show the sender and allow replies unless viewed from the thread list.
		if ( ( s & 8 ) != 0 ){
			// labeled field with sender address
			String t = localString(2) + " \n";
			if ( m[1][0].length() > 0 )
				t += m[1][0] + " \n";
			t += m[0][0] + " \n";
			detailForm.append(t);

			if ( !vtView.equals(threadMessages) ) {
				detailForm.addCommand(replyCommand);
			}
		}
		if ( ( s & 0x10 ) != 0 ){
			// labeled field with recipients
			String t = localString(102) + " \n";
			for ( int l = 0, n = m[2].length; l < n; ++l ){
				t += m[2][l] + " \n";
			}
			detailForm.append(t);
		}

		// labeled field for the message text
		String t = localString(69) + " \n" + m[3][0] + " \n";
		detailForm.append(t);

		// shared labeled field
		t = localString(14) + " \n" +
				formatTimestamp(m[5][0]) + " \n";
		detailForm.append(t);

		if ( !vtView.equals(threadMessages) ) {
			detailForm.addCommand(threadCommand);
		} else {
			detailForm.addCommand(forwardCommand);
		}

		detailForm.addCommand(replyAllCommand);
		detailForm.addCommand(backCommand);
		detailForm.setCommandListener(this);

	}


	/**
	 * Set-up screen for entering the sender name.
	 */
	public final void buildNameForm () {

		nameForm = new Form(localString(32));
		inputField = new TextField(
				localString(28), senderName, 30, TextField.ANY);
		nameForm.append( localString(26) );
		nameForm.append(inputField);
		nameForm.addCommand(backCommand);
		nameForm.addCommand(saveNameCommand);
		nameForm.setCommandListener(this);

	}


	/**
	 * Set-up a single screen with all messages of the selected conversation
	 * and determine the recipient for replies in that conversation.
	 */
	public final void buildThreadForm () {

		threadForm = null;

		recipient = null;
		if ( selectedMessage != null ) {
			threadMessages = new Vector(); // reset

			// process list
			collectThread(selectedMessage[4][0], conversations); // collect inbox msgs
			if ( threadMessages.size() > 0 ) {
				recipient = ( (String[][]) threadMessages.elementAt(0) )[0][0];
			}
			collectThread(selectedMessage[4][0], outgoingMessages); // collect outbox msgs
			// Without an incoming message in the thread, the first recipient of the earliest
			// outgoing message becomes the reply target.
			if ( recipient == null
								&& threadMessages.size() > 0 ) {
				recipient = ( (String[][]) threadMessages.elementAt(0) )[2][0];
			}

			// render collected thread
			threadForm = new Form(localString(22));
			for ( int l = threadMessages.size(); l-- > 0; ) {
				String[][] m = (String[][]) threadMessages.elementAt(l);

				boolean in = ( ( m[6][0].charAt(0) ) & 8 ) != 0;
				Image i;
				String t;
				if ( in ) {
					i = icons[6];
					t = localString(2) + " \n";
					if ( m[1][0].length() > 0 )
						t += m[1][0] + " - ";
					t += m[0][0];
				} else {
					i = icons[7];
					t = localString(102) + " \n";
					for ( int r = 0, n = m[2].length; r < n; ++r ) {
						t += m[2][r] +
								( ( r < n - 1 ) ? " \n" : "" );
					}
				}
				threadForm.append(i);
				threadForm.append(
						t + " \n" +
						localString(69) + " \n" +
						m[3][0] + " \n" +
						localString(14) + " \n" +
						formatTimestamp(m[5][0]) + " \n");
			}

			threadForm.addCommand(forwardCommand);
			threadForm.addCommand(backCommand);
			threadForm.setCommandListener(this);
		}

	}

	/**
	 * Add all messages with the given conversation ID to the thread list,
	 * ordered by their timestamps.
	 */
	public final void collectThread ( String id, Vector vtView ) {
		for ( int l = vtView.size(); l-- > 0;  ) {

			// get ref to stored message
			String[][] m;
			m = (String[][]) vtView.elementAt(l);

			if ( m[4][0].equals(id) ) {
				int tp = -1;
				for ( int tl = 0, tn = threadMessages.size(); tl < tn && tp < 0; ++tl ) {
					// insert before the first message that is not older
					String[][] ms = (String[][]) threadMessages.elementAt(tl);
					// Timestamps are compared as strings, which orders correctly only while they
					// have the same number of digits.
					if ( m[5][0].compareTo(ms[5][0]) <= 0 ) {
						tp = tl; // record insert pos
					}
				}
				if ( tp >= 0 ) {
					threadMessages.insertElementAt(m, tp);
				} else {
					threadMessages.addElement(m);
				}
			}
		}
	}


	public final void buildStatsForm () {

		statsForm = new Form(localString(72));
		statsForm.addCommand(backCommand);
		statsForm.setCommandListener(this);

		statsForm.append(
				localString(10) + " \n" +
				localString(76) + " " +
					String.valueOf( WebClient.
								sentBytes >> 10 ) + localString(4) + " \n" +
				localString(29) + " " +
					String.valueOf( WebClient.
								sentBytesTotal >> 10 ) + localString(4) + " \n" );

		statsForm.append(" \n"); // line break

		statsForm.append(
				localString(93) + " \n" +
				localString(76) + " " +
					String.valueOf( WebClient.
								receivedBytes >> 10 ) + localString(4) + " \n" +
				localString(29) + " " +
					String.valueOf( WebClient.
								receivedBytesTotal >> 10 ) + localString(4) + " \n" );

	}


	public final void buildAboutForm () {

		aboutForm = new Form(localString(20));
		aboutForm.append( localString(39) );
		aboutForm.addCommand(backCommand);
		aboutForm.setCommandListener(this);
	  
	}


	/**
	 * Create selection list for application settings.
	 */
	public final void buildSettingsList () {

		settingsList = new List(localString(54), List.IMPLICIT);

		// apply manual ordering
		settingsList.append(localString(42), null);
		settingsList.append(localString(40), null);
		settingsList.append(localString(37), null);
		settingsList.append(localString(36), null);
		settingsList.append(localString(35), null);
		settingsList.append(localString(33), null);

		// initialize/change selection and focus
		settingsList.setSelectedIndex(pollIntervalIndex, true);

		settingsList.addCommand(backCommand);
		settingsList.addCommand(saveCommand);
		settingsList.setCommandListener(this);

	}


	/**
	 * Retrieve a localized text.
	 * @see WebClient#getText
	 */
	public final String localString ( int idx ) {

		return settingsStore.getText(idx);

	}

	/**
	 * Trigger the Java garbage collector and wait briefly.
	 * @see Runtime#gc
	 */
	public static final void collectGarbage () {

		System.gc();
		try{
			Thread.sleep(100);
		}catch ( InterruptedException e ){ }

	}

}
