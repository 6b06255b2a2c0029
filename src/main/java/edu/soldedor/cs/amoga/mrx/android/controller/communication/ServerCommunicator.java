/*
 * Keeps one lazily built link to the game server over a socket.io connection. The constructor
 * reads the persisted communication server, builds the sending queue and a JSON action parser over
 * it, and opens the socket. It then registers the two shared observers and itself with the parser.
 * Socket "message" events feed the parser, while connect and disconnect events update the status
 * and forward it to the parser. talkToServer sends the queue as JSON objects only while connected,
 * and destroyCommunicator disconnects and drops the instance so the next getInstance starts over.
 */
package edu.soldedor.cs.amoga.mrx.android.controller.communication;

import android.util.Log;

import edu.soldedor.cs.amoga.mrx.android.MrXApplication;
import edu.soldedor.cs.amoga.mrx.android.controller.PersistedData;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers.RedirectActionObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.communication.actionobservers.ResourcePathChangedObserver;
import edu.soldedor.cs.amoga.mrx.android.controller.service.ServerConnectionFailedException;
import edu.soldedor.cs.amoga.mrx.android.helpers.SyGoLog;
import edu.soldedor.cs.amoga.mrx.android.Utils;
import edu.soldedor.cs.amoga.mrx.android.model.actions.Action;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ServerCommunicator extends AbstractCommunicator implements
		ActionParserObserver {

	/**
	 * Status codes stored in mConnectionStatus and passed on to the parser's
	 * connectionStatusChanged; talkToServer refuses to send only for DISCONNECTED.
	 */
	public static final int CONNECTED = 1;
	public static final int DISCONNECTED = 2;
	private static final String TAG = "MrX "
			+ ServerCommunicator.class.getSimpleName();

	private static final boolean LOCAL_SERVER = false;

	private static final int SERVER_CONNECTION_TIMEOUT = 5000;
	private static final int SERVER_RESPONSE_TIMEOUT = 15000;
	/**
	 * Static, so every instance built after destroyCommunicator registers these same two observer
	 * objects with its new parser.
	 */
	private static final ActionParserObserver[] observers = new ActionParserObserver[] {
			new RedirectActionObserver(), new ResourcePathChangedObserver() };
	private static ServerCommunicator instance;
	private static int bufferSize = 1024 * 8;

	/**
	 * rtt is ended minus started in milliseconds: a send at 1000 and setCommunicationComplete at
	 * 1250 give 250. Being static, these values outlive destroyCommunicator.
	 */
	private static long rtt = 0l;
	private static long started = 0l, ended = 0l;

	private InputStream currentInputStream;
	private OutputStreamWriter currentWriter;

	private boolean isCanceled = false;

	/**
	 * Written by the socket listeners through changeConnectionStatus and read in talkToServer;
	 * volatile makes each write visible across threads.
	 */
	private volatile int mConnectionStatus = DISCONNECTED;

	private Socket sioSocket;

	private TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
		public X509Certificate[] getAcceptedIssuers() {
			return new X509Certificate[0];
		}

		public void checkClientTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
		}

		public void checkServerTrusted(X509Certificate[] chain,
				String authType) throws CertificateException {
		}
	} };

	/**
	 * The server string, parser and queue must all be set before initSioSocket, because the socket
	 * listeners use actionParser as soon as events arrive. URL and parser setup errors are logged
	 * and thrown as ServerConnectionFailedException, so no instance is built with fields left unset.
	 */
	private ServerCommunicator() throws ServerConnectionFailedException {
		try {
			String serverString = PersistedData.getInstance()
					.getServerSettings().getCommunicationServer();

			// server string might be templated with the device id
			serverString = serverString.replace("%@", Utils
					.getDeviceId(MrXApplication.getInstance()));
			serverURL = new URL(serverString);

			sendingQueue = new ActionQueue();
			actionParser = new JsonActionParser(sendingQueue);
			initSioSocket();
			// Unless the connect event has already arrived, the status is still DISCONNECTED here,
			// so this reset clears the queue and talkToServer returns false without sending.
			resetCommunication();

			actionParser.addObservers(Arrays.asList(observers));
			actionParser.addObserver(this);

		} catch (ParserConfigurationException e) {
			logException(e);
		} catch (SAXException e) {
			logException(e);
		} catch (MalformedURLException e) {
			logException(e);
		}
		// actionParser stays null only if a caught exception came before it was assigned, such as
		// a malformed server URL; exceptions from initSioSocket or resetCommunication are not
		// caught here and propagate directly.
		if (actionParser == null)
			throw new ServerConnectionFailedException("Communication setup failed");
	}

	/**
	 * Synchronized so concurrent callers cannot build two instances; if the constructor throws,
	 * instance stays null and the next call tries again.
	 */
	public synchronized static ServerCommunicator getInstance()
			throws ServerConnectionFailedException {
		if (instance == null) {
			instance = new ServerCommunicator();
		}
		return instance;
	}

	/** Connect and Listen Websocket Server */
	public synchronized Socket initSioSocket() throws ServerConnectionFailedException {
		// The socket is built only once per instance; later calls skip setup and only reconnect it
		// when it is not connected.
		if (sioSocket == null) {
			try {

				SSLContext sc;
				// Asks for TLSv1.2 first and falls back to the generic "TLS" protocol if that
				// lookup throws anything.
				try {
				    sc = SSLContext.getInstance("TLSv1.2");
				} catch (Throwable e) {
				    sc = SSLContext.getInstance("TLS");
				}
				TrustManagerFactory trustManagerFactory = TrustManagerFactory
						.getInstance(TrustManagerFactory.getDefaultAlgorithm());
				// A null KeyStore makes the factory use the platform's default trusted
				// certificates.
				trustManagerFactory.init((KeyStore) null);
				sc.init(null, trustManagerFactory.getTrustManagers(),
						new SecureRandom());
				IO.setDefaultSSLContext(sc);

				IO.Options opts = new IO.Options();
				// forceNew asks for a fresh connection manager instead of a shared one; with
				// reconnection on, a reconnect fires EVENT_CONNECT again and sets the status back
				// to CONNECTED.
				opts.forceNew = true;
				opts.reconnection = true;
				opts.secure = true;
				opts.sslContext = sc;

				// The socket address comes from its own setting, not from serverURL, so
				// setCommunicationServer does not retarget this socket.
				String serverUrl = PersistedData.getInstance().getServerSettings().getSioCommunicationServer();
				sioSocket = IO.socket(serverUrl, opts);

				sioSocket.on(Socket.EVENT_CONNECT, new Emitter.Listener() {
					@Override
					public void call(final Object... args) {
						Log.d(TAG, "Socket Connected");
						changeConnectionStatus(CONNECTED);
					}
				}).on("message", new Emitter.Listener() {
					@Override
					public void call(final Object... args) {
						// Only the first event argument is handed to the parser; parse failures
						// are logged so the listener keeps handling later messages.
						final Object msg = args[0];
						try {
							Log.i(TAG, "Receiving Json: " + msg);
							actionParser.parse(msg);
						} catch (Exception e) {
							Log.e(TAG, e.getMessage(), e);
						}
					}
				}).on(Socket.EVENT_DISCONNECT, new Emitter.Listener() {
					@Override
					public void call(final Object... args) {
						Log.w(TAG, "Socket Disconnected");
						changeConnectionStatus(DISCONNECTED);
					}
				}).on(Socket.EVENT_CONNECT_ERROR, new Emitter.Listener() {
					@Override
					public void call(Object... args) {
						// Prefers the message of an exception's cause; a non-exception argument is
						// logged via toString, and no arguments at all log "error:  occurred".
						String msg = null;
						if (args.length > 0) {
							if (args[0] instanceof  Exception) {
								Throwable ex = (Exception) args[0];
								if (ex.getCause() != null)
									ex = ex.getCause();
								msg = ex.getMessage();
							} else {
								msg = args[0].toString();
							}
						} else {
							msg = " occurred";
						}
						Log.e(TAG, "error: " + msg);
					}
				});
			} catch (URISyntaxException e) {
				// Setup failures are only logged and leave sioSocket null, so the check below
				// turns them into ServerConnectionFailedException.
				Log.e(TAG, e.getMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (KeyStoreException e) {
				Log.e(TAG, e.getMessage(), e);
			} catch (KeyManagementException e) {
				Log.e(TAG, e.getMessage(), e);
			}
		}

		if (sioSocket == null)
			throw new ServerConnectionFailedException("No socket.io connection");
		if (! sioSocket.connected()) {
			Log.d(TAG, "Connecting with Socket...");
			// connect() returns before the handshake ends; the status changes only when the
			// EVENT_CONNECT listener runs.
			sioSocket.connect();
		} else {
			Log.d(TAG, "Socket Connected");
		}
		return sioSocket;
	}

	/**
	 * Stores the status before notifying the parser, so code reacting to the notification already
	 * sees the new value through talkToServer.
	 */
	private void changeConnectionStatus(int status) {
		mConnectionStatus = status;
		actionParser.connectionStatusChanged(status);
	}

	public static ServerCommunicator getInstanceWhenPresent() {
		return instance;

	}

	@Override
	public boolean talkToServer() throws ServerConnectionFailedException {
		try {
			synchronized (this) {
				// While disconnected nothing is sent and the queue keeps its actions for a later
				// call.
				if (mConnectionStatus == DISCONNECTED) {
					return false;
				}
			}

			sendJsonData();

			return true;
		} catch (Exception e) {
			logException(e);
			ServerConnectionFailedException exception = new ServerConnectionFailedException();
			exception.initCause(e);
			throw exception;
		}
	}

	/**
	 * Gunzips the body when Content-Encoding is gzip, compared case-insensitively, then reads it
	 * as UTF-8 into the parser. The stream sits in currentInputStream while parsing so
	 * abortTransmission can close it, and finally closes and clears it.
	 */
	private void receiveData(final URLConnection serverConnection)
			throws IOException, ServerConnectionFailedException {
		if (serverConnection.getInputStream() == null) {
			SyGoLog.w(TAG,
					"Was not able to obtain inputStream from socket");
			throw new ServerConnectionFailedException(
					"Was not able to obtain inputStream from socket");
		}

		if (serverConnection.getHeaderField("Content-Encoding") != null
				&& serverConnection.getHeaderField("Content-Encoding")
						.equalsIgnoreCase("gzip"))
			currentInputStream = new DebugInputStream(new GZIPInputStream(
					serverConnection.getInputStream()), TAG);
		else
			currentInputStream = new DebugInputStream(
					serverConnection.getInputStream(), TAG);

		final BufferedReader bufferedReader = new BufferedReader(
				new InputStreamReader(currentInputStream), bufferSize);

		final InputSource inputSource = new InputSource(bufferedReader);
		inputSource.setEncoding("utf-8");

		if (actionParser != null && inputSource != null) {
			try {

				actionParser.parse(inputSource);

			} catch (SAXException e) {
				e.printStackTrace();
			} catch (NullPointerException e) {
				SyGoLog.e(TAG,
						"actionParser crashed due to null pointer exception");
			} finally {

				currentInputStream.close();
				currentInputStream = null;
			}
		}
	}

	/**
	 * Compiles the queued actions into JSON objects, clears the queue and
	 * sends each object over the socket.
	 */
	private void sendJsonData() throws JSONException {

		// The queue is merged and emptied before any send, so actions enqueued during the loop go
		// out with the next call; the last received sequence number is passed to the compiler
		// along with them.
		final List<JSONObject> objs = ActionQueueCompiler.jsonObjects(
				sendingQueue.getMergedActionsAndClear(), 
				sendingQueue.getLastReceivedSequenceNumber());

		started = System.currentTimeMillis();
		for (JSONObject obj: objs) {
			sioSocket.send(obj);
			SyGoLog.i(TAG, "Sending: " + obj);
		}
	}

	/**
	 * The queue stays blocked for the whole reset and is unblocked in finally even when
	 * talkToServer throws.
	 */
	public synchronized void resetCommunication()
			throws ServerConnectionFailedException {
		try {
			this.blockQueue();
			sendingQueue.resetQueue();
			this.talkToServer();
		} finally {
			this.unblockQueue();
		}
	}

	/**
	 * Changes the communication's server and resets the communication.
	 * "%@" in the address is replaced by the device id.
	 * 
	 * @param server
	 *            Must be a well-formed URL.
	 * @throws ServerConnectionFailedException
	 */
	@Override
	public synchronized void setCommunicationServer(final String server)
			throws ServerConnectionFailedException {
		try {
			String s = server.replace("%@", 
					Utils.getDeviceId(MrXApplication.getInstance()));

			// A malformed address throws before this assignment, so the previous serverURL stays
			// in place.
			serverURL = new URL(s);
			resetCommunication();
		} catch (MalformedURLException e) {

			ServerConnectionFailedException exception = new ServerConnectionFailedException();
			exception.initCause(e);
			throw exception;
		}
	}

	/* For testing only */
	public void receiveActionForTesting(Action a) {
		// Brackets the action with the parser's start and done notifications while handing it to
		// the parser's observers, with no network traffic.
		actionParser.actionProcessingStarted();
		actionParser.processActionByObservers(a);
		actionParser.actionProcessingDone();
	}

	private void setReceiveComplete() {
		ended = System.currentTimeMillis();

		rtt = ended - started;
	}

	public static long getTimeCommunicationStarted() {
		return started;
	}

	public static long getLastRtt() {
		return rtt;
	}

	public void actionProcessingStarted() {

	}

	public void parsedAction(Action a) {

	}

	public void actionProcessingDone() {

	}

	public void onConnectionStatusChanged(int status) {

	}

	public static class RelaxedHostNameVerifier implements HostnameVerifier {

		@Override
		public boolean verify(String hostname, SSLSession session) {
			return true;
		}

	};

	public void setCommunicationComplete() {
		this.setReceiveComplete();
	}

	public static void abortTransmission() {
		// Does nothing when no instance exists; close errors are ignored so both the writer and
		// the input stream get a close attempt.
		ServerCommunicator sc = ServerCommunicator.getInstanceWhenPresent();
		if (sc != null) {
			sc.isCanceled = true;
			if (sc.currentWriter != null)
				try {
					sc.currentWriter.close();
				} catch (IOException e) {
				}
			if (sc.currentInputStream != null)
				try {
					sc.currentInputStream.close();
				} catch (IOException e) {
				}
		}
	}

	public static void destroyCommunicator() {
		// Aborting first closes open streams before the socket is disconnected; clearing instance
		// makes the next getInstance build a new communicator and socket.
		abortTransmission();
		if (instance != null && instance.sioSocket != null)
			instance.sioSocket.disconnect();
		instance = null;
	}
}
