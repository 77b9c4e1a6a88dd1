#include <stdlib.h>
#include <string.h>

#include "braravik.h"
#include "com_braravik_base64_Base64.h"

static const char ALPHABET[] = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/";

static char *base64Encode(const unsigned char *in, size_t len)
{
	char *out = malloc((len + 2) / 3 * 4 + 1);
	char *p = out;
	size_t i;
	if (out == NULL)
		return NULL;
	for (i = 0; i < len; i += 3) {
		unsigned long n = (unsigned long)in[i] << 16;
		if (i + 1 < len)
			n |= in[i + 1] << 8;
		if (i + 2 < len)
			n |= in[i + 2];
		*p++ = ALPHABET[n >> 18 & 63];
		*p++ = ALPHABET[n >> 12 & 63];
		*p++ = i + 1 < len ? ALPHABET[n >> 6 & 63] : '=';
		*p++ = i + 2 < len ? ALPHABET[n & 63] : '=';
	}
	*p = 0;
	return out;
}

static unsigned char *base64Decode(const char *in, size_t *outLen)
{
	unsigned char *out = malloc(strlen(in) / 4 * 3 + 3);
	unsigned long n = 0;
	int bits = 0;
	const char *c;
	*outLen = 0;
	if (out == NULL)
		return NULL;
	/* 跳过字母表以外的字符（换行等），遇 '=' 结束 */
	for (c = in; *c && *c != '='; c++) {
		const char *pos = strchr(ALPHABET, *c);
		if (pos == NULL)
			continue;
		n = n << 6 | (unsigned long)(pos - ALPHABET);
		bits += 6;
		if (bits >= 8) {
			bits -= 8;
			out[(*outLen)++] = (unsigned char)(n >> bits);
		}
	}
	return out;
}

unsigned char *textBytes(JNIEnv *env, jstring data, size_t *len)
{
	jbyteArray bytes = toUtf8(env, data);
	unsigned char *buf;
	if (bytes == NULL)
		return NULL;
	*len = (*env)->GetArrayLength(env, bytes);
	if ((buf = malloc(*len + 1)) != NULL)
		(*env)->GetByteArrayRegion(env, bytes, 0, (jsize)*len, (jbyte *)buf);
	return buf;
}

jstring bytesBase64(JNIEnv *env, const unsigned char *buf, size_t len)
{
	char *text = base64Encode(buf, len);
	jstring result = text == NULL ? NULL : (*env)->NewStringUTF(env, text);
	free(text);
	return result;
}

unsigned char *base64Bytes(JNIEnv *env, jstring data, size_t *len)
{
	const char *text = (*env)->GetStringUTFChars(env, data, NULL);
	unsigned char *buf = base64Decode(text, len);
	(*env)->ReleaseStringUTFChars(env, data, text);
	return buf;
}

JNIEXPORT jstring JNICALL Java_com_braravik_base64_Base64_encodeBase64(JNIEnv *env, jclass cls, jstring data)
{
	unsigned char *buf;
	size_t len;
	jstring result = NULL;
	if (data == NULL) {
		throwNull(env, "data");
		return NULL;
	}
	if ((buf = textBytes(env, data, &len)) != NULL)
		result = bytesBase64(env, buf, len);
	free(buf);
	return result;
}

JNIEXPORT jstring JNICALL Java_com_braravik_base64_Base64_decodeBase64(JNIEnv *env, jclass cls, jstring data)
{
	unsigned char *buf;
	size_t len;
	jstring result = NULL;
	if (data == NULL) {
		throwNull(env, "data");
		return NULL;
	}
	if ((buf = base64Bytes(env, data, &len)) != NULL)
		result = fromUtf8(env, (char *)buf, (jsize)len);
	free(buf);
	return result;
}
