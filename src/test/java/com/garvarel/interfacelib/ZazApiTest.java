/*
 * Tests ZAZ_api's set-up and helper calls on a fresh activity and a ZAZ_api built with fingerprint
 * type 2. Set-up deletes the user database first, so after construction the file is the copy of
 * the shipped asset, not rows left by an earlier test. The tests cover the assets copied to
 * /mnt/sdcard/ZAZDB, the lsusb check, the power calls on a host without the board's nodes, adding,
 * reading and removing users, saving a photo as JPEG, and IDCard's nation names.
 */
package com.garvarel.interfacelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;

import android_serialport_api.sample.IDCard;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/** Set-up, power rails, the user database and photos, through ZAZ_api as an app builds it. */
@RunWith(RobolectricTestRunner.class)
public class ZazApiTest {
	private Activity activity;
	private ZAZ_api api;

	@Before
	public void setUp() {
		new File("/mnt/sdcard/ZAZDB/LDDATA.db").delete();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		api = new ZAZ_api(activity, new int[] { 2 }, 2);
	}

	@Test
	public void setUpCopiesTheShippedAssets() throws Exception {
		File db = new File("/mnt/sdcard/ZAZDB/LDDATA.db");
		try (InputStream in = activity.getAssets().open("LDDATA.db")) {
			// The database on storage must match the shipped asset byte for byte.
			assertArrayEquals(in.readAllBytes(), Files.readAllBytes(db.toPath()));
		}
		assertTrue(new File("/mnt/sdcard/ZAZDB/mengban258360.png").isFile());
		assertTrue(new File("/mnt/sdcard/ZAZDB/infofp.txt").isFile());
	}

	@Test
	public void lsusbFindsTheFingerprintModel() throws Exception {
		// a device that lsusb knows no name for gives a short line
		Files.write(Paths.get(System.getenv("ZAZ_USB_DEVICES")), ("Bus 001 Device 002: ID 1a2b:3c4d\n"
				+ "Bus 001 Device 003: ID 0483:5720 STMicroelectronics Fingerprint\n").getBytes());
		// checkfp reads the lsusb listing named by ZAZ_USB_DEVICES and answers 核验指纹 when a line
		// names a fingerprint device.
		assertEquals("核验指纹", api.checkfp());
	}

	@Test
	public void powerRailsWithoutTheBoardsNodes() {
		// a missing node counts as switched for the card, finger and serial rails, not for the hub
		assertEquals(1, api.card_power_on());
		assertEquals(1, api.finger_power_off());
		assertEquals(1, api.usart_power_on());
		assertEquals(0, api.hubrest_on());
	}

	@Test
	public void addedUserIsFoundAndComesBackWhole() {
		// The fields run in reverse order of IDCard's: fingerprint hex, fp text, end, begin,
		// department, id number, address, birthday, nation, sex, then name; 0 means the row was
		// added.
		assertEquals(0, api.DB_Add_user("0A1BFF", "有", "20300101", "20100101", "某公安局",
				"110101199001011234", "某市某路1号", "19900101", "汉", "男", "张三"));
		assertTrue(api.DB_Find_User("张三"));

		IDCard user = new IDCard();
		user.name = "张三";
		// DB_Get_User finds the row by card.name and fills the other fields; the hex 0A1BFF comes
		// back as bytes 0x0A, 0x1B, 0xFF, and 有 sets fpflag.
		api.DB_Get_User(user);
		assertArrayEquals(new byte[] { 0x0A, 0x1B, (byte) 0xFF }, user.fpdata);
		assertTrue(user.fpflag);
		assertEquals("20300101", user.userlifeend);
		assertEquals("20100101", user.userlifebegin);
		assertEquals("某公安局", user.grantdept);
		assertEquals("110101199001011234", user.idcardno);
		assertEquals("某市某路1号", user.address);
		assertEquals("19900101", user.birthday);
		assertEquals("汉", user.nation);
		assertEquals("男", user.sex);

		// 无 with an empty fingerprint leaves fpflag false.
		api.DB_Add_user("", "无", "", "", "", "", "", "", "", "", "李四");
		user = new IDCard();
		user.name = "李四";
		api.DB_Get_User(user);
		assertFalse(user.fpflag);
	}

	@Test
	public void usersAreRemovedOneOrAll() {
		api.DB_Add_user("00", "无", "", "", "", "", "", "", "", "", "A");
		api.DB_Add_user("00", "无", "", "", "", "", "", "", "", "", "B");
		api.DB_Add_user("00", "无", "", "", "", "", "", "", "", "", "C");
		// DB_Dll_User removes one name and DB_DLLALL_User removes every row; an empty name is not
		// found.
		assertTrue(api.DB_Dll_User("A"));
		assertFalse(api.DB_Find_User("A"));
		assertTrue(api.DB_Find_User("B"));
		assertTrue(api.DB_DLLALL_User());
		assertFalse(api.DB_Find_User("B"));
		assertFalse(api.DB_Find_User("C"));
		assertFalse(api.DB_Find_User(""));
	}

	@Test
	public void freshDatabaseGetsItsTable() {
		// With the file deleted after set-up, DB_Add_user creates the database and its table
		// itself.
		new File("/mnt/sdcard/ZAZDB/LDDATA.db").delete();
		assertEquals(0, api.DB_Add_user("00", "无", "", "", "", "", "", "", "", "", "A"));
		assertTrue(api.DB_Find_User("A"));
	}

	@Test
	public void photoIsSavedAsJpeg() throws Exception {
		// Marks external storage as mounted before Savephoto writes under /sdcard/ZAZDB/img.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Bitmap photo = Bitmap.createBitmap(20, 30, Bitmap.Config.ARGB_8888);
		photo.eraseColor(0xFF3366CC);
		// Savephoto takes the bitmap from the intent's data extra, where a camera capture result
		// puts its thumbnail, and hands it back in saved[0].
		Intent data = new Intent().putExtra("data", photo);
		Bitmap[] saved = new Bitmap[1];
		File out = new File("/sdcard/ZAZDB/img/zaztest.jpg");
		out.delete();

		api.Savephoto("zaztest.jpg", data, saved);

		assertEquals(photo, saved[0]);
		byte[] jpeg = Files.readAllBytes(out.toPath());
		// JPEG files start with the start-of-image marker FF D8.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
	}

	@Test
	public void nationCodesGiveNames() {
		IDCard card = new IDCard();
		// Codes 01 to 56 index the nation table directly; 97 and 98 lie outside it and are handled
		// on their own.
		assertEquals("汉", card.getNationName("01"));
		assertEquals("壮", card.getNationName("08"));
		assertEquals("基诺", card.getNationName("56"));
		assertEquals("其他", card.getNationName("97"));
		assertEquals("外国血统", card.getNationName("98"));
	}
}
