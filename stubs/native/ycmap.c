/*
 * Stand-in for the map renderer's native libraries, libcocos2dlua_ycmap and libycmap_bridge (not
 * part of this project): the natives of YcMapBridge. Init always succeeds, each create gives a new
 * non-zero map id, the top render nodes added to and removed from a map are counted on it, and
 * cleanup forgets every map. The build makes libcocos2dlua_ycmap from this file; libycmap_bridge
 * holds nothing of its own.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>

struct map {
    jlong id;
    int topRenderNodes;
    struct map *next;
};

static struct map *maps;
static jlong lastId;

static struct map *find(jlong id) {
    struct map *m = maps;
    while (m != NULL && m->id != id) m = m->next;
    return m;
}

static void count(jlong mapId, int delta) {
    struct map *m = find(mapId);
    if (m == NULL) return;
    m->topRenderNodes += delta;
    printf("[ycmap] map %lld: %d top render node(s)\n", (long long)mapId, m->topRenderNodes);
    fflush(stdout);
}

JNIEXPORT jboolean JNICALL Java_com_quavovel_mir_YcMapBridge_nativeInitYcMap(JNIEnv *env, jclass cls) {
    return JNI_TRUE;
}

JNIEXPORT jlong JNICALL Java_com_quavovel_mir_YcMapBridge_nativeCreateYcMap(JNIEnv *env, jclass cls) {
    struct map *m = calloc(1, sizeof *m);
    m->id = ++lastId;
    m->next = maps;
    maps = m;
    return m->id;
}

JNIEXPORT void JNICALL Java_com_quavovel_mir_YcMapBridge_nativeAddTopRenderNode(JNIEnv *env, jclass cls, jlong mapId, jlong nodeId) {
    count(mapId, 1);
}

JNIEXPORT void JNICALL Java_com_quavovel_mir_YcMapBridge_nativeRemoveTopRenderNode(JNIEnv *env, jclass cls, jlong mapId, jlong nodeId) {
    count(mapId, -1);
}

JNIEXPORT void JNICALL Java_com_quavovel_mir_YcMapBridge_nativeCleanup(JNIEnv *env, jclass cls) {
    while (maps != NULL) {
        struct map *next = maps->next;
        free(maps);
        maps = next;
    }
}
