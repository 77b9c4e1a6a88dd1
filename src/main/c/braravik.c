#include "braravik.h"
#include "com_braravik_Braravik.h"

jfieldID handleID;

/* testSetData 保存的字符串 */
static jstring data = NULL;

JNIEXPORT void JNICALL Java_com_braravik_Braravik_initIDs(JNIEnv *env, jclass cls)
{
	handleID = (*env)->GetFieldID(env, cls, "handle", "J");
}

JNIEXPORT jstring JNICALL Java_com_braravik_Braravik_testGetData(JNIEnv *env, jobject obj)
{
	return (*env)->NewLocalRef(env, data);
}

JNIEXPORT void JNICALL Java_com_braravik_Braravik_testSetData(JNIEnv *env, jobject obj, jstring id)
{
	if (data != NULL)
		(*env)->DeleteGlobalRef(env, data);
	data = id == NULL ? NULL : (*env)->NewGlobalRef(env, id);
}

void throwNull(JNIEnv *env, const char *msg)
{
	jclass cls = (*env)->FindClass(env, "java/lang/NullPointerException");
	if (cls != NULL)
		(*env)->ThrowNew(env, cls, msg);
}

jbyteArray toUtf8(JNIEnv *env, jstring str)
{
	jclass cls = (*env)->GetObjectClass(env, str);
	jmethodID getBytes = (*env)->GetMethodID(env, cls, "getBytes", "(Ljava/lang/String;)[B");
	return (*env)->CallObjectMethod(env, str, getBytes, (*env)->NewStringUTF(env, "UTF-8"));
}

jstring fromUtf8(JNIEnv *env, const char *bytes, jsize len)
{
	jclass cls = (*env)->FindClass(env, "java/lang/String");
	jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "([BLjava/lang/String;)V");
	jbyteArray array = (*env)->NewByteArray(env, len);
	if (array == NULL)
		return NULL;
	(*env)->SetByteArrayRegion(env, array, 0, len, (const jbyte *)bytes);
	return (*env)->NewObject(env, cls, init, array, (*env)->NewStringUTF(env, "UTF-8"));
}
