/*
 * STAND-IN for the vendor's libZAZFinger_BR (JNI of com.EvraRia.NETLH_E), which drives a
 * fingerprint module with its own template library and can't be had here. It keeps the module's
 * state in memory: the image buffer, char buffers 1 and 2 and a library of FINGER_NUM slots with
 * its index table, one byte a slot. The sensor is the one of sensor.h. Errors are answered with
 * the _ErrFlag codes that NETLH_E.CmdError names. Only the natives that the project calls are here.
 */
#include <jni.h>
#include <stdlib.h>
#include <string.h>
#include "sensor.h"

#define CHAR_SIZE 810
#define FINGER_NUM 1000

enum { OK = 0, NO_FINGER = 4, GEN_FAIL = 6, NO_MATCH = 7, NOT_FOUND = 8, STORE_RANGE = 10,
	DEL_FAIL = 14, INDEX_OVERFLOW = 20, NO_CMD = 27 };

static unsigned char image[SENSOR_W * SENSOR_H];
static int image_h = SENSOR_H;
static unsigned char chars[3][CHAR_SIZE];
static unsigned char library[FINGER_NUM][CHAR_SIZE];
static unsigned char mb_index[FINGER_NUM];

#define FN(name) Java_com_EvraRia_NETLH_1E_##name

static jint answer(JNIEnv *env, jintArray err, jint code)
{
	(*env)->SetIntArrayRegion(env, err, 0, 1, &code);
	return 1;
}

static void put_int(JNIEnv *env, jintArray a, jint v)
{
	(*env)->SetIntArrayRegion(env, a, 0, 1, &v);
}

static int copy_in(JNIEnv *env, jbyteArray src, unsigned char *dst, int max)
{
	int n = (*env)->GetArrayLength(env, src);
	if (n > max)
		n = max;
	(*env)->GetByteArrayRegion(env, src, 0, n, (jbyte *)dst);
	return n;
}

static void copy_out(JNIEnv *env, const unsigned char *src, int n, jbyteArray dst)
{
	int len = (*env)->GetArrayLength(env, dst);
	(*env)->SetByteArrayRegion(env, dst, 0, n < len ? n : len, (const jbyte *)src);
}

JNIEXPORT jint JNICALL FN(ConfigCommParameterUDisk)(JNIEnv *env, jobject o, jint type, jint baud)
{
	return 1;
}

JNIEXPORT void JNICALL FN(CommClose)(JNIEnv *env, jobject o)
{
}

/* The device's path: here the sensor's image file. */
JNIEXPORT jint JNICALL FN(CmdDeviceInitGetPath)(JNIEnv *env, jobject o, jbyteArray path)
{
	const char *p = getenv("ZAZ_FINGER_IMAGE");
	int len = (*env)->GetArrayLength(env, path), n = p ? strlen(p) : 0;
	if (n >= len)
		n = len - 1;
	if (n > 0)
		(*env)->SetByteArrayRegion(env, path, 0, n, (const jbyte *)p);
	(*env)->SetByteArrayRegion(env, path, n, 1, (const jbyte *)"");
	return 1;
}

JNIEXPORT jint JNICALL FN(CmdDetectFinger)(JNIEnv *env, jobject o, jintArray err)
{
	unsigned char probe[SENSOR_W * SENSOR_H];
	return answer(env, err, sensor_read(probe) ? OK : NO_FINGER);
}

JNIEXPORT jint JNICALL FN(CmdGetRedressImage)(JNIEnv *env, jobject o, jintArray err)
{
	image_h = SENSOR_H;
	return answer(env, err, sensor_read(image) ? OK : NO_FINGER);
}

/* The 256x288 upload: the top 288 rows of the image. */
JNIEXPORT jint JNICALL FN(CmdUpLoadRedressImage)(JNIEnv *env, jobject o, jbyteArray buf)
{
	copy_out(env, image, SENSOR_W * 288, buf);
	return 1;
}

JNIEXPORT jint JNICALL FN(CmdUpLoadRedressImage256x360)(JNIEnv *env, jobject o, jbyteArray buf)
{
	copy_out(env, image, SENSOR_W * SENSOR_H, buf);
	return 1;
}

JNIEXPORT jint JNICALL FN(CmdDownLoadImagebyte)(JNIEnv *env, jobject o, jbyteArray img, jint len)
{
	if (len <= 0 || len > SENSOR_W * SENSOR_H || len > (*env)->GetArrayLength(env, img))
		return 0;
	memset(image, 0, sizeof(image));
	(*env)->GetByteArrayRegion(env, img, 0, len, (jbyte *)image);
	image_h = len / SENSOR_W;
	return 1;
}

JNIEXPORT jint JNICALL FN(CmdOnDefinition)(JNIEnv *env, jobject o, jbyteArray img, jint len)
{
	unsigned char raw[SENSOR_W * SENSOR_H];
	memset(raw, 0, sizeof(raw));
	len = copy_in(env, img, raw, len < (int)sizeof(raw) ? len : (int)sizeof(raw));
	return image_quality(raw, SENSOR_W, len / SENSOR_W);
}

JNIEXPORT jint JNICALL FN(CmdGenChar)(JNIEnv *env, jobject o, jint id, jintArray err)
{
	if (id < 1 || id > 2)
		return answer(env, err, NO_CMD);
	if (make_template(image, SENSOR_W, image_h, chars[id], CHAR_SIZE) < 30)
		return answer(env, err, GEN_FAIL);
	return answer(env, err, OK);
}

static jint get_char(JNIEnv *env, jint id, jbyteArray buf, jintArray err)
{
	if (id < 1 || id > 2)
		return answer(env, err, NO_CMD);
	copy_out(env, chars[id], CHAR_SIZE, buf);
	return answer(env, err, OK);
}

static jint put_char(JNIEnv *env, jint id, jbyteArray buf, jintArray err)
{
	if (id < 1 || id > 2)
		return answer(env, err, NO_CMD);
	memset(chars[id], 0, CHAR_SIZE);
	copy_in(env, buf, chars[id], CHAR_SIZE);
	return answer(env, err, OK);
}

JNIEXPORT jint JNICALL FN(CmdGetChar)(JNIEnv *env, jobject o, jint id, jbyteArray buf, jintArray err)
{
	return get_char(env, id, buf, err);
}

JNIEXPORT jint JNICALL FN(CmdGetCharExt)(JNIEnv *env, jobject o, jint id, jbyteArray buf, jintArray err)
{
	return get_char(env, id, buf, err);
}

JNIEXPORT jint JNICALL FN(CmdPutChar)(JNIEnv *env, jobject o, jint id, jbyteArray buf, jintArray err)
{
	return put_char(env, id, buf, err);
}

JNIEXPORT jint JNICALL FN(CmdPutCharExt)(JNIEnv *env, jobject o, jint id, jbyteArray buf, jintArray err)
{
	return put_char(env, id, buf, err);
}

JNIEXPORT jint JNICALL FN(CmdMatchChar)(JNIEnv *env, jobject o, jintArray score, jintArray err)
{
	int s = compare_templates(chars[1], CHAR_SIZE, chars[2], CHAR_SIZE);
	put_int(env, score, s);
	return answer(env, err, s >= MATCH_SCORE ? OK : NO_MATCH);
}

JNIEXPORT jint JNICALL FN(CmdSearchChar)(JNIEnv *env, jobject o, jint id, jintArray index,
		jintArray score, jintArray err)
{
	int i, best = -1, best_score = 0;
	if (id < 1 || id > 2)
		return answer(env, err, NO_CMD);
	for (i = 0; i < FINGER_NUM; i++) {
		int s;
		if (!mb_index[i])
			continue;
		s = compare_templates(chars[id], CHAR_SIZE, library[i], CHAR_SIZE);
		if (s >= MATCH_SCORE && s > best_score) {
			best = i;
			best_score = s;
		}
	}
	if (best < 0)
		return answer(env, err, NOT_FOUND);
	put_int(env, index, best);
	put_int(env, score, best_score);
	return answer(env, err, OK);
}

/* Stores char buffer 1 in the given slot. */
JNIEXPORT jint JNICALL FN(CmdStoreChar)(JNIEnv *env, jobject o, jint slot, jintArray index,
		jintArray score, jintArray err)
{
	if (slot < 0 || slot >= FINGER_NUM)
		return answer(env, err, STORE_RANGE);
	memcpy(library[slot], chars[1], CHAR_SIZE);
	mb_index[slot] = 1;
	put_int(env, index, slot);
	return answer(env, err, OK);
}

JNIEXPORT jint JNICALL FN(CmdDelChar)(JNIEnv *env, jobject o, jint slot, jintArray err)
{
	if (slot < 0 || slot >= FINGER_NUM)
		return answer(env, err, DEL_FAIL);
	mb_index[slot] = 0;
	return answer(env, err, OK);
}

JNIEXPORT jint JNICALL FN(CmdEmptyChar)(JNIEnv *env, jobject o, jintArray err)
{
	memset(mb_index, 0, sizeof(mb_index));
	return answer(env, err, OK);
}

/* A factory reset empties the library too. */
JNIEXPORT jint JNICALL FN(CmdResumeFactory)(JNIEnv *env, jobject o, jintArray err)
{
	memset(mb_index, 0, sizeof(mb_index));
	return answer(env, err, OK);
}

JNIEXPORT jint JNICALL FN(CmdGetMBIndex)(JNIEnv *env, jobject o, jbyteArray buf, jint offset,
		jint length, jintArray err)
{
	if (offset < 0 || length < 0 || offset + length > FINGER_NUM)
		return answer(env, err, INDEX_OVERFLOW);
	copy_out(env, mb_index + offset, length, buf);
	return answer(env, err, OK);
}

JNIEXPORT jint JNICALL FN(CmdReadParaTable)(JNIEnv *env, jobject o, jobject table, jintArray err)
{
	jclass c = (*env)->GetObjectClass(env, table);
	(*env)->SetIntField(env, table, (*env)->GetFieldID(env, c, "dwFingerNum", "I"), FINGER_NUM);
	(*env)->SetObjectField(env, table, (*env)->GetFieldID(env, c, "cproductModel", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, "stub module"));
	(*env)->SetObjectField(env, table, (*env)->GetFieldID(env, c, "cSWVersion", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, "stub 1.0"));
	(*env)->SetObjectField(env, table, (*env)->GetFieldID(env, c, "cManuFacture", "Ljava/lang/String;"),
			(*env)->NewStringUTF(env, "stubs/"));
	return answer(env, err, OK);
}
