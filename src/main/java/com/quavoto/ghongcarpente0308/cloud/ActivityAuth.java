package com.quavoto.ghongcarpente0308.cloud;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.quavoto.ghongcarpente0308.R;
import com.quavoto.ghongcarpente0308.models.Preferences;

import org.json.JSONObject;

/**
 * Signs in to the cloud with email and password and stores the session.
 */
public class ActivityAuth extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_auth);
		findViewById(R.id.auth_sign_in).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String email = ((EditText) findViewById(R.id.auth_email)).getText().toString();
				final String password = ((EditText) findViewById(R.id.auth_password)).getText().toString();
				final SleepBotCloud cloud = new SleepBotCloud(ActivityAuth.this);
				new AsyncTask<Void, Void, JSONObject>() {
					@Override
					protected JSONObject doInBackground(Void... params) {
						return cloud.signIn(email, password);
					}

					@Override
					protected void onPostExecute(JSONObject reply) {
						if (reply == null) {
							Toast.makeText(ActivityAuth.this, cloud.error, Toast.LENGTH_LONG).show();
							return;
						}
						SleepBotSessionStore.save(reply.optString("token"), reply.optInt("id"), ActivityAuth.this);
						Preferences.setEmail(email, ActivityAuth.this);
						finish();
					}
				}.execute();
			}
		});
	}
}
