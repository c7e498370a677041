import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Settings, localized texts, record store access and the HTTP connection
 * to the application servlet.
 */
public class WebClient {

	// settings, kept in record 1 of the record store
	public int userId = 0;
	public String hash = "";
	public String phoneNumber = "";
	public int languageIndex = 0;

	// languages
	public String[] languageCodes = {"en","de"};
	public List languageList;
	public Command languageSelectCommand, languageBackCommand;
	public static String[] listedLanguages;
	private static final String[] languageNames = {"English","Deutsch"};

	// transfer statistics and the last connection error
	public static int errorCode = 0;
	/**
	 * Session counters start at 0 in each VM run; only the totals are loaded from and saved to
	 * record 1.
	 */
	public static int sentBytes = 0, sentBytesTotal = 0;
	public static int receivedBytes = 0, receivedBytesTotal = 0;

	private SmsClientMidlet midlet;
	private String[] texts;

	private static final String STORE = "cell_smsr";

	public WebClient ( SmsClientMidlet m ) {
		midlet = m;

		// Fields are read in the order saveSettings writes them; a short record keeps what was
		// read before the failure and the defaults for the rest.
		byte[] recData = readRecord(STORE, 1);
		if ( recData != null ) {
			DataInputStream dis =
					new DataInputStream(new ByteArrayInputStream(recData));
			try{
				userId = dis.readInt();
				hash = dis.readUTF();
				phoneNumber = dis.readUTF();
				languageIndex = dis.readInt();
				sentBytesTotal = dis.readInt();
				receivedBytesTotal = dis.readInt();
			}
			catch ( IOException e ){ }
		}

		loadLanguage(languageIndex);
	}


	/**
	 * Register at the servlet unless registered before, then go on to the
	 * name form or the inbox.
	 */
	public final void afterSplash () {

		String error = null;
		if ( userId == 0 ){
			byte[] response = sendRequest( SmsClientMidlet.SERVLET_URL,
					"a=r&lang=" + languageCodes[languageIndex] );
			// An empty answer is reported like a failed connection, with errorCode, which is then
			// 200.
			if ( response == null || response.length == 0 ){
				error = getText(52) + " " + String.valueOf(errorCode);
			}
			else if ( response[0] != 0 ){
				// A first byte other than 0 marks a refusal; the rest is its UTF-8 text.
				error = decode(response, 1, response.length - 1);
			}
			else{
				DataInputStream dis = new DataInputStream(
						new ByteArrayInputStream(response, 1, response.length - 1));
				try{
					int id = dis.readInt();
					hash = dis.readUTF();
					phoneNumber = dis.readUTF();
					// userId is set last, so a short answer leaves it 0 and the next start
					// registers again, though hash may already be replaced.
					userId = id;
				}
				catch ( IOException e ){ }
				saveSettings();
			}
		}

		midlet.handleNameForm();

		if ( error != null ){
			// The alert stays until dismissed, then midlet.returnScreen shows.
			Alert a = new Alert(getText(62), error, null, AlertType.ERROR);
			a.setTimeout(Alert.FOREVER);
			midlet.display.setCurrent(a, midlet.returnScreen);
		}

	}


	/**
	 * Release the splash screen, which is not shown again after the name form.
	 */
	public final void afterNameForm () {
		midlet.splashForm = null;
		SmsClientMidlet.collectGarbage();
	}


	/**
	 * Create the language selection list; the MIDlet handles the choice.
	 */
	public final void buildLanguageList () {

		languageList = new List(getText(109), List.IMPLICIT);
		listedLanguages = new String[languageCodes.length];
		for ( int a = 0; a < languageCodes.length; ++a ){
			languageList.append(languageNames[a], null);
			listedLanguages[a] = languageCodes[a];
		}
		// languageIndex must be below languageCodes.length, and languageNames needs an entry for
		// each code.
		languageList.setSelectedIndex(languageIndex, true);

		languageSelectCommand = new Command(getText(100), Command.OK, 1);
		languageBackCommand = new Command(getText(49), Command.BACK, 2);
		languageList.addCommand(languageSelectCommand);
		languageList.addCommand(languageBackCommand);

	}


	/**
	 * Read the texts of a language: line n of its resource is text n.
	 * @param index the index into {@link #languageCodes}
	 */
	public final void loadLanguage ( int index ) {

		String s = "";
		try{
			// A bad index or missing resource ends in the catch with s empty: one empty text, so
			// getText gives "" throughout.
			InputStream in = getClass().getResourceAsStream(
					"/" + languageCodes[index]);
			byte[] b = readAll(in);
			s = decode(b, 0, b.length);
			in.close();
		}
		catch ( Exception e ){ }

		// There is one text more than newlines: "a\nb\n" gives three texts, the last empty.
		int n = 1;
		for ( int p = s.indexOf('\n'); p >= 0; p = s.indexOf('\n', p + 1) ){
			++n;
		}
		texts = new String[n];
		for ( int a = 0, p = 0; a < n; ++a ){
			int e = s.indexOf('\n', p);
			if ( e < 0 ){
				e = s.length();
			}
			// A CR before a newline stays at the end of its text.
			texts[a] = s.substring(p, e);
			p = e + 1;
		}

	}


	/**
	 * Retrieve a text of the selected language.
	 * @param index the line of the language resource
	 * @return the text, empty where the language has none
	 */
	public final String getText ( int index ) {
		// Indexes past the last line give ""; a negative index throws.
		return ( index < texts.length )? texts[index] : "";
	}


	/**
	 * Keep registration, language and transfer totals in record 1.
	 */
	public final void saveSettings () {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try{
			// The order and types must match the reads in the constructor, or stored settings are
			// misread.
			dos.writeInt(userId);
			dos.writeUTF(hash);
			dos.writeUTF(phoneNumber);
			dos.writeInt(languageIndex);
			dos.writeInt(sentBytesTotal);
			dos.writeInt(receivedBytesTotal);
			dos.flush();
		}
		catch ( IOException e ){ }

		writeRecord(STORE, 1, baos.toByteArray());

	}


	/**
	 * Post a form-encoded request and return the answer.
	 * @param url the servlet address
	 * @param request the form-encoded request body
	 * @return the answer's bytes, or null on a connection error or an HTTP
	 * status other than 200, which is kept in {@link #errorCode}
	 */
	public static final byte[] sendRequest ( String url, String request ) {

		HttpConnection c = null;
		try{
			// getBytes uses the platform encoding, so the request must already be percent-encoded
			// ASCII, as urlEncode gives.
			byte[] body = request.getBytes();
			c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.POST);
			c.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			c.setRequestProperty("Content-Length", String.valueOf(body.length));
			OutputStream out = c.openOutputStream();
			out.write(body);
			out.close();
			// Only the body is counted, not the headers.
			sentBytes += body.length;
			sentBytesTotal += body.length;

			errorCode = c.getResponseCode();
			if ( errorCode != HttpConnection.HTTP_OK ){
				return null;
			}

			InputStream in = c.openInputStream();
			byte[] response = readAll(in);
			in.close();
			receivedBytes += response.length;
			receivedBytesTotal += response.length;
			return response;
		}
		catch ( Exception e ){
			// -1 marks a failure without an HTTP status, such as an unreachable host.
			errorCode = -1;
			return null;
		}
		finally{
			try{
				// c is null when open failed; the exception that gives is ignored.
				c.close();
			}
			catch ( Exception e ){ }
			if ( SmsClientMidlet.settingsStore != null ){
				SmsClientMidlet.settingsStore.saveSettings(); // keep the totals
			}
		}

	}


	/**
	 * Percent-encode a text as UTF-8 for a form-encoded request.
	 */
	public static final String urlEncode ( String s ) {

		byte[] b;
		try{
			b = s.getBytes("UTF-8");
		}
		catch ( Exception e ){
			b = s.getBytes();
		}

		StringBuffer sb = new StringBuffer();
		for ( int a = 0; a < b.length; ++a ){
			// Masking turns the signed byte into 0..255, so c >> 4 and c & 15 index the hex
			// digits.
			char c = (char) ( b[a] & 0xff );
			if ( ( c >= 'a' && c <= 'z' ) || ( c >= 'A' && c <= 'Z' )
					|| ( c >= '0' && c <= '9' ) || c == '-' || c == '_'
					|| c == '.' || c == '*' ){
				sb.append(c);
			}else{
				// All else becomes %XX per UTF-8 byte: "ä" gives "%C3%A4", a space "%20", not "+".
				sb.append('%');
				sb.append("0123456789ABCDEF".charAt(c >> 4));
				sb.append("0123456789ABCDEF".charAt(c & 15));
			}
		}

		return sb.toString();

	}


	/**
	 * Read a record of a record store.
	 * @return the record's bytes, or null when the store or record doesn't exist
	 */
	public static final byte[] readRecord ( String store, int id ) {

		RecordStore rs = null;
		try{
			// false: a missing store throws, giving null, instead of creating an empty store.
			rs = RecordStore.openRecordStore(store, false);
			return rs.getRecord(id);
		}
		catch ( Exception e ){
			return null;
		}
		finally{
			try{
				rs.closeRecordStore();
			}
			catch ( Exception e ){ }
		}

	}


	/**
	 * Set a record of a record store, adding records until it exists.
	 */
	public static final void writeRecord ( String store, int id, byte[] data ) {

		RecordStore rs = null;
		try{
			rs = RecordStore.openRecordStore(store, true);
			// Record IDs are handed out from 1 upward, so empty records are added until id exists;
			// a new store with id 1 gets one.
			while ( rs.getNextRecordID() <= id ){
				rs.addRecord(null, 0, 0);
			}
			rs.setRecord(id, data, 0, data.length);
		}
		catch ( Exception e ){ }
		finally{
			try{
				rs.closeRecordStore();
			}
			catch ( Exception e ){ }
		}

	}


	private static byte[] readAll ( InputStream in ) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		byte[] buf = new byte[512];
		// read returns -1 at the end of the stream, which ends the loop.
		for ( int n; ( n = in.read(buf) ) > 0; ){
			baos.write(buf, 0, n);
		}
		return baos.toByteArray();
	}


	private static String decode ( byte[] b, int offset, int length ) {
		try{
			return new String(b, offset, length, "UTF-8");
		}
		catch ( Exception e ){
			// Falls back to the platform encoding where UTF-8 is not supported.
			return new String(b, offset, length);
		}
	}

}
