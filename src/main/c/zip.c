#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>
#include <minizip/zip.h>
#include <minizip/unzip.h>

#include "braravik.h"
#include "com_braravik_zip_ZipFile.h"

/* ZipFile 打开的 zip，指针存于 Braravik.handle（无则 -1） */
typedef struct {
	zipFile zf;	/* 写入 */
	unzFile uf;	/* 读取 */
	char *pwd;	/* 密码，无则 NULL */
} Zip;

static Zip *getZip(JNIEnv *env, jobject obj)
{
	jlong handle = (*env)->GetLongField(env, obj, handleID);
	return handle == -1 ? NULL : (Zip *)(intptr_t)handle;
}

/* 关闭并释放已打开的 zip */
static int closeZip(JNIEnv *env, jobject obj)
{
	Zip *zip = getZip(env, obj);
	int ok = 1;
	if (zip == NULL)
		return 0;
	if (zip->zf != NULL)
		ok = zipClose(zip->zf, NULL) == ZIP_OK;
	if (zip->uf != NULL)
		ok = unzClose(zip->uf) == UNZ_OK;
	free(zip->pwd);
	free(zip);
	(*env)->SetLongField(env, obj, handleID, -1);
	return ok;
}

/* 打开 zip 写入（write）或读取，pwd 可为 NULL */
static jboolean openZip(JNIEnv *env, jobject obj, jstring path, jstring pwd, int write)
{
	Zip *zip;
	const char *p;
	if (path == NULL)
		return JNI_FALSE;
	closeZip(env, obj);
	if ((zip = calloc(1, sizeof(Zip))) == NULL)
		return JNI_FALSE;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (write)
		zip->zf = zipOpen64(p, APPEND_STATUS_CREATE);
	else
		zip->uf = unzOpen64(p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (zip->zf == NULL && zip->uf == NULL) {
		free(zip);
		return JNI_FALSE;
	}
	if (pwd != NULL) {
		p = (*env)->GetStringUTFChars(env, pwd, NULL);
		zip->pwd = strdup(p);
		(*env)->ReleaseStringUTFChars(env, pwd, p);
	}
	(*env)->SetLongField(env, obj, handleID, (jlong)(intptr_t)zip);
	return JNI_TRUE;
}

/*
 * 传统 zip 加密（PKWARE）。Debian 的 minizip 读不了也写不对它，
 * 故条目以 minizip 的 raw 方式读写，压缩与加解密在这里做。
 */
static void updateKeys(uint32_t *k, unsigned char c)
{
	const z_crc_t *tab = get_crc_table();
	k[0] = tab[(k[0] ^ c) & 0xff] ^ (k[0] >> 8);
	k[1] = (k[1] + (k[0] & 0xff)) * 134775813u + 1;
	k[2] = tab[(k[2] ^ (k[1] >> 24)) & 0xff] ^ (k[2] >> 8);
}

static void zipCrypt(const char *pwd, unsigned char *buf, size_t len, int encrypt)
{
	uint32_t k[3] = { 0x12345678, 0x23456789, 0x34567890 };
	size_t i;
	while (*pwd)
		updateKeys(k, (unsigned char)*pwd++);
	for (i = 0; i < len; i++) {
		unsigned t = (k[2] & 0xffff) | 2;
		unsigned char s = (unsigned char)((t * (t ^ 1)) >> 8);
		unsigned char plain = encrypt ? buf[i] : buf[i] ^ s;
		buf[i] ^= s;
		updateKeys(k, plain);
	}
}

/* 把文件内容压缩（有密码时加密）为条目 newName */
static jboolean addFile(JNIEnv *env, jobject obj, jstring path, jstring newName)
{
	Zip *zip = getZip(env, obj);
	const char *p, *name;
	FILE *f = NULL;
	struct stat st;
	unsigned char *buf = NULL, *out = NULL;
	zip_fileinfo zi;
	struct tm tm;
	z_stream zs;
	int ok = 0, i;
	if (zip == NULL || zip->zf == NULL || path == NULL || newName == NULL)
		return JNI_FALSE;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	name = (*env)->GetStringUTFChars(env, newName, NULL);
	memset(&zs, 0, sizeof(zs));
	if (stat(p, &st) == 0 && S_ISREG(st.st_mode) && (f = fopen(p, "rb")) != NULL
			&& (buf = malloc(st.st_size + 1)) != NULL && fread(buf, 1, st.st_size, f) == (size_t)st.st_size
			&& deflateInit2(&zs, Z_DEFAULT_COMPRESSION, Z_DEFLATED, -MAX_WBITS, DEF_MEM_LEVEL, Z_DEFAULT_STRATEGY) == Z_OK) {
		uLong crc = crc32(0L, buf, (uInt)st.st_size);
		uLong bound = deflateBound(&zs, st.st_size);
		/* 前 12 字节为加密头：10 个随机字节与 CRC 的高两字节 */
		if ((out = malloc(12 + bound)) != NULL) {
			zs.next_in = buf;
			zs.avail_in = (uInt)st.st_size;
			zs.next_out = out + 12;
			zs.avail_out = (uInt)bound;
			ok = deflate(&zs, Z_FINISH) == Z_STREAM_END;
		}
		if (ok && zip->pwd != NULL) {
			for (i = 0; i < 10; i++)
				out[i] = (unsigned char)rand();
			out[10] = (unsigned char)(crc >> 16);
			out[11] = (unsigned char)(crc >> 24);
			zipCrypt(zip->pwd, out, 12 + zs.total_out, 1);
		}
		memset(&zi, 0, sizeof(zi));
		localtime_r(&st.st_mtime, &tm);
		zi.tmz_date.tm_sec = tm.tm_sec;
		zi.tmz_date.tm_min = tm.tm_min;
		zi.tmz_date.tm_hour = tm.tm_hour;
		zi.tmz_date.tm_mday = tm.tm_mday;
		zi.tmz_date.tm_mon = tm.tm_mon;
		zi.tmz_date.tm_year = tm.tm_year + 1900;
		if (ok && zipOpenNewFileInZip4_64(zip->zf, name, &zi, NULL, 0, NULL, 0, NULL, Z_DEFLATED, Z_DEFAULT_COMPRESSION, 1,
				-MAX_WBITS, DEF_MEM_LEVEL, Z_DEFAULT_STRATEGY, NULL, 0, 0, zip->pwd != NULL, st.st_size >= 0xffffffffL) == ZIP_OK) {
			int skip = zip->pwd != NULL ? 0 : 12;
			ok = zipWriteInFileInZip(zip->zf, out + skip, (unsigned)(12 + zs.total_out - skip)) == ZIP_OK;
			ok = zipCloseFileInZipRaw64(zip->zf, st.st_size, crc) == ZIP_OK && ok;
		} else {
			ok = 0;
		}
		deflateEnd(&zs);
	}
	if (f != NULL)
		fclose(f);
	free(buf);
	free(out);
	(*env)->ReleaseStringUTFChars(env, path, p);
	(*env)->ReleaseStringUTFChars(env, newName, name);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/* 逐级建立目录 */
static void mkdirs(char *path)
{
	char *c;
	for (c = path + 1; *c; c++) {
		if (*c == '/') {
			*c = 0;
			mkdir(path, 0755);
			*c = '/';
		}
	}
	mkdir(path, 0755);
}

/* 读出当前条目的内容（有加密时用密码解密），校验 CRC；失败时为 NULL */
static unsigned char *readCurrent(Zip *zip, unz_file_info64 *info)
{
	unsigned char *comp, *data, *out = NULL;
	size_t len = info->compressed_size;
	int method, level, ok;
	z_stream zs;
	if (unzOpenCurrentFile2(zip->uf, &method, &level, 1) != UNZ_OK)
		return NULL;
	comp = malloc(len + 1);
	ok = comp != NULL && unzReadCurrentFile(zip->uf, comp, (unsigned)len) == (int)len;
	unzCloseCurrentFile(zip->uf);
	data = comp;
	if (ok && (info->flag & 1)) {
		/* 加密头的最后一字节为 CRC（或时间）的高字节：不符即密码错误 */
		ok = zip->pwd != NULL && len >= 12;
		if (ok) {
			zipCrypt(zip->pwd, comp, len, 0);
			ok = comp[11] == (unsigned char)((info->flag & 8) ? info->dosDate >> 8 : info->crc >> 24);
			data += 12;
			len -= 12;
		}
	}
	if (ok && (out = malloc(info->uncompressed_size + 1)) != NULL) {
		if (method == Z_DEFLATED) {
			memset(&zs, 0, sizeof(zs));
			ok = inflateInit2(&zs, -MAX_WBITS) == Z_OK;
			zs.next_in = data;
			zs.avail_in = (uInt)len;
			zs.next_out = out;
			zs.avail_out = (uInt)info->uncompressed_size;
			ok = ok && inflate(&zs, Z_FINISH) == Z_STREAM_END && zs.total_out == info->uncompressed_size;
			inflateEnd(&zs);
		} else {
			ok = method == 0 && len == info->uncompressed_size;
			if (ok)
				memcpy(out, data, len);
		}
		ok = ok && crc32(0L, out, (uInt)info->uncompressed_size) == info->crc;
	}
	free(comp);
	if (!ok) {
		free(out);
		return NULL;
	}
	return out;
}

/* 解压当前条目到 dest：createPath 时保留目录（按需建立），否则按文件名放在 dest 下 */
static int extractCurrent(Zip *zip, const char *dest, int createPath)
{
	char name[4096], *target, *slash;
	unz_file_info64 info;
	unsigned char *data;
	FILE *f;
	int ok = 0;
	if (unzGetCurrentFileInfo64(zip->uf, &info, name, sizeof(name), NULL, 0, NULL, 0) != UNZ_OK)
		return 0;
	if ((target = malloc(strlen(dest) + strlen(name) + 2)) == NULL)
		return 0;
	slash = strrchr(name, '/');
	sprintf(target, "%s/%s", dest, createPath || slash == NULL ? name : slash + 1);
	if (*name && name[strlen(name) - 1] == '/') {
		/* 目录条目 */
		if (createPath)
			mkdirs(target);
		free(target);
		return 1;
	}
	if ((data = readCurrent(zip, &info)) != NULL) {
		if (createPath && (slash = strrchr(target, '/')) != NULL) {
			*slash = 0;
			mkdirs(target);
			*slash = '/';
		}
		if ((f = fopen(target, "wb")) != NULL) {
			ok = fwrite(data, 1, info.uncompressed_size, f) == info.uncompressed_size;
			ok = fclose(f) == 0 && ok;
		}
		free(data);
	}
	free(target);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_createZipFile__Ljava_lang_String_2(JNIEnv *env, jobject obj, jstring path)
{
	return openZip(env, obj, path, NULL, 1);
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_createZipFile__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject obj, jstring path, jstring pwd)
{
	return openZip(env, obj, path, pwd, 1);
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_addFileToZipC(JNIEnv *env, jobject obj, jcharArray path, jcharArray newName)
{
	jstring strings[2];
	jcharArray arrays[2] = { path, newName };
	int i;
	for (i = 0; i < 2; i++) {
		jchar *c;
		if (arrays[i] == NULL)
			return JNI_FALSE;
		c = (*env)->GetCharArrayElements(env, arrays[i], NULL);
		strings[i] = (*env)->NewString(env, c, (*env)->GetArrayLength(env, arrays[i]));
		(*env)->ReleaseCharArrayElements(env, arrays[i], c, JNI_ABORT);
	}
	return addFile(env, obj, strings[0], strings[1]);
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_addFileToZip0(JNIEnv *env, jobject obj, jstring path, jstring newName)
{
	return addFile(env, obj, path, newName);
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_closeZipFile(JNIEnv *env, jobject obj)
{
	Zip *zip = getZip(env, obj);
	return zip != NULL && zip->zf != NULL && closeZip(env, obj) ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_unzOpenFile__Ljava_lang_String_2(JNIEnv *env, jobject obj, jstring path)
{
	return openZip(env, obj, path, NULL, 0);
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_unzOpenFile__Ljava_lang_String_2Ljava_lang_String_2(JNIEnv *env, jobject obj, jstring path, jstring pwd)
{
	return openZip(env, obj, path, pwd, 0);
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_unzFileTo(JNIEnv *env, jobject obj, jstring destPath, jboolean createPath)
{
	Zip *zip = getZip(env, obj);
	const char *dest;
	int ok, err;
	if (zip == NULL || zip->uf == NULL || destPath == NULL)
		return JNI_FALSE;
	dest = (*env)->GetStringUTFChars(env, destPath, NULL);
	ok = 1;
	for (err = unzGoToFirstFile(zip->uf); err == UNZ_OK; err = unzGoToNextFile(zip->uf))
		ok = extractCurrent(zip, dest, createPath) && ok;
	(*env)->ReleaseStringUTFChars(env, destPath, dest);
	return ok && err == UNZ_END_OF_LIST_OF_FILE ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_unzFileLocateTo(JNIEnv *env, jobject obj, jstring destPath, jstring fileName, jboolean createPath)
{
	Zip *zip = getZip(env, obj);
	const char *dest, *name;
	int ok;
	if (zip == NULL || zip->uf == NULL || destPath == NULL || fileName == NULL)
		return JNI_FALSE;
	dest = (*env)->GetStringUTFChars(env, destPath, NULL);
	name = (*env)->GetStringUTFChars(env, fileName, NULL);
	ok = unzLocateFile(zip->uf, name, 1) == UNZ_OK && extractCurrent(zip, dest, createPath);
	(*env)->ReleaseStringUTFChars(env, destPath, dest);
	(*env)->ReleaseStringUTFChars(env, fileName, name);
	return ok ? JNI_TRUE : JNI_FALSE;
}

JNIEXPORT jboolean JNICALL Java_com_braravik_zip_ZipFile_unzCloseFile(JNIEnv *env, jobject obj)
{
	Zip *zip = getZip(env, obj);
	return zip != NULL && zip->uf != NULL && closeZip(env, obj) ? JNI_TRUE : JNI_FALSE;
}
