/*
 * Binds a phone number to the current account in two steps: request an SMS code, then submit the
 * number with that code. sendSmsCode posts the number and, on a success code, starts a 60-second
 * countdown that blocks repeat sends through canSendCode. bindPhone checks both fields, posts
 * them, and on success refreshes user info and closes the screen; otherwise it shows a failure
 * dialog. The text watchers only restyle the buttons and do not gate their clicks, and the timer
 * is cancelled in onDestroy.
 */
package com.melneza.litemall.ui.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import com.melneza.api.ApiClient;
import com.melneza.api.HttpCallback;
import com.melneza.baseutils.Logger;
import com.melneza.baseutils.StringUtils;
import com.melneza.litemall.R;
import com.melneza.litemall.base.BaseActivity;
import com.melneza.litemall.common.DialogHelper;
import com.melneza.litemall.tracking.StatTracker;
import com.melneza.litemall.user.AccountManager;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class BinderPhoneActivity extends BaseActivity implements View.OnClickListener {


	private TextView titleText;
	private ImageView backButton;
	private TextView getCodeButton;
	private EditText phoneEdit;
	private EditText codeEdit;
	private TextView loginButton;
	/**
	 * Kept so onDestroy can cancel it; each successful send replaces it.
	 */
	CountDownTimer countDownTimer = null;
	/**
	 * False from a successful send until the countdown finishes; only sendSmsCode reads it.
	 */
	private boolean canSendCode=true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_phone);

		initViews();
	}

	private void initViews() {

		titleText = (TextView)findViewById(R.id.title);
		titleText.setText("绑定手机号");
		backButton = (ImageView)findViewById(R.id.back);
		backButton.setOnClickListener(this);
		getCodeButton = (TextView)findViewById(R.id.btn_get_validate);
		getCodeButton.setOnClickListener(this);
		phoneEdit = (EditText)findViewById(R.id.account_edit);
		phoneEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Only the colour changes with the phone field; the click still reaches
				// sendSmsCode, which makes its own empty check.
				if(s.toString().length() == 0 ){
					getCodeButton.setTextColor(Color.parseColor("#e3d3d3"));
				}else{
					getCodeButton.setTextColor(Color.parseColor("#f94e48"));
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
		loginButton = (TextView)findViewById(R.id.login_btn);
		loginButton.setOnClickListener(this);
		codeEdit = (EditText)findViewById(R.id.code_validate);
		codeEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The login background is recomputed only when the code field changes, from
				// whether both fields hold text.
				if(s.toString().length() > 0 && phoneEdit.getText().toString().length() > 0 ){
					loginButton.setBackgroundResource(R.drawable.get_sms_btn_bg);
				}else{
					loginButton.setBackgroundResource(R.drawable.get_sms_btn_sick_bg);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.btn_get_validate:
			sendSmsCode();
			break;
		case R.id.login_btn:
			bindPhone();
			break;
		}
	}

	private void bindPhone() {
		// Both fields must be non-empty before a request is sent; each failure shows its own toast
		// and returns.
		if(phoneEdit.getEditableText()==null||StringUtils.isEmpty(phoneEdit.getEditableText().toString())){
			Toast.makeText(this,"请输入手机号",Toast.LENGTH_SHORT).show();
			return;
		}
		if(codeEdit.getEditableText()==null||StringUtils.isEmpty(codeEdit.getEditableText().toString())){
			Toast.makeText(this,"请输入验证码",Toast.LENGTH_SHORT).show();
			return;
		}

		// 获取申请绑定的手机号
		StatTracker.trackEvent("u_click_get_smscode", new HashMap<String, String>());
		JSONObject bodyObj = new JSONObject();
		try {
			// The server receives the bind type, the typed number and the SMS code in one JSON
			// body.
			bodyObj.put("bind_type", "phone");
			bodyObj.put("phone_number", phoneEdit.getEditableText().toString());
			bodyObj.put("sms_validate_code", codeEdit.getEditableText().toString());
		} catch (Exception e) {
		}

		RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), bodyObj.toString());
		ApiClient.getInstance().apiService.bindUser(body).enqueue(new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				Logger.log("goBindPhone result = ", response);
				try {
					JSONObject result = new JSONObject(response);
					// getInt throws when code is absent, which the JSONException catch below
					// absorbs without any message to the user.
					int code = result.getInt("code");
					String msg = result.optString("msg");
					// On success the account info is refreshed and the screen closes, returning to
					// whichever screen opened it.
					if (code == 1) {// 绑定成功
						Toast.makeText(BinderPhoneActivity.this,msg,Toast.LENGTH_SHORT).show();
						AccountManager.getInstance().updateUserInfo(false);
						finish();
					} else if(code == 2038){
						// 手机号已与其他账号绑定
						DialogHelper.showVerticalDialog(BinderPhoneActivity.this, R.drawable.wrong_icon_for_vertival_dialog, -1, "绑定失败", "您的手机号可能已经与其他账号绑定", "确定", "", new DialogHelper.OnConfirmListener() {
							@Override
							public void onConfirm() {
							}
						});
					} else if(code == 2037){
						// 账户已绑定手机号
						DialogHelper.showVerticalDialog(BinderPhoneActivity.this, R.drawable.wrong_icon_for_vertival_dialog, -1, "绑定失败", "该账户已绑定手机号", "确定", "", new DialogHelper.OnConfirmListener() {
							@Override
							public void onConfirm() {
							}
						});
					}else {// 绑定失败
						// 给出提示
						DialogHelper.showVerticalDialog(BinderPhoneActivity.this, R.drawable.wrong_icon_for_vertival_dialog, -1, "绑定失败", msg, "确定", "", new DialogHelper.OnConfirmListener() {
							@Override
							public void onConfirm() {
							}
						});
					}

				} catch (JSONException e) {
					e.printStackTrace();
				}catch (WindowManager.BadTokenException badToken){
					badToken.printStackTrace();
				}
			}

			@Override
			public void onError(int errorType, String errorInfo) {
				// Request failures are only logged; no message is shown.
				Logger.log("goBindPhone error = ", errorInfo);
			}
		});
	}

	private void sendSmsCode() {
		// Repeat taps during the countdown are ignored.
		if(canSendCode==false) return;
		if(phoneEdit.getEditableText()==null||StringUtils.isEmpty(phoneEdit.getEditableText().toString())){
			Toast.makeText(this,"请输入手机号",Toast.LENGTH_SHORT).show();
			return;
		}
		// 获取申请绑定的手机号
		StatTracker.trackEvent("u_click_auth_smscode", new HashMap<String, String>());
		JSONObject bodyObj = new JSONObject();
		try {
			bodyObj.put("phone_number", phoneEdit.getEditableText().toString());
		} catch (Exception e) {
		}

		RequestBody body = RequestBody.create(MediaType.parse("application/json;charset=utf-8"), bodyObj.toString());
		ApiClient.getInstance().apiService.sendSmsValidateCode(body).enqueue(new HttpCallback() {
			@Override
			public void onSuccess(String response) {
				Logger.log("register","==sendSmsValidateCode==>"+response);
				try {
					JSONObject jsonObject = new JSONObject(response);
					// The countdown starts only on code 1; otherwise the toast shows the server
					// msg, or a fixed fallback when msg is absent, and parse failures are silently
					// dropped.
					if (jsonObject.getInt("code") == 1) {
						//发送成功
						startCountdown();
					}else{
						Toast.makeText(BinderPhoneActivity.this,jsonObject.optString("msg","请求发送验证码失败,请稍后尝试"),Toast.LENGTH_SHORT).show();
					}
				}catch (Exception e) {
				}
			}

			@Override
			public void onError(int errorType, String errorInfo) {
				Logger.log("register","error==sendSmsValidateCode==>"+errorInfo);
				Toast.makeText(BinderPhoneActivity.this,errorInfo,Toast.LENGTH_SHORT).show();
			}
		});
	}

	public void stopTimer() {
		if (countDownTimer != null) {
			countDownTimer.cancel();
		}
	}
	private void startCountdown() {
		// 60000 ms total with 1000 ms ticks; seconds are truncated, so 42500 ms remaining shows
		// 42s.
		countDownTimer = new CountDownTimer(60000, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				long seconds = millisUntilFinished / 1000;
				getCodeButton.setText("已发送(" + seconds + "s)");
			}

			@Override
			public void onFinish() {
				getCodeButton.setText("获取验证码");
				// Re-enables sending only after the full countdown.
				canSendCode=true;
			}
		};
		countDownTimer.start();
		// Set after start; both run on the same thread, so no tap falls between them.
		canSendCode = false;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling stops further ticks from updating the button after the activity is destroyed.
		stopTimer();
	}

	@Override
	protected String getPageId() {
		return "p_bind_phone_number";
	}
}
