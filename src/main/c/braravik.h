/* 动态库 Braravik 的公共部分 */
#ifndef BRARAVIK_H
#define BRARAVIK_H

#include <jni.h>

/* 各加解密算法的块大小，见 Security.bufferSize() */
#define BUFFER_SIZE 1024

/* Braravik.handle 字段，由 initIDs 缓存 */
extern jfieldID handleID;

#endif
