/* libencrypt.so：文档加解密本地库，供com.base.docview.LibEncrypt调用
 * 加密文件 = 文件头(4字节标志 + 8字节密钥校验值) + 与密钥流异或后的内容 */
#include <jni.h>
#include <ctype.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static const char MAGIC[4] = {'Z', 'D', 'E', 'F'};						//加密文件标志
static const char ALPHA[] = "0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ";	//CssCrypt的字符表
#define FNV_BASIS 14695981039346656037ULL

static unsigned long long fnv(const char *s, unsigned long long h){//FNV-1a散列
	while(*s){
		h ^= (unsigned char)*s++;
		h *= 1099511628211ULL;
	}
	return h;
}

static const char *getStr(JNIEnv *env, jstring s){
	return s ? (*env)->GetStringUTFChars(env, s, NULL) : "";
}

static void relStr(JNIEnv *env, jstring s, const char *c){
	if(s) (*env)->ReleaseStringUTFChars(env, s, c);
}

//flag 1加密，0解密；0成功，-1源文件不可读，-2目标文件不可写，-3不是加密文件，-4密钥不符
static int cryptFile(int flag, const char *src, const char *dst, const char *key){
	unsigned char head[12], h[12], buf[4096];
	unsigned long long chk = fnv(key, FNV_BASIS), st = fnv(key, chk) | 1;
	size_t n, i;
	int k;
	FILE *in, *out;

	memcpy(head, MAGIC, 4);
	for(k = 0; k < 8; k++) head[4 + k] = (unsigned char)(chk >> (8 * k));
	if(0 != flag && 1 != flag) return -5;
	if(NULL == (in = fopen(src, "rb"))) return -1;
	if(0 == flag){
		if(12 != fread(h, 1, 12, in) || 0 != memcmp(h, head, 4)){
			fclose(in);
			return -3;
		}
		if(0 != memcmp(h + 4, head + 4, 8)){
			fclose(in);
			return -4;
		}
	}
	if(NULL == (out = fopen(dst, "wb"))){
		fclose(in);
		return -2;
	}
	if(1 == flag) fwrite(head, 1, 12, out);
	while((n = fread(buf, 1, sizeof buf, in)) > 0){
		for(i = 0; i < n; i++){//xorshift64密钥流
			st ^= st << 13;
			st ^= st >> 7;
			st ^= st << 17;
			buf[i] ^= (unsigned char)(st >> 32);
		}
		if(n != fwrite(buf, 1, n, out)){
			fclose(in);
			fclose(out);
			return -2;
		}
	}
	fclose(in);
	return 0 == fclose(out) ? 0 : -2;
}

JNIEXPORT jint JNICALL Java_com_base_docview_LibEncrypt_IsFileEncrypted(JNIEnv *env, jclass cls, jstring path){
	const char *p = getStr(env, path);
	unsigned char h[4];
	int ret = 0;
	FILE *f = fopen(p, "rb");
	if(f){
		ret = (4 == fread(h, 1, 4, f) && 0 == memcmp(h, MAGIC, 4));
		fclose(f);
	}
	relStr(env, path, p);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_base_docview_LibEncrypt_CryptFile(JNIEnv *env, jclass cls, jint flag, jstring src, jstring dst, jstring key){
	const char *s = getStr(env, src), *d = getStr(env, dst), *k = getStr(env, key);
	int ret = cryptFile(flag, s, d, k);
	relStr(env, src, s);
	relStr(env, dst, d);
	relStr(env, key, k);
	return ret;
}

//前nRandomLen个字符在字符表内做对称替换，同一密钥再做一次即还原
JNIEXPORT jstring JNICALL Java_com_base_docview_LibEncrypt_CssCrypt(JNIEnv *env, jclass cls, jstring text, jstring key, jint nRandomLen, jint lngCryptIndex){
	const char *t = getStr(env, text), *k = getStr(env, key), *p;
	size_t len = strlen(t), klen = strlen(k), idx = (size_t)lngCryptIndex, i, c;
	char *out = strdup(t);
	jstring ret;
	for(i = 0; i < len && i < (size_t)nRandomLen; i++){
		p = strchr(ALPHA, toupper((unsigned char)t[i]));
		if(NULL == p) continue;
		c = ((klen ? (unsigned char)k[(i + idx) % klen] : 0) + idx * (i + 1)) % 36;
		out[i] = ALPHA[(c + 36 - (size_t)(p - ALPHA)) % 36];
	}
	ret = (*env)->NewStringUTF(env, out);
	free(out);
	relStr(env, text, t);
	relStr(env, key, k);
	return ret;
}

JNIEXPORT jstring JNICALL Java_com_base_docview_LibEncrypt_CalKey(JNIEnv *env, jclass cls, jstring deviceId){
	const char *d = getStr(env, deviceId);
	char out[17];
	snprintf(out, sizeof out, "%016llX", fnv(d, FNV_BASIS ^ 0x5A44ULL));
	relStr(env, deviceId, d);
	return (*env)->NewStringUTF(env, out);
}
