package com.alvalor.meeter.launch;

import static org.junit.Assert.*;

import android.content.Intent;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.MeeterTestBase;
import com.alvalor.meeter.R;
import com.alvalor.meeter.util.EncryptionUtil;
import com.alvalor.meeter.util.LoginModel;

import org.junit.Test;
import org.robolectric.Robolectric;

// J01: the launcher routes a fresh install to the walkthrough and a signed-in user to the main screen.
public class StartTest extends MeeterTestBase {

	@Test
	public void freshInstallShowsWalkthrough() throws Exception {
		Robolectric.buildActivity(Launch_Controller.class).setup();
		follow(Introduction.class);
	}

	@Test
	public void signedInUserReachesMainWithMenu() throws Exception {
		String mobile = newMobile();
		int id = cloudUser(mobile, "secret1", "NickName", "Amy");
		LoginModel.saveSharedPreference(app, mobile, EncryptionUtil.getMPassword("secret1"), 7, "LOGIN_CONFIRMED", 0);

		Robolectric.buildActivity(Launch_Controller.class).setup();
		MainActivity main = follow(MainActivity.class);
		assertNotNull(main.findViewById(R.id.menu_frame));
		assertEquals(id, new com.alvalor.meeter.data.MTUserDao(app).searchDBForUserID(0));
	}
}
