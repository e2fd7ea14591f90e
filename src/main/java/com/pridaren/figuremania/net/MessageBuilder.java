/*
 * Builds the NetworkMessage objects that get queued for the server. Each request model is turned
 * into JSON with one shared Gson, RSA-encrypted with the application's public key, Base64-encoded
 * and stored as the message data. Game results go into one POST batch message that each call
 * reuses and extends until clean() drops it, and NetworkManager.releaseQueue calls clean() before
 * it sends. Sign-in, sign-up and top-results calls each return a new message. One instance is
 * shared through getInstance.
 */
package com.pridaren.figuremania.net;

import android.util.Base64;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridaren.figuremania.ApplicationContext;
import com.pridaren.figuremania.net.models.AuthRequest;
import com.pridaren.figuremania.net.models.GameResult;
import com.pridaren.figuremania.net.models.GameResultsBatch;
import com.pridaren.figuremania.net.models.RegRequest;
import com.pridaren.figuremania.net.models.TopResultsRequest;

import java.lang.reflect.Type;
import java.net.URI;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import javax.crypto.Cipher;

public class MessageBuilder {

	protected static MessageBuilder instance = null;

	/**
	 * Pending results batch; while it is null, the next buildResultMessage starts a new message.
	 */
	private NetworkMessage resultMessageBatch = null;
	private Gson gson = null;
	
	public static MessageBuilder getInstance() {
		if(instance == null) {
			instance = new MessageBuilder();
		}
		return instance;
	}

	public MessageBuilder()
	{
		gson = new Gson();
	}

	public void clean() {
		resultMessageBatch = null;
	}

	/**
	 * Returns the same message object on every call until clean(), so queueing it again through
	 * putMessage moves its single entry to the tail instead of adding a second one. Each result is
	 * encrypted on its own and stored as one string entry, so three results give three separately
	 * encrypted strings, while the batch JSON around them stays plain.
	 */
	public NetworkMessage buildResultMessage(String name, int steps, long time) {
		final String newData = encryptMessage(gson.toJson(new GameResult(name, steps, time)));
		if (resultMessageBatch == null) {
			resultMessageBatch = new NetworkMessage(false);
			resultMessageBatch.setURI(URI.create(NetworkManager.NetworkURIs.SEND_RESULTS_URI));
			resultMessageBatch.setMethod("POST");
			GameResultsBatch newBatch = new GameResultsBatch();
			newBatch.add(newData);
			resultMessageBatch.setData(gson.toJson(newBatch));
		} else {
			// The batch exists only as JSON in the message data, so it is parsed, extended and
			// written back.
			GameResultsBatch batch = gson.fromJson(resultMessageBatch.getData(), GameResultsBatch.class);
			batch.add(newData);
			resultMessageBatch.setData(gson.toJson(batch));
		}
		return resultMessageBatch;
	}

	public NetworkMessage buildTopResultsMessage(UUID userKey) {
		NetworkMessage resultMessage = new NetworkMessage(true);
		resultMessage.setURI(URI.create(NetworkManager.NetworkURIs.GET_RESULTS_URI));
		resultMessage.setMethod("GET");
		// A null key sends an empty body instead of an encrypted request.
		String data = userKey == null || userKey.toString().equals("") ? 
				"" : encryptMessage(gson.toJson(new TopResultsRequest(userKey)));
		resultMessage.setData(data);
		return resultMessage;
	}

	public NetworkMessage buildSignInMessage(String email, String password, String phoneNumber) {
		NetworkMessage resultMessage = new NetworkMessage(true);
		resultMessage.setURI(URI.create(NetworkManager.NetworkURIs.AUTHENTICATE_URI));
		resultMessage.setMethod("GET");
		resultMessage.setData(encryptMessage(gson.toJson(new AuthRequest(email, password, phoneNumber))));
		return resultMessage;
	}
	
	public NetworkMessage buildSignUpMessage(String email, String nickName, String password, String phoneNumber) {
		NetworkMessage resultMessage = new NetworkMessage(true);
		resultMessage.setURI(URI.create(NetworkManager.NetworkURIs.REGISTER_URI));
		resultMessage.setMethod("POST");
		resultMessage.setData(encryptMessage(gson.toJson(new RegRequest(email, nickName, password, phoneNumber))));
		return resultMessage;
	}
	
	/**
	 * The input must fit in one RSA block; with PKCS#1 padding a 2048-bit key, for example, takes
	 * at most 256 - 11 = 245 bytes. Any exception, such as a longer input or an unreadable key, is
	 * printed and the result is left empty.
	 */
	private String encryptMessage(final String jsonString)
	{
		String result = "";
		try
		{
			X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(ApplicationContext.getInitedInstance().getPublicKey());
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			PublicKey publicKey = keyFactory.generatePublic(publicKeySpec);

			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1PADDING");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] cipherData = cipher.doFinal(jsonString.getBytes());
			// NO_PADDING drops the trailing '=' characters and NO_WRAP keeps the text on one line.
			result = Base64.encodeToString(cipherData, Base64.NO_PADDING | Base64.NO_WRAP);
			
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return result;		
		
	}
	
	public String mapToJson(final HashMap<String, String> message) {
		return gson.toJson(message);
	}
	
	public String listToJson(final ArrayList<String> list) {
		// The anonymous TypeToken subclass keeps the ArrayList<String> element type, which erasure
		// would otherwise remove.
		Type listType = new TypeToken<ArrayList<String>>(){}.getType();
		return gson.toJson(list, listType);
	}

	public Gson getGson() {
		return gson;
	}	
	
}
