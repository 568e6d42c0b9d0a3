/*
 * Replacement for libmdkdownloader, the download engine behind com.cyveto.zenralia.ZenraliaDownloader
 * (outside native code that can't be had). Each job downloads its url with libcurl on a thread of
 * its own into a partial file, which becomes savePath when the file is complete, and reports
 * through ZenraliaDownloader.callback(id, status, progress). Cache type 1 keeps the partial file in
 * the cache folder; the other types keep it beside savePath as savePath.part. A start of a paused or
 * failed job resumes from the bytes its partial file has. Statuses and error codes are those of
 * MjDownloadStatus and MjDownloadErrorCode.
 */
#include <jni.h>
#include <curl/curl.h>
#include <dirent.h>
#include <errno.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <unistd.h>

enum { DEFAULT, CONNECTING, DOWNLOADING, PAUSED, COMPLETE, ERROR, ABORT, WAITING };
enum {
	NO_ERROR = 0, JOB_NOTFOUND = 3, FILE_TOO_BIG = 8, OPENFILE_ERROR = 9, WRITEFILE_ERROR = 10,
	NETWORK_INIT_FAILED = 12, NETWORK_ERROR = 13, THREAD_ERROR = 14, FILE_NOT_EXIST = 16, URL_INVALID = 17
};
/* What JobStart answers, as ZenraliaDownloader.start reads it. */
enum { START_FAILED = -1, START_NEW = 0, START_WAITING = 1, START_RUNNING = 2 };

typedef struct Job {
	jlong id;
	char *url, *path, *part;
	int cacheType, status, stop, running;
	pthread_t thread;
	jlong error;
	long long total, have;
	struct Job *next;
} Job;

typedef struct Transfer {
	Job *job;
	JNIEnv *env;
	FILE *file;
	jlong error;
	CURL *curl;
	long long offset;
} Transfer;

static JavaVM *vm;
static jclass downloaderClass;
static jmethodID callbackMethod;
static jfieldID fJobID, fCacheType, fStatus, fFilePath, fTotalLen, fOffset, fProgress, fUrl;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t ended = PTHREAD_COND_INITIALIZER;
static int enabled;
static long long jobMaxFileSize;
static int jobMaxNum;
static char *cacheDir;
static Job *jobs;
/* 0 and 1 mean no job and waiting to ZenraliaDownloader.start, so ids start at 2. */
static jlong nextId = 2;
static jlong lastError;

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *javaVm, void *reserved) {
	JNIEnv *env;
	vm = javaVm;
	if ((*vm)->GetEnv(vm, (void **) &env, JNI_VERSION_1_6) != JNI_OK) {
		return JNI_ERR;
	}
	jclass downloader = (*env)->FindClass(env, "com/cyveto/zenralia/ZenraliaDownloader");
	jclass info = (*env)->FindClass(env, "com/cyveto/zenralia/sdk/download/entity/NativeCallbackInfo");
	if (downloader == NULL || info == NULL) {
		return JNI_ERR;
	}
	downloaderClass = (*env)->NewGlobalRef(env, downloader);
	callbackMethod = (*env)->GetStaticMethodID(env, downloader, "callback", "(JID)V");
	fJobID = (*env)->GetFieldID(env, info, "JobID", "J");
	fCacheType = (*env)->GetFieldID(env, info, "CacheType", "I");
	fStatus = (*env)->GetFieldID(env, info, "Status", "I");
	fFilePath = (*env)->GetFieldID(env, info, "FilePath", "Ljava/lang/String;");
	fTotalLen = (*env)->GetFieldID(env, info, "TotalLen", "J");
	fOffset = (*env)->GetFieldID(env, info, "Offset", "J");
	fProgress = (*env)->GetFieldID(env, info, "Progress", "D");
	fUrl = (*env)->GetFieldID(env, info, "url", "Ljava/lang/String;");
	curl_global_init(CURL_GLOBAL_DEFAULT);
	return JNI_VERSION_1_6;
}

static long long fileSize(const char *path) {
	struct stat st;
	return stat(path, &st) == 0 && S_ISREG(st.st_mode) ? st.st_size : -1;
}

/* Creates the folder and its parents; 0 when it is there. */
static int makeDirs(const char *dir) {
	char *copy = strdup(dir);
	for (char *slash = strchr(copy + 1, '/'); slash != NULL; slash = strchr(slash + 1, '/')) {
		*slash = 0;
		mkdir(copy, 0755);
		*slash = '/';
	}
	mkdir(copy, 0755);
	struct stat st;
	int ok = stat(copy, &st) == 0 && S_ISDIR(st.st_mode);
	free(copy);
	return ok ? 0 : -1;
}

static int makeParent(const char *path) {
	char *copy = strdup(path);
	char *slash = strrchr(copy, '/');
	int rc = 0;
	if (slash != NULL && slash != copy) {
		*slash = 0;
		rc = makeDirs(copy);
	}
	free(copy);
	return rc;
}

/* As rename; across filesystems (EXDEV) it copies the file to the target and removes the original. */
static int moveFile(const char *from, const char *to) {
	if (rename(from, to) == 0) {
		return 0;
	}
	if (errno != EXDEV) {
		return -1;
	}
	FILE *in = fopen(from, "rb");
	FILE *out = in != NULL ? fopen(to, "wb") : NULL;
	int failed = out == NULL;
	char buffer[8192];
	size_t length;
	while (!failed && (length = fread(buffer, 1, sizeof buffer, in)) > 0) {
		failed = fwrite(buffer, 1, length, out) != length;
	}
	if (in != NULL) {
		failed |= ferror(in);
		fclose(in);
	}
	if (out != NULL && fclose(out) != 0) {
		failed = 1;
	}
	if (failed) {
		if (out != NULL) {
			unlink(to);
		}
		return -1;
	}
	return unlink(from);
}

static int validUrl(const char *url) {
	if (url == NULL || *url == 0) {
		return 0;
	}
	CURLU *parsed = curl_url();
	int ok = curl_url_set(parsed, CURLUPART_URL, url, 0) == CURLUE_OK;
	curl_url_cleanup(parsed);
	return ok;
}

static Job *findJob(const char *url, const char *path) {
	for (Job *job = jobs; job != NULL; job = job->next) {
		if (strcmp(job->url, url) == 0 && strcmp(job->path, path) == 0) {
			return job;
		}
	}
	return NULL;
}

static Job *findId(jlong id) {
	for (Job *job = jobs; job != NULL; job = job->next) {
		if (job->id == id) {
			return job;
		}
	}
	return NULL;
}

static double progressOf(Job *job) {
	return job->total > 0 ? (double) job->have / job->total : 0;
}

static void report(JNIEnv *env, jlong id, int status, double progress) {
	(*env)->CallStaticVoidMethod(env, downloaderClass, callbackMethod, id, status, progress);
	if ((*env)->ExceptionCheck(env)) {
		(*env)->ExceptionDescribe(env);
		(*env)->ExceptionClear(env);
	}
}

static void fill(JNIEnv *env, jobject info, jlong id, int status, int cacheType, const char *path,
		const char *url, long long total, long long have) {
	(*env)->SetLongField(env, info, fJobID, id);
	(*env)->SetIntField(env, info, fStatus, status);
	(*env)->SetIntField(env, info, fCacheType, cacheType);
	(*env)->SetObjectField(env, info, fFilePath, (*env)->NewStringUTF(env, path));
	(*env)->SetObjectField(env, info, fUrl, (*env)->NewStringUTF(env, url));
	(*env)->SetLongField(env, info, fTotalLen, total);
	(*env)->SetLongField(env, info, fOffset, have);
	(*env)->SetDoubleField(env, info, fProgress, total > 0 ? (double) have / total : 0);
}

static size_t writeData(char *data, size_t size, size_t count, void *user) {
	Transfer *transfer = user;
	Job *job = transfer->job;
	size_t length = size * count;
	pthread_mutex_lock(&lock);
	long long have = job->have;
	pthread_mutex_unlock(&lock);
	if (have + (long long) length > jobMaxFileSize) {
		transfer->error = FILE_TOO_BIG;
		return 0;
	}
	if (fwrite(data, 1, length, transfer->file) != length) {
		transfer->error = WRITEFILE_ERROR;
		return 0;
	}
	curl_off_t contentLength = -1;
	curl_easy_getinfo(transfer->curl, CURLINFO_CONTENT_LENGTH_DOWNLOAD_T, &contentLength);
	pthread_mutex_lock(&lock);
	if (contentLength > 0) {
		job->total = transfer->offset + contentLength;
	}
	job->have += length;
	job->status = DOWNLOADING;
	double progress = progressOf(job);
	pthread_mutex_unlock(&lock);
	report(transfer->env, job->id, DOWNLOADING, progress);
	return length;
}

/* libcurl asks this at least once a second; a nonzero answer ends the transfer. */
static int onProgress(void *user, curl_off_t total, curl_off_t now, curl_off_t ultotal, curl_off_t ulnow) {
	Transfer *transfer = user;
	pthread_mutex_lock(&lock);
	int stop = transfer->job->stop;
	pthread_mutex_unlock(&lock);
	return stop;
}

static void launch(Job *job);

/* Starts waiting jobs while fewer than nJobMaxNum run. Called with the lock held. */
static void startWaiting(void) {
	int running = 0;
	for (Job *job = jobs; job != NULL; job = job->next) {
		running += job->running;
	}
	for (Job *job = jobs; job != NULL && enabled && running < jobMaxNum; job = job->next) {
		if (job->status == WAITING) {
			launch(job);
			running++;
		}
	}
}

static void *work(void *arg) {
	Job *job = arg;
	Transfer transfer = {job, NULL, NULL, NO_ERROR, NULL, 0};
	(*vm)->AttachCurrentThreadAsDaemon(vm, (void **) &transfer.env, NULL);

	pthread_mutex_lock(&lock);
	long long offset = fileSize(job->part);
	job->have = transfer.offset = offset > 0 ? offset : 0;
	pthread_mutex_unlock(&lock);

	CURLcode rc = CURLE_OK;
	long code = 0;
	if (makeParent(job->part) != 0 || (transfer.file = fopen(job->part, "ab")) == NULL) {
		transfer.error = OPENFILE_ERROR;
	} else {
		CURL *curl = transfer.curl = curl_easy_init();
		curl_easy_setopt(curl, CURLOPT_URL, job->url);
		curl_easy_setopt(curl, CURLOPT_WRITEFUNCTION, writeData);
		curl_easy_setopt(curl, CURLOPT_WRITEDATA, &transfer);
		curl_easy_setopt(curl, CURLOPT_NOPROGRESS, 0L);
		curl_easy_setopt(curl, CURLOPT_XFERINFOFUNCTION, onProgress);
		curl_easy_setopt(curl, CURLOPT_XFERINFODATA, &transfer);
		curl_easy_setopt(curl, CURLOPT_FAILONERROR, 1L);
		curl_easy_setopt(curl, CURLOPT_FOLLOWLOCATION, 1L);
		curl_easy_setopt(curl, CURLOPT_NOSIGNAL, 1L);
		curl_easy_setopt(curl, CURLOPT_RESUME_FROM_LARGE, (curl_off_t) job->have);
		rc = curl_easy_perform(curl);
		curl_easy_getinfo(curl, CURLINFO_RESPONSE_CODE, &code);
		curl_easy_cleanup(curl);
		if (fclose(transfer.file) != 0 && transfer.error == NO_ERROR) {
			transfer.error = WRITEFILE_ERROR;
		}
		if (transfer.error != NO_ERROR || rc == CURLE_ABORTED_BY_CALLBACK) {
			/* the error is already known, or the job was stopped */
		} else if (rc == CURLE_HTTP_RETURNED_ERROR) {
			transfer.error = code == 404 ? FILE_NOT_EXIST : NETWORK_ERROR;
		} else if (rc != CURLE_OK) {
			transfer.error = NETWORK_ERROR;
		} else if (makeParent(job->path) != 0 || moveFile(job->part, job->path) != 0) {
			transfer.error = WRITEFILE_ERROR;
		}
	}

	pthread_mutex_lock(&lock);
	if (transfer.error != NO_ERROR) {
		job->status = ERROR;
	} else if (rc == CURLE_ABORTED_BY_CALLBACK) {
		job->status = PAUSED;
	} else {
		job->status = COMPLETE;
		job->have = job->total = fileSize(job->path);
	}
	job->error = transfer.error;
	int status = job->status;
	double progress = progressOf(job);
	pthread_mutex_unlock(&lock);

	report(transfer.env, job->id, status, progress);

	pthread_mutex_lock(&lock);
	job->running = 0;
	startWaiting();
	pthread_cond_broadcast(&ended);
	pthread_mutex_unlock(&lock);
	(*vm)->DetachCurrentThread(vm);
	return NULL;
}

/* Called with the lock held. */
static void launch(Job *job) {
	job->status = CONNECTING;
	job->stop = 0;
	job->error = NO_ERROR;
	job->running = 1;
	pthread_attr_t attr;
	pthread_attr_init(&attr);
	pthread_attr_setdetachstate(&attr, PTHREAD_CREATE_DETACHED);
	if (pthread_create(&job->thread, &attr, work, job) != 0) {
		job->running = 0;
		job->status = ERROR;
		job->error = THREAD_ERROR;
	}
	pthread_attr_destroy(&attr);
}

/* Stops the job and waits until its thread has ended. Called with the lock held. */
static void stopJob(Job *job) {
	job->stop = 1;
	if (job->status == WAITING) {
		job->status = PAUSED;
	}
	while (job->running && !pthread_equal(job->thread, pthread_self())) {
		pthread_cond_wait(&ended, &lock);
	}
}

JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_Init(JNIEnv *env, jclass clazz,
		jlong memTotalSize, jlong fileTotalSize, jlong jobMaxMemSize, jlong maxFileSize, jint maxNum, jstring cachePath) {
	const char *dir = cachePath != NULL ? (*env)->GetStringUTFChars(env, cachePath, NULL) : NULL;
	pthread_mutex_lock(&lock);
	int ok = dir != NULL && *dir != 0 && makeDirs(dir) == 0;
	if (ok) {
		free(cacheDir);
		cacheDir = strdup(dir);
		jobMaxFileSize = maxFileSize;
		jobMaxNum = maxNum;
		enabled = 1;
	} else {
		lastError = OPENFILE_ERROR;
	}
	pthread_mutex_unlock(&lock);
	if (dir != NULL) {
		(*env)->ReleaseStringUTFChars(env, cachePath, dir);
	}
	return ok;
}

JNIEXPORT jint JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobStart(JNIEnv *env, jclass clazz,
		jstring url, jstring savePath, jobject result, jint cacheType) {
	const char *u = url != NULL ? (*env)->GetStringUTFChars(env, url, NULL) : NULL;
	const char *p = savePath != NULL ? (*env)->GetStringUTFChars(env, savePath, NULL) : NULL;
	int answer;
	pthread_mutex_lock(&lock);
	if (!enabled) {
		lastError = NETWORK_INIT_FAILED;
		answer = START_FAILED;
	} else if (!validUrl(u)) {
		lastError = URL_INVALID;
		answer = START_FAILED;
	} else if (p == NULL || p[0] != '/') {
		lastError = OPENFILE_ERROR;
		answer = START_FAILED;
	} else {
		Job *job = findJob(u, p);
		long long size = fileSize(p);
		lastError = NO_ERROR;
		if (job != NULL && (job->running || job->status == WAITING)) {
			answer = job->running ? START_RUNNING : START_WAITING;
		} else if (size >= 0) {
			fill(env, result, job != NULL ? job->id : 0, COMPLETE, cacheType, p, u, size, size);
			answer = START_NEW;
			job = NULL;
		} else {
			if (job == NULL) {
				job = calloc(1, sizeof(Job));
				job->id = nextId++;
				job->url = strdup(u);
				job->path = strdup(p);
				job->cacheType = cacheType;
				if (cacheType == 1) {
					/* named by an FNV-1a hash of url and path */
					unsigned long long hash = 14695981039346656037ULL;
					for (const char *c = u; *c; c++) hash = (hash ^ (unsigned char) *c) * 1099511628211ULL;
					for (const char *c = p; *c; c++) hash = (hash ^ (unsigned char) *c) * 1099511628211ULL;
					job->part = malloc(strlen(cacheDir) + 24);
					sprintf(job->part, "%s/%016llx.part", cacheDir, hash);
				} else {
					job->part = malloc(strlen(p) + 6);
					sprintf(job->part, "%s.part", p);
				}
				Job **last = &jobs;
				while (*last != NULL) {
					last = &(*last)->next;
				}
				*last = job;
			}
			job->status = WAITING;
			startWaiting();
			answer = job->status == WAITING ? START_WAITING : START_NEW;
		}
		if (job != NULL) {
			fill(env, result, job->id, job->status, job->cacheType, job->path, job->url, job->total, job->have);
		}
	}
	pthread_mutex_unlock(&lock);
	if (u != NULL) {
		(*env)->ReleaseStringUTFChars(env, url, u);
	}
	if (p != NULL) {
		(*env)->ReleaseStringUTFChars(env, savePath, p);
	}
	return answer;
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobStop(JNIEnv *env, jclass clazz, jlong id) {
	pthread_mutex_lock(&lock);
	Job *job = findId(id);
	if (job != NULL) {
		stopJob(job);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobPause(JNIEnv *env, jclass clazz, jlong id) {
	Java_com_cyveto_zenralia_ZenraliaDownloader_JobStop(env, clazz, id);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobResume(JNIEnv *env, jclass clazz, jlong id) {
	pthread_mutex_lock(&lock);
	Job *job = findId(id);
	if (job != NULL && enabled && !job->running && job->status != WAITING && job->status != COMPLETE) {
		job->status = WAITING;
		startWaiting();
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobGetStatus(JNIEnv *env, jclass clazz, jlong id) {
	pthread_mutex_lock(&lock);
	Job *job = findId(id);
	int status = job != NULL ? job->status : DEFAULT;
	pthread_mutex_unlock(&lock);
	return status;
}

/* Forgets a job that does not run, with its partial data. */
JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobDeleteCache(JNIEnv *env, jclass clazz, jlong id) {
	pthread_mutex_lock(&lock);
	for (Job **link = &jobs; *link != NULL; link = &(*link)->next) {
		Job *job = *link;
		if (job->id == id && !job->running) {
			unlink(job->part);
			*link = job->next;
			free(job->url);
			free(job->path);
			free(job->part);
			free(job);
			break;
		}
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_CleanCache(JNIEnv *env, jclass clazz, jint cacheType) {
	pthread_mutex_lock(&lock);
	DIR *dir = cacheDir != NULL ? opendir(cacheDir) : NULL;
	if (dir != NULL) {
		char path[4096];
		for (struct dirent *entry = readdir(dir); entry != NULL; entry = readdir(dir)) {
			snprintf(path, sizeof(path), "%s/%s", cacheDir, entry->d_name);
			if (fileSize(path) >= 0) {
				unlink(path);
			}
		}
		closedir(dir);
	}
	pthread_mutex_unlock(&lock);
}

JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_IsEnabled(JNIEnv *env, jclass clazz) {
	pthread_mutex_lock(&lock);
	int on = enabled;
	pthread_mutex_unlock(&lock);
	return on;
}

/* Fills the info of the job for url and path, or of a complete file at local. */
static jboolean info(JNIEnv *env, jstring url, jstring savePath, jstring local, jobject result) {
	const char *u = (*env)->GetStringUTFChars(env, url, NULL);
	const char *p = (*env)->GetStringUTFChars(env, savePath, NULL);
	const char *l = (*env)->GetStringUTFChars(env, local, NULL);
	pthread_mutex_lock(&lock);
	Job *job = findJob(u, p);
	if (strcmp(p, l) != 0 && fileSize(l) < 0 && fileSize(p) >= 0 && (job == NULL || !job->running)) {
		makeParent(l);
		rename(p, l);
	}
	long long size = fileSize(l);
	jboolean found = JNI_TRUE;
	if (size >= 0) {
		fill(env, result, job != NULL ? job->id : 0, COMPLETE, job != NULL ? job->cacheType : 0, l, u, size, size);
	} else if (job != NULL) {
		fill(env, result, job->id, job->status, job->cacheType, l, u, job->total, job->have);
	} else {
		found = JNI_FALSE;
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, url, u);
	(*env)->ReleaseStringUTFChars(env, savePath, p);
	(*env)->ReleaseStringUTFChars(env, local, l);
	return found;
}

JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobGetInfo(JNIEnv *env, jclass clazz,
		jstring url, jstring savePath, jobject result, jint cacheType) {
	return info(env, url, savePath, savePath, result);
}

/* As JobGetInfo, with the local file named by rename: a complete file still at savePath is renamed. */
JNIEXPORT jboolean JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobGetInfoEx(JNIEnv *env, jclass clazz,
		jstring url, jstring savePath, jstring rename, jobject result, jint cacheType) {
	return info(env, url, savePath, rename, result);
}

/* For a job id, that job's last error; for 0, why the last start failed. */
JNIEXPORT jlong JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_JobGetLastErrorCode(JNIEnv *env, jclass clazz, jlong id) {
	pthread_mutex_lock(&lock);
	Job *job = findId(id);
	jlong error = id == 0 ? lastError : job != NULL ? job->error : JOB_NOTFOUND;
	pthread_mutex_unlock(&lock);
	return error;
}

JNIEXPORT void JNICALL Java_com_cyveto_zenralia_ZenraliaDownloader_Destroy(JNIEnv *env, jclass clazz) {
	pthread_mutex_lock(&lock);
	enabled = 0;
	for (Job *job = jobs; job != NULL; job = job->next) {
		stopJob(job);
	}
	pthread_mutex_unlock(&lock);
}
