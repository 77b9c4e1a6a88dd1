/* 动态库 Braravik 的公共部分 */
#ifndef BRARAVIK_H
#define BRARAVIK_H

#include <jni.h>
#include <stddef.h>

/* 各加解密算法的块大小，见 Security.bufferSize() */
#define BUFFER_SIZE 1024

/* Braravik.handle 字段，由 initIDs 缓存 */
extern jfieldID handleID;

/* 抛出 NullPointerException */
void throwNull(JNIEnv *env, const char *msg);

/* 字符串的 UTF-8 字节，出错时为 NULL（已抛出异常） */
jbyteArray toUtf8(JNIEnv *env, jstring str);

/* 把 UTF-8 字节作为 Java 字符串 */
jstring fromUtf8(JNIEnv *env, const char *bytes, jsize len);

/* 字符串 UTF-8 字节的副本（free 释放），*len 为其长度 */
unsigned char *textBytes(JNIEnv *env, jstring data, size_t *len);

/* 字节的 Base64 文本 */
jstring bytesBase64(JNIEnv *env, const unsigned char *buf, size_t len);

/* Base64 文本解码后的字节（free 释放），*len 为其长度 */
unsigned char *base64Bytes(JNIEnv *env, jstring data, size_t *len);

#endif
