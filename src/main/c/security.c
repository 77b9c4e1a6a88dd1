#include "braravik.h"
#include "com_braravik_security_Security.h"

JNIEXPORT jint JNICALL Java_com_braravik_security_Security_bufferSize(JNIEnv *env, jclass cls)
{
	return BUFFER_SIZE;
}
