/*
 * STAND-IN for the board's libserial_port (JNI of android_serialport_api.SerialPort): opens the
 * tty, sets it raw at the baud rate and returns its FileDescriptor, as the real one does. The
 * board's port is not on this machine: the setting ZAZ_SERIAL_PORT, where set, names the tty
 * that it opens instead. Only the natives that the project calls are here.
 */
#include <jni.h>
#include <fcntl.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

static speed_t baud(jint rate)
{
	switch (rate) {
	case 9600: return B9600;
	case 19200: return B19200;
	case 38400: return B38400;
	case 57600: return B57600;
	case 115200: return B115200;
	case 230400: return B230400;
	default: return 0;
	}
}

JNIEXPORT jobject JNICALL Java_android_1serialport_1api_SerialPort_open(JNIEnv *env, jclass c,
		jstring path, jint rate, jint flags)
{
	const char *setting = getenv("ZAZ_SERIAL_PORT");
	const char *name = (*env)->GetStringUTFChars(env, path, NULL);
	struct termios tio;
	speed_t speed = baud(rate);
	jclass fdc;
	jobject fd;
	int f;

	f = speed ? open(setting && *setting ? setting : name, O_RDWR | O_NOCTTY | flags) : -1;
	(*env)->ReleaseStringUTFChars(env, path, name);
	if (f < 0)
		return NULL;
	if (tcgetattr(f, &tio) != 0) {
		close(f);
		return NULL;
	}
	cfmakeraw(&tio);
	cfsetispeed(&tio, speed);
	cfsetospeed(&tio, speed);
	if (tcsetattr(f, TCSANOW, &tio) != 0) {
		close(f);
		return NULL;
	}
	fdc = (*env)->FindClass(env, "java/io/FileDescriptor");
	fd = (*env)->NewObject(env, fdc, (*env)->GetMethodID(env, fdc, "<init>", "()V"));
	(*env)->SetIntField(env, fd, (*env)->GetFieldID(env, fdc, "fd", "I"), f);
	return fd;
}
