/*
 * Stand-in for "native-lib", the instrument maker's protocol library, and for the power and
 * energy logger itself, neither of which can be had here. It simulates one healthy instrument
 * in memory: its configuration, clock, recording and SD card state, its real-time values and
 * phasors, and a subnet scan that finds it. It implements the 35 native methods of
 * com.raldanex.pel.peljni.PELWrapper from what their Java callers expect. Nothing is sent to any
 * network: for the Wi-Fi and IRD paths it only asks the wrapper for its socket (getNewDatagram,
 * then a UDP connectSocket, which sends nothing), as the Java disconnect path expects.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define FN(name) Java_com_raldanex_pel_peljni_PELWrapper_##name
#define CONFIG_CLASS "com/raldanex/pel/peljni/PELConfigInstrument"

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static jobject cfg;                  /* the instrument's stored configuration (global ref) */
static jlong next_handle = 1;
static int mem_status = 10;          /* StorageStatus: MANY_WEEKS */
static double capacity_mb = 7600, free_mb = 7000;
static long long utc_off, local_off; /* simulated clock = time(NULL) + offset */
static jint ip_packed;
static time_t started;

/* Status, clock and identity fields that a write does not change. */
static const char *read_only[] = {
    "PELModel", "PELSerial", "StatusMsg", "StatusMsgPg2", "StatusMsgPg3", "ClockStatus",
    "DSPFirmware", "LoggerFirmware", "HWVersion", "WiFiVersion", "MacAddress", "UsbDeviceName",
    "BtPairingCode", "SDCardCapacity", "SDCardFreeSpace", "RecordingStatus", "PELSeconds",
    "PELSecondsLocal", "IRDSerialNumber", NULL};

static void clear(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void set_s(JNIEnv *env, jobject o, const char *name, const char *value) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
    jstring s = (*env)->NewStringUTF(env, value);
    (*env)->SetObjectField(env, o, f, s);
    (*env)->DeleteLocalRef(env, s);
}

static jstring get_s(JNIEnv *env, jobject o, const char *name) {
    jfieldID f = (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Ljava/lang/String;");
    return (jstring) (*env)->GetObjectField(env, o, f);
}

static void set_i(JNIEnv *env, jobject o, const char *name, jint value) {
    (*env)->SetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"), value);
}

static jint get_i(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static void set_j(JNIEnv *env, jobject o, const char *name, jlong value) {
    (*env)->SetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"), value);
}

static jlong get_j(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetLongField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "J"));
}

static void set_z(JNIEnv *env, jobject o, const char *name, jboolean value) {
    (*env)->SetBooleanField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Z"), value);
}

static jboolean get_z(JNIEnv *env, jobject o, const char *name) {
    return (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Z"));
}

static void set_d(JNIEnv *env, jobject o, const char *name, jdouble value) {
    (*env)->SetDoubleField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "D"), value);
}

static int listed(const char *name, const char **list) {
    for (; list && *list; list++)
        if (strcmp(name, *list) == 0) return 1;
    return 0;
}

/*
 * Visits every public instance field of o's class. With src, copies the non-null values of src
 * into o (skipping the names in skip); without, sets every String field of o to fill.
 */
static void each_field(JNIEnv *env, jobject o, jobject src, const char **skip, const char *fill) {
    (*env)->PushLocalFrame(env, 64);
    jclass classClass = (*env)->FindClass(env, "java/lang/Class");
    jclass fieldClass = (*env)->FindClass(env, "java/lang/reflect/Field");
    jmethodID getFields = (*env)->GetMethodID(env, classClass, "getFields", "()[Ljava/lang/reflect/Field;");
    jmethodID getName = (*env)->GetMethodID(env, fieldClass, "getName", "()Ljava/lang/String;");
    jmethodID getModifiers = (*env)->GetMethodID(env, fieldClass, "getModifiers", "()I");
    jmethodID getType = (*env)->GetMethodID(env, fieldClass, "getType", "()Ljava/lang/Class;");
    jmethodID get = (*env)->GetMethodID(env, fieldClass, "get", "(Ljava/lang/Object;)Ljava/lang/Object;");
    jmethodID set = (*env)->GetMethodID(env, fieldClass, "set", "(Ljava/lang/Object;Ljava/lang/Object;)V");
    jclass stringClass = (*env)->FindClass(env, "java/lang/String");
    jstring fillString = fill ? (*env)->NewStringUTF(env, fill) : NULL;
    jobjectArray fields = (*env)->CallObjectMethod(env, (*env)->GetObjectClass(env, o), getFields);
    jsize n = (*env)->GetArrayLength(env, fields);
    for (jsize k = 0; k < n; k++) {
        (*env)->PushLocalFrame(env, 8);
        jobject field = (*env)->GetObjectArrayElement(env, fields, k);
        if (((*env)->CallIntMethod(env, field, getModifiers) & 0x8) == 0) { /* not static */
            jstring jname = (*env)->CallObjectMethod(env, field, getName);
            const char *name = (*env)->GetStringUTFChars(env, jname, NULL);
            if (src) {
                jobject value = (*env)->CallObjectMethod(env, field, get, src);
                if (value && !listed(name, skip)) (*env)->CallVoidMethod(env, field, set, o, value);
            } else if ((*env)->IsSameObject(env, (*env)->CallObjectMethod(env, field, getType), stringClass)) {
                (*env)->CallVoidMethod(env, field, set, o, fillString);
            }
            (*env)->ReleaseStringUTFChars(env, jname, name);
        }
        clear(env);
        (*env)->PopLocalFrame(env, NULL);
    }
    (*env)->PopLocalFrame(env, NULL);
}

static long long now_utc(void) { return (long long) time(NULL) + utc_off; }
static long long now_local(void) { return (long long) time(NULL) + local_off; }

/* The instrument's configuration, made with its factory settings on first use. */
static jobject config(JNIEnv *env) {
    if (cfg) return cfg;
    time_t t = time(NULL);
    struct tm tm;
    localtime_r(&t, &tm);
    local_off = tm.tm_gmtoff;
    started = t;
    jclass c = (*env)->FindClass(env, CONFIG_CLASS);
    jobject o = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "()V"));
    each_field(env, o, NULL, NULL, "");
    static const char *strings[][2] = {
        {"PELName", "PEL105 SIM"}, {"PELLocation", "Lab"}, {"PELModel", "PEL105"},
        {"PELSerial", "SIM0001"}, {"StatusMsg", "OK"}, {"ClockStatus", "OK"},
        {"DSPFirmware", "1.0"}, {"LoggerFirmware", "1.0"}, {"HWVersion", "1.0"},
        {"WiFiVersion", "1.0"}, {"BtPairingCode", "0000"}, {"BtDeviceName", "PEL105 SIM"},
        {"UsbDeviceName", "PEL105"}, {"MacAddress", "02:00:00:00:00:01"},
        {"IpAddress", "127.0.0.20"}, {"GatewayAddress", "127.0.0.1"}, {"SubnetMask", "255.255.255.0"},
        {"RecordingSessionName", "Session"}, {"RouterSSIDName", "router"},
        {"RouterSSIDPassword", "password"}, {"DirectSSIDName", "pel"},
        {"DirectSSIDPassword", "password"}, {"IRDServerUrl", "localhost"},
        {"IRDSerialNumber", "SIM0001"}};
    for (size_t k = 0; k < sizeof strings / sizeof *strings; k++) set_s(env, o, strings[k][0], strings[k][1]);
    static const struct { const char *name; jint value; } ints[] = {
        {"UdpPortNumber", 3041}, {"DistSystem", 9}, {"VoltageRatioMode1", 1}, {"VoltageRatioMode2", 1},
        {"AmpFlexGain", 1}, {"PrimaryVoltage1", 230}, {"SecondaryVoltage1", 230},
        {"PrimaryCurrent1", 5}, {"SecondaryCurrent1", 5}, {"PrimaryCurrent2", 5},
        {"SecondaryCurrent2", 5}, {"PrimaryCurrent3", 5}, {"SecondaryCurrent3", 5},
        {"RecordingDemandPeriod", 4}, {"WiFiPort", 3041}, {"WiFiAuthentication", 1},
        {"PrimaryNeutralCurrentBNC", 5}, {"NeutralAmpFlexGain", 1}, {"IRDServerPort", 3041}};
    for (size_t k = 0; k < sizeof ints / sizeof *ints; k++) set_i(env, o, ints[k].name, ints[k].value);
    set_z(env, o, "EnableBluetooth", JNI_TRUE);
    cfg = (*env)->NewGlobalRef(env, o);
    return cfg;
}

/* Moves a scheduled recording on by the simulated clock and refreshes the status fields. */
static void refresh(JNIEnv *env) {
    jobject c = config(env);
    long long local = now_local();
    jint status = get_i(env, c, "RecordingStatus");
    if (status == 3 && local >= get_j(env, c, "RecordingStartSeconds")) status = 1;
    if (status == 1 && local >= get_j(env, c, "RecordingEndSeconds")) status = 2;
    set_i(env, c, "RecordingStatus", status);
    set_j(env, c, "PELSeconds", now_utc());
    set_j(env, c, "PELSecondsLocal", local);
    char text[32];
    snprintf(text, sizeof text, "%.1f GB", capacity_mb / 1024);
    set_s(env, c, "SDCardCapacity", text);
    snprintf(text, sizeof text, "%.1f GB", free_mb / 1024);
    set_s(env, c, "SDCardFreeSpace", text);
}

static jlong handle(void) {
    pthread_mutex_lock(&lock);
    jlong h = next_handle++;
    pthread_mutex_unlock(&lock);
    return h;
}

JNIEXPORT jlong JNICALL FN(initInstConnectedPointer)(JNIEnv *env, jobject thiz) { return handle(); }
JNIEXPORT jlong JNICALL FN(initConfigInstSheetPointer)(JNIEnv *env, jobject thiz) { return handle(); }
JNIEXPORT jlong JNICALL FN(initPELRealtimeViewPointer)(JNIEnv *env, jobject thiz) { return handle(); }

/* Hands the wrapper a UDP socket "connected" to the address: a UDP connect sends nothing. */
static void open_socket(JNIEnv *env, jobject thiz, jbyteArray address, jint port) {
    jbyte b[4] = {0};
    (*env)->GetByteArrayRegion(env, address, 0, 4, b);
    ip_packed = (jint) (((unsigned) (b[0] & 255) << 24) | ((b[1] & 255) << 16) | ((b[2] & 255) << 8) | (b[3] & 255));
    jclass c = (*env)->GetObjectClass(env, thiz);
    (*env)->CallBooleanMethod(env, thiz, (*env)->GetMethodID(env, c, "getNewDatagram", "()Z"));
    clear(env);
    (*env)->CallBooleanMethod(env, thiz, (*env)->GetMethodID(env, c, "connectSocket", "(III)Z"), ip_packed, port, 0);
    clear(env);
}

JNIEXPORT jboolean JNICALL FN(cinstOpenPort)(JNIEnv *env, jobject thiz, jlong inst, jbyteArray address, jint port, jint protocol) {
    open_socket(env, thiz, address, port);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(cinstConnectIRD)(JNIEnv *env, jobject thiz, jlong inst, jbyteArray address, jstring serial, jstring password) {
    open_socket(env, thiz, address, 3041);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(cinstOpenBT)(JNIEnv *env, jobject thiz, jlong inst) { return JNI_TRUE; }

JNIEXPORT jint JNICALL FN(configInst)(JNIEnv *env, jobject thiz, jlong inst, jboolean ird) {
    pthread_mutex_lock(&lock);
    config(env);
    pthread_mutex_unlock(&lock);
    return 200;
}

JNIEXPORT void JNICALL FN(cinstClosePort)(JNIEnv *env, jobject thiz, jlong inst) {}
JNIEXPORT void JNICALL FN(cancelRealtime)(JNIEnv *env, jobject thiz, jlong inst) {}
JNIEXPORT jint JNICALL FN(getInstConnStatus)(JNIEnv *env, jobject thiz, jlong inst) { return 0; }
JNIEXPORT jint JNICALL FN(getBaud)(JNIEnv *env, jobject thiz, jlong inst) { return 0; }
JNIEXPORT jint JNICALL FN(getInstIP)(JNIEnv *env, jobject thiz, jlong inst) { return ip_packed; }
JNIEXPORT void JNICALL FN(ProcessResponsePacket)(JNIEnv *env, jclass c, jbyteArray packet, jlong inst) {}
JNIEXPORT void JNICALL FN(CancelScanAddress)(JNIEnv *env, jobject thiz) {}

static jstring config_string(JNIEnv *env, const char *name) {
    pthread_mutex_lock(&lock);
    jstring s = get_s(env, config(env), name);
    pthread_mutex_unlock(&lock);
    return s;
}

JNIEXPORT jstring JNICALL FN(GetInstNameString)(JNIEnv *env, jobject thiz, jlong inst) { return config_string(env, "PELName"); }
JNIEXPORT jstring JNICALL FN(GetInstSerialString)(JNIEnv *env, jobject thiz, jlong inst) { return config_string(env, "PELSerial"); }
JNIEXPORT jstring JNICALL FN(GetInstModelString)(JNIEnv *env, jobject thiz, jlong inst) { return config_string(env, "PELModel"); }
JNIEXPORT jstring JNICALL FN(GetNetworkPassword)(JNIEnv *env, jobject thiz, jlong inst) { return config_string(env, "NetworkPassword"); }

JNIEXPORT jboolean JNICALL FN(getInstModelIs105OrLater)(JNIEnv *env, jobject thiz, jlong inst) {
    jstring model = config_string(env, "PELModel");
    const char *m = (*env)->GetStringUTFChars(env, model, NULL);
    const char *digits = strpbrk(m, "0123456789");
    int later = digits && atoi(digits) >= 105;
    (*env)->ReleaseStringUTFChars(env, model, m);
    return later ? JNI_TRUE : JNI_FALSE;
}

static jboolean config_flag(JNIEnv *env, const char *name) {
    pthread_mutex_lock(&lock);
    jboolean z = get_z(env, config(env), name);
    pthread_mutex_unlock(&lock);
    return z;
}

JNIEXPORT jboolean JNICALL FN(getInstIsConnectedToWifi)(JNIEnv *env, jobject thiz, jlong inst) { return config_flag(env, "EnableWiFi"); }
JNIEXPORT jboolean JNICALL FN(CheckPassword)(JNIEnv *env, jobject thiz, jlong inst) { return config_flag(env, "EnablePassword"); }
JNIEXPORT jint JNICALL FN(CheckConfigLock)(JNIEnv *env, jobject thiz, jlong inst, jlong sheet) { return 0; }
JNIEXPORT jboolean JNICALL FN(SetConfigLock)(JNIEnv *env, jobject thiz, jlong inst, jlong sheet) { return JNI_TRUE; }

JNIEXPORT void JNICALL FN(readConfig)(JNIEnv *env, jobject thiz, jlong inst, jlong sheet, jobject pci) {
    pthread_mutex_lock(&lock);
    refresh(env);
    each_field(env, pci, cfg, NULL, NULL);
    pthread_mutex_unlock(&lock);
}

/* mode 0 writes, 1 records now, 2 schedules the recording by its start time. */
JNIEXPORT jint JNICALL FN(writeConfig)(JNIEnv *env, jobject thiz, jlong inst, jlong sheet, jobject pci, jint mode) {
    pthread_mutex_lock(&lock);
    jobject c = config(env);
    each_field(env, c, pci, read_only, NULL);
    if (mode == 1) {
        set_j(env, c, "RecordingStartSeconds", now_local());
        set_i(env, c, "RecordingStatus", 1);
    } else if (mode == 2) {
        set_i(env, c, "RecordingStatus", get_j(env, c, "RecordingStartSeconds") > now_local() ? 3 : 1);
    }
    refresh(env);
    pthread_mutex_unlock(&lock);
    return 200;
}

JNIEXPORT void JNICALL FN(stopRecording)(JNIEnv *env, jobject thiz, jlong inst, jlong sheet) {
    pthread_mutex_lock(&lock);
    set_i(env, config(env), "RecordingStatus", 0);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(getRecordingStatus)(JNIEnv *env, jobject thiz, jlong inst) {
    pthread_mutex_lock(&lock);
    refresh(env);
    jint status = get_i(env, cfg, "RecordingStatus");
    pthread_mutex_unlock(&lock);
    return status;
}

JNIEXPORT jint JNICALL FN(getDistributionSystem)(JNIEnv *env, jobject thiz, jlong inst) {
    pthread_mutex_lock(&lock);
    jint system = get_i(env, config(env), "DistSystem");
    pthread_mutex_unlock(&lock);
    return system;
}

JNIEXPORT void JNICALL FN(setTime)(JNIEnv *env, jobject thiz, jlong inst, jlong local, jlong utc, jboolean flag) {
    pthread_mutex_lock(&lock);
    config(env);
    local_off = local - (long long) time(NULL);
    utc_off = utc - (long long) time(NULL);
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(getMemoryStatus)(JNIEnv *env, jobject thiz, jlong inst) { return mem_status; }

JNIEXPORT void JNICALL FN(formatMemory)(JNIEnv *env, jobject thiz, jlong inst) {
    pthread_mutex_lock(&lock);
    free_mb = capacity_mb;
    mem_status = 10;
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jint JNICALL FN(validateRecordingTimes)(JNIEnv *env, jobject thiz, jlong inst, jlong start, jlong end, jint demand, jint trends, jint harmonics) {
    return end <= start ? 2 : 0;
}

/* Hours of recording that the free space holds, from the data rate of what is recorded. */
JNIEXPORT jint JNICALL FN(getEstimatedRecordingHours)(JNIEnv *env, jobject thiz, jlong inst, jint demand, jboolean trends1s, jboolean harmonics1s, jboolean trends200ms, jboolean aggregated) {
    static const int minutes[] = {1, 2, 3, 4, 5, 6, 10, 12, 15, 20, 30, 60};
    if (mem_status < 5 || mem_status > 10) return -1;
    double per_hour = 60.0 / minutes[demand >= 0 && demand < 12 ? demand : 0];
    double bytes = per_hour * 1024;
    if (trends1s) bytes += 3600.0 * 512;
    if (harmonics1s) bytes += 3600.0 * 40000;
    if (trends200ms) bytes += 18000.0 * 512;
    if (aggregated) bytes += per_hour * 8192;
    return (jint) (free_mb * 1024 * 1024 / bytes);
}

/* Real time: the values of a 230 V (50 Hz) or 120 V (60 Hz) system under a steady load. */
static void fmt(JNIEnv *env, jobject v, const char *field, const char *format, double value) {
    char text[48];
    snprintf(text, sizeof text, format, value);
    set_s(env, v, field, text);
}

static void add_phasor(JNIEnv *env, const char *name, double magnitude, double theta, int thick) {
    jclass c = (*env)->FindClass(env, "com/raldanex/pel/peljni/PELPhasor");
    int degrees = ((int) lround(theta * 180 / M_PI) % 360 + 360) % 360;
    char angle[16];
    snprintf(angle, sizeof angle, "%d\xc2\xb0", degrees);
    jstring jname = (*env)->NewStringUTF(env, name), jangle = (*env)->NewStringUTF(env, angle);
    jobject p = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;IIIDD)V"),
                                  jname, jangle, degrees, 0, thick ? 2 : 1, magnitude, theta);
    (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c, "createNewList", "()V"));
    (*env)->CallVoidMethod(env, p, (*env)->GetMethodID(env, c, "addPhasorToList", "(Lcom/raldanex/pel/peljni/PELPhasor;)V"), p);
    clear(env);
}

JNIEXPORT void JNICALL FN(startRealTime)(JNIEnv *env, jobject thiz, jlong inst, jlong view, jobject v) {
    (*env)->PushLocalFrame(env, 256);
    pthread_mutex_lock(&lock);
    jobject c = config(env);
    int system = get_i(env, c, "DistSystem");
    int sixty = get_i(env, c, "FreqMode") == 1;
    pthread_mutex_unlock(&lock);
    each_field(env, v, NULL, NULL, "0.0");

    double t = (double) time(NULL), hours = (t - (double) started) / 3600 + 100;
    double volts = (sixty ? 119.5 : 229.5) + 0.1 * fmod(t, 10), amps = 15 + 2 * sin(t / 5), pf = 0.92;
    double phi = acos(pf), freq = (sixty ? 60 : 50) + 0.02 * sin(t / 3);
    int phases = system == 0 ? 1 : system == 1 ? 2 : 3;
    char name[32];
    double pt = 0, qt = 0, st = 0;

    if (system >= 14) { /* DC */
        int wires = system - 12;
        double dcp = 0;
        for (int k = 1; k < wires; k++) {
            snprintf(name, sizeof name, "DC_V%d_Display", k);
            fmt(env, v, name, "%.1f V", volts * 0.52 * k);
            snprintf(name, sizeof name, "DC_I%d_Display", k);
            fmt(env, v, name, "%.2f A", amps / k);
            snprintf(name, sizeof name, "DC_P%d_Display", k);
            fmt(env, v, name, "%.3f kW", volts * 0.52 * amps / 1000);
            dcp += volts * 0.52 * amps / 1000;
        }
        fmt(env, v, "DC_VN_Display", "%.1f V", 0.2);
        fmt(env, v, "DC_PT_Display", "%.3f kW", dcp);
        fmt(env, v, "DC_Partial_P_Display", "%.3f kWh", dcp * (hours - 100));
        fmt(env, v, "DC_Total_P_Display", "%.1f kWh", dcp * hours);
        set_i(env, v, "DC_PT_Value", (jint) (dcp * 1000));
        (*env)->PopLocalFrame(env, NULL);
        return;
    }

    for (int k = 1; k <= 3; k++) {
        double vk = k <= phases ? volts + 0.3 * k : 0, ik = k <= phases ? amps - 0.4 * k : 0;
        double p = vk * ik * pf / 1000, q = vk * ik * sin(phi) / 1000, s = vk * ik / 1000;
        pt += p; qt += q; st += s;
        snprintf(name, sizeof name, "RMS_V%d_Display", k); fmt(env, v, name, "%.1f V", vk);
        snprintf(name, sizeof name, "RMS_I%d_Display", k); fmt(env, v, name, "%.1f A", ik);
        snprintf(name, sizeof name, "RMS_V%d_THD_Display", k); fmt(env, v, name, "%.1f %%", 2.1 + 0.1 * k);
        snprintf(name, sizeof name, "RMS_I%d_THD_Display", k); fmt(env, v, name, "%.1f %%", 8.5 + 0.2 * k);
        snprintf(name, sizeof name, "RMS_CFV%d_Display", k); fmt(env, v, name, "%.2f", 1.41);
        snprintf(name, sizeof name, "RMS_CFI%d_Display", k); fmt(env, v, name, "%.2f", 1.6);
        snprintf(name, sizeof name, "Power_P%d_Display", k); fmt(env, v, name, "%.3f kW Load", p);
        snprintf(name, sizeof name, "Power_Q%d_Display", k); fmt(env, v, name, "%.3f kvar Load", q);
        snprintf(name, sizeof name, "Power_S%d_Display", k); fmt(env, v, name, "%.3f kVA", s);
        snprintf(name, sizeof name, "Power_CosPhi%d_Display", k); fmt(env, v, name, "%.2f", pf + 0.01);
        snprintf(name, sizeof name, "Power_PF%d_Display", k); fmt(env, v, name, "%.2f Quadrant 1", pf);
        snprintf(name, sizeof name, "Power_P%d_Value", k); set_i(env, v, name, (jint) (p * 1000));
        snprintf(name, sizeof name, "Power_Q%d_Value", k); set_i(env, v, name, (jint) (q * 1000));
        snprintf(name, sizeof name, "Power_S%d_Value", k); set_i(env, v, name, (jint) (s * 1000));
        if (k <= phases && (system < 2 || system > 8)) {
            snprintf(name, sizeof name, "V%d", k);
            add_phasor(env, name, vk / (volts + 1), (k == 2 && phases == 2 ? M_PI : (k - 1) * -2 * M_PI / 3), 1);
        }
        if (k <= phases) {
            snprintf(name, sizeof name, "I%d", k);
            add_phasor(env, name, 0.6 * ik / amps, (k == 2 && phases == 2 ? M_PI : (k - 1) * -2 * M_PI / 3) - phi, 0);
        }
    }
    if (system >= 2 && system <= 8) { /* 3-wire: phase-to-phase voltages */
        add_phasor(env, "U12", 1.0, M_PI / 6, 1);
        add_phasor(env, "U23", 1.0, M_PI / 6 - 2 * M_PI / 3, 1);
        add_phasor(env, "U31", 1.0, M_PI / 6 + 2 * M_PI / 3, 1);
    }
    double u = volts * sqrt(phases == 2 ? 4 : 3);
    fmt(env, v, "RMS_U12_Display", "%.1f V", u);
    fmt(env, v, "RMS_U23_Display", "%.1f V", u + 0.4);
    fmt(env, v, "RMS_U31_Display", "%.1f V", u - 0.3);
    fmt(env, v, "RMS_U12_THD_Display", "%.1f %%", 2.0);
    fmt(env, v, "RMS_U23_THD_Display", "%.1f %%", 2.2);
    fmt(env, v, "RMS_U31_THD_Display", "%.1f %%", 2.1);
    fmt(env, v, "RMS_VN_Display", "%.1f V", 0.3);
    fmt(env, v, "RMS_IN_Display", "%.1f A", phases == 1 ? amps - 0.4 : 0.8);
    fmt(env, v, "RMS_IN_THD_Display", "%.1f %%", 12.0);
    fmt(env, v, "RMS_F_Display", "%.2f Hz", freq);
    fmt(env, v, "Power_PT_Display", "%.3f kW Load", pt);
    fmt(env, v, "Power_QT_Display", "%.3f kvar Load", qt);
    fmt(env, v, "Power_ST_Display", "%.3f kVA", st);
    fmt(env, v, "Power_CosPhiT_Display", "%.2f", pf + 0.01);
    fmt(env, v, "Power_PFT_Display", "%.2f Quadrant 1", pf);
    fmt(env, v, "Power_TanPhi_Display", "%.2f", tan(phi));
    fmt(env, v, "Power_Total_PLoad_Display", "%.1f kWh", pt * hours);
    fmt(env, v, "Power_Total_PSource_Display", "%.1f kWh", 0.0);
    fmt(env, v, "Power_Total_SLoad_Display", "%.1f kVAh", st * hours);
    fmt(env, v, "Power_Total_SSource_Display", "%.1f kVAh", 0.0);
    fmt(env, v, "Power_PartialQ1_Display", "%.1f kvarh", qt * hours);
    fmt(env, v, "Power_PartialQ2_Display", "%.1f kvarh", 0.0);
    fmt(env, v, "Power_PartialQ3_Display", "%.1f kvarh", 0.0);
    fmt(env, v, "Power_PartialQ4_Display", "%.1f kvarh", 0.0);
    set_i(env, v, "Power_PT_Value", (jint) (pt * 1000));
    set_i(env, v, "Power_QT_Value", (jint) (qt * 1000));
    set_i(env, v, "Power_ST_Value", (jint) (st * 1000));
    set_d(env, v, "Phasor_V1Angle_Value", 0);
    set_d(env, v, "Phasor_I1Angle_Value", -phi);
    (*env)->PopLocalFrame(env, NULL);
}

/* The subnet scan finds the simulated instrument at host 20 of the scanned /24. */
JNIEXPORT jobjectArray JNICALL FN(ScanAddress)(JNIEnv *env, jobject thiz, jbyteArray address, jint port) {
    jbyte b[4] = {0};
    (*env)->GetByteArrayRegion(env, address, 0, 4, b);
    char ip[20];
    snprintf(ip, sizeof ip, "%d.%d.%d.20", b[0] & 255, b[1] & 255, b[2] & 255);
    jclass c = (*env)->FindClass(env, "com/raldanex/pel/peljni/PELDevice");
    jstring jip = (*env)->NewStringUTF(env, ip);
    jobject device = (*env)->NewObject(env, c, (*env)->GetMethodID(env, c, "<init>", "(Ljava/lang/String;Ljava/lang/String;)V"),
                                       jip, config_string(env, "PELName"));
    jobjectArray devices = (*env)->NewObjectArray(env, 1, c, NULL);
    (*env)->SetObjectArrayElement(env, devices, 0, device);
    return devices;
}
