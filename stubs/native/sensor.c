/* STAND-IN support shared by the fingerprint stand-ins of stubs/: see sensor.h. */
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "sensor.h"

#define BLOCK 16
#define NO_RIDGES 0xFF

int sensor_read(unsigned char *img)
{
	const char *path = getenv("ZAZ_FINGER_IMAGE");
	FILE *f;
	size_t n;

	memset(img, 0, SENSOR_W * SENSOR_H);
	if (path == NULL || (f = fopen(path, "rb")) == NULL)
		return 0;
	n = fread(img, 1, SENSOR_W * SENSOR_H, f);
	fclose(f);
	return n == SENSOR_W * SENSOR_H;
}

/* Ridge direction of one block, 0..15 over half a turn, or NO_RIDGES where it is flat. */
static int block_direction(const unsigned char *img, int w, int h, int bx, int by)
{
	double gxx = 0, gyy = 0, gxy = 0, energy = 0, angle;
	int x, y, n = 0, q;

	for (y = by * BLOCK; y < (by + 1) * BLOCK; y++) {
		for (x = bx * BLOCK; x < (bx + 1) * BLOCK; x++) {
			int gx, gy;
			if (x < 1 || y < 1 || x >= w - 1 || y >= h - 1)
				continue;
			gx = img[y * w + x + 1] - img[y * w + x - 1];
			gy = img[(y + 1) * w + x] - img[(y - 1) * w + x];
			gxx += gx * gx;
			gyy += gy * gy;
			gxy += gx * gy;
			energy += abs(gx) + abs(gy);
			n++;
		}
	}
	if (n == 0 || energy / n < 8)
		return NO_RIDGES;
	angle = 0.5 * atan2(2 * gxy, gxx - gyy) + M_PI / 2;
	q = (int)(angle / M_PI * 16);
	return q % 16;
}

int image_quality(const unsigned char *img, int w, int h)
{
	int bx, by, ridged = 0, blocks = (w / BLOCK) * (h / BLOCK);

	for (by = 0; by < h / BLOCK; by++)
		for (bx = 0; bx < w / BLOCK; bx++)
			if (block_direction(img, w, h, bx, by) != NO_RIDGES)
				ridged++;
	return blocks ? ridged * 100 / blocks : 0;
}

int make_template(const unsigned char *img, int w, int h, unsigned char *tpl, int len)
{
	int bx, by, i = 4, cols = w / BLOCK, rows = h / BLOCK;

	memset(tpl, 0, len);
	if (len < 4 + cols * rows)
		return 0;
	tpl[0] = 'F';
	tpl[1] = 'T';
	tpl[2] = cols;
	tpl[3] = rows;
	for (by = 0; by < rows; by++)
		for (bx = 0; bx < cols; bx++)
			tpl[i++] = block_direction(img, w, h, bx, by);
	return image_quality(img, w, h);
}

int compare_templates(const unsigned char *a, int alen, const unsigned char *b, int blen)
{
	int cols, rows, x, y, both = 0, same = 0;

	if (alen < 4 || blen < 4 || a[0] != 'F' || a[1] != 'T' || b[0] != 'F' || b[1] != 'T'
			|| a[2] != b[2])
		return 0;
	cols = a[2];
	rows = a[3] < b[3] ? a[3] : b[3];
	if (4 + cols * rows > alen || 4 + cols * rows > blen)
		return 0;
	for (y = 0; y < rows; y++) {
		for (x = 0; x < cols; x++) {
			int da = a[4 + y * cols + x], db = b[4 + y * cols + x], d;
			if (da == NO_RIDGES && db == NO_RIDGES)
				continue;
			both++;
			if (da == NO_RIDGES || db == NO_RIDGES)
				continue;
			d = abs(da - db);
			if (d > 8)
				d = 16 - d;
			if (d <= 1)
				same++;
		}
	}
	return both ? same * 100 / both : 0;
}
