package com.syrafen.language_room.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.syrafen.language_room.R;
import com.syrafen.language_room.data.Coordinator;

/**
 * Asks for a user name and password and hands them to the user manager. MainScreen's listener
 * shows the progress and the outcome.
 */
public class LoginActivity extends Activity implements View.OnClickListener {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.loginlayout);

		findViewById(R.id.btn_login).setOnClickListener(this);
	}

	public void onClick(View v) {
		if (v.getId() == R.id.btn_login) {
			String username = ((EditText)findViewById(R.id.fld_username)).getText().toString();
			String password = ((EditText)findViewById(R.id.fld_password)).getText().toString();
			Coordinator.getUserManager().login(username, password);
			finish();
		}
	}
}
