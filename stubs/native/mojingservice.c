/*
 * Stand-in for libmojingservice, the head-tracker driver and sensor engine behind
 * com.cyveto.zenralia.service.ZenraliaSDKService. The real library drives a USB head-mounted
 * tracker; this one tracks no head. It keeps the state that the service's calls give it: which
 * device or accessory is connected, whether a sensor runs, a firmware upgrade and the reboot after
 * it, the socket targets. It starts the Java phone sensors when asked for them and sends their
 * samples to the socket targets as UDP datagrams on 127.0.0.1.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <sys/socket.h>
#include <netinet/in.h>
#include <arpa/inet.h>
#include <unistd.h>

#define MAX_TARGETS 16
/* Polls of IsRebooting that the image takes to write, then the reboot. */
#define WRITE_POLLS 2
#define REBOOT_POLLS 2
#define STANDIN_MCU_VERSION 0x0103
#define STANDIN_BLE_VERSION 0x0201

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jclass sensorManagerClass;
static jmethodID registerSensor;
static jmethodID unregisterSensor;
static jmethodID listSkins;
static jfieldID skinsDir;
static jobject service;

static int deviceConnected;
static int deviceVid, devicePid;
static int accessoryConnected;
static int sensorStarted;
static int sensorUsesSocket;
static int mobileSensorStarted;
static int upgradeSize;
static int upgradeSteps;

static int targets[MAX_TARGETS];
static int targetCount;
static int udp = -1;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
	JNIEnv *env;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
	jclass manager = (*env)->FindClass(env, "com/cyveto/zenralia/sensor/ZenraliaServiceSensorManager");
	jclass serviceClass = (*env)->FindClass(env, "com/cyveto/zenralia/service/ZenraliaSDKService");
	if (manager == NULL || serviceClass == NULL) {
		return JNI_ERR;
	}
	sensorManagerClass = (*env)->NewGlobalRef(env, manager);
	registerSensor = (*env)->GetStaticMethodID(env, manager, "RegisterSensor", "(Landroid/content/Context;)V");
	unregisterSensor = (*env)->GetStaticMethodID(env, manager, "UnRegisterSensor", "(Landroid/content/Context;)V");
	listSkins = (*env)->GetMethodID(env, serviceClass, "listSkins", "()V");
	skinsDir = (*env)->GetStaticFieldID(env, serviceClass, "SkinsDir", "Ljava/lang/String;");
	return JNI_VERSION_1_6;
}

static int connected(void) {
	return deviceConnected || accessoryConnected;
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_OnNativeCreate(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	if (service != NULL) {
		(*env)->DeleteGlobalRef(env, service);
	}
	service = (*env)->NewGlobalRef(env, thiz);
	pthread_mutex_unlock(&lock);

	jstring dir = (jstring) (*env)->GetStaticObjectField(env, (*env)->GetObjectClass(env, thiz), skinsDir);
	const char *path = (*env)->GetStringUTFChars(env, dir, NULL);
	struct stat st;
	int exists = stat(path, &st) == 0 && S_ISDIR(st.st_mode);
	(*env)->ReleaseStringUTFChars(env, dir, path);
	if (exists) {
		(*env)->CallVoidMethod(env, thiz, listSkins);
	}
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_OnNativeDestroy(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	if (service != NULL) {
		(*env)->DeleteGlobalRef(env, service);
		service = NULL;
	}
	deviceConnected = accessoryConnected = 0;
	sensorStarted = mobileSensorStarted = 0;
	upgradeSteps = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_ConnectDevice(JNIEnv *env, jobject thiz,
		jstring path, jint fd, jint vid, jint pid) {
	pthread_mutex_lock(&lock);
	deviceConnected = 1;
	deviceVid = vid;
	devicePid = pid;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_ReleaseDevice(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	deviceConnected = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_ConnectAccessory(JNIEnv *env, jobject thiz,
		jint fd, jstring manufacturer, jstring model) {
	pthread_mutex_lock(&lock);
	accessoryConnected = 1;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_ReleaseAccessory(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	accessoryConnected = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_StartSensor(JNIEnv *env, jobject thiz,
		jstring packageName, jboolean enableSensorFusion, jboolean useSocket) {
	pthread_mutex_lock(&lock);
	sensorStarted = 1;
	sensorUsesSocket = useSocket;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_StopSensor(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	sensorStarted = 0;
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_GetMCUVersion(JNIEnv *env, jobject thiz) {
	return connected() ? STANDIN_MCU_VERSION : 0;
}

JNIEXPORT jint JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_GetBLEVersion(JNIEnv *env, jobject thiz) {
	return connected() ? STANDIN_BLE_VERSION : 0;
}

JNIEXPORT jstring JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_GetSN(JNIEnv *env, jobject thiz) {
	char sn[32] = "";
	pthread_mutex_lock(&lock);
	if (deviceConnected) {
		snprintf(sn, sizeof(sn), "%04X%04X0001", deviceVid, devicePid);
	} else if (accessoryConnected) {
		snprintf(sn, sizeof(sn), "ACCESSORY0001");
	}
	pthread_mutex_unlock(&lock);
	return (*env)->NewStringUTF(env, sn);
}

/* The image is taken only by a connected device; an empty one is refused. */
JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_StartUpgrade(JNIEnv *env, jobject thiz,
		jbyteArray data, jint len) {
	pthread_mutex_lock(&lock);
	if (connected() && data != NULL && len > 0 && (*env)->GetArrayLength(env, data) >= len) {
		upgradeSize = len;
		upgradeSteps = WRITE_POLLS + REBOOT_POLLS;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jfloat JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_GetUpgradeProgress(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	float progress = 0;
	if (upgradeSize > 0) {
		int written = WRITE_POLLS + REBOOT_POLLS - upgradeSteps;
		progress = written >= WRITE_POLLS ? 1.0f : (float) written / WRITE_POLLS;
	}
	pthread_mutex_unlock(&lock);
	return progress;
}

JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_IsUpgrading(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	int upgrading = upgradeSteps > REBOOT_POLLS;
	pthread_mutex_unlock(&lock);
	return upgrading;
}

/* Each poll moves the upgrade on by one step: the image is written, then the device reboots. */
JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_IsRebooting(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	if (upgradeSteps > 0) {
		upgradeSteps--;
	}
	int rebooting = upgradeSteps > 0 && upgradeSteps <= REBOOT_POLLS;
	pthread_mutex_unlock(&lock);
	return rebooting;
}

JNIEXPORT jlong JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_GetFlags(JNIEnv *env, jobject thiz) {
	return 0;
}

JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_IsWorking(JNIEnv *env, jobject thiz) {
	pthread_mutex_lock(&lock);
	int working = sensorStarted && (connected() || mobileSensorStarted);
	pthread_mutex_unlock(&lock);
	return working;
}

/* The phone sensors from Java: the service's sensor manager, with the service as its Context. */
static void javaSensors(JNIEnv *env, jmethodID method) {
	pthread_mutex_lock(&lock);
	jobject context = service != NULL ? (*env)->NewLocalRef(env, service) : NULL;
	pthread_mutex_unlock(&lock);
	if (context != NULL) {
		(*env)->CallStaticVoidMethod(env, sensorManagerClass, method, context);
		(*env)->DeleteLocalRef(env, context);
	}
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_StartMobileSensor(JNIEnv *env, jclass clazz,
		jboolean fromJava) {
	pthread_mutex_lock(&lock);
	mobileSensorStarted = 1;
	pthread_mutex_unlock(&lock);
	if (fromJava) {
		javaSensors(env, registerSensor);
	}
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_StopMobileSensor(JNIEnv *env, jclass clazz,
		jboolean fromJava) {
	pthread_mutex_lock(&lock);
	mobileSensorStarted = 0;
	pthread_mutex_unlock(&lock);
	if (fromJava) {
		javaSensors(env, unregisterSensor);
	}
}

/* One datagram a target: the 12 floats, then the time in seconds as a double, in host byte order. */
JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_SendSensorData(JNIEnv *env, jclass clazz,
		jfloatArray data, jdouble timestamp) {
	unsigned char packet[12 * sizeof(jfloat) + sizeof(jdouble)];
	(*env)->GetFloatArrayRegion(env, data, 0, 12, (jfloat *) packet);
	if ((*env)->ExceptionCheck(env)) {
		return;
	}
	memcpy(packet + 12 * sizeof(jfloat), &timestamp, sizeof(jdouble));

	pthread_mutex_lock(&lock);
	if (sensorStarted && sensorUsesSocket) {
		if (udp < 0) {
			udp = socket(AF_INET, SOCK_DGRAM, 0);
		}
		struct sockaddr_in to;
		memset(&to, 0, sizeof(to));
		to.sin_family = AF_INET;
		to.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
		for (int i = 0; i < targetCount; i++) {
			to.sin_port = htons(targets[i]);
			sendto(udp, packet, sizeof(packet), 0, (struct sockaddr *) &to, sizeof(to));
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_AddSocketTarget(JNIEnv *env, jclass clazz, jint port) {
	pthread_mutex_lock(&lock);
	int known = 0;
	for (int i = 0; i < targetCount; i++) {
		known |= targets[i] == port;
	}
	if (!known && targetCount < MAX_TARGETS) {
		targets[targetCount++] = port;
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_RemoveSocketTarget(JNIEnv *env, jclass clazz, jint port) {
	pthread_mutex_lock(&lock);
	for (int i = 0; i < targetCount; i++) {
		if (targets[i] == port) {
			targets[i--] = targets[--targetCount];
		}
	}
	pthread_mutex_unlock(&lock);
}

/* Targets stay until they are removed, so a heartbeat has nothing to renew here. */
JNIEXPORT void JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_SocketHeartbeat(JNIEnv *env, jclass clazz, jint port) {
}

JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_service_ZenraliaSDKService_TransSkinBuffer(JNIEnv *env, jobject thiz,
		jbyteArray buffer, jint size, jint w, jint h) {
	return buffer != NULL && w > 0 && h > 0 && size == w * h * 4 && (*env)->GetArrayLength(env, buffer) >= size;
}
