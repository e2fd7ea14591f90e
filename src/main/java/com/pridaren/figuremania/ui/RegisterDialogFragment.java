/*
 * Shows a two-button prompt for an unregistered player and hands the choice back as an activity
 * result code, REG for register or SKIP for play anyway. The result goes to the parent activity
 * when the host has one, and otherwise to the host itself. The host is then finished. HomeActivity
 * reads these codes under request code 888.
 */
package com.pridaren.figuremania.ui;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.actionbarsherlock.app.SherlockFragment;
import com.pridaren.figuremania.R;

public class RegisterDialogFragment extends SherlockFragment implements View.OnClickListener{
		/**
		 * Custom result codes, distinct from Activity.RESULT_OK and RESULT_CANCELED, compared by
		 * HomeActivity.onActivityResult.
		 */
		public static int REG = 100501;
		public static int SKIP = 100500;
		ViewGroup mGroupRoot;
		Button okButton, cancelButton;
		
		 @Override
	    public View onCreateView(LayoutInflater inflater, ViewGroup container,
	        Bundle savedInstanceState) {
	        mGroupRoot = (ViewGroup)inflater.inflate(R.layout.fragment_reg_dialog, null);
	        
	        okButton = (Button)mGroupRoot.findViewById(R.id.reg_dialog_btn_ok);
	        cancelButton = (Button) mGroupRoot.findViewById(R.id.reg_dialog_btn_cancel);
	        okButton.setOnClickListener(this);
	        cancelButton.setOnClickListener(this);
	        
	        return mGroupRoot;
	    }

		 @Override
		public void onStop() {
			super.onStop();
		}
		 
		@Override
		public void onClick(View v) {
			Intent resultsIntent = new Intent();
			switch(v.getId()){
			case R.id.reg_dialog_btn_ok:
				// When the host is embedded in a parent activity, the result is set on the parent,
				// since that is the activity whose result reaches the caller.
				if (getActivity().getParent()==null){
					getActivity().setResult(REG, resultsIntent);
				}else{
					getActivity().getParent().setResult(REG, resultsIntent);
				}	
				break;
			case R.id.reg_dialog_btn_cancel:
				if (getActivity().getParent()==null){
					getActivity().setResult(SKIP, resultsIntent);
				}else{
					getActivity().getParent().setResult(SKIP, resultsIntent);
				}
				break;
			}
			// Both buttons finish the host, so the result is delivered immediately; the result
			// Intent carries no extras.
			getActivity().finish();
		}
}
