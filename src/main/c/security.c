#include <stdlib.h>

#include "braravik.h"
#include "com_braravik_security_Security.h"

JNIEXPORT jint JNICALL Java_com_braravik_security_Security_bufferSize(JNIEnv *env, jclass cls)
{
	return BUFFER_SIZE;
}

/*
 * 与密码字节依次异或（循环使用），密码字节为 '0' 时该字节不变，同 Security 的流加密。
 * 密码为空时抛出 NullPointerException，返回 0。
 */
static int cryptBytes(JNIEnv *env, jstring pwd, unsigned char *buf, size_t len)
{
	jbyteArray pwdBytes = toUtf8(env, pwd);
	jsize pwdLen;
	jbyte *p;
	size_t i;
	if (pwdBytes == NULL)
		return 0;
	if ((pwdLen = (*env)->GetArrayLength(env, pwdBytes)) == 0) {
		throwNull(env, "参数不能为空！");
		return 0;
	}
	p = (*env)->GetByteArrayElements(env, pwdBytes, NULL);
	for (i = 0; i < len; i++) {
		if (p[i % pwdLen] != '0')
			buf[i] ^= p[i % pwdLen];
	}
	(*env)->ReleaseByteArrayElements(env, pwdBytes, p, JNI_ABORT);
	return 1;
}

JNIEXPORT jstring JNICALL Java_com_braravik_security_Security_dataEncrypt(JNIEnv *env, jclass cls, jstring pwd, jstring data)
{
	unsigned char *buf;
	size_t len;
	jstring result = NULL;
	if (pwd == NULL || data == NULL) {
		throwNull(env, "参数不能为空！");
		return NULL;
	}
	if ((buf = textBytes(env, data, &len)) != NULL && cryptBytes(env, pwd, buf, len))
		result = bytesBase64(env, buf, len);
	free(buf);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_braravik_security_Security_dataUncrypt(JNIEnv *env, jclass cls, jstring pwd, jstring data)
{
	unsigned char *buf;
	size_t len;
	jstring result = NULL;
	if (pwd == NULL || data == NULL) {
		throwNull(env, "参数不能为空！");
		return NULL;
	}
	if ((buf = base64Bytes(env, data, &len)) != NULL && cryptBytes(env, pwd, buf, len))
		result = fromUtf8(env, (char *)buf, (jsize)len);
	free(buf);
	return result;
}
