package com.ib.chat;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.galdenex.DoubtGanga.ActivationActivity;
import com.galdenex.DoubtGanga.DeviceInfo;

public class DGMainActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (!DeviceInfo.getIsDeviceActivated()) {
			startActivity(new Intent(this, ActivationActivity.class));
			finish();
			return;
		}
	}
}
