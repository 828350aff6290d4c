/*
 * Stand-in for the engine's native library libcocos2dlua (cocos2d-x with the game's C++ socket
 * manager, not part of this project): the natives of SocketManagerJNI, LoginStateManager and
 * AppActivity. One TCP connection really opens, sends and closes; each message goes out as one
 * plain text line. Lua calls go to the Lua side of the engine stand-in, Cocos2dxLuaJavaBridge.
 */
#include <errno.h>
#include <jni.h>
#include <netdb.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <unistd.h>

static JavaVM *vm;
static jclass callbackClass; /* handed in by initCallback: native threads can't find classes by name */
static int sock = -1;
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

struct target {
    char host[256];
    int port;
};

JNIEXPORT jint JNI_OnLoad(JavaVM *jvm, void *reserved) {
    vm = jvm;
    return JNI_VERSION_1_6;
}

static void report(int success) {
    JNIEnv *env;
    if (callbackClass == NULL || (*vm)->AttachCurrentThread(vm, (void **)&env, NULL) != JNI_OK) return;
    jmethodID onResult = (*env)->GetStaticMethodID(env, callbackClass, "onSocketConnectionResult", "(Z)V");
    if (onResult != NULL) (*env)->CallStaticVoidMethod(env, callbackClass, onResult, success ? JNI_TRUE : JNI_FALSE);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionDescribe(env);
    (*vm)->DetachCurrentThread(vm);
}

static void *connect_thread(void *arg) {
    struct target *t = arg;
    char port[16];
    struct addrinfo hints = {0}, *found, *ai;
    int fd = -1;
    snprintf(port, sizeof port, "%d", t->port);
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(t->host, port, &hints, &found) == 0) {
        for (ai = found; ai != NULL && fd < 0; ai = ai->ai_next) {
            fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
            if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
                close(fd);
                fd = -1;
            }
        }
        freeaddrinfo(found);
    }
    free(t);
    pthread_mutex_lock(&lock);
    if (sock >= 0) close(sock);
    sock = fd;
    pthread_mutex_unlock(&lock);
    report(fd >= 0);
    return NULL;
}

static void start_connection(JNIEnv *env, jstring host, jint port) {
    struct target *t = malloc(sizeof *t);
    const char *chars = (*env)->GetStringUTFChars(env, host, NULL);
    pthread_t thread;
    snprintf(t->host, sizeof t->host, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, host, chars);
    t->port = port;
    pthread_create(&thread, NULL, connect_thread, t);
    pthread_detach(thread);
}

static void stop_connection(void) {
    pthread_mutex_lock(&lock);
    if (sock >= 0) {
        shutdown(sock, SHUT_RDWR);
        close(sock);
        sock = -1;
    }
    pthread_mutex_unlock(&lock);
}

/* Connected while the socket is open and the peer has not closed it. */
static jboolean is_connected(void) {
    char c;
    ssize_t n;
    pthread_mutex_lock(&lock);
    n = sock < 0 ? 0 : recv(sock, &c, 1, MSG_PEEK | MSG_DONTWAIT);
    pthread_mutex_unlock(&lock);
    return n > 0 || (n < 0 && (errno == EAGAIN || errno == EWOULDBLOCK));
}

static jboolean send_bytes(const char *bytes, size_t length) {
    size_t sent = 0;
    pthread_mutex_lock(&lock);
    while (sock >= 0 && sent < length) {
        ssize_t n = send(sock, bytes + sent, length - sent, MSG_NOSIGNAL);
        if (n <= 0) break;
        sent += n;
    }
    pthread_mutex_unlock(&lock);
    return sent == length;
}

/* Sends head, then text (null as ""), then a newline. */
static void send_line(JNIEnv *env, const char *head, jstring text) {
    const char *chars = text != NULL ? (*env)->GetStringUTFChars(env, text, NULL) : "";
    size_t headLength = strlen(head), textLength = strlen(chars);
    char *line = malloc(headLength + textLength + 1);
    memcpy(line, head, headLength);
    memcpy(line + headLength, chars, textLength);
    line[headLength + textLength] = '\n';
    send_bytes(line, headLength + textLength + 1);
    free(line);
    if (text != NULL) (*env)->ReleaseStringUTFChars(env, text, chars);
}

JNIEXPORT void JNICALL Java_com_quavovel_mir_SocketManagerJNI_initCallback(JNIEnv *env, jclass cls, jclass clazz) {
    jclass old = callbackClass;
    callbackClass = (*env)->NewGlobalRef(env, clazz);
    if (old != NULL) (*env)->DeleteGlobalRef(env, old);
}

JNIEXPORT void JNICALL Java_com_quavovel_mir_SocketManagerJNI_startSocketConnection(JNIEnv *env, jclass cls, jstring ip, jint port) {
    start_connection(env, ip, port);
}

JNIEXPORT void JNICALL Java_com_quavovel_mir_SocketManagerJNI_stopSocket(JNIEnv *env, jclass cls) {
    stop_connection();
}

JNIEXPORT jboolean JNICALL Java_com_quavovel_mir_SocketManagerJNI_isConnected(JNIEnv *env, jclass cls) {
    return is_connected();
}

JNIEXPORT jboolean JNICALL Java_com_quavovel_mir_SocketManagerJNI_sendData(JNIEnv *env, jclass cls, jbyteArray data) {
    jsize length = (*env)->GetArrayLength(env, data);
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    jboolean sent = send_bytes((const char *)bytes, length);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return sent;
}

JNIEXPORT void JNICALL Java_com_quavovel_mir_SocketManagerJNI_sendLoginInfo(JNIEnv *env, jclass cls, jstring json) {
    send_line(env, "", json);
}

JNIEXPORT void JNICALL Java_com_quavovel_mir_SocketManagerJNI_buildAndSendLoginPacket(JNIEnv *env, jclass cls,
        jint ident, jint male, jint param, jint tag, jint stick, jstring data) {
    char head[128];
    snprintf(head, sizeof head, "ident=%d male=%d param=%d tag=%d stick=%d data=", ident, male, param, tag, stick);
    send_line(env, head, data);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_LoginStateManager_nativeSendLoginProtocol(JNIEnv *env, jobject self, jint protocolId, jstring data) {
    char head[48];
    snprintf(head, sizeof head, "protocol=%d data=", protocolId);
    send_line(env, head, data);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_LoginStateManager_nativeStartSocketConnection(JNIEnv *env, jobject self, jstring host, jint port) {
    start_connection(env, host, port);
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_LoginStateManager_nativeStopSocket(JNIEnv *env, jobject self) {
    stop_connection();
}

JNIEXPORT jboolean JNICALL Java_org_cocos2dx_lua_LoginStateManager_nativeIsSocketConnected(JNIEnv *env, jobject self) {
    return is_connected();
}

JNIEXPORT void JNICALL Java_org_cocos2dx_lua_AppActivity_nativeCallLuaGlobalFunction(JNIEnv *env, jclass cls, jstring name, jstring value) {
    jclass lua = (*env)->FindClass(env, "org/cocos2dx/lib/Cocos2dxLuaJavaBridge");
    jmethodID call = lua == NULL ? NULL : (*env)->GetStaticMethodID(env, lua, "callLuaGlobalFunctionWithString", "(Ljava/lang/String;Ljava/lang/String;)I");
    if (call != NULL) (*env)->CallStaticIntMethod(env, lua, call, name, value);
}
