/*
 * native-lib: the Karat-306/307/308 driver behind ru.pelrira.karatopto.util.Driver.
 * Code calls build Modbus RTU requests, Decode calls check the meter's answers and unpack them;
 * each returns entity.Response(errno, data), errno 0 meaning success.
 */
#include <jni.h>
#include <stddef.h>
#include <stdint.h>

enum {
    OK = 0,
    ERR_ADDRESS = 1,   /* Modbus address outside 0..247 */
    ERR_SHORT = 2,     /* answer shorter than its frame or than the data it must carry */
    ERR_CRC = 3,
    ERR_OTHER_ADDRESS = 4,
    ERR_OTHER_FUNCTION = 5,
    ERR_REFUSED = 6    /* exception answer from the meter */
};

#define READ 0x03
#define WRITE 0x06
#define REQUEST_SIZE 8
#define RECORD_SIZE 16

static uint16_t crc16(const uint8_t *p, size_t n) {
    uint16_t crc = 0xFFFF;
    for (size_t i = 0; i < n; i++) {
        crc ^= p[i];
        for (int b = 0; b < 8; b++)
            crc = (crc & 1) ? (crc >> 1) ^ 0xA001 : crc >> 1;
    }
    return crc;
}

static int crc_ok(const uint8_t *p, size_t n) {
    uint16_t crc = crc16(p, n - 2);
    return p[n - 2] == (crc & 0xFF) && p[n - 1] == (crc >> 8);
}

static jobject response(JNIEnv *env, int errno_, jobject data) {
    jclass cls = (*env)->FindClass(env, "ru/pelrira/karatopto/entity/Response");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ILjava/lang/Object;)V");
    return (*env)->NewObject(env, cls, init, errno_, data);
}

static jobject request(JNIEnv *env, jint addr, uint8_t function, int reg, int value) {
    if (addr < 0 || addr > 247)
        return response(env, ERR_ADDRESS, NULL);
    uint8_t frame[REQUEST_SIZE] = {
        (uint8_t) addr, function, (uint8_t) (reg >> 8), (uint8_t) reg,
        (uint8_t) (value >> 8), (uint8_t) value, 0, 0
    };
    uint16_t crc = crc16(frame, 6);
    frame[6] = crc & 0xFF;
    frame[7] = crc >> 8;
    jbyteArray out = (*env)->NewByteArray(env, REQUEST_SIZE);
    (*env)->SetByteArrayRegion(env, out, 0, REQUEST_SIZE, (const jbyte *) frame);
    return response(env, OK, out);
}

/*
 * Checks one answer frame at the start of buf: its length, CRC, address and function. For a read
 * answer, *data points at its data, which must hold at least `need` bytes.
 */
static int check(const uint8_t *buf, size_t len, jint addr, uint8_t function, size_t need,
                 const uint8_t **data) {
    if (len < 5)
        return ERR_SHORT;
    size_t frame = 5;
    if (buf[1] == function)
        frame = function == READ ? (size_t) 5 + buf[2] : REQUEST_SIZE;
    if (len < frame)
        return ERR_SHORT;
    if (!crc_ok(buf, frame))
        return ERR_CRC;
    if (buf[0] != (uint8_t) addr)
        return ERR_OTHER_ADDRESS;
    if (buf[1] == (function | 0x80))
        return ERR_REFUSED;
    if (buf[1] != function)
        return ERR_OTHER_FUNCTION;
    if (function == READ) {
        if (buf[2] < need)
            return ERR_SHORT;
        *data = buf + 3;
    }
    return OK;
}

/* Copies a Java byte array into buf (at most cap bytes) and returns its length. */
static size_t bytes(JNIEnv *env, jbyteArray in, uint8_t *buf, size_t cap) {
    if (in == NULL)
        return 0;
    size_t len = (size_t) (*env)->GetArrayLength(env, in);
    if (len > cap)
        len = cap;
    (*env)->GetByteArrayRegion(env, in, 0, (jsize) len, (jbyte *) buf);
    return len;
}

static jobject integer(JNIEnv *env, jint value) {
    jclass cls = (*env)->FindClass(env, "java/lang/Integer");
    jmethodID valueOf = (*env)->GetStaticMethodID(env, cls, "valueOf", "(I)Ljava/lang/Integer;");
    return (*env)->CallStaticObjectMethod(env, cls, valueOf, value);
}

static jobject time_of(JNIEnv *env, int sec, int min, int hour, int day, int month, int year) {
    jclass cls = (*env)->FindClass(env, "ru/pelrira/karatopto/entity/DevCurrentTime");
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(IIIIII)V");
    return (*env)->NewObject(env, cls, init, sec, min, hour, day, month, 2000 + year);
}

JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceIDCode306(JNIEnv *env, jobject thiz, jint addr) {
    return request(env, addr, READ, 0x0000, 1);
}

JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceSerNumCode306(JNIEnv *env, jobject thiz, jint addr) {
    return request(env, addr, READ, 0x0001, 2);
}

JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceDateTimeCode306(JNIEnv *env, jobject thiz, jint addr) {
    return request(env, addr, READ, 0x0003, 3);
}

JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceConfigCode306(JNIEnv *env, jobject thiz, jint addr) {
    return request(env, addr, READ, 0x0010, 8);
}

JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetUnitIDCode306(JNIEnv *env, jobject thiz, jint addr,
                                                       jint id) {
    return request(env, addr, READ, 0x0100 + id, 1);
}

/*
 * next 0 points the archive at its first record dated on or after year/month/day (day 0: the
 * month's start); next 1 reads the record there; next 2 and on move one record on and read it.
 */
JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceArchCode306(JNIEnv *env, jobject thiz, jint type,
                                                           jint addr, jint month, jint year,
                                                           jint day, jint next) {
    if (next == 0)
        return request(env, addr, WRITE, 0x0200 + type,
                       ((year - 2000) << 9) | (month << 5) | day);
    return request(env, addr, READ, (next == 1 ? 0x0300 : 0x0400) + type, RECORD_SIZE / 2);
}

JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceIDDecode306(JNIEnv *env, jobject thiz, jint addr,
                                                           jbyteArray in) {
    uint8_t buf[256];
    const uint8_t *d = NULL;
    int err = check(buf, bytes(env, in, buf, sizeof buf), addr, READ, 2, &d);
    if (err != OK)
        return response(env, err, NULL);
    return response(env, OK, integer(env, d[0] << 8 | d[1]));
}

JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceSerNumDecode306(JNIEnv *env, jobject thiz, jint addr,
                                                               jbyteArray in) {
    uint8_t buf[256];
    const uint8_t *d = NULL;
    int err = check(buf, bytes(env, in, buf, sizeof buf), addr, READ, 4, &d);
    if (err != OK)
        return response(env, err, NULL);
    char text[16];
    uint32_t serial = (uint32_t) d[0] << 24 | (uint32_t) d[1] << 16 | (uint32_t) d[2] << 8 | d[3];
    int i = sizeof text - 1;
    text[i] = '\0';
    do {
        text[--i] = (char) ('0' + serial % 10);
        serial /= 10;
    } while (serial > 0);
    return response(env, OK, (*env)->NewStringUTF(env, text + i));
}

JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceDateTimeDecode306(JNIEnv *env, jobject thiz,
                                                                 jint addr, jbyteArray in) {
    uint8_t buf[256];
    const uint8_t *d = NULL;
    int err = check(buf, bytes(env, in, buf, sizeof buf), addr, READ, 6, &d);
    if (err != OK)
        return response(env, err, NULL);
    return response(env, OK, time_of(env, d[0], d[1], d[2], d[3], d[4], d[5]));
}

/*
 * Gets the raw reply: the adapter's echo of the request comes first and is skipped when it is a
 * whole frame with a valid CRC and more bytes follow it.
 */
JNIEXPORT jobject JNICALL
Java_ru_pelrira_karatopto_util_Driver_GetDeviceArchDecode306(JNIEnv *env, jobject thiz, jint type,
                                                             jint addr, jbyteArray in, jint next) {
    uint8_t raw[512];
    size_t len = bytes(env, in, raw, sizeof raw);
    const uint8_t *buf = raw;
    if (len > REQUEST_SIZE && crc_ok(raw, REQUEST_SIZE)) {
        buf += REQUEST_SIZE;
        len -= REQUEST_SIZE;
    }
    const uint8_t *d = NULL;
    int err = check(buf, len, addr, next == 0 ? WRITE : READ, RECORD_SIZE, &d);
    if (err != OK || next == 0)
        return response(env, err, NULL);
    return response(env, OK, time_of(env, 0, 0, d[3], d[0], d[1], d[2]));
}
