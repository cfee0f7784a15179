/*
 * Tests ZAZ_api's ID card calls against a reader process that answers from a card file of
 * key=value lines. Set-up writes the default card, starts the process, waits for its first output
 * line, links /dev/ttyS3 to the port when the host has none, and opens the device; tear-down
 * closes the device, stops the process, and removes the link and the card file. Tests rewrite the
 * card file between calls, or delete it to take the card away, and expect the next call to see the
 * new contents.
 */
package com.garvarel.interfacelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import android_serialport_api.sample.IDCard;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ID card reader through ZAZ_api with sfztype 1: stubs/ idcard_reader plays the module on a
 * pseudo-terminal at ZAZ_SERIAL_PORT, answering from a card file that the tests write.
 */
@RunWith(RobolectricTestRunner.class)
public class IdCardTest {
	/** The board's port that SerialPort checks before the library opens ZAZ_SERIAL_PORT. */
	private static final Path BOARD_PORT = Paths.get("/dev/ttyS3");
	/**
	 * Sex code 1 and nation code 01 come back as 男 and 汉; phyid, module and mode feed the calls in
	 * readerNumbers.
	 */
	private static final String CARD = "name=张三\nsex=1\nnation=01\nbirthday=19900101\naddress=某市某路1号\n"
			+ "idcardno=110101199001011234\ngrantdept=某市公安局\nbegin=20100101\nend=20300101\n"
			+ "phyid=0102030405060708\nmodule=5.1-20130101-12345678-87654321\nmode=0003\n";

	private final File cardFile = new File("target/card.txt");
	private Process reader;
	/**
	 * Set only when set-up made the link, so tear-down never deletes a port the host already had.
	 */
	private boolean linkedBoardPort;
	private ZAZ_api api;

	@Before
	public void startReader() throws Exception {
		Path port = Paths.get(System.getenv("ZAZ_SERIAL_PORT"));
		// The idcard_reader tool is looked up in the directory named by java.library.path.
		String tools = System.getProperty("java.library.path");
		writeCard(CARD);
		reader = new ProcessBuilder(tools + "/idcard_reader", port.toString(), cardFile.getPath()).start();
		// Blocks until the reader prints its first line, so its port exists before the link and
		// InitIDCardDevice use it.
		new BufferedReader(new InputStreamReader(reader.getInputStream())).readLine();
		if (!Files.exists(BOARD_PORT)) {
			Files.createSymbolicLink(BOARD_PORT, port.toAbsolutePath());
			linkedBoardPort = true;
		}
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		api = new ZAZ_api(activity, new int[] { 2 }, 1);
		assertTrue(api.InitIDCardDevice(null));
	}

	@After
	public void stopReader() throws Exception {
		assertTrue(api.CloseIDCardDevice(null));
		reader.destroy();
		// Waiting makes sure the process has exited before the link to its port is removed.
		reader.waitFor();
		if (linkedBoardPort) {
			Files.delete(BOARD_PORT);
		}
		cardFile.delete();
	}

	private void writeCard(String text) throws Exception {
		Files.write(cardFile.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Two upper-case hex digits per byte, the form of the card file's fp lines; Formatter prints a
	 * negative byte unsigned, so {0x0A, -1} gives 0AFF.
	 */
	private static String hex(byte[] b) {
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02X", x));
		}
		return s.toString();
	}

	/**
	 * Byte i is i * seed + 1 truncated to 8 bits, so seeds 3 and 7 give different data; for seed 3
	 * and i = 100, 301 is stored as 45.
	 */
	private static byte[] fingerprint(int seed) {
		byte[] fp = new byte[512];
		for (int i = 0; i < fp.length; i++) {
			fp[i] = (byte) (i * seed + 1);
		}
		return fp;
	}

	@Test
	public void readCardGivesTheCardsFields() {
		IDCard card = api.ReadCard();
		assertEquals("张三", card.name);
		assertEquals("男", card.sex);
		assertEquals("汉", card.nation);
		assertEquals("19900101", card.birthday);
		assertEquals("某市某路1号", card.address);
		assertEquals("110101199001011234", card.idcardno);
		assertEquals("某市公安局", card.grantdept);
		assertEquals("20100101", card.userlifebegin);
		assertEquals("20300101", card.userlifeend);
		assertFalse(card.fpflag);
		// The photo data read from the card is 1024 bytes long.
		assertEquals(1024, card.wlt.length);
		// the licensed photo decoder is a refusing stand-in
		assertEquals(0, card.decodeResult);
		assertNull(api.getPhotoBmp());
	}

	@Test
	public void readCardGivesOneOrTwoFingerprints() throws Exception {
		byte[] fp1 = fingerprint(3), fp2 = fingerprint(7);
		// With only fp1 on the card, fpflag is set, fp reads 有, and the second 512-byte half of
		// fpdata stays zero.
		writeCard(CARD.replace("sex=1", "sex=2") + "fp1=" + hex(fp1) + "\n");
		IDCard card = api.ReadCard();
		assertEquals("女", card.sex);
		assertTrue(card.fpflag);
		assertEquals("有", card.fp);
		assertArrayEquals(fp1, Arrays.copyOf(card.fpdata, 512));
		assertArrayEquals(new byte[512], Arrays.copyOfRange(card.fpdata, 512, 1024));

		// fp1 and fp2 fill the two 512-byte halves of fpdata in that order.
		writeCard(CARD + "fp1=" + hex(fp1) + "\nfp2=" + hex(fp2) + "\n");
		card = api.ReadCard();
		assertArrayEquals(fp1, Arrays.copyOf(card.fpdata, 512));
		assertArrayEquals(fp2, Arrays.copyOfRange(card.fpdata, 512, 1024));
	}

	@Test
	public void cardIsReadOneStepAtATime() {
		// FindIDCard and SelectCard run first, then the single step readCard returns the card.
		assertTrue(api.FindIDCard());
		assertTrue(api.SelectCard());
		assertEquals("110101199001011234", api.readCard().idcardno);
	}

	@Test
	public void noCardOnTheReader() {
		// With the card file gone every card call fails: the boolean calls return false and the
		// reads return null.
		cardFile.delete();
		assertFalse(api.FindIDCard());
		assertFalse(api.SelectCard());
		assertNull(api.ReadCard());
		assertNull(api.Read_SFZ_PHYIDNumber());
		assertNull(api.Read_ICSFZ_PHYIDNumber());
	}

	@Test
	public void portThatCannotBeOpened() throws Exception {
		reader.destroy();
		reader.waitFor();
		// Once the reader process is gone its port cannot be opened, so InitIDCardDevice returns
		// false.
		assertFalse(api.InitIDCardDevice(null));
	}

	@Test
	public void readerNumbers() throws Exception {
		// Each dash-separated field of the module line is widened: 5.1 becomes 05.01 and the other
		// three are padded with zeros to ten digits.
		assertEquals("05.01-0020130101-0012345678-0087654321", api.Softmodulenumber());
		// the last three bytes of the physical number: 06, then 0708
		assertEquals("00601800", api.Read_SFZ_PHYIDNumber());
		assertEquals("00601800", api.Read_ICSFZ_PHYIDNumber());
		byte[] code = new byte[8];
		// The eight phyid bytes 01 to 08 are copied into code in order.
		assertEquals(1, api.getIDbaseshenzhen(code));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 6, 7, 8 }, code);
		assertTrue(api.lowreadmode());

		writeCard("iccard=11223344\nmode=0001\n");
		// After the card is rewritten as an IC card with mode=0001 and no ID fields, the number
		// comes from iccard, FindIDCard fails, and lowreadmode turns false.
		assertEquals("06813090", api.Read_ICSFZ_PHYIDNumber());
		assertFalse(api.FindIDCard());
		assertFalse(api.lowreadmode());
	}
}
