package com.garvarel.interfacelib;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Puts a finger on the stand-ins' sensor: the raw 256x360 image that ZAZ_FINGER_IMAGE names. */
final class Sensor {
	static final int W = 256, H = 360;

	/** Circular ridges round a centre. */
	static byte[] whorl() {
		byte[] img = new byte[W * H];
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				img[y * W + x] = (byte) (128 + 100 * Math.sin(Math.hypot(x - 128, y - 180) * Math.PI / 4));
		return img;
	}

	/** Straight ridges at 30 degrees. */
	static byte[] lines() {
		byte[] img = new byte[W * H];
		double c = Math.cos(Math.PI / 6), s = Math.sin(Math.PI / 6);
		for (int y = 0; y < H; y++)
			for (int x = 0; x < W; x++)
				img[y * W + x] = (byte) (128 + 100 * Math.sin((x * c + y * s) * Math.PI / 4));
		return img;
	}

	static void press(byte[] image) throws IOException {
		Files.write(file().toPath(), image);
	}

	static void lift() {
		file().delete();
	}

	private static File file() {
		return new File(System.getenv("ZAZ_FINGER_IMAGE"));
	}
}
