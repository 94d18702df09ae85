/*
 * libconfigdat - reads and writes the camera's configuration file for
 * com.landavia.winycam.ConfigManager.
 *
 * File layout: a flat sequence of 32-bit little-endian signed integers, no
 * header, in the declaration order of the fields of ConfigData, with nested
 * objects stored inline where they are declared. Java long fields are stored
 * as 32 bits (truncated on write, sign-extended on read). modelName is 16 raw
 * bytes. Every nested pad array holds 4 values, the top-level pad holds 8.
 *
 *   off  field                           off  field
 *     0  timeZone (int)                  244  infinityOverwrite
 *     4  valueCalibrationX (int)         248  manualEvtOverwrite
 *     8  valueCalibrationY (int)         252  parkEvtOverwrite
 *    12  statusIsDST                     256  autoEvtOverwrite
 *    16  statusStoreTime                 260  forceTimeSetting
 *    20  statusFrontCameraQuility        264  cutoff
 *    24  statusBackCameraQuility         268  lcdBrightness
 *    28  statusDaylight                  272  gpsConfigInfo (28 bytes)
 *    32  statusSpeakerOnOff                272  speed_type
 *    36  statusWifi                        276  dbVersion
 *    40  statusParking                     280  statusSpeedAlarmOnOff
 *    44  statusMotionSensitive             284  pad[4]
 *    48  statusImpactSensitiveParking    300  continousSec
 *    52  statusImpactSensitiveDriving    304  accelerStat
 *    56  statusUseEventMode              308  statusViwerTimeApply
 *    60  statusUseOSD                    312  tvOut
 *    64  statusPip                       316  useAcc
 *    68  statusAutoParkingMode           320  manualEventRatio
 *    72  statusTvOut                     324  parkEventRatio
 *    76  statusSpeakerVolume             328  autoEventRatio
 *    80  statusMic                       332  checksumValue
 *    84  statusMicVolume                 336  tempProtect
 *    88  statusLcdTime                   340  pmEvtDetec
 *    92  statusCutoffTime                344  forceFormat
 *    96  statusUseLED                    348  userSetTime
 *   100  statusUseDualChannel            352  screenSaver
 *   104  statusVoltage                   356  pad[8]
 *   108  devInfo (48 bytes)              388  adas_info (32 bytes)
 *     108  versionMajor                    388  adas_warning
 *     112  versionMinor1                   392  adas_run_speed
 *     116  versionMinor2                   396  adas_fvsa
 *     120  language                        400  adas_ldwsset_height
 *     124  modelName[16] (bytes)           404  pad[4]
 *     140  pad[4]                        420  pcViewerTime (40 bytes)
 *   156  cameraInfo[0] (44 bytes)           420  vYear
 *     156  cameraRotate                    424  vMonth
 *     160  videoResolution                 428  vDay
 *     164  videoFrameRate                  432  vHour
 *     168  brightness (int)                436  vMin
 *     172  contrast (int)                  440  vSec
 *     176  sharpness (int)                 444  pad[4]
 *     180  videoQuality                  460  end (total size 460 bytes)
 *     184  pad[4]
 *   200  cameraInfo[1] (44 bytes, same order as cameraInfo[0])
 *
 * A file shorter than 460 bytes is rejected. Bytes past 460 are ignored on
 * load and copied unchanged on save.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <stdint.h>

#define CFG_SIZE 460
#define NPAD 4
#define PKG "com/landavia/winycam/ConfigData"
#define DEV PKG "$ConfigDeviceInfo"
#define CAM PKG "$ConfigCameraInfo"
#define GPS PKG "$GPSConfigInfo"
#define ADAS PKG "$ADAS_INFO"
#define PCV PKG "$PCViewerTime"

typedef struct Type Type;
typedef struct { const char *name; char kind; int n; const char *sig; const Type *sub; } Field;
struct Type { const char *cls; const Field *f; };

/* kinds: I int, J long, P long[n], B byte[n], L object, A object[n] */
#define I(x)        { #x, 'I', 1, "I", NULL }
#define J(x)        { #x, 'J', 1, "J", NULL }
#define P(x, n)     { #x, 'P', n, "[J", NULL }
#define B(x, n)     { #x, 'B', n, "[B", NULL }
#define L(x, c, t)  { #x, 'L', 1, "L" c ";", &t }
#define A(x, n, c, t) { #x, 'A', n, "[L" c ";", &t }
#define END         { NULL, 0, 0, NULL, NULL }

static const Field devF[] = { J(versionMajor), J(versionMinor1), J(versionMinor2), J(language),
	B(modelName, 16), P(pad, NPAD), END };
static const Field camF[] = { J(cameraRotate), J(videoResolution), J(videoFrameRate), I(brightness),
	I(contrast), I(sharpness), J(videoQuality), P(pad, NPAD), END };
static const Field gpsF[] = { J(speed_type), J(dbVersion), J(statusSpeedAlarmOnOff), P(pad, NPAD), END };
static const Field adasF[] = { J(adas_warning), J(adas_run_speed), J(adas_fvsa), J(adas_ldwsset_height),
	P(pad, NPAD), END };
static const Field pcvF[] = { J(vYear), J(vMonth), J(vDay), J(vHour), J(vMin), J(vSec), P(pad, NPAD), END };

static const Type devT = { DEV, devF }, camT = { CAM, camF }, gpsT = { GPS, gpsF },
	adasT = { ADAS, adasF }, pcvT = { PCV, pcvF };

static const Field cfgF[] = {
	I(timeZone), I(valueCalibrationX), I(valueCalibrationY), J(statusIsDST),
	J(statusStoreTime), J(statusFrontCameraQuility), J(statusBackCameraQuility), J(statusDaylight),
	J(statusSpeakerOnOff), J(statusWifi), J(statusParking), J(statusMotionSensitive),
	J(statusImpactSensitiveParking), J(statusImpactSensitiveDriving), J(statusUseEventMode),
	J(statusUseOSD), J(statusPip), J(statusAutoParkingMode), J(statusTvOut), J(statusSpeakerVolume),
	J(statusMic), J(statusMicVolume), J(statusLcdTime), J(statusCutoffTime), J(statusUseLED),
	J(statusUseDualChannel), J(statusVoltage),
	L(devInfo, DEV, devT), A(cameraInfo, 2, CAM, camT),
	J(infinityOverwrite), J(manualEvtOverwrite), J(parkEvtOverwrite), J(autoEvtOverwrite),
	J(forceTimeSetting), J(cutoff), J(lcdBrightness),
	L(gpsConfigInfo, GPS, gpsT),
	J(continousSec), J(accelerStat), J(statusViwerTimeApply), J(tvOut), J(useAcc),
	J(manualEventRatio), J(parkEventRatio), J(autoEventRatio), J(checksumValue), J(tempProtect),
	J(pmEvtDetec), J(forceFormat), J(userSetTime), J(screenSaver),
	P(pad, 8),
	L(adas_info, ADAS, adasT), L(pcViewerTime, PCV, pcvT),
	END };
static const Type cfgT = { PKG, cfgF };

static int32_t get32(const unsigned char *p)
{
	return (int32_t)(p[0] | p[1] << 8 | p[2] << 16 | (uint32_t)p[3] << 24);
}

static void put32(unsigned char *p, int32_t v)
{
	p[0] = v; p[1] = v >> 8; p[2] = v >> 16; p[3] = (uint32_t)v >> 24;
}

/*
 * Copies between the buffer at off and the fields of o, described by t:
 * buffer -> object when save is 0 (creating nested objects and arrays),
 * object -> buffer when save is 1. Returns the offset after t, or -3 when
 * saving meets a null nested object. A null or short array on save leaves
 * the uncovered bytes unchanged.
 */
static int walk(JNIEnv *env, jobject o, const Type *t, unsigned char *b, int off, int save)
{
	jclass c = (*env)->GetObjectClass(env, o);
	const Field *f;
	int i, n;

	for (f = t->f; f->name; f++) {
		jfieldID id = (*env)->GetFieldID(env, c, f->name, f->sig);
		switch (f->kind) {
		case 'I':
			if (save) put32(b + off, (*env)->GetIntField(env, o, id));
			else (*env)->SetIntField(env, o, id, get32(b + off));
			off += 4;
			break;
		case 'J':
			if (save) put32(b + off, (int32_t)(*env)->GetLongField(env, o, id));
			else (*env)->SetLongField(env, o, id, (jlong)get32(b + off));
			off += 4;
			break;
		case 'P': {
			jlong v[8];
			jlongArray a;
			n = f->n;
			if (save) {
				a = (*env)->GetObjectField(env, o, id);
				if (a) {
					if ((*env)->GetArrayLength(env, a) < n) n = (*env)->GetArrayLength(env, a);
					(*env)->GetLongArrayRegion(env, a, 0, n, v);
					for (i = 0; i < n; i++) put32(b + off + 4 * i, (int32_t)v[i]);
				}
			} else {
				a = (*env)->NewLongArray(env, n);
				for (i = 0; i < n; i++) v[i] = get32(b + off + 4 * i);
				(*env)->SetLongArrayRegion(env, a, 0, n, v);
				(*env)->SetObjectField(env, o, id, a);
			}
			if (a) (*env)->DeleteLocalRef(env, a);
			off += 4 * f->n;
			break;
		}
		case 'B': {
			jbyteArray a;
			n = f->n;
			if (save) {
				a = (*env)->GetObjectField(env, o, id);
				if (a) {
					if ((*env)->GetArrayLength(env, a) < n) n = (*env)->GetArrayLength(env, a);
					(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *)(b + off));
				}
			} else {
				a = (*env)->NewByteArray(env, n);
				(*env)->SetByteArrayRegion(env, a, 0, n, (const jbyte *)(b + off));
				(*env)->SetObjectField(env, o, id, a);
			}
			if (a) (*env)->DeleteLocalRef(env, a);
			off += f->n;
			break;
		}
		case 'L':
		case 'A': {
			jobjectArray arr = NULL;
			jclass sc = NULL;
			jmethodID ctor = NULL;
			if (!save) {
				sc = (*env)->FindClass(env, f->sub->cls);
				ctor = (*env)->GetMethodID(env, sc, "<init>", "()V");
			}
			if (f->kind == 'A') {
				if (save) {
					arr = (*env)->GetObjectField(env, o, id);
					if (!arr || (*env)->GetArrayLength(env, arr) < f->n) return -3;
				} else {
					arr = (*env)->NewObjectArray(env, f->n, sc, NULL);
					(*env)->SetObjectField(env, o, id, arr);
				}
			}
			for (i = 0; i < f->n; i++) {
				jobject e;
				if (save) {
					e = arr ? (*env)->GetObjectArrayElement(env, arr, i) : (*env)->GetObjectField(env, o, id);
				} else {
					e = (*env)->NewObject(env, sc, ctor);
					if (arr) (*env)->SetObjectArrayElement(env, arr, i, e);
					else (*env)->SetObjectField(env, o, id, e);
				}
				if (!e) return -3;
				off = walk(env, e, f->sub, b, off, save);
				(*env)->DeleteLocalRef(env, e);
				if (off < 0) return off;
			}
			if (arr) (*env)->DeleteLocalRef(env, arr);
			if (sc) (*env)->DeleteLocalRef(env, sc);
			break;
		}
		}
	}
	(*env)->DeleteLocalRef(env, c);
	return off;
}

/* Reads the whole file; NULL if it is missing or shorter than the layout. */
static unsigned char *readfile(JNIEnv *env, jstring path, long *len)
{
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);
	FILE *fp = fopen(p, "rb");
	unsigned char *b = NULL;

	(*env)->ReleaseStringUTFChars(env, path, p);
	if (!fp) return NULL;
	if (fseek(fp, 0, SEEK_END) == 0 && (*len = ftell(fp)) >= CFG_SIZE && (b = malloc(*len)) != NULL) {
		rewind(fp);
		if (fread(b, 1, *len, fp) != (size_t)*len) {
			free(b);
			b = NULL;
		}
	}
	fclose(fp);
	return b;
}

JNIEXPORT jobject JNICALL
Java_com_landavia_winycam_ConfigManager_nativeLoadConfig(JNIEnv *env, jclass cls, jstring path)
{
	long len;
	unsigned char *b = readfile(env, path, &len);
	jclass c;
	jobject o;

	if (!b) return NULL;
	c = (*env)->FindClass(env, PKG);
	o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
	walk(env, o, &cfgT, b, 0, 0);
	free(b);
	return o;
}

JNIEXPORT jint JNICALL
Java_com_landavia_winycam_ConfigManager_nativeSaveOemConfig(JNIEnv *env, jclass cls, jobject cfg,
	jstring platDataPath, jstring fileName)
{
	long len;
	unsigned char *b;
	const char *p;
	FILE *fp;
	int r;

	if (!cfg) return -3;
	if (!(b = readfile(env, platDataPath, &len))) return -1;
	r = walk(env, cfg, &cfgT, b, 0, 1);
	if (r >= 0) {
		p = (*env)->GetStringUTFChars(env, fileName, NULL);
		fp = fopen(p, "wb");
		(*env)->ReleaseStringUTFChars(env, fileName, p);
		r = (fp && fwrite(b, 1, len, fp) == (size_t)len) ? 0 : -2;
		if (fp && fclose(fp) != 0) r = -2;
	}
	free(b);
	return r;
}
