/*
 * Sends queued messages to the server one at a time. The constructor loads the stored queue and
 * releases it right away. sendNextMessage takes the head of the queue and starts a NetworkThread;
 * its onPostExecute runs on the main thread and calls the success or failure handler. Each handler
 * tells the listeners and calls sendNextMessage again. This chain runs until the queue is empty or
 * failuresCount reaches MAX_FAILURES. A failed message is put back at the tail unless it is marked
 * for deletion on failure. The count is reset when the chain ends.
 */
package com.pridaren.figuremania.net;

import android.database.Cursor;
import android.os.AsyncTask;

import com.pridaren.figuremania.sql.SqlHelper;
import com.pridaren.figuremania.sql.models.DBNetworkMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;

/**
 * Управляет очередью отправки и отслеживает состояние
 * сетевых запросов. Так же сохраняет очередь в базу данных
 * и восстанавливает её оттуда.
 */
public class NetworkManager implements OnNetworkSendListener {
	/**
	 * Pending messages, head sent first; a message in flight is not in the list unless a failure
	 * puts it back at the tail.
	 */
	private ArrayList<NetworkMessage> messageQueue = null;
	private SqlHelper sqlHelperInstance = null;
	/**
	 * Counts failures across the whole send chain; a success does not reset it, only the end of
	 * the chain does.
	 */
	private int failuresCount = 0;
	private static final int MAX_FAILURES = 3;
	protected static NetworkManager instance = null;
	public static final boolean IS_BATCH_SEND_SUPPORTED = false;
	private ArrayList<NetworkListener> listeners = new ArrayList<NetworkListener>();
	
	private NetworkThread mainNetworkThread = null;
	
	public interface NetworkURIs {
		public static final String GET_RESULTS_URI = "http://server.example/results/";
		public static final String AUTHENTICATE_URI = "http://server.example/auth/";
		public static final String REGISTER_URI = "http://server.example/auth/";
		public static final String SEND_RESULTS_URI = "http://server.example/results/";
		public static final String BATCH_MESSAGE_URI = "http://server.example/rest";
	}
	
	public interface NetworkManagerCore {
		public static final String APACHE = "APACHE_HTTP_CLIENT";
		public static final String HTTPURLCONNECTION = "HTTP_URL_CONNECTION";
	}
	
	private static final int NETWORK_TIMEOUT = 3000;
	
	public static final String NETWORK_MANAGER_CORE = NetworkManagerCore.APACHE;
	
	/**
	 * There is no duplicate check, so a listener added twice gets every event twice.
	 */
	public void subscribe(NetworkListener newListener) {
		listeners.add(newListener);
	}
	
	public void unsubscribe(NetworkListener newListener) {
		listeners.remove(newListener);
	}
	
	/**
	 * The helper is used only on the first call; later arguments are ignored.
	 */
	public static NetworkManager getInstance(SqlHelper newSqlHelper) {
		if(instance == null) {
			instance = new NetworkManager(newSqlHelper);
		}
		return instance;
	}
	
	/**
	 * Loads the saved queue and starts sending at once, so creating the instance already sends
	 * network requests and fires queueStart.
	 */
	private NetworkManager(SqlHelper newSqlHelper) {
		sqlHelperInstance = newSqlHelper;
		messageQueue = new ArrayList<NetworkMessage>();
		restoreQueue();
		releaseQueue(false);
	}

	/**
	 * Only queues the message; it is sent by releaseQueue, or by a send chain that is already
	 * running. An equal entry is removed first, so the message ends up queued once, at the tail.
	 */
	public void putMessage(final NetworkMessage newMessage)
	{
		int messageIndex = messageQueue.indexOf(newMessage);
		if (messageIndex > -1) {
			messageQueue.remove(messageIndex);
		}
		messageQueue.add(newMessage);
	}

	public void saveQueue()
	{
		for (NetworkMessage message : messageQueue) {
			sqlHelperInstance.addNetworkMessage(message.asDbMessage());
		}
	}

	/**
	 * Replaces the in-memory queue with the stored rows and then empties the table, so a saved
	 * queue loads once; fdelete is stored as 1 for true.
	 */
	public void restoreQueue(){
		messageQueue.clear();
		Cursor dbMessages = sqlHelperInstance.getNetworkMessages();
		while(dbMessages.moveToNext()) {
			int _id = dbMessages.getInt(dbMessages.getColumnIndex("_id"));
			String _uri = dbMessages.getString(dbMessages.getColumnIndex("uri"));
			String _data = dbMessages.getString(dbMessages.getColumnIndex("data"));
			String _method = dbMessages.getString(dbMessages.getColumnIndex("method"));
			boolean _fDelete = dbMessages.getInt(dbMessages.getColumnIndex("fdelete")) == 1;
			messageQueue.add(new NetworkMessage(new DBNetworkMessage(_id, _uri, _data, _method, _fDelete), _fDelete));
		}
		dbMessages.close();
		sqlHelperInstance.clearNetworkMessages();
	}

	public void releaseQueue(boolean useBatchMode)
	{
		// Drops the pending results batch, so results built from now on go into a new message
		// rather than into one that is already queued for sending.
		MessageBuilder.getInstance().clean();
		if (messageQueue.size() > 0) {
			if(useBatchMode) {
				ArrayList<String> batchMessage = new ArrayList<String>();
				for (NetworkMessage message : messageQueue) {
					batchMessage.add(message.asJson());
				}
			} else {
				onQueueStart();
				// Starts the chain; each finished send calls sendNextMessage again.
				sendNextMessage();
			}
		}
	}

    private static byte[] readStream(InputStream in) throws IOException {
        byte[] buf = new byte[1024];
        ByteArrayOutputStream out = new ByteArrayOutputStream(1024);
        int count;
        while ((count = in.read(buf)) != -1) {
            out.write(buf, 0, count);
        }
        return out.toByteArray();
    }

    private void sendMessage(NetworkMessage message)
    {
		mainNetworkThread = new NetworkThread(message);
		mainNetworkThread.execute();	
    }
    
    /**
     * With MAX_FAILURES 3 and queue [A, B]: A fails and goes to the tail (count 1), B succeeds,
     * then A fails twice more (count 3). The next call resets the count and reports queueFailed,
     * and A stays queued for a later releaseQueue.
     */
    private void sendNextMessage() {
		if(messageQueue.size() > 0 && failuresCount < MAX_FAILURES) {
			NetworkMessage message = messageQueue.get(0);
			messageQueue.remove(0);
			sendMessage(message);
		} else {
			if(failuresCount >= MAX_FAILURES) {
				failuresCount = 0;
				onQueueFailed();
			} else {
				failuresCount = 0;
				onQueueFinished();			
			}
		}    	
    }

	@Override
	public void onNetworkSendSuccess(NetworkMessage request, NetworkResponse response) {
		// sendNextMessage already took the request off the queue; this removes any equal entry put
		// back while it was being sent.
		messageQueue.remove(request);
		for(NetworkListener networkListener : listeners) {
			networkListener.requestSuccess(request, response);
		}
		mainNetworkThread = null;
		sendNextMessage();
	}

	@Override
	public void onNetworkSendFailure(NetworkMessage request, NetworkResponse response) {
		onNetworkSendFailure(request, response, null);
	}
	
	@Override
	public void onNetworkSendFailure(NetworkMessage request, NetworkResponse response, Exception e) {
		for(NetworkListener networkListener : listeners) {
			networkListener.requestFail(request, response);
		}
		// A kept message goes to the tail and counts toward MAX_FAILURES; any other is dropped
		// without being counted.
		if(!request.shouldDeleteOnFailure()) {
			messageQueue.add(request);
			failuresCount++;
		}
		mainNetworkThread = null;
		sendNextMessage();		
	}

	@Override
	public void onNetworkSendStart(NetworkMessage request) {
		for(NetworkListener networkListener : listeners) {
			networkListener.requestStart(request);
		}
	}

	@Override
	public void onNetworkSendProgress(NetworkMessage request) {
		for(NetworkListener networkListener : listeners) {
			networkListener.requestProgress(request);
		}
	}

	@Override
	public void onQueueStart() {
		for(NetworkListener networkListener : listeners) {
			networkListener.queueStart();
		}
	}

	@Override
	public void onQueueFinished() {
		for(NetworkListener networkListener : listeners) {
			networkListener.queueFinish();
		}
	}

	@Override
	public void onQueueFailed() {
		for(NetworkListener networkListener : listeners) {
			networkListener.queueFailed();
		}
	}
	
	private class NetworkThread extends AsyncTask<Void, Void, NetworkResponse> {

		private NetworkMessage request;
		private Exception failure = null;
 
		public NetworkThread(NetworkMessage request)
		{
			this.request = request;
		}

		@Override
		protected void onPreExecute() {
			// With batch sending off, each request reports its start on the main thread before the
			// background work begins.
			if(!IS_BATCH_SEND_SUPPORTED) {
				onNetworkSendStart(this.request);
			}
			super.onPreExecute();
		}

		@Override
		protected NetworkResponse doInBackground(Void... params) {
			NetworkResponse response = null;
        	HttpClient client = new DefaultHttpClient();
            // Sets only the connect timeout, in milliseconds; the read timeout is not set here.
            HttpConnectionParams.setConnectionTimeout(client.getParams(), NETWORK_TIMEOUT);
            try
            {
                final HttpResponse httpResponse = client.execute(this.request.getHttpRequest());
                // The cast holds because the factory returns an ApacheHttpClientResponse.
                response = NetworkResponseFactory.getNetworkResponse();
                ((ApacheHttpClientResponse)response).setResponseArguments(httpResponse);
            } catch (Exception exception) {
            	failure = exception;
            } finally {
                // The body is read by now; each send's client closes its connections.
                client.getConnectionManager().shutdown();
            }
			// Null when the request threw.
			return response;
		}

		@Override
		protected void onPostExecute(NetworkResponse result) {
			// An exception is reported here too, on the main thread, so the queue is never changed
			// from two threads at once.
			if (failure != null) {
				onNetworkSendFailure(request, result, failure);
			} else {
				// Only status 200 counts as success, so a 201 or 204 takes the failure path.
				if (result.getStatus() == HttpStatus.SC_OK) {
					onNetworkSendSuccess(request, result);
				} else {
					onNetworkSendFailure(request, result);
				}
			}
			super.onPostExecute(result);
		}
		
	}

}
