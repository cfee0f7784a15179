/*
 * STAND-IN for the vendor's libbiofp_e_lapi, libbiofp_e_lapj and libbiofp_e_lapg (JNI of
 * com.ZALBEZA.LAPI), built from this one source under the three names. They drive a USB
 * fingerprint reader and can't be had here; the sensor is the one of sensor.h. Only the natives
 * that the project calls are here.
 */
#include <jni.h>
#include <stdio.h>
#include "sensor.h"

#define LAPI_TRUE 1
#define LAPI_FALSE 0

static jlong opened;   /* handle of the open reader, 0 when closed */
static jlong next_handle = 1;

#define FN(name) Java_com_ZALBEZA_LAPI_##name

JNIEXPORT jstring JNICALL FN(GetVersion)(JNIEnv *env, jobject o)
{
	return (*env)->NewStringUTF(env, "LAPI stand-in (stubs/)");
}

JNIEXPORT jlong JNICALL FN(OpenDevice__III)(JNIEnv *env, jobject o, jint vid, jint pid, jint socket)
{
	opened = next_handle++;
	return opened;
}

JNIEXPORT jlong JNICALL FN(OpenDevice__I)(JNIEnv *env, jobject o, jint socket)
{
	opened = next_handle++;
	return opened;
}

JNIEXPORT jint JNICALL FN(CloseDevice)(JNIEnv *env, jobject o, jlong handle)
{
	if (handle != opened || opened == 0)
		return LAPI_FALSE;
	opened = 0;
	return LAPI_TRUE;
}

JNIEXPORT jstring JNICALL FN(GetRegisterID)(JNIEnv *env, jobject o, jlong handle)
{
	char id[32];
	snprintf(id, sizeof(id), "LAPI%08llX", (long long)handle);
	return (*env)->NewStringUTF(env, id);
}

JNIEXPORT jint JNICALL FN(GetImage)(JNIEnv *env, jobject o, jlong handle, jbyteArray image)
{
	unsigned char img[SENSOR_W * SENSOR_H];
	int len = (*env)->GetArrayLength(env, image);
	if (handle != opened || opened == 0 || !sensor_read(img))
		return LAPI_FALSE;
	(*env)->SetByteArrayRegion(env, image, 0, len < (int)sizeof(img) ? len : (int)sizeof(img),
			(const jbyte *)img);
	return LAPI_TRUE;
}

static jint quality(JNIEnv *env, jbyteArray image, int w, int h)
{
	jbyte *img = (*env)->GetByteArrayElements(env, image, NULL);
	int q = 0;
	if ((*env)->GetArrayLength(env, image) >= w * h)
		q = image_quality((unsigned char *)img, w, h);
	(*env)->ReleaseByteArrayElements(env, image, img, JNI_ABORT);
	return q;
}

JNIEXPORT jint JNICALL FN(GetImageQuality)(JNIEnv *env, jobject o, jbyteArray image, jint w, jint h)
{
	return quality(env, image, w, h);
}

JNIEXPORT jint JNICALL FN(GetImageStdQuality)(JNIEnv *env, jobject o, jbyteArray image)
{
	return quality(env, image, SENSOR_W, SENSOR_H);
}

/* Returns the image's quality, 0 when no template could be made. */
static jint create(JNIEnv *env, jbyteArray image, int w, int h, jbyteArray tmpl)
{
	unsigned char t[TEMPLATE_SIZE];
	jbyte *img;
	int q = 0;
	if ((*env)->GetArrayLength(env, image) < w * h || (*env)->GetArrayLength(env, tmpl) < TEMPLATE_SIZE
			|| w != SENSOR_W || h > SENSOR_H)
		return 0;
	img = (*env)->GetByteArrayElements(env, image, NULL);
	q = make_template((unsigned char *)img, w, h, t, sizeof(t));
	(*env)->ReleaseByteArrayElements(env, image, img, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, tmpl, 0, sizeof(t), (const jbyte *)t);
	return q;
}

JNIEXPORT jint JNICALL FN(CreateTemplate)(JNIEnv *env, jobject o, jbyteArray image, jint w, jint h,
		jbyteArray tmpl)
{
	return create(env, image, w, h, tmpl);
}

JNIEXPORT jint JNICALL FN(CreateStdTemplate)(JNIEnv *env, jobject o, jbyteArray image, jbyteArray tmpl)
{
	return create(env, image, SENSOR_W, SENSOR_H, tmpl);
}

/* Similarity from 0 to 1. */
static jfloat compare(JNIEnv *env, jbyteArray a, jbyteArray b)
{
	unsigned char ta[TEMPLATE_SIZE], tb[TEMPLATE_SIZE];
	if ((*env)->GetArrayLength(env, a) < TEMPLATE_SIZE || (*env)->GetArrayLength(env, b) < TEMPLATE_SIZE)
		return 0;
	(*env)->GetByteArrayRegion(env, a, 0, TEMPLATE_SIZE, (jbyte *)ta);
	(*env)->GetByteArrayRegion(env, b, 0, TEMPLATE_SIZE, (jbyte *)tb);
	return compare_templates(ta, TEMPLATE_SIZE, tb, TEMPLATE_SIZE) / 100.0f;
}

JNIEXPORT jfloat JNICALL FN(CompareTemplates)(JNIEnv *env, jobject o, jbyteArray a, jbyteArray b)
{
	return compare(env, a, b);
}

JNIEXPORT jfloat JNICALL FN(CompareStdTemplates)(JNIEnv *env, jobject o, jbyteArray a, jbyteArray b)
{
	return compare(env, a, b);
}
