/*
 * Stand-in for the native library pico_predictor_jni and the model-serving cluster behind it,
 * which cannot be had here. It connects only in local mode and serves one model type, "lr", a
 * logistic regression over feature signs.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define MODEL(type, name, ...) JNIEXPORT type JNICALL \
  Java_com_dravetor_pico_predictor_PredictorModel_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define HANDLER(type, name, ...) JNIEXPORT type JNICALL \
  Java_com_dravetor_pico_predictor_PredictorHandler_##name(JNIEnv *env, jclass cls, ##__VA_ARGS__)
#define PTR(handle) ((void *)(intptr_t)(handle))

typedef struct {
  jlong sign;
  double weight;
} weight_t;

typedef struct {
  int *open;
  int deleted;
  char *json;
  jsize n;
  weight_t *weights;
} model_t;

static long models = 0, predictions = 0;

MODEL(jlong, nativePredictorInitialize, jobjectArray args) {
  int local = 0;
  for (jsize i = 0; i < (*env)->GetArrayLength(env, args); i++) {
    jstring arg = (*env)->GetObjectArrayElement(env, args, i);
    const char *s = (*env)->GetStringUTFChars(env, arg, NULL);
    local |= strncmp(s, "--config_json=", 14) == 0 && strstr(s, "\"master\":{\"type\":\"\"}");
    (*env)->ReleaseStringUTFChars(env, arg, s);
  }
  if (!local) {
    return 0;
  }
  int *open = malloc(sizeof(int));
  *open = 1;
  return (jlong)(intptr_t)open;
}

MODEL(void, nativePredictorReconnect, jlong conn) {
  *(int *)PTR(conn) = 1;
}

MODEL(void, nativePredictorFinalize, jlong conn) {
  *(int *)PTR(conn) = 0;
}

MODEL(jlong, createPredictorModel, jstring type) {
  const char *s = (*env)->GetStringUTFChars(env, type, NULL);
  model_t *model = strcmp(s, "lr") == 0 ? calloc(1, sizeof(model_t)) : NULL;
  (*env)->ReleaseStringUTFChars(env, type, s);
  models += model != NULL;
  return (jlong)(intptr_t)model;
}

MODEL(jboolean, nativeModelInitialize, jlong model, jlong conn, jstring json) {
  model_t *m = PTR(model);
  if (conn == 0 || !*(int *)PTR(conn)) {
    return JNI_FALSE;
  }
  const char *s = (*env)->GetStringUTFChars(env, json, NULL);
  const char *p = strstr(s, "\"weights\"");
  jboolean loaded = p && (p = strchr(p, '{'));
  if (loaded) {
    free(m->json);
    m->json = strdup(s);
    m->open = PTR(conn);
    m->n = 0;
  }
  // Each entry is "<sign>":<weight>; the scan ends at the brace that closes the weights.
  for (char *end; loaded && *p && *p != '}';) {
    if (*p++ != '"') {
      continue;
    }
    jlong sign = strtoll(p, &end, 10);
    if ((p = strchr(end, ':')) == NULL) {
      break;
    }
    m->weights = realloc(m->weights, (m->n + 1) * sizeof(weight_t));
    m->weights[m->n++] = (weight_t) {sign, strtod(p + 1, &end)};
    p = end;
  }
  (*env)->ReleaseStringUTFChars(env, json, s);
  return loaded;
}

MODEL(jstring, nativeModelGetModelConfigure, jlong model) {
  model_t *m = PTR(model);
  return (*env)->NewStringUTF(env, m->json ? m->json : "");
}

MODEL(jstring, nativeModelGetModelObject, jlong model) {
  char buf[64];
  snprintf(buf, sizeof(buf), "{\"type\":\"lr\",\"weights\":%d}", ((model_t *)PTR(model))->n);
  return (*env)->NewStringUTF(env, buf);
}

MODEL(void, nativeModelFinalize, jlong model) {
  model_t *m = PTR(model);
  free(m->json);
  free(m->weights);
  m->deleted = 1;
  models--;
}

MODEL(jlong, createPredictorHandler, jlong model) {
  model_t **handler = malloc(sizeof(model_t *));
  *handler = PTR(model);
  return (jlong)(intptr_t)handler;
}

MODEL(jstring, nativeModelStatistics) {
  char buf[64];
  snprintf(buf, sizeof(buf), "{\"models\":%ld,\"predictions\":%ld}", models, predictions);
  return (*env)->NewStringUTF(env, buf);
}

HANDLER(void, nativeHandlerFinalize, jlong handler) {
  free(PTR(handler));
}

// slots, flags and timeout are unused by the stand-in.
static jint predict(JNIEnv *env, jlong handler, jintArray lengths, jlongArray signs,
    jdoubleArray values, jobjectArray ret, int withInfo) {
  model_t *m = *(model_t **)PTR(handler);
  if (m->open && !*m->open) {
    return 5;
  } else if (m->deleted) {
    return 4;
  } else if (m->json == NULL) {
    return 2;
  }
  jsize count = (*env)->GetArrayLength(env, lengths), total = 0;
  jint *len = (*env)->GetIntArrayElements(env, lengths, NULL);
  for (jsize i = 0; i < count; i++) {
    total += len[i];
  }
  jlong *sign = (*env)->GetLongArrayElements(env, signs, NULL);
  jdouble *value = (*env)->GetDoubleArrayElements(env, values, NULL);
  jint err = total > (*env)->GetArrayLength(env, signs)
      || total > (*env)->GetArrayLength(env, values) ? -1 : 0;
  jclass result = (*env)->FindClass(env, "com/dravetor/pico/predictor/PredictorHandler$Result");
  jmethodID init = (*env)->GetMethodID(env, result, "<init>", "()V");
  jfieldID scoresField = (*env)->GetFieldID(env, result, "scores", "[D");
  jfieldID infoField = (*env)->GetFieldID(env, result, "info", "Ljava/lang/String;");
  for (jsize i = 0, f = 0; i < count && err == 0; i++) {
    double z = 0;
    int hits = 0;
    for (jint k = 0; k < len[i]; k++, f++) {
      for (jsize w = 0; w < m->n; w++) {
        if (m->weights[w].sign == sign[f]) {
          z += m->weights[w].weight * value[f];
          hits++;
          break;
        }
      }
    }
    jdouble score = 1 / (1 + exp(-z));
    jdoubleArray scores = (*env)->NewDoubleArray(env, 1);
    (*env)->SetDoubleArrayRegion(env, scores, 0, 1, &score);
    jobject r = (*env)->NewObject(env, result, init);
    (*env)->SetObjectField(env, r, scoresField, scores);
    if (withInfo) {
      char buf[32];
      snprintf(buf, sizeof(buf), "{\"hits\":%d}", hits);
      (*env)->SetObjectField(env, r, infoField, (*env)->NewStringUTF(env, buf));
    }
    (*env)->SetObjectArrayElement(env, ret, i, r);
  }
  predictions += err == 0 ? count : 0;
  (*env)->ReleaseDoubleArrayElements(env, values, value, JNI_ABORT);
  (*env)->ReleaseLongArrayElements(env, signs, sign, JNI_ABORT);
  (*env)->ReleaseIntArrayElements(env, lengths, len, JNI_ABORT);
  return err;
}

HANDLER(jint, nativePredict, jlong handler, jintArray lengths, jlongArray slots, jlongArray signs,
    jdoubleArray values, jbyteArray flags, jint timeout, jobjectArray ret) {
  return predict(env, handler, lengths, signs, values, ret, 0);
}

HANDLER(jint, nativePredictWithInfo, jlong handler, jintArray lengths, jlongArray slots,
    jlongArray signs, jdoubleArray values, jbyteArray flags, jint timeout, jobjectArray ret) {
  return predict(env, handler, lengths, signs, values, ret, 1);
}
