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
