/*
 * Drives a test screen for the server API: onCreate binds fourteen buttons and three prefilled
 * text fields. Each click writes the button's label into the result view and starts an AsyncTask
 * that makes one server call off the UI thread, then logs the returned code and data. Signup
 * checks the fields, SignUpAsync posts them, and on code CREATED the account is copied into
 * mUserInfo. All other calls except the two pings take their credentials or ids from mUserInfo, so
 * they act for the signed-up account only after a sign-up succeeds. Sign-up and the three update
 * tasks try their call up to twice; the rest try once.
 */
package com.jallera.bluechen.rhino_app;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.jallera.bluechen.rhino_app.ServerComm.BikeInfoData;
import com.jallera.bluechen.rhino_app.ServerComm.BikeUserData;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiAccountManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiBikeManagement;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiDiagnostics;
import com.jallera.bluechen.rhino_app.ServerComm.ServerApiResult;
import com.jallera.bluechen.rhino_app.ServerComm.UserInfo;
import com.jallera.bluechen.rhino_app.util.MLog;

import org.json.JSONObject;

public class ServerApiActivity extends Activity
{
	/**
	 * Log tag shared by every log call in the activity and in its nested tasks.
	 */
	private final String TAG = "_ServerApiActivity";

	/**
	 * Shows only the label of the last pressed button; no task writes its result here.
	 */
	private TextView resultTv;

	private Button Button_PingServer;
	private Button Button_PingDatabase;
	private Button Button_UploadClientAnalyticalInfo;
	private Button Button_ClientLogs;
	private Button Button_UploadAPNToken;
	private Button Button_UploadGCMRegID;

	private Button Button_SignUp;
	private Button Button_QueryUser;
	private Button Button_UpdateACCInfo;
	private Button Button_ForgotPassword;

	private Button Button_QueryBike;
	private Button Button_UpdateBikeInfo;
	private Button Button_UpdateBikeUser;
	private Button Button_RemoveBike;

	private EditText UsermailEdit;
	private EditText PasswordEdit;
	private EditText UsernameEdit;

	/**
	 * Signup sets the name, mail and password on the UI thread. UpdateLocalRecords sets the id on
	 * both the worker thread and the UI thread. SignUpAsync's CREATED branch copies all four into
	 * mUserInfo.
	 */
	private String _userId;
	private String _username;
	private String _usermail;
	private String _password;

	/**
	 * Sent as they are by UpdateBikeInfoAsync and UpdateBikeUserAsync; nothing in this class
	 * changes them after construction.
	 */
	public BikeInfoData mBikeInfoData = new BikeInfoData();
	public BikeUserData mBikeUserData = new BikeUserData();

	/**
	 * Supplies the email, password, name, user id and bike id for every call except the pings and
	 * sign-up. SignUpAsync fills the first four on success; userBikeId is read but not assigned
	 * anywhere in this class, so it carries whatever UserInfo holds.
	 */
	UserInfo mUserInfo = new UserInfo();

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// setContentView must run before the findViewById lookups below, or each lookup returns
		// null and the later setText and listener calls fail.
		setContentView(R.layout.activity_serverapi);
		Button_PingServer = (Button) findViewById(R.id.Button_PingServer);
		Button_PingDatabase = (Button) findViewById(R.id.Button_PingDatabase);
		Button_UploadClientAnalyticalInfo = (Button) findViewById(R.id.Button_UploadClientAnalyticalInfo);
		Button_ClientLogs = (Button) findViewById(R.id.Button_ClientLogs);
		Button_UploadAPNToken = (Button) findViewById(R.id.Button_UploadAPNToken);
		Button_UploadGCMRegID = (Button) findViewById(R.id.Button_UploadGCMRegID);

		Button_SignUp = (Button) findViewById(R.id.Button_SignUp);
		Button_QueryUser = (Button) findViewById(R.id.Button_QueryUser);
		Button_UpdateACCInfo = (Button) findViewById(R.id.Button_UpdateACCInfo);
		Button_ForgotPassword = (Button) findViewById(R.id.Button_ForgotPassword);

		Button_QueryBike = (Button) findViewById(R.id.Button_QueryBike);
		Button_UpdateBikeInfo = (Button) findViewById(R.id.Button_UpdateBikeInfo);
		Button_UpdateBikeUser = (Button) findViewById(R.id.Button_UpdateBikeUser);
		Button_RemoveBike = (Button) findViewById(R.id.Button_RemoveBike);

		UsermailEdit = (EditText) findViewById(R.id.Text_Email);
		PasswordEdit = (EditText) findViewById(R.id.Text_Passwd);
		UsernameEdit = (EditText) findViewById(R.id.Text_Name);
		// Prefilled values let Sign Up be pressed without typing; Signup trims them before use.
		UsermailEdit.setText("tester@mail.example");
		PasswordEdit.setText("PASSWORD_PLACEHOLDER");
		UsernameEdit.setText("tester01");

		resultTv = (TextView) findViewById(R.id.m_result_tv);
		// Listeners are attached only after every button field is bound, because
		// SetOnClickListener dereferences each one.
		SetOnClickListener();
	}

	/**
	 * Each listener sets resultTv to its button's name, then executes a new task instance, since
	 * an AsyncTask instance can be executed only once. Sign-up alone goes through Signup first,
	 * for validation.
	 */
	private void SetOnClickListener()
	{
		Button_PingServer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_PingServer");
				new PingServerAsync().execute();
			}
		});
		Button_PingDatabase.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_PingDatabase");
				new PingDatabaseAsync().execute();
			}
		});
		Button_UploadClientAnalyticalInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_UploadClientAnalyticalInfo");
				new UploadClientAnalyticalInfoAsync().execute();
			}
		});
		Button_ClientLogs.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_ClientLogs");
				new ClientLoggingAsync().execute();
			}
		});
		Button_UploadAPNToken.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_UploadAPNToken");
				new UploadAPNTokenAsync().execute();
			}
		});
		Button_UploadGCMRegID.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_UploadGCMRegID");
				new UploadGCMRegIDAsync().execute();
			}
		});

		Button_SignUp.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_SignUp");
				Signup();
			}
		});
		Button_QueryUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_QueryUser");
				new QueryUserProfileAsync().execute();
			}
		});
		Button_UpdateACCInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_UpdateACCInfo");
				new UpdateAccountInfoAsync().execute();
			}
		});
		Button_ForgotPassword.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_ForgotPassword");
				new ForgotPasswordAsync().execute();
			}
		});
		Button_QueryBike.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_QueryBike");
				new QueryBikeAsync().execute();
			}
		});
		Button_UpdateBikeInfo.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_UpdateBikeInfo");
				new UpdateBikeInfoAsync().execute();
			}
		});
		Button_UpdateBikeUser.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_UpdateBikeUser");
				new UpdateBikeUserAsync().execute();
			}
		});
		Button_RemoveBike.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				resultTv.setText("Button_RemoveBike");
				new RemoveBikeAsync().execute();
			}
		});
	}

	public void Signup()
	{
		// Trimming means a field holding only spaces counts as empty in the checks below.
		_username = UsernameEdit.getText().toString().trim();
		_usermail = UsermailEdit.getText().toString().trim();
		_password = PasswordEdit.getText().toString().trim();

		// Checks run in the order name, mail, password; the first empty one gets focus and is
		// logged, and nothing is sent. Example: name "tester01" with mail "   " trims the mail to
		// "", so the mail field takes focus.
		if (TextUtils.isEmpty(_username))
		{
			UsernameEdit.requestFocus();
			Log.i(TAG, "TextUtils.isEmpty(_username)");
		}
		else if (TextUtils.isEmpty(_usermail))
		{
			UsermailEdit.requestFocus();
			Log.i(TAG, "TextUtils.isEmpty(_usermail)");
		}
		else if (TextUtils.isEmpty(_password))
		{
			PasswordEdit.requestFocus();
			Log.i(TAG, "TextUtils.isEmpty(_password)");
		}
		else
		{
			// Argument order must match the casts in SignUpAsync.doInBackground: mail at index 0,
			// password at 1, name at 2.
			new SignUpAsync().execute(_usermail, _password, _username);
		}
	}

	/**
	 * Parses result.Data as a JSON object and reads its "id" string into _userId. If Data is not a
	 * JSON object or has no "id", the exception is printed and _userId keeps its earlier value.
	 */
	private void UpdateLocalRecords(ServerApiResult result)
	{
		try
		{
			JSONObject json = new JSONObject(result.Data);
			_userId = json.getString("id");
			MLog.i(TAG, " userId = " + _userId);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

	}

	/**
	 * Uses the single-attempt pattern shared by most tasks here. doInBackground makes one call on
	 * a worker thread, turns any exception into Code = ServerApiResult.Exception, logs code and
	 * data, and returns the result to onPostExecute on the UI thread.
	 */
	private class RemoveBikeAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				// Every field comes from mUserInfo, which a successful sign-up fills with its account.
				result = ServerApiBikeManagement.deleteRemoveBike(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword, ServerApiActivity.this.mUserInfo.userId, ServerApiActivity.this.mUserInfo.userBikeId);
			}
			catch (Exception e)
			{
				try
				{
					// Reached only when the call threw, so result is still the object created
					// above and only its Code changes.
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			// Both branches only break, so the screen keeps the button label and the log line is
			// the only trace of the outcome.
			switch (result.Code)
			{
				case ServerApiResult.CREATED:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Repeats RemoveBikeAsync's shape, but wraps the call in a two-attempt retry loop.
	 */
	private class UpdateBikeUserAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				// A normal return breaks out at once; a throw marks the result as Exception and
				// tries again. Trace: attempt 0 throws and retryNum becomes 1; attempt 1 returns
				// the server's result and breaks. If attempt 1 also throws, retryNum reaches 2,
				// the loop ends and the Exception code stands.
				int retryNum = 0;
				while (retryNum < 2)
				{
					try
					{
						// mBikeUserData is a public field that starts as a sample of zeros.
						result = ServerApiBikeManagement.postUpdateBikeUserData(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword, ServerApiActivity.this.mUserInfo.userId, ServerApiActivity.this.mUserInfo.userBikeId, ServerApiActivity.this.mBikeUserData);
						break;
					}
					catch (Exception e)
					{
						// Written on the result from before the failing call, which is the fresh
						// object, because a throwing call never assigns result.
						result.Code = ServerApiResult.Exception;
						e.printStackTrace();
					}
					retryNum++;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// Logged once, after the loop, so only the final attempt's code and data appear.
			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				// Compares with the literal 204 rather than a ServerApiResult constant; both
				// branches only break.
				case 204:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Same two-attempt structure as UpdateBikeUserAsync, but calls putUpdateBikeInfoData with
	 * mBikeInfoData.
	 */
	private class UpdateBikeInfoAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				int retryNum = 0;
				while (retryNum < 2)
				{
					try
					{
						// mBikeInfoData is a public field that starts as bike information of zeros.
						result = ServerApiBikeManagement.putUpdateBikeInfoData(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword, ServerApiActivity.this.mUserInfo.userId, ServerApiActivity.this.mUserInfo.userBikeId, ServerApiActivity.this.mBikeInfoData);
						break;
					}
					catch (Exception e)
					{
						result.Code = ServerApiResult.Exception;
						e.printStackTrace();
					}
					retryNum++;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			// As in the other retry tasks, an earlier failed attempt leaves no log line of its
			// own.
			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case 204:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Defines no onPostExecute, so its result reaches only the log line.
	 */
	private class QueryBikeAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				// Passes userId but not userBikeId, unlike the remove and update bike calls.
				result = ServerApiBikeManagement.getQueryBike(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword, ServerApiActivity.this.mUserInfo.userId);
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}
	}

	/**
	 * Single-attempt task whose call needs no password.
	 */
	private class ForgotPasswordAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				// Sends only the stored email, so it works once sign-up has set userEmail.
				result = ServerApiAccountManagement.postForgotPassword(ServerApiActivity.this.mUserInfo.userEmail);
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.OK:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Uses the same two-attempt retry as the bike updates.
	 */
	private class UpdateAccountInfoAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				int retryNum = 0;
				while (retryNum < 2)
				{
					try
					{
						// Sends mUserInfo's email, password and name, i.e. the values copied at
						// sign-up, not what the text fields hold now; edits after sign-up are not
						// picked up here.
						result = ServerApiAccountManagement.putUpdateUserAccountInfo(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword, ServerApiActivity.this.mUserInfo.userName);
						break;
					}
					catch (Exception e)
					{
						result.Code = ServerApiResult.Exception;
						e.printStackTrace();
					}
					retryNum++;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.OK:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Single-attempt query whose arguments are the stored email and password only.
	 */
	private class QueryUserProfileAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				// Before any successful sign-up these fields hold only what UserInfo itself sets.
				result = ServerApiAccountManagement.getQueryUserProfile(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword);
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.CREATED:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Receives the values from Signup as Object varargs.
	 */
	private class SignUpAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				// The casts sit inside the outer try, so a wrong type or a short array ends in the
				// outer catch with result still a fresh object.
				String usermail = (String) parameter[0];
				String password = (String) parameter[1];
				String username = (String) parameter[2];
				int retryNum = 0;
				while (retryNum < 2)
				{
					try
					{
						// Uses the same two-attempt retry as the update tasks: a normal return
						// breaks out, a throw sets the Exception code and loops once more.
						result = ServerApiAccountManagement.postSignUp(usermail, password, username);
						break;
					}
					catch (Exception e)
					{
						result.Code = ServerApiResult.Exception;
						e.printStackTrace();
					}
					retryNum++;
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			// Runs on the worker thread whatever the code, so _userId may already be updated
			// before onPostExecute sees the result.
			UpdateLocalRecords(result);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.CREATED:
				{
					// On code 201 the same parsing runs again on the UI thread, so _userId is
					// assigned from the same Data a second time; the other buttons then act for
					// this account.
					UpdateLocalRecords(result);
					// Mail, password and name come from the fields Signup set before starting this
					// task, not from the server reply.
					mUserInfo.userEmail = _usermail;
					mUserInfo.userPassword = _password;
					mUserInfo.userName = _username;
					mUserInfo.userId = _userId;
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Single-attempt upload that passes only the stored email and password from this class.
	 */
	private class UploadGCMRegIDAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				result = ServerApiDiagnostics.putUploadGCMRegID(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword);
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		/**
		 * Both branches only break; the outcome is visible only in the log.
		 */
		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.CREATED:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Same shape as UploadGCMRegIDAsync, calling putUploadAPNToken with the stored credentials.
	 */
	private class UploadAPNTokenAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				result = ServerApiDiagnostics.putUploadAPNToken(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword);
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.CREATED:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Single-attempt post with the stored email and password; its result is compared with OK, not
	 * CREATED.
	 */
	private class ClientLoggingAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				result = ServerApiDiagnostics.postClientLogging(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword);
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.OK:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Single-attempt upload with the stored credentials; the result is compared with OK.
	 */
	private class UploadClientAnalyticalInfoAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				result = ServerApiDiagnostics.putUploadClientAnalyticalInfo(ServerApiActivity.this.mUserInfo.userEmail, ServerApiActivity.this.mUserInfo.userPassword);
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.OK:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Takes no credentials, so it can run before any sign-up.
	 */
	private class PingDatabaseAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				// Any exception here, such as a network failure, becomes Code =
				// ServerApiResult.Exception instead of reaching the UI thread.
				result = ServerApiDiagnostics.getPingDatabaseAlive();
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.CREATED:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}

	/**
	 * Like PingDatabaseAsync, needs no account and makes exactly one attempt.
	 */
	private class PingServerAsync extends AsyncTask<Object, Void, ServerApiResult>
	{
		protected ServerApiResult doInBackground(Object... parameter)
		{
			ServerApiResult result = new ServerApiResult();
			try
			{
				result = ServerApiDiagnostics.getPingServerAlive();
			}
			catch (Exception e)
			{
				try
				{
					result.Code = ServerApiResult.Exception;
					e.printStackTrace();
				}
				catch (Exception e1)
				{
					e1.printStackTrace();
				}
			}

			MLog.i(TAG, "result.Code = " + result.Code + ", result.Data = " + result.Data);
			return result;
		}

		/**
		 * Compares with OK, while PingDatabaseAsync compares with CREATED; neither branch changes
		 * the screen.
		 */
		protected void onPostExecute(ServerApiResult result)
		{
			switch (result.Code)
			{
				case ServerApiResult.OK:
				{
					break;
				}
				default:
				{
					break;
				}
			}
		}
	}
}
