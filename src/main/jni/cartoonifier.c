/*
 * libcartoonifier: the natives of ImageColor, ImageProcess and Cartoonifier.
 * Pixels are ARGB_8888 ints, row-major. A mask pixel is "inside" when its alpha is >= 128.
 */
#include <jni.h>

#define INSIDE(p) (((unsigned int) (p) >> 24) >= 128)

/* Throws (NPE for null, AIOOBE for too short) and returns 0 unless arr holds need elements. */
static int check(JNIEnv *env, jarray arr, long long need)
{
	if (arr == NULL) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/NullPointerException"),
				"array is null");
		return 0;
	}
	if ((*env)->GetArrayLength(env, arr) < need) {
		(*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/ArrayIndexOutOfBoundsException"),
				"array too short");
		return 0;
	}
	return 1;
}

static int clip(int v)
{
	return v < 0 ? 0 : (v > 255 ? 255 : v);
}

/* NV21 (Y plane, then interleaved V,U at half resolution) to opaque ARGB, BT.601. */
JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_ImageColor_YUVtoARBG(JNIEnv *env, jclass cls,
		jbyteArray src, jint width, jint height, jintArray dst)
{
	long long n = (long long) width * height;
	if (width <= 0 || height <= 0 || !check(env, src, n + 2 * ((width + 1) / 2) * ((height + 1) / 2))
			|| !check(env, dst, n))
		return;
	jbyte *yuv = (*env)->GetByteArrayElements(env, src, NULL);
	jint *out = (*env)->GetIntArrayElements(env, dst, NULL);
	const unsigned char *vu = (const unsigned char *) yuv + n;
	int uvw = (width + 1) & ~1;
	for (int y = 0; y < height; y++) {
		for (int x = 0; x < width; x++) {
			int c = ((unsigned char) yuv[y * width + x]) - 16;
			int k = (y >> 1) * uvw + (x & ~1);
			int e = vu[k] - 128;
			int d = vu[k + 1] - 128;
			if (c < 0)
				c = 0;
			int r = clip((298 * c + 409 * e + 128) >> 8);
			int g = clip((298 * c - 100 * d - 208 * e + 128) >> 8);
			int b = clip((298 * c + 516 * d + 128) >> 8);
			out[y * width + x] = (jint) (0xFF000000u | (r << 16) | (g << 8) | b);
		}
	}
	(*env)->ReleaseIntArrayElements(env, dst, out, 0);
	(*env)->ReleaseByteArrayElements(env, src, yuv, JNI_ABORT);
}

/* No caller in the app. */
JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_ImageColor_YUVtoRBGA(JNIEnv *env, jclass cls,
		jbyteArray yuv420sp, jint width, jint height, jintArray rgb)
{
}

/* Mode 0 clears face where the mask is inside, mode 4 clears it where the mask is outside.
 * The mask is sampled at the face's scale when its size differs. */
JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_ImageProcess_cutbmp(JNIEnv *env, jclass cls,
		jintArray face, jint w, jint h, jintArray mask, jint mw, jint mh, jint mode)
{
	if (!check(env, face, (long long) w * h) || !check(env, mask, (long long) mw * mh))
		return;
	if (w <= 0 || h <= 0 || mw <= 0 || mh <= 0 || (mode != 0 && mode != 4))
		return;
	jint *pix = (*env)->GetIntArrayElements(env, face, NULL);
	jint *m = (*env)->GetIntArrayElements(env, mask, NULL);
	for (int y = 0; y < h; y++) {
		const jint *row = m + (long long) y * mh / h * mw;
		for (int x = 0; x < w; x++) {
			int in = INSIDE(row[(long long) x * mw / w]);
			if (in == (mode == 0))
				pix[y * w + x] = 0;
		}
	}
	(*env)->ReleaseIntArrayElements(env, mask, m, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, face, pix, 0);
}

/* rst = {minX, minY, maxX, maxY} of the inside pixels, inclusive; {0, 0, w-1, h-1} if none. */
JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_ImageProcess_calcmin(JNIEnv *env, jclass cls,
		jintArray arr, jint w, jint h, jintArray rst)
{
	if (!check(env, arr, (long long) w * h) || !check(env, rst, 4))
		return;
	jint box[4] = { w, h, -1, -1 };
	jint *pix = (*env)->GetIntArrayElements(env, arr, NULL);
	for (int y = 0; y < h; y++) {
		for (int x = 0; x < w; x++) {
			if (INSIDE(pix[y * w + x])) {
				if (x < box[0]) box[0] = x;
				if (y < box[1]) box[1] = y;
				if (x > box[2]) box[2] = x;
				if (y > box[3]) box[3] = y;
			}
		}
	}
	(*env)->ReleaseIntArrayElements(env, arr, pix, JNI_ABORT);
	if (box[2] < 0) {
		box[0] = 0;
		box[1] = 0;
		box[2] = w - 1;
		box[3] = h - 1;
	}
	(*env)->SetIntArrayRegion(env, rst, 0, 4, box);
}

/* Inside edge: out = opaque img * a + tmpl * (255 - a), a = alpha of std (255 when std is
 * null). Outside edge: out = 0. All arrays are the iw x ih box. */
JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_ImageProcess_mergemaskex(JNIEnv *env, jclass cls,
		jintArray img, jint iw, jint ih, jintArray tmpl, jint tw, jint th,
		jintArray std, jint sw, jint sh, jintArray out, jint ow, jint oh,
		jintArray edge, jint ew, jint eh)
{
	long long n = (long long) iw * ih;
	if (!check(env, img, n) || !check(env, tmpl, n) || !check(env, out, n) || !check(env, edge, n)
			|| (std != NULL && !check(env, std, n)))
		return;
	jint *pi = (*env)->GetIntArrayElements(env, img, NULL);
	jint *pt = (*env)->GetIntArrayElements(env, tmpl, NULL);
	jint *po = (*env)->GetIntArrayElements(env, out, NULL);
	jint *pe = (*env)->GetIntArrayElements(env, edge, NULL);
	jint *ps = std != NULL ? (*env)->GetIntArrayElements(env, std, NULL) : NULL;
	for (long long i = 0; i < n; i++) {
		if (!INSIDE(pe[i])) {
			po[i] = 0;
			continue;
		}
		unsigned int a = ps != NULL ? (unsigned int) ps[i] >> 24 : 255;
		unsigned int p = (unsigned int) pi[i], t = (unsigned int) pt[i], v = 0xFF000000u;
		for (int s = 0; s < 24; s += 8)
			v |= ((((p >> s) & 0xFF) * a + ((t >> s) & 0xFF) * (255 - a) + 127) / 255) << s;
		po[i] = (jint) v;
	}
	if (ps != NULL)
		(*env)->ReleaseIntArrayElements(env, std, ps, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, edge, pe, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, out, po, 0);
	(*env)->ReleaseIntArrayElements(env, tmpl, pt, JNI_ABORT);
	(*env)->ReleaseIntArrayElements(env, img, pi, JNI_ABORT);
}

/* ImageReplace index 1; the app only uses index 0. */
JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_ImageProcess_cartoonex(JNIEnv *env, jclass cls,
		jintArray img, jint iw, jint ih, jintArray tmpl, jint tw, jint th,
		jintArray mask, jint mw, jint mh, jintArray out, jint ow, jint oh,
		jintArray edge, jint ew, jint eh)
{
}

/* ImageReplace index 3; the app only uses index 0. */
JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_ImageProcess_mergemask(JNIEnv *env, jclass cls,
		jintArray img, jint iw, jint ih, jintArray tmpl, jint tw, jint th,
		jintArray mask, jint mw, jint mh, jintArray out, jint ow, jint oh,
		jintArray edge, jint ew, jint eh)
{
}

/* Cartoonifier's natives have no caller the app reaches. */
JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_Cartoonifier_CartoonifyImage(JNIEnv *env, jclass cls,
		jint skinR, jint skinG, jbyteArray yuv, jintArray outbmp, jboolean sketchMode,
		jboolean alienMode, jboolean evilMode, jboolean debugType)
{
}

JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_Cartoonifier_CartoonifyImageex(JNIEnv *env, jclass cls,
		jintArray bmp, jint width, jint height, jintArray maskA, jint c, jint d,
		jintArray maskB, jint e, jint f, jintArray gray, jint s, jint g,
		jintArray colored, jint colord, jint lorh)
{
}

JNIEXPORT void JNICALL Java_me_welvilix_mygirl_face_Cartoonifier_ShowPreview(JNIEnv *env, jclass cls,
		jint width, jint height, jbyteArray yuv, jintArray outbmp)
{
}
