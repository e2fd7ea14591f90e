/*
 * Shows the home screen's four buttons and routes each to the registration, rules, game or winners
 * screen. When the user is unknown, starting a game first asks them to register or skip. On start,
 * if the local top-winners table is empty, it subscribes to the shared network manager and queues
 * a top-results request. requestSuccess stores the reply rows in SQLite. A finished game returns
 * its step counts through onActivityResult, which fills in and shows the congratulations overlay.
 */
package com.pridaren.figuremania.ui;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pridaren.figuremania.ApplicationContext;
import com.pridaren.figuremania.R;
import com.pridaren.figuremania.net.MessageBuilder;
import com.pridaren.figuremania.net.NetworkListener;
import com.pridaren.figuremania.net.NetworkManager;
import com.pridaren.figuremania.net.NetworkMessage;
import com.pridaren.figuremania.net.NetworkResponse;
import com.pridaren.figuremania.net.models.TopWinnerResponse;
import com.pridaren.figuremania.sql.SqlHelper;
import com.pridaren.figuremania.sql.models.TopWinner;
import com.pridaren.figuremania.sql.models.User;
import com.pridaren.figuremania.ui.phone.GameActivity;
import com.pridaren.figuremania.ui.phone.RegisterDialogActivity;
import com.pridaren.figuremania.ui.phone.RegistrationActivity;
import com.pridaren.figuremania.ui.phone.RulesActivity;
import com.pridaren.figuremania.ui.phone.WinnersActivity;

import java.lang.reflect.Type;
import java.util.List;
import java.util.UUID;

public class HomeActivity extends BaseActivity implements View.OnClickListener, NetworkListener {
	/**
	 * Overlay hidden in onCreate, shown only after a game returns RESULT_OK, and hidden again when
	 * a result arrives with a request code other than 888 or 999.
	 */
	private RelativeLayout congratsLayout;
	ApplicationContext appContext;
	/**
	 * The request queued in onStart, kept so requestSuccess can tell its own reply from other
	 * traffic on the shared network manager.
	 */
	NetworkMessage resultMessage;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// Loads and initializes the AsyncTask class here in onCreate, on the main thread; a
			// ClassNotFoundException is ignored.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
		}

		setContentView(R.layout.activity_home);

		// Buttons
		Button btnRegistration = (Button) findViewById(R.id.btn_registration);
		Button btnRules = (Button) findViewById(R.id.btn_rules);
		Button btnStart = (Button) findViewById(R.id.btn_start);
		Button btnTop = (Button) findViewById(R.id.btn_top);
		// Congrats screen
		congratsLayout = (RelativeLayout) findViewById(R.id.congratsLayout);
		congratsLayout.setVisibility(View.INVISIBLE);

		btnRegistration.setOnClickListener(this);
		btnRules.setOnClickListener(this);
		btnStart.setOnClickListener(this);
		btnTop.setOnClickListener(this);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		getActivityHelper().setupHomeActivity();
	}

	@Override
	protected void onStart() {

		// Set here and read later by onStop and requestSuccess, so onStop relies on onStart having
		// run first.
		appContext = ApplicationContext.getInstance(getApplicationContext());
		SqlHelper helper = appContext.getSqlHelper();
		Cursor c = helper.getTopWinnersCursor(); 
		// An empty cache is what triggers a network fetch; RegistrationFragment clears this table
		// after a login, so the next start refetches.
		if(c.getCount() == 0){ 
			// do request 
			NetworkManager networkManager = appContext.getNetworkManager();
			// Subscribing before the message is queued makes sure the reply is delivered to
			// requestSuccess.
			networkManager.subscribe(this);
			
			User currentUser = appContext.getCurrentUser();
			UUID currentUserUUID = null;
			if (currentUser != null){
				// UUID.fromString throws IllegalArgumentException if the stored uid is not in UUID
				// form; with no current user, null is sent instead.
				currentUserUUID = UUID.fromString(currentUser.getUid());
			}
			resultMessage = MessageBuilder.getInstance().buildTopResultsMessage(currentUserUUID);
			networkManager.putMessage(resultMessage);
			networkManager.releaseQueue(false);
		}
		// The cursor is closed on both paths, whether or not a request was made.
		c.close();
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		NetworkManager networkManager = appContext.getNetworkManager();
		// Unsubscribes on every stop, even when onStart found cached rows and never subscribed.
		networkManager.unsubscribe(this);
		super.onStop();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_registration:
			// Start signup screen
			startActivity(new Intent(this, RegistrationActivity.class));
			break;
		case R.id.btn_rules:
			// Show rules
			startActivity(new Intent(this, RulesActivity.class));
			break;
		// Request code 888 waits for the register-or-skip answer and 999 waits for the game
		// result; both are handled in onActivityResult.
		case R.id.btn_start:
			// Start game screen
			if (ApplicationContext.getInstance(HomeActivity.this).getCurrentUser() == null) {
				 // WARN:  Activity for result! Result handling in onActivityResult()
				startActivityForResult(new Intent(this,
						RegisterDialogActivity.class), 888);
			} else {
				// WARN:  Activity for result! Result handling in onActivityResult() 
				startActivityForResult(new Intent(this, GameActivity.class), 999);
			}
			break;
		case R.id.btn_top:
			// Start winners
			startActivity(new Intent(this, WinnersActivity.class));
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == 999) {
			if (resultCode == Activity.RESULT_OK) {
				// WARN:  Activity for result!
				Bundle results = data.getExtras();
				// The two extras are step counts; a missing key reads as 0.
				int resultStep = results.getInt(GameFragment.GameResultCodes.EXTRA_RESULT);
				int stepsToWin = results.getInt(GameFragment.GameResultCodes.EXTRA_TO_FIRST);
				congratsLayout.setVisibility(View.VISIBLE);
				TextView msgFinishedIn = (TextView) congratsLayout
						.findViewById(R.id.msg_finished_in);
				TextView msgToLeader = (TextView) congratsLayout
						.findViewById(R.id.msg_to_leader);
				TextView msgLeader = (TextView) congratsLayout
						.findViewById(R.id.msg_leader);
				
				msgFinishedIn.setText(R.string.congrats_steps);
				// The string resource holds the placeholder "_n_"; for example, a result of 42
				// replaces it to give the same sentence with 42.
				String finishedInText = msgFinishedIn.getText().toString().replace("_n_", String.valueOf(resultStep));
				msgFinishedIn.setText(finishedInText);

				// A zero or negative distance to first place means the player now leads, so only
				// the leader message is shown; otherwise "_m_" is replaced by the gap, e.g. 3.
				if (stepsToWin <= 0) {
					msgToLeader.setVisibility(View.GONE);
					msgLeader.setVisibility(View.VISIBLE);
				} else {
					msgToLeader.setText(R.string.congrats_toleader);
					String stepsToLeaderText = msgToLeader.getText().toString().replace("_m_", String.valueOf(stepsToWin));
					msgToLeader.setText(stepsToLeaderText);

					msgToLeader.setVisibility(View.VISIBLE);
					msgLeader.setVisibility(View.GONE);
				}
			}
		} else if (requestCode == 888) {
			// game start if checked skip
			if (resultCode == RegisterDialogFragment.REG) {
				// REG opens registration without waiting for a result; SKIP starts the game with
				// code 999 so its result comes back through this method.
				startActivity(new Intent(this, RegistrationActivity.class));
			} else if (resultCode == RegisterDialogFragment.SKIP) {
				startActivityForResult(new Intent(this, GameActivity.class), 999);
			}
		} else {
			// Any other request code, such as the ones from the registration, rules or winners
			// screens, hides the overlay.
			congratsLayout.setVisibility(View.INVISIBLE);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void queueStart() {
		
	}

	@Override
	public void queueFinish() {
		
	}

	@Override
	public void queueFailed() {
		
	}

	@Override
	public void requestStart(NetworkMessage message) {
		
	}

	public void requestSuccess(NetworkMessage message,
			NetworkResponse response) {
		// Replies to other subscribers' messages, or with no response, are ignored.
		if (response == null || !message.equals(resultMessage)) {
			return;
		}
		
		String responseData = response.getResponseBody();
		Gson gson = MessageBuilder.getInstance().getGson();
		// An anonymous TypeToken subclass keeps the generic List<TopWinnerResponse> type at
		// runtime, which Gson needs to build typed elements.
		Type listType = new TypeToken<List<TopWinnerResponse>>(){}.getType();
		List<TopWinnerResponse> topWinnersList = gson.fromJson(responseData, listType);
		for (TopWinnerResponse topWinner: topWinnersList){
			String uuid= topWinner.getUuid();
			String username = topWinner.getU();
			int steps = topWinner.getS();
			// Seconds to milliseconds
			long time = topWinner.getT() * 1000L;
			
			// The server time is in seconds and is stored in milliseconds, e.g. 75 becomes 75000.
			TopWinner winner = new TopWinner(uuid, username, steps, time);
			// Each winner is inserted row by row into the same table that onStart counts.
			appContext.getSqlHelper().addTopWinner(winner);
		}
		
	}

	@Override
	public void requestFail(NetworkMessage message, NetworkResponse response) {
		
	}
	@Override
	public void requestProgress(NetworkMessage message) {

	}

}
