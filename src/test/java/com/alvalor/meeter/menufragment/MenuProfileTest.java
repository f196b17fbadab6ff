/*
 * Signs in a new cloud user and checks the side menu: the header row shows the nickname and
 * mobile, the news row shows an unread counter, and each row swaps the content fragment,
 * action-bar title and action-button icon. The second test writes a profile photo to local storage
 * and then opens the profile screen. It checks the given values, the placeholders for fields never
 * set, and the hidden education section.
 */
package com.alvalor.meeter.menufragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.alvalor.meeter.MainActivity;
import com.alvalor.meeter.R;
import com.alvalor.meeter.data.MCloudStorage;
import com.alvalor.meeter.data.MTMessage;
import com.alvalor.meeter.data.MTMessageDao;
import com.alvalor.meeter.util.DBBitmapUtility;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

// J33 the side menu, J34 my profile.
public class MenuProfileTest extends MenuTestBase {

	@Test
	public void sideMenuSwitchesContentTitleAndIcon() throws Exception {
		String mobile = newMobile();
		cloudUser(mobile, "secret1", "NickName", "Menu Mia");
		// One stored message with status 0 is what the news row at position 4 is expected to count
		// as "+1" below.
		MTMessage unread = new MTMessage();
		unread.setMessageId(1);
		unread.setMessageType("1");
		unread.setMessageSubType("001");
		unread.setStatus(0);
		new MTMessageDao(app).saveMessageDB(unread);
		// The message is saved before signing in, so it is already in the local table when the
		// menu is read.
		MainActivity main = signIn(mobile, "secret1");

		ListView list = (ListView) main.findViewById(android.R.id.list);
		// getView builds a fresh row view from the adapter, so the header can be read without a
		// layout pass; row 0 is the header.
		assertEquals("Menu Mia", text(list.getAdapter().getView(0, null, list), R.id.userName));
		assertEquals(mobile, text(list.getAdapter().getView(0, null, list), R.id.userId));
		assertEquals("+1", text(list.getAdapter().getView(4, null, list), R.id.newsCounter));

		String[] titles = app.getResources().getStringArray(R.array.menu_drawer_items);
		// screens, titles and icons are parallel arrays indexed by menu position; position 5 is
		// the gap row, marked null in screens and 0 in icons.
		Class<?>[] screens = { MyProfileFragment.class, MyEventFragment.class, MyAddressesFragment.class,
				MyFriendsFragment.class, MyNewsFragment.class, null, MySettingFragment.class, MyAboutFragment.class };
		int[] icons = { R.drawable.edit_selector, R.drawable.switch_order_selector, R.drawable.blankbtn,
				R.drawable.add_friend_selector, R.drawable.blankbtn, 0, R.drawable.blankbtn, R.drawable.blankbtn };
		View actionBtn = main.getActionBar().getCustomView().findViewById(R.id.actionBtn);
		for (int i = 0; i < screens.length; i++) {
			// The current fragment is kept so that the gap row can be checked by identity to leave
			// it in place.
			Fragment before = main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
			Fragment content = menu(main, i);
			if (screens[i] == null) {
				assertSame("the gap row switches nothing", before, content);
				continue;
			}
			assertEquals(screens[i], content.getClass());
			assertEquals(titles[i], title(main));
			// The icon is compared by the resource id its drawable was created from, which the
			// Robolectric shadow records, not by pixels.
			assertEquals(icons[i], shadowOf(actionBtn.getBackground()).getCreatedFromResId());
		}
	}

	@Test
	public void myProfileShowsValuesPlaceholdersAndPhoto() throws Exception {
		String mobile = newMobile();
		int me = cloudUser(mobile, "secret1", "NickName", "Pia", "Nativeplace", "Hangzhou", "Job", "Designer",
				"Hobby", "Tennis");
		MainActivity main = signIn(mobile, "secret1");
		// The file name comes from the user id returned by cloudUser, and the file is written
		// before menu row 0 is opened, so the profile screen finds it when it loads.
		File photo = MCloudStorage.getFilePath(app, DBBitmapUtility.profilePhotoName(String.valueOf(me)));
		FileOutputStream out = new FileOutputStream(photo);
		// Width 64 is checked later on the ImageView's drawable, to show that this file is the one
		// that was loaded.
		Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();

		View view = menu(main, 0).getView();
		assertEquals(64, ((BitmapDrawable) ((ImageView) view.findViewById(R.id.profileImage)).getDrawable())
				.getBitmap().getWidth());
		assertEquals("Pia", text(view, R.id.name));
		assertEquals("Hangzhou", text(view, R.id.liveAt));
		assertEquals(mobile, text(view, R.id.userName));
		assertEquals(mobile, text(view, R.id.mobile));
		// Email was never given to cloudUser, so the not_set placeholder shows; likewise education
		// is hidden and the motto shows no_brief.
		assertEquals(text(R.string.not_set), text(view, R.id.email));
		assertEquals("Designer", text(view, R.id.mJob));
		assertEquals(View.GONE, view.findViewById(R.id.educationView).getVisibility());
		assertEquals("Tennis", text(view, R.id.mHobby));
		assertEquals(text(R.string.no_brief), text(view, R.id.mMotto));
	}
}
