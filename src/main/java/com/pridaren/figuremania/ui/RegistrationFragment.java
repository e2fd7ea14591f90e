/*
 * Holds one form used both to sign in and to sign up, with a checkbox that switches between the
 * two modes. The sign button validates the fields locally. It then queues a sign-in or sign-up
 * message on the shared network manager, which is subscribed only between onStart and onStop. The
 * manager's callbacks show and dismiss a progress dialog. A matching success stores the returned
 * user as current, clears cached top winners and returns home; a matching failure shows the
 * server's error text or a generic message.
 */
package com.pridaren.figuremania.ui;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.pridaren.figuremania.ApplicationContext;
import com.pridaren.figuremania.R;
import com.pridaren.figuremania.net.MessageBuilder;
import com.pridaren.figuremania.net.NetworkListener;
import com.pridaren.figuremania.net.NetworkManager;
import com.pridaren.figuremania.net.NetworkMessage;
import com.pridaren.figuremania.net.NetworkResponse;
import com.pridaren.figuremania.net.models.AuthFailure;
import com.pridaren.figuremania.net.models.AuthResponse;
import com.pridaren.figuremania.sql.SqlHelper;
import com.pridaren.figuremania.sql.models.User;

@SuppressWarnings("deprecation")
public class RegistrationFragment extends SherlockFragment implements
		CompoundButton.OnCheckedChangeListener, View.OnClickListener, NetworkListener {

	private ViewGroup mGroupRoot = null;
	private CheckBox newUserCheckbox = null;
	private Button signButton = null;
	private EditText emailInput = null;
	private EditText passwordInput = null;
	private EditText passwordConfirmInput = null;
	private EditText nicknameInput = null;
	/**
	 * The last messages sent, kept so the success and failure callbacks can pick out replies meant
	 * for this form.
	 */
	private NetworkMessage authMessage = null;
	private NetworkMessage regMessage = null;
	private ProgressDialog dialog;
	/**
	 * Set when a request is sent and cleared in requestSuccess or requestFail, so repeated taps on
	 * the sign button send only one request.
	 */
	private boolean isInProcess = false;
	private NetworkManager networkManager;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fragment graphical interface
		mGroupRoot = (ViewGroup) inflater.inflate(
				R.layout.fragment_registration, null);
		newUserCheckbox = (CheckBox) mGroupRoot
				.findViewById(R.id.reg_checkBoxNewUser);
		newUserCheckbox.setOnCheckedChangeListener(this);
		emailInput = (EditText) mGroupRoot.findViewById(R.id.reg_editEmail);
		passwordInput = (EditText) mGroupRoot
				.findViewById(R.id.reg_editPasswd);
		passwordConfirmInput = (EditText) mGroupRoot
				.findViewById(R.id.reg_editConfirmPasswd);
		nicknameInput = (EditText) mGroupRoot
				.findViewById(R.id.reg_editNickname);
		// Syncs the field state with the checkbox's initial value, since the change listener fires
		// only on later toggles.
		setNewUserStepEnabled(newUserCheckbox.isChecked());
		signButton = (Button) mGroupRoot.findViewById(R.id.reg_btn_sign);
		signButton.setOnClickListener(this);
		return mGroupRoot;
	}

	@Override
	public void onStart() {
		// Connect to Network Manager
		ApplicationContext appContext = ApplicationContext
				.getInstance(getActivity());
		networkManager = appContext.getNetworkManager();
		networkManager.subscribe(this);
		super.onStart();
	}

	@Override
	public void onStop() {
		// Disconnect from Network Manager
		ApplicationContext.getInstance(getActivity()).getNetworkManager()
				.unsubscribe(this);
		if (dialog != null) {
			dialog.dismiss();
		}
		super.onStop();
	}

	/**
	 * Enable or disable fields according to choice
	 * 
	 * @param isChecked
	 *            checked or not
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		setNewUserStepEnabled(isChecked);
	}

	/**
	 * Enable or disable fields according to choice
	 * 
	 * @param enabled
	 *            checked or not
	 */
	private void setNewUserStepEnabled(boolean enabled) {
		// Only the confirmation and nickname fields depend on the mode; email and password stay
		// enabled for both.
		mGroupRoot.findViewById(R.id.reg_editConfirmPasswd).setEnabled(enabled);
		mGroupRoot.findViewById(R.id.reg_editNickname).setEnabled(enabled);
	}

	/**
	 * Form validation
	 * 
	 * @return form validation result TRUE or FALSE
	 */
	private boolean validate() {
		boolean isValid = true;
		String userInput = "";

		// email
		userInput = emailInput.getText().toString();
		isValid &= !userInput.equals("");
		isValid &= Patterns.EMAIL_ADDRESS.matcher(userInput)
				.matches();

		// password
		userInput = passwordInput.getText().toString();
		isValid &= !userInput.equals("");
		// new user stuff
		if (newUserCheckbox.isChecked()) {
			// In sign-in mode the confirmation and nickname fields are not checked at all, even if
			// they hold text.
			String pwdFirstInput = userInput;
			userInput = passwordConfirmInput.getText().toString();
			String nicknameInputString = nicknameInput.getText().toString();
			isValid &= !nicknameInputString.equals("");
			isValid &= !userInput.equals("");
			// second password input
			isValid &= pwdFirstInput.equals(userInput);
		}
		return isValid;
	}

	/**
	 * Show form validation errors
	 */
	private void showErrors() {
		// Posted through runOnUiThread so the toast runs on the UI thread.
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.regform_error),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Handle clicks on buttons
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reg_btn_sign:
			if (!validate()) {
				showErrors();
			} else {
				processLogin();
			}
			break;
		}
	}

	private void processLogin() {
		// Ignores taps while a request is outstanding.
		if (isInProcess) {
			return;
		}
		isInProcess = true;

		String email = emailInput.getText().toString();
		String password = passwordInput.getText().toString();
		TelephonyManager telephonyManager = ((TelephonyManager) getActivity()
				.getSystemService(Context.TELEPHONY_SERVICE));
		// getLine1Number can return null when the number is unknown; the value is passed to the
		// message builder unchanged.
		String phoneNumber = telephonyManager.getLine1Number();

		if (newUserCheckbox.isChecked()) {
			// Do signup
			String username = nicknameInput.getText().toString();
			signUp(email, password, username, phoneNumber);
		} else {
			// Do signin
			signIn(email, password, phoneNumber);
		}
	}

	private String signIn(String email, String password, String phoneNumber) {
		// Request to server
		
		authMessage = MessageBuilder.getInstance().buildSignInMessage(email, password, phoneNumber);
		// Queues the message, then calls releaseQueue, the same order HomeActivity uses.
		networkManager.putMessage(authMessage);
		networkManager.releaseQueue(false);
		return null;
	}

	private String signUp(String email, String password, String username,
			String phoneNumber) {
		// Request to server
		
		regMessage = MessageBuilder.getInstance().buildSignUpMessage(email, username, password, phoneNumber);
		networkManager.putMessage(regMessage);
		networkManager.releaseQueue(false);
		return null;
	}

	@Override
	public void queueStart() {
		// Opened when the queue starts; it is dismissed by queueFinish, queueFailed or onStop.
		dialog = ProgressDialog.show(getActivity(), "Loading",
				"Please wait...");
	}

	@Override
	public void queueFinish() {
		if (dialog != null) {
			dialog.dismiss();
		}
	}

	@Override
	public void queueFailed() {
		if (dialog != null) {
			dialog.dismiss();
		}
		getActivity().runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getActivity(),
						getActivity().getString(R.string.signup_error),
						Toast.LENGTH_LONG).show();
			}
		});
	}

	@Override
	public void requestStart(NetworkMessage message) {

	}

	public void requestSuccess(NetworkMessage message,
			NetworkResponse response) {
		
		if (response == null) {
			return;
		}
		
		// Both sign-in and sign-up replies are handled the same way, as an AuthResponse.
		if (message.equals(authMessage) || message.equals(regMessage)) {
			String responseData = response.getResponseBody();
			
			Gson gson = MessageBuilder.getInstance().getGson();
			// Clearing the top-winners table makes HomeActivity's next onStart see an empty cache
			// and request a fresh list with the new user's UUID.
			ApplicationContext appContext = ApplicationContext
					.getInstance(getActivity());
			// Clear cached top winners
			appContext.getSqlHelper().clearTopWinners();
			SqlHelper sqlHelper = appContext.getSqlHelper();
			
			AuthResponse authResponse = gson.fromJson(responseData, AuthResponse.class);
			
			String username = authResponse.getUsername();
			String uid = authResponse.getUuid();
			
 			// The email comes from the form field, not from the response; the uid and username
 			// come from the server.
 			User newUser = new User(emailInput.getText().toString(),
					uid, username);
			sqlHelper.addUser(newUser);
			
			// The current user is set before going home, so the start button on the home screen
			// goes straight to the game.
			appContext.setCurrentUser(newUser);
			((BaseActivity) getActivity()).getActivityHelper().goHome();

		}
		// Cleared for any non-null success, including replies to other messages.
		isInProcess = false;
	}

	@Override
	public void requestFail(NetworkMessage message, NetworkResponse response) {
		if (message.equals(authMessage) || message.equals(regMessage)) {
			
			String responseData;
			
			// With no response or an empty body, the generic sign-up error is shown. Otherwise the
			// body is parsed as AuthFailure, and its error text is shown; a body that is not JSON
			// or has no error text gets the generic error too.
			if (response == null) {
				responseData = "";
			} else {
				responseData = response.getResponseBody();
			}
			
			// A final copy is needed so the anonymous Runnable can capture the body.
			final String responseBody = responseData;
			
			// The toast is posted through runOnUiThread so it runs on the UI thread.
			getActivity().runOnUiThread(new Runnable() {
				public void run() {
					if (!responseBody.equals("")) {
						Gson gson = MessageBuilder.getInstance().getGson();
						AuthFailure authFailure = null;
						try {
							authFailure = gson.fromJson(responseBody, AuthFailure.class);
						} catch (JsonParseException e) {
						}
						Toast.makeText(getActivity(),
								authFailure != null && authFailure.getError() != null ? authFailure.getError()
										: getActivity().getString(R.string.signup_error),
								Toast.LENGTH_LONG).show();
					} else {
						Toast.makeText(getActivity(),
								getActivity().getString(R.string.signup_error),
								Toast.LENGTH_LONG).show();
					}
				}
			});
		}
		// Cleared for every failure, matching or not, so the form can be submitted again.
		isInProcess = false;
	}

	@Override
	public void requestProgress(NetworkMessage message) {
	}

}
