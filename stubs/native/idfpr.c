/*
 * STAND-IN for the vendor's libIDFpr (JNI of com.example.idfpr.NativeAPI), which drives a USB
 * fingerprint reader and can't be had here. As the real library, it reaches the reader through
 * the UsbController handed to the NativeAPI: FpBegin fails until one is there and answers a
 * command sent through it. The sensor is the one of sensor.h. Only the natives that the project
 * calls are here.
 */
#include <jni.h>
#include "sensor.h"

static int begun;

#define FN(name) Java_com_example_idfpr_NativeAPI_##name

JNIEXPORT jint JNICALL FN(FpBegin)(JNIEnv *env, jobject api)
{
	jclass c = (*env)->GetObjectClass(env, api);
	jfieldID usb = (*env)->GetFieldID(env, c, "usbController", "Lcom/example/idfpr/UsbController;");
	jmethodID send = (*env)->GetMethodID(env, c, "sendWriteCommand", "([BI[BII)I");
	jbyte open_cdb[] = { (jbyte)0xEF, 0x01 };
	jbyteArray cdb, data;

	begun = 0;
	if ((*env)->GetObjectField(env, api, usb) == NULL)
		return 0;
	cdb = (*env)->NewByteArray(env, sizeof(open_cdb));
	data = (*env)->NewByteArray(env, 0);
	(*env)->SetByteArrayRegion(env, cdb, 0, sizeof(open_cdb), open_cdb);
	begun = (*env)->CallIntMethod(env, api, send, cdb, (jint)sizeof(open_cdb), data, 0, 1000) == 1;
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionClear(env);
		begun = 0;
	}
	return begun ? 1 : 0;
}

JNIEXPORT jint JNICALL FN(FpEnd)(JNIEnv *env, jobject api)
{
	begun = 0;
	return 1;
}

/* 1 with a finger's image, 0 without a finger, -1 before FpBegin. */
JNIEXPORT jint JNICALL FN(FpCaptureImage)(JNIEnv *env, jobject api, jbyteArray img, jintArray w, jintArray h)
{
	unsigned char raw[SENSOR_W * SENSOR_H];
	jint width = SENSOR_W, height = SENSOR_H;
	int len = (*env)->GetArrayLength(env, img), finger;
	if (!begun)
		return -1;
	finger = sensor_read(raw);
	(*env)->SetByteArrayRegion(env, img, 0, len < (int)sizeof(raw) ? len : (int)sizeof(raw), (const jbyte *)raw);
	(*env)->SetIntArrayRegion(env, w, 0, 1, &width);
	(*env)->SetIntArrayRegion(env, h, 0, 1, &height);
	return finger;
}

JNIEXPORT jint JNICALL FN(FpGetQualityScore)(JNIEnv *env, jobject api, jbyteArray img, jbyteArray score)
{
	jbyte *p;
	jbyte q = 0;
	if ((*env)->GetArrayLength(env, img) < SENSOR_W * SENSOR_H)
		return 0;
	p = (*env)->GetByteArrayElements(env, img, NULL);
	q = image_quality((unsigned char *)p, SENSOR_W, SENSOR_H);
	(*env)->ReleaseByteArrayElements(env, img, p, JNI_ABORT);
	(*env)->SetByteArrayRegion(env, score, 0, 1, &q);
	return 1;
}

/* Compares two images: 1 when they show the same finger, else 0; fScore gets the similarity. */
JNIEXPORT jint JNICALL FN(FpImageMatch)(JNIEnv *env, jobject api, jbyteArray a, jbyteArray b, jfloatArray score)
{
	unsigned char ta[TEMPLATE_SIZE], tb[TEMPLATE_SIZE];
	jbyte *p;
	jfloat s;
	if ((*env)->GetArrayLength(env, a) < SENSOR_W * SENSOR_H || (*env)->GetArrayLength(env, b) < SENSOR_W * SENSOR_H)
		return 0;
	p = (*env)->GetByteArrayElements(env, a, NULL);
	make_template((unsigned char *)p, SENSOR_W, SENSOR_H, ta, sizeof(ta));
	(*env)->ReleaseByteArrayElements(env, a, p, JNI_ABORT);
	p = (*env)->GetByteArrayElements(env, b, NULL);
	make_template((unsigned char *)p, SENSOR_W, SENSOR_H, tb, sizeof(tb));
	(*env)->ReleaseByteArrayElements(env, b, p, JNI_ABORT);
	s = compare_templates(ta, sizeof(ta), tb, sizeof(tb));
	(*env)->SetFloatArrayRegion(env, score, 0, 1, &s);
	return s >= MATCH_SCORE ? 1 : 0;
}
