/*
 * STAND-IN support shared by the fingerprint stand-ins of stubs/ (libZAZFinger_BR, libbiofp_e_lap*,
 * libIDFpr). The vendors' sensors and algorithms can't be had; this plays the sensor and computes
 * quality, templates and similarity plainly from the image.
 *
 * The sensor: the setting ZAZ_FINGER_IMAGE names a raw 8-bit grey image file, SENSOR_W wide and
 * SENSOR_H high, read at each capture. Where no such file is, no finger is on the sensor.
 */
#ifndef STUB_SENSOR_H
#define STUB_SENSOR_H

#define SENSOR_W 256
#define SENSOR_H 360
/* bytes of a template: a 4-byte header and one byte a 16x16 block of the image */
#define TEMPLATE_SIZE (4 + (SENSOR_W / 16) * (SENSOR_H / 16))
/* similarity (0..100) from which two templates are taken as the same finger */
#define MATCH_SCORE 50

/* Reads the sensor into img (SENSOR_W * SENSOR_H bytes); 1 with a finger on it, 0 without. */
int sensor_read(unsigned char *img);
/* 0..100: the share of the image's blocks that show ridges. */
int image_quality(const unsigned char *img, int w, int h);
/* Writes the template of a w x h image into tpl (len bytes at most); returns its quality. */
int make_template(const unsigned char *img, int w, int h, unsigned char *tpl, int len);
/* 0..100: how many blocks of the two templates show the same ridge direction. */
int compare_templates(const unsigned char *a, int alen, const unsigned char *b, int blen);

#endif
