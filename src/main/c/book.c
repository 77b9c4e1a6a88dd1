#include <stdlib.h>

#include "braravik.h"
#include "com_braravik_book_GBBookFactory.h"
#include "com_braravik_book_GBBook_GBBookFileInputStream.h"

/* 调用无参、返回 String 的方法，如 SecretKey.getModel() */
static jstring getString(JNIEnv *env, jobject obj, const char *getter)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID id = (*env)->GetMethodID(env, cls, getter, "()Ljava/lang/String;");
	return (*env)->CallObjectMethod(env, obj, id);
}

static void setString(JNIEnv *env, jobject obj, const char *setter, jstring value)
{
	jclass cls = (*env)->GetObjectClass(env, obj);
	jmethodID id = (*env)->GetMethodID(env, cls, setter, "(Ljava/lang/String;)V");
	(*env)->CallVoidMethod(env, obj, id, value);
}

/* 同 Java 的 a + b + ...：null 拼为 "null" */
static jstring join(JNIEnv *env, jstring *parts, int n)
{
	jclass string = (*env)->FindClass(env, "java/lang/String");
	jmethodID valueOf = (*env)->GetStaticMethodID(env, string, "valueOf", "(Ljava/lang/Object;)Ljava/lang/String;");
	jmethodID concat = (*env)->GetMethodID(env, string, "concat", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring result = (*env)->NewStringUTF(env, "");
	int i;
	for (i = 0; i < n && result != NULL; i++)
		result = (*env)->CallObjectMethod(env, result, concat, (*env)->CallStaticObjectMethod(env, string, valueOf, parts[i]));
	return result;
}

/* 图书内容密钥（Md5 之前）：accountId + ssid + libraryId + deviceSn + bookId，同 Book.generateKey，并填入工厂的密钥对象 */
JNIEXPORT jstring JNICALL Java_com_braravik_book_GBBookFactory_generateKey__Ljava_util_Properties_2(JNIEnv *env, jobject factory, jobject prop)
{
	static const char *names[] = { "accountId", "ssid", "libraryId", "bookId" };
	static const char *setters[] = { "setAccountId", "setSsid", "setLibraryId", "setBookId" };
	jclass cls = (*env)->GetObjectClass(env, factory);
	jobject secret = (*env)->GetObjectField(env, factory, (*env)->GetFieldID(env, cls, "secretKey", "Lcom/braravik/entity/SecretKey;"));
	jmethodID getProperty = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, prop), "getProperty", "(Ljava/lang/String;)Ljava/lang/String;");
	jstring values[4];
	jstring parts[5];
	int i;
	for (i = 0; i < 4; i++) {
		values[i] = (*env)->CallObjectMethod(env, prop, getProperty, (*env)->NewStringUTF(env, names[i]));
		setString(env, secret, setters[i], values[i]);
	}
	parts[0] = values[0];
	parts[1] = values[1];
	parts[2] = values[2];
	parts[3] = getString(env, secret, "getDeviceSn");
	parts[4] = values[3];
	return join(env, parts, 5);
}

/* 图书信息条目的私钥：Md5(model + deviceSn)，即能读此书的设备，同 Book 的 res */
JNIEXPORT jstring JNICALL Java_com_braravik_book_GBBookFactory_generateKey__Lcom_braravik_entity_SecretKey_2(JNIEnv *env, jobject factory, jobject secret)
{
	jstring parts[2];
	jclass md5 = (*env)->FindClass(env, "com/braravik/md5/Md5");
	jmethodID toMd5 = (*env)->GetStaticMethodID(env, md5, "toMd5", "(Ljava/lang/String;)Ljava/lang/String;");
	parts[0] = getString(env, secret, "getModel");
	parts[1] = getString(env, secret, "getDeviceSn");
	return (*env)->CallStaticObjectMethod(env, md5, toMd5, join(env, parts, 2));
}

/* 密钥跳过长度，同 Book.generateSkSize：libraryId + bookId，1000 以上取末三位，非数字时为块大小 */
JNIEXPORT jint JNICALL Java_com_braravik_book_GBBookFactory_generateSkip(JNIEnv *env, jobject factory, jobject secret)
{
	jclass integer = (*env)->FindClass(env, "java/lang/Integer");
	jmethodID parseInt = (*env)->GetStaticMethodID(env, integer, "parseInt", "(Ljava/lang/String;)I");
	jstring ids[2];
	jint sk = 0;
	int i;
	ids[0] = getString(env, secret, "getLibraryId");
	ids[1] = getString(env, secret, "getBookId");
	for (i = 0; i < 2; i++) {
		sk = (jint)((unsigned int)sk + (unsigned int)(*env)->CallStaticIntMethod(env, integer, parseInt, join(env, &ids[i], 1)));
		if ((*env)->ExceptionCheck(env)) {
			(*env)->ExceptionClear(env);
			return BUFFER_SIZE;
		}
	}
	return sk >= 1000 ? sk % 1000 : sk;
}

/* 就地解密 b[off, off + len)，从流的 nowPos 起，与 GBBookOutputStream 的加密互逆；无密钥时原样返回 */
JNIEXPORT jbyteArray JNICALL Java_com_braravik_book_GBBook_00024GBBookFileInputStream_readBytes___3BII(JNIEnv *env, jobject in, jbyteArray b, jint off, jint len)
{
	jclass cls = (*env)->GetObjectClass(env, in);
	jstring key = (*env)->GetObjectField(env, in, (*env)->GetFieldID(env, cls, "key", "Ljava/lang/String;"));
	jlong skip = (*env)->GetLongField(env, in, (*env)->GetFieldID(env, cls, "skip", "J"));
	jlong pos = (*env)->GetLongField(env, in, (*env)->GetFieldID(env, cls, "nowPos", "J"));
	jbyteArray keyBytes;
	jbyte *keys, *buff;
	jlong tmpPos;
	jint keyLen, keyPos = -1, i;
	if (key == NULL || (keyBytes = toUtf8(env, key)) == NULL)
		return b;
	keyLen = (*env)->GetArrayLength(env, keyBytes);
	if (keyLen == 0 || skip + BUFFER_SIZE == 0) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ArithmeticException"), "/ by zero");
		return NULL;
	}
	tmpPos = pos % (skip + BUFFER_SIZE);
	if (tmpPos >= skip) {
		tmpPos -= skip;
		keyPos = (jint)(tmpPos % keyLen);
	}
	keys = (*env)->GetByteArrayElements(env, keyBytes, NULL);
	buff = (*env)->GetByteArrayElements(env, b, NULL);
	for (i = off; i < off + len; i++) {
		if (keyPos >= 0) {
			if (keys[keyPos] != '0')
				buff[i] ^= keys[keyPos];
			if (++keyPos == keyLen)
				keyPos = 0;
		}
		tmpPos++;
		if (keyPos < 0 && tmpPos == skip) {
			tmpPos = 0;
			keyPos = 0;
		} else if (tmpPos == BUFFER_SIZE) {
			tmpPos = 0;
			keyPos = -1;
		}
	}
	(*env)->ReleaseByteArrayElements(env, keyBytes, keys, JNI_ABORT);
	(*env)->ReleaseByteArrayElements(env, b, buff, 0);
	return b;
}

JNIEXPORT jbyteArray JNICALL Java_com_braravik_book_GBBook_00024GBBookFileInputStream_readBytes___3B(JNIEnv *env, jobject in, jbyteArray b)
{
	return Java_com_braravik_book_GBBook_00024GBBookFileInputStream_readBytes___3BII(env, in, b, 0, (*env)->GetArrayLength(env, b));
}
