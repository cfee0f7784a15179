/*
 * Exercises ZAZ_api's fingerprint back ends under Robolectric, each picked by the single fptype
 * passed to the constructor; the types used are 1, 2, 3, 4, 5 and 7, with netlhOwnCalls driving
 * NETLH_E directly instead. Most tests put an image on the sensor with Sensor.press, capture it
 * with UpFpimage into the shared image, width and height buffers, and then build a template or
 * compare the frame as it is. Frame and template sizes differ by type: type 5 reports 288 rows and
 * uses 512-byte templates, type 3 gives 360 rows and 810 bytes, and types 4 and 7 use 1024 bytes.
 * The @After hook lifts the finger so no image carries over into the next test.
 */
package com.garvarel.interfacelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbManager;

import com.EvraRia.NETLH_E;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fingerprint back ends through ZAZ_api, on the stand-ins of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintTest {
	/**
	 * A fresh Robolectric activity per test, passed as the context to every ZAZ_api built here.
	 */
	private Activity activity;
	/**
	 * Sized for the largest frame the sensor supplies, 256 x 360 = 92160 bytes, so a capture from
	 * any type fits.
	 */
	private final byte[] image = new byte[Sensor.W * Sensor.H];
	/**
	 * One-element out arrays that UpFpimage fills with the frame size it captured.
	 */
	private final int[] width = new int[1], height = new int[1];

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void liftFinger() {
		// Deletes the sensor file, so a finger left by one test cannot be captured by the next.
		Sensor.lift();
	}

	private ZAZ_api open(int fptype) {
		// Init_Fp must succeed before any capture call, so the helper asserts it rather than
		// leaving each test to check.
		ZAZ_api api = new ZAZ_api(activity, new int[] { fptype }, 2);
		assertTrue(api.Init_Fp());
		return api;
	}

	/** Captures what is on the sensor and makes its template. */
	private byte[] template(ZAZ_api api, byte[] finger, int size) throws Exception {
		Sensor.press(finger);
		// 1 means a frame was captured; the width and height it reports are what CreateTemplate is
		// then given.
		assertEquals(1, api.UpFpimage(image, width, height));
		// The caller passes the template size because each type writes a different length.
		byte[] template = new byte[size];
		assertEquals(1, api.CreateTemplate(image, width[0], height[0], template));
		return template;
	}

	@Test
	public void moduleLibraryKeepsSavedFingers() throws Exception {
		ZAZ_api api = open(5);
		// Starting from an empty library makes the enrolled count and the lowest empty slot below
		// predictable.
		assertEquals(1, api.EmptyFp());
		byte[] whorl = template(api, Sensor.whorl(), 512);
		assertEquals(288, height[0]);
		byte[] again = template(api, Sensor.whorl(), 512);
		byte[] lines = template(api, Sensor.lines(), 512);

		int[] slot = new int[1];
		// SaveFP takes two captures of one finger and stores them in the slot given in the last
		// array, echoing that slot back in the out array.
		assertEquals(1, api.SaveFP(whorl, again, null, slot, new int[] { 7 }));
		assertEquals(7, slot[0]);
		// two different fingers are not saved
		assertEquals(-9, api.SaveFP(whorl, lines, null, slot, new int[] { 8 }));

		int[] found = new int[1], score = new int[1];
		// Search writes the matching slot into found and returns 1, or returns 0 when no stored
		// finger matches.
		assertEquals(1, api.Search(again, null, null, score, found));
		assertEquals(7, found[0]);
		assertEquals(0, api.Search(lines, null, null, score, found));

		byte[] index = new byte[250];
		int[] size = new int[1], enrolled = new int[1], free = new int[1];
		// The third out value is the lowest empty slot: with only slot 7 used it is 0, and after
		// slot 0 is filled below it becomes 1.
		assertEquals(1, api.GetFBdata(index, size, enrolled, free));
		assertEquals(1000, size[0]);
		assertEquals(1, enrolled[0]);
		assertEquals(0, free[0]);

		assertEquals(1, api.DelFp(7));
		assertEquals(0, api.Search(again, null, null, score, found));
		assertEquals(1, api.SaveFP(whorl, again, null, slot, new int[] { 0 }));
		api.GetFBdata(index, size, enrolled, free);
		assertEquals(1, free[0]);
		// EmptyFp clears every slot, so the enrolled count drops back to 0.
		assertEquals(1, api.EmptyFp());
		api.GetFBdata(index, size, enrolled, free);
		assertEquals(0, enrolled[0]);

		// slots out of the library's range
		assertEquals(0, api.SaveFP(whorl, again, null, slot, new int[] { 1000 }));
		// A 1000-entry library has slots 0 to 999, so 1000 is refused with 0 by both SaveFP and
		// DelFp.
		assertEquals(0, api.DelFp(1000));

		// ReadParameters returns a CRLF-separated text report whose first line is the library
		// size.
		assertTrue(api.ReadParameters().startsWith("指纹库大小:1000\r\n产品型号:"));
		assertEquals("MB-1000", api.ZAZ_Version());
	}

	@Test
	public void moduleMatchesTheSameFingerOnly() throws Exception {
		ZAZ_api api = open(3);
		byte[] whorl = template(api, Sensor.whorl(), 810);
		// Unlike type 5, this type reports the sensor's full 360 rows.
		assertEquals(360, height[0]);
		byte[] lines = template(api, Sensor.lines(), 810);
		int[] score = new int[1];
		// Match returns the score itself, 100 for two captures of one whorl, and also writes it
		// into score.
		assertEquals(100, api.Match(whorl, template(api, Sensor.whorl(), 810), score));
		assertEquals(100, score[0]);
		assertEquals(0, api.Match(whorl, lines, score));
		// The lines image is still on the sensor from the last template call, since nothing lifts
		// it before the @After hook.
		assertTrue(api.IsFingerPress());
	}

	@Test
	public void moduleSeesNoFingerAndNoRidges() throws Exception {
		ZAZ_api api = open(5);
		// With no sensor file, IsFingerPress is false and UpFpimage returns 0.
		Sensor.lift();
		assertFalse(api.IsFingerPress());
		assertEquals(0, api.UpFpimage(image, width, height));
		// a blank image gives no template
		Sensor.press(new byte[Sensor.W * Sensor.H]);
		// The all-zero frame still counts as a pressed finger, so the -9 below comes from template
		// creation alone.
		assertEquals(1, api.UpFpimage(image, width, height));
		assertEquals(-9, api.CreateTemplate(image, width[0], height[0], new byte[512]));
	}

	@Test
	public void netlhOwnCalls() throws Exception {
		// NETLH_E reports results both as return values and through the one-element ret and err
		// arrays, which CmdError turns into text.
		NETLH_E module = new NETLH_E();
		assertTrue(module.Init());
		int[] ret = new int[1], err = new int[1];
		module.Clear(err);

		Sensor.press(Sensor.whorl());
		byte[] raw = module.CaptureRaw(ret, err);
		assertEquals(1, ret[0]);
		assertTrue(module.GetQualityScore(raw, raw.length) > 90);
		byte[] bmp = module.CaptureBmp(ret, err);
		// 1078 is the size of an 8-bit BMP's headers plus its 256-colour palette, 54 + 1024, so
		// the first pixel sits at that offset.
		assertEquals(1078 + raw.length, bmp.length);
		assertEquals(raw[0], bmp[1078]);
		File saved = new File("target/capture.bmp");
		assertEquals(1, module.makebmp(bmp, saved.getPath()));
		// getbmp reads back only the pixel bytes, so the round trip through the file strips the
		// header.
		assertArrayEquals(raw, module.getbmp(saved.getPath(), raw.length));
		byte[] whorl = module.extractFromRaw(raw, raw.length, 1, ret, err);
		// Extract makes a template from a fresh capture; Verify scores it against the one made
		// from the raw frame.
		assertEquals(100, module.Verify(whorl, module.Extract(1, ret, err), ret, err));

		// Save stores the template under id 12, and searchFinger answers with that id as text, or
		// an empty string once Del has removed it.
		assertEquals(1, module.Save(whorl, 12, null, ret, err, new int[1], new int[1]));
		assertEquals("12", module.searchFinger(whorl, null, ret, err));
		assertEquals(1, module.Del("12", ret, err));
		assertEquals("", module.searchFinger(whorl, null, ret, err));
		assertEquals("没搜索到指纹", module.CmdError(err));
		// An id of 5001 is refused with 0.
		assertEquals(0, module.Save(whorl, 5001, null, ret, err, new int[1], new int[1]));

		Sensor.press(Sensor.lines());
		byte[] lines = module.extractFromRaw(module.CaptureRaw(ret, err), raw.length, 1, ret, err);
		// A mismatch returns 0 and leaves in err the code that CmdError turns into the no-match
		// message.
		assertEquals(0, module.Verify(whorl, lines, ret, err));
		assertEquals("指纹不匹配", module.CmdError(err));

		Sensor.lift();
		module.CaptureRaw(ret, err);
		assertEquals("传感器上没有手指", module.CmdError(err));
		assertTrue(module.Close());
	}

	@Test
	public void lapiReaderCapturesAndMatches() throws Exception {
		ZAZ_api api = open(4);
		byte[] whorl = template(api, Sensor.whorl(), 1024);
		assertEquals(360, height[0]);
		byte[] lines = template(api, Sensor.lines(), 1024);
		// Match accepts null for the score array and still returns the score.
		assertEquals(100, api.Match(whorl, whorl, null));
		// On this type a different finger scores under 30 rather than exactly 0.
		assertTrue(api.Match(whorl, lines, null) < 30);

		int[] score = new int[1];
		Sensor.press(Sensor.whorl());
		api.UpFpimage(image, width, height);
		// ImageQuality rates the ridged frame above 90 and an all-zero frame 0.
		assertTrue(api.ImageQuality(image, width, height) > 90);
		assertEquals(0, api.ImageQuality(new byte[Sensor.W * Sensor.H], width, height));
		// ImgMatch compares a raw frame against a template, returning 1 or 0 and writing the
		// score.
		assertEquals(1, api.ImgMatch(image, whorl, score));
		assertEquals(100, score[0]);
		assertEquals(0, api.ImgMatch(image, lines, score));

		Bitmap[] shown = new Bitmap[1];
		// showimg builds a Bitmap of the frame at its reported size into shown[0].
		api.showimg(image, width, height, shown);
		assertEquals(256, shown[0].getWidth());
		assertEquals(360, shown[0].getHeight());

		Sensor.lift();
		assertEquals(0, api.UpFpimage(image, width, height));
		assertTrue(api.UnInit_Fp());
	}

	@Test
	public void lapgReaderUsesStandardTemplates() throws Exception {
		ZAZ_api api = open(7);
		byte[] whorl = template(api, Sensor.whorl(), 1024);
		assertEquals(100, api.Match(whorl, template(api, Sensor.whorl(), 1024), null));
		assertTrue(api.Match(whorl, template(api, Sensor.lines(), 1024), null) < 30);
		assertEquals("ID-SF", api.ZAZ_Version());
	}

	@Test
	public void usbReaderConnectsThroughUsbController() throws Exception {
		// A bulk IN endpoint 0x81 and a bulk OUT endpoint 0x02 with 64-byte packets, on one
		// interface of the vendor-specific class 0xFF.
		UsbEndpoint in = new UsbEndpoint(0x81, 2, 64, 0), out = new UsbEndpoint(0x02, 2, 64, 0);
		UsbInterface usbInterface = new UsbInterface(0, 0, "reader", 0xFF, 0, 0);
		usbInterface.setEndpoints(new UsbEndpoint[] { in, out });
		UsbConfiguration configuration = new UsbConfiguration(1, "reader", 0, 50);
		configuration.setInterfaces(new UsbInterface[] { usbInterface });
		UsbDevice reader = new UsbDevice.Builder("/dev/bus/usb/001/002", 0x2009, 0x7638, 0, 0, 0,
				"stub", "reader", "1.0", new UsbConfiguration[] { configuration }, "1", false, false,
				false, false, false).build(new IUsbSerialReader.Default());
		UsbManager usb = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
		// Registers the device with permission granted, so Init_Fp can find and open it through
		// UsbManager.
		shadowOf(usb).addOrUpdateUsbDevice(reader, true);

		ZAZ_api api = open(1);
		Sensor.press(Sensor.whorl());
		assertEquals(1, api.UpFpimage(image, width, height));
		// On this type ImgMatch compares two raw frames, so a copy of the captured frame serves as
		// the reference.
		byte[] whorl = image.clone();
		int[] score = new int[1];
		assertEquals(1, api.ImgMatch(image, whorl, score));
		assertEquals(100, score[0]);
		Sensor.press(Sensor.lines());
		assertEquals(1, api.UpFpimage(image, width, height));
		assertEquals(0, api.ImgMatch(image, whorl, new int[1]));
		assertEquals("ID-10000", api.ZAZ_Version());
		assertTrue(api.UnInit_Fp());
	}

	@Test
	public void usbReaderWithoutTheReaderDoesNotCapture() {
		ZAZ_api api = new ZAZ_api(activity, new int[] { 1 }, 2);
		api.Init_Fp();
		// With no USB device registered, capture fails with -1, unlike the 0 returned for an empty
		// sensor.
		assertEquals(-1, api.UpFpimage(image, width, height));
	}

	@Test
	public void placeholderTypeReportsFailure() {
		ZAZ_api api = new ZAZ_api(activity, new int[] { 2 }, 2);
		// Init_Fp fails for type 2, yet ZAZ_Version still answers with a fixed string.
		assertFalse(api.Init_Fp());
		assertEquals(0, api.UpFpimage(image, width, height));
		assertNull(api.ReadParameters());
		assertEquals("MB-10000", api.ZAZ_Version());
	}
}
