/*
 * The native half of jni.eperl: the natives of jni.eperl.PerlInterpreter, each running in the
 * embedded Perl interpreter that allocate created for its interpreterId.
 */
#include <dlfcn.h>
#include <pthread.h>
#include <signal.h>
#include <stdlib.h>
#include <string.h>
#include <EXTERN.h>
#include <perl.h>
#include <XSUB.h>
#include "jni_eperl_PerlInterpreter.h"

/**
 * One entry of the interpreter table, keyed by interpreterId.
 */
typedef struct Entry
{
    jint id;
    PerlInterpreter *perl;
    struct Entry *next;
} Entry;

static Entry *interpreters = NULL;
static pthread_mutex_t interpretersLock = PTHREAD_MUTEX_INITIALIZER;
static int perlStarted = 0;

EXTERN_C void boot_DynaLoader(pTHX_ CV *cv);

/**
 * Registers DynaLoader, through which the interpreter loads XS modules such as POSIX.
 */
static void xs_init(pTHX)
{
    newXS("DynaLoader::boot_DynaLoader", boot_DynaLoader, __FILE__);
}

static void throwException(JNIEnv *env, const char *message)
{
    jclass exceptionClass = (*env)->FindClass(env, "jni/eperl/InterpreterException");
    if (exceptionClass != NULL) {
        (*env)->ThrowNew(env, exceptionClass, message);
    }
}

/**
 * Finds the interpreter of interpreterId, taking it out of the table when remove is set.
 * Throws InterpreterException and returns NULL when there is none.
 */
static PerlInterpreter *findInterpreter(JNIEnv *env, jint interpreterId, int remove)
{
    Entry **link;
    Entry *entry;
    PerlInterpreter *perl = NULL;

    pthread_mutex_lock(&interpretersLock);
    for (link = &interpreters; *link != NULL; link = &(*link)->next) {
        if ((*link)->id == interpreterId) {
            entry = *link;
            perl = entry->perl;
            if (remove) {
                *link = entry->next;
                free(entry);
            }
            break;
        }
    }
    pthread_mutex_unlock(&interpretersLock);
    if (perl == NULL) {
        throwException(env, "No Perl interpreter is allocated for this interpreter id");
    }
    return perl;
}

/**
 * Makes the interpreter of interpreterId the current one of this thread and returns it.
 */
static PerlInterpreter *selectInterpreter(JNIEnv *env, jint interpreterId)
{
    PerlInterpreter *my_perl = findInterpreter(env, interpreterId, 0);
    if (my_perl != NULL) {
        PERL_SET_CONTEXT(my_perl);
    }
    return my_perl;
}

/**
 * Throws InterpreterException with Perl's $@ when the last eval or call died.
 */
static int perlFailed(JNIEnv *env, pTHX)
{
    if (SvTRUE(ERRSV)) {
        throwException(env, SvPVutf8_nolen(ERRSV));
        return 1;
    }
    return 0;
}

/**
 * A new Perl string holding the Java string, or undef for null.
 */
static SV *newStringSV(JNIEnv *env, pTHX_ jstring string)
{
    const char *chars;
    SV *sv;

    if (string == NULL) {
        return newSV(0);
    }
    chars = (*env)->GetStringUTFChars(env, string, NULL);
    sv = newSVpvn_flags(chars, strlen(chars), SVf_UTF8);
    (*env)->ReleaseStringUTFChars(env, string, chars);
    return sv;
}

/**
 * A Java string holding the Perl value, or null for undef.
 */
static jstring newJavaString(JNIEnv *env, pTHX_ SV *sv)
{
    if (sv == NULL || !SvOK(sv)) {
        return NULL;
    }
    return (*env)->NewStringUTF(env, SvPVutf8_nolen(sv));
}

/**
 * Finds the package variable named with sigil '$', '@' or '%'. Throws InterpreterException
 * naming it and returns NULL when it does not exist.
 */
static void *findVariable(JNIEnv *env, pTHX_ jstring variable, char sigil)
{
    const char *name = (*env)->GetStringUTFChars(env, variable, NULL);
    void *found;

    if (sigil == '$') {
        found = get_sv(name, 0);
    }
    else if (sigil == '@') {
        found = get_av(name, 0);
    }
    else {
        found = get_hv(name, 0);
    }
    if (found == NULL) {
        throwException(env, form("Perl variable %c%s does not exist", sigil, name));
    }
    (*env)->ReleaseStringUTFChars(env, variable, name);
    return found;
}

/**
 * Calls subroutine with the values of arguments in context, and returns a new array of what it
 * returned. Throws InterpreterException and returns NULL when it died.
 */
static AV *callSubroutine(JNIEnv *env, pTHX_ jstring subroutine, I32 context, AV *arguments)
{
    dSP;
    const char *name = (*env)->GetStringUTFChars(env, subroutine, NULL);
    AV *results = newAV();
    SSize_t index;
    SSize_t count;
    SV **value;

    ENTER;
    SAVETMPS;
    PUSHMARK(SP);
    for (index = 0; index <= av_top_index(arguments); index++) {
        value = av_fetch(arguments, index, 0);
        XPUSHs(value != NULL ? *value : &PL_sv_undef);
    }
    PUTBACK;
    count = call_pv(name, context | G_EVAL);
    (*env)->ReleaseStringUTFChars(env, subroutine, name);
    SPAGAIN;
    SP -= count;
    for (index = 1; index <= count; index++) {
        av_push(results, newSVsv(SP[index]));
    }
    PUTBACK;
    FREETMPS;
    LEAVE;
    if (perlFailed(env, aTHX)) {
        SvREFCNT_dec((SV *) results);
        return NULL;
    }
    return results;
}

/**
 * Calls subroutine in scalar context with up to two arguments, which it takes over. Returns the
 * new result, or NULL when it died.
 */
static SV *callScalar(JNIEnv *env, pTHX_ jstring subroutine, SV *argument1, SV *argument2)
{
    AV *arguments = newAV();
    AV *results;
    SV *result = NULL;

    if (argument1 != NULL) {
        av_push(arguments, argument1);
    }
    if (argument2 != NULL) {
        av_push(arguments, argument2);
    }
    results = callSubroutine(env, aTHX_ subroutine, G_SCALAR, arguments);
    SvREFCNT_dec((SV *) arguments);
    if (results != NULL) {
        result = av_shift(results);
        SvREFCNT_dec((SV *) results);
    }
    return result;
}

/**
 * Sets array to the first count elements of the Java StringArray.
 */
static void fillArray(JNIEnv *env, pTHX_ AV *array, jobject stringArray, jint count)
{
    jmethodID get = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stringArray), "get",
        "(I)Ljava/lang/String;");
    jstring element;
    jint index;

    av_clear(array);
    for (index = 0; index < count && !(*env)->ExceptionCheck(env); index++) {
        element = (*env)->CallObjectMethod(env, stringArray, get, index);
        av_push(array, newStringSV(env, aTHX_ element));
        (*env)->DeleteLocalRef(env, element);
    }
}

/**
 * Adds each element of array to the Java StringArray.
 */
static void addElements(JNIEnv *env, pTHX_ AV *array, jobject stringArray)
{
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stringArray), "add",
        "(Ljava/lang/String;)V");
    jstring element;
    SSize_t index;
    SV **value;

    for (index = 0; index <= av_top_index(array) && !(*env)->ExceptionCheck(env);
        index++) {
        value = av_fetch(array, index, 0);
        element = newJavaString(env, aTHX_ value != NULL ? *value : NULL);
        (*env)->CallVoidMethod(env, stringArray, add, element);
        (*env)->DeleteLocalRef(env, element);
    }
}

/**
 * Evaluates one of the output subroutines of eperl.pm and returns its value.
 */
static jstring evalOutputHelper(JNIEnv *env, jint interpreterId, const char *code)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    jstring value = NULL;
    SV *result;

    if (my_perl != NULL) {
        ENTER;
        SAVETMPS;
        result = eval_pv(code, FALSE);
        if (!perlFailed(env, aTHX)) {
            value = newJavaString(env, aTHX_ result);
        }
        FREETMPS;
        LEAVE;
    }
    return value;
}

/**
 * Creates and starts the interpreter of interpreterId. The first call also starts Perl itself.
 */
JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_allocate(JNIEnv *env, jobject self,
    jint interpreterId)
{
    static int argc = 1;
    static char *argvValues[] = { "", NULL };
    static char *envValues[] = { NULL };
    static char **argv = argvValues;
    static char **environment = envValues;
    char *arguments[] = { "", "-e", "0", NULL };
    struct sigaction javaHandler;
    PerlInterpreter *my_perl;
    Entry *entry;
    Dl_info library;
    int failed;

    /* Perl sets SIGFPE aside while starting, but the JVM needs its own handler. */
    sigaction(SIGFPE, NULL, &javaHandler);
    pthread_mutex_lock(&interpretersLock);
    if (!perlStarted) {
        /* XS modules are not linked against libperl: make its symbols global for them. */
        if (dladdr((void *) perl_alloc, &library) && library.dli_fname != NULL) {
            dlopen(library.dli_fname, RTLD_NOW | RTLD_NOLOAD | RTLD_GLOBAL);
        }
        PERL_SYS_INIT3(&argc, &argv, &environment);
        perlStarted = 1;
    }
    pthread_mutex_unlock(&interpretersLock);

    my_perl = perl_alloc();
    PERL_SET_CONTEXT(my_perl);
    perl_construct(my_perl);
    PL_exit_flags |= PERL_EXIT_DESTRUCT_END;
    failed = perl_parse(my_perl, xs_init, 3, arguments, NULL) != 0 || perl_run(my_perl) != 0;
    sigaction(SIGFPE, &javaHandler, NULL);
    if (failed) {
        perl_destruct(my_perl);
        perl_free(my_perl);
        throwException(env, "The Perl interpreter could not be started");
        return;
    }

    entry = (Entry *) malloc(sizeof(Entry));
    entry->id = interpreterId;
    entry->perl = my_perl;
    pthread_mutex_lock(&interpretersLock);
    entry->next = interpreters;
    interpreters = entry;
    pthread_mutex_unlock(&interpretersLock);
}

/**
 * Destructs and frees the interpreter of interpreterId.
 */
JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_deallocate(JNIEnv *env, jobject self,
    jint interpreterId)
{
    PerlInterpreter *my_perl = findInterpreter(env, interpreterId, 1);

    if (my_perl != NULL) {
        PERL_SET_CONTEXT(my_perl);
        perl_destruct(my_perl);
        perl_free(my_perl);
    }
}

JNIEXPORT jstring JNICALL Java_jni_eperl_PerlInterpreter_call__ILjava_lang_String_2(
    JNIEnv *env, jobject self, jint interpreterId, jstring subroutine)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *result;
    jstring value;

    if (my_perl == NULL) {
        return NULL;
    }
    result = callScalar(env, aTHX_ subroutine, NULL, NULL);
    value = newJavaString(env, aTHX_ result);
    SvREFCNT_dec(result);
    return value;
}

JNIEXPORT jstring JNICALL Java_jni_eperl_PerlInterpreter_call__ILjava_lang_String_2Ljava_lang_String_2(
    JNIEnv *env, jobject self, jint interpreterId, jstring subroutine, jstring argument)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *result;
    jstring value;

    if (my_perl == NULL) {
        return NULL;
    }
    result = callScalar(env, aTHX_ subroutine, newStringSV(env, aTHX_ argument), NULL);
    value = newJavaString(env, aTHX_ result);
    SvREFCNT_dec(result);
    return value;
}

JNIEXPORT jstring JNICALL Java_jni_eperl_PerlInterpreter_call__ILjava_lang_String_2Ljava_lang_String_2Ljava_lang_String_2(
    JNIEnv *env, jobject self, jint interpreterId, jstring subroutine, jstring argument1,
    jstring argument2)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *result;
    jstring value;

    if (my_perl == NULL) {
        return NULL;
    }
    result = callScalar(env, aTHX_ subroutine, newStringSV(env, aTHX_ argument1),
        newStringSV(env, aTHX_ argument2));
    value = newJavaString(env, aTHX_ result);
    SvREFCNT_dec(result);
    return value;
}

JNIEXPORT jint JNICALL Java_jni_eperl_PerlInterpreter_call__ILjava_lang_String_2II(
    JNIEnv *env, jobject self, jint interpreterId, jstring subroutine, jint argument1,
    jint argument2)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *result;
    jint value = 0;

    if (my_perl == NULL) {
        return 0;
    }
    result = callScalar(env, aTHX_ subroutine, newSViv(argument1), newSViv(argument2));
    if (result != NULL) {
        value = (jint) SvIV(result);
        SvREFCNT_dec(result);
    }
    return value;
}

JNIEXPORT jdouble JNICALL Java_jni_eperl_PerlInterpreter_call__ILjava_lang_String_2DD(
    JNIEnv *env, jobject self, jint interpreterId, jstring subroutine, jdouble argument1,
    jdouble argument2)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *result;
    jdouble value = 0;

    if (my_perl == NULL) {
        return 0;
    }
    result = callScalar(env, aTHX_ subroutine, newSVnv(argument1), newSVnv(argument2));
    if (result != NULL) {
        value = SvNV(result);
        SvREFCNT_dec(result);
    }
    return value;
}

/**
 * Sets @arrayVariable to the input, calls subroutine with it in list context, and adds what it
 * returns to outputArray.
 */
JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_call__ILjava_lang_String_2Ljava_lang_String_2ILjni_eperl_StringArray_2Ljni_eperl_StringArray_2(
    JNIEnv *env, jobject self, jint interpreterId, jstring subroutine, jstring arrayVariable,
    jint arraySize, jobject inputArray, jobject outputArray)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    const char *name;
    AV *array;
    AV *results;

    if (my_perl == NULL) {
        return;
    }
    name = (*env)->GetStringUTFChars(env, arrayVariable, NULL);
    array = get_av(name, GV_ADD);
    (*env)->ReleaseStringUTFChars(env, arrayVariable, name);
    fillArray(env, aTHX_ array, inputArray, arraySize);
    results = callSubroutine(env, aTHX_ subroutine, G_LIST, array);
    if (results != NULL) {
        addElements(env, aTHX_ results, outputArray);
        SvREFCNT_dec((SV *) results);
    }
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_callVoid(JNIEnv *env, jobject self,
    jint interpreterId, jstring subroutine)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    AV *arguments;

    if (my_perl == NULL) {
        return;
    }
    arguments = newAV();
    SvREFCNT_dec((SV *) callSubroutine(env, aTHX_ subroutine, G_VOID, arguments));
    SvREFCNT_dec((SV *) arguments);
}

/**
 * Evaluates the block; a die throws InterpreterException with Perl's $@.
 */
JNIEXPORT jboolean JNICALL Java_jni_eperl_PerlInterpreter_eval(JNIEnv *env, jobject self,
    jint interpreterId, jstring statementBlock, jint charCount)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);

    if (my_perl == NULL) {
        return JNI_FALSE;
    }
    ENTER;
    SAVETMPS;
    eval_sv(sv_2mortal(newStringSV(env, aTHX_ statementBlock)), G_VOID | G_DISCARD);
    FREETMPS;
    LEAVE;
    return perlFailed(env, aTHX) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setFloat(JNIEnv *env, jobject self,
    jint interpreterId, jstring scalarVariable, jdouble scalarValue)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *scalar = my_perl == NULL ? NULL : findVariable(env, aTHX_ scalarVariable, '$');

    if (scalar != NULL) {
        sv_setnv_mg(scalar, scalarValue);
    }
}

JNIEXPORT jdouble JNICALL Java_jni_eperl_PerlInterpreter_getFloat(JNIEnv *env, jobject self,
    jint interpreterId, jstring scalarVariable)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *scalar = my_perl == NULL ? NULL : findVariable(env, aTHX_ scalarVariable, '$');

    return scalar == NULL ? 0 : (jdouble) SvNV(scalar);
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setInteger(JNIEnv *env, jobject self,
    jint interpreterId, jstring scalarVariable, jint scalarValue)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *scalar = my_perl == NULL ? NULL : findVariable(env, aTHX_ scalarVariable, '$');

    if (scalar != NULL) {
        sv_setiv_mg(scalar, scalarValue);
    }
}

JNIEXPORT jint JNICALL Java_jni_eperl_PerlInterpreter_getInteger(JNIEnv *env, jobject self,
    jint interpreterId, jstring scalarVariable)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *scalar = my_perl == NULL ? NULL : findVariable(env, aTHX_ scalarVariable, '$');

    return scalar == NULL ? 0 : (jint) SvIV(scalar);
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setString(JNIEnv *env, jobject self,
    jint interpreterId, jstring scalarVariable, jstring scalarValue)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *scalar = my_perl == NULL ? NULL : findVariable(env, aTHX_ scalarVariable, '$');
    SV *value;

    if (scalar != NULL) {
        value = newStringSV(env, aTHX_ scalarValue);
        sv_setsv_mg(scalar, value);
        SvREFCNT_dec(value);
    }
}

JNIEXPORT jstring JNICALL Java_jni_eperl_PerlInterpreter_getString(JNIEnv *env, jobject self,
    jint interpreterId, jstring scalarVariable)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    SV *scalar = my_perl == NULL ? NULL : findVariable(env, aTHX_ scalarVariable, '$');

    return scalar == NULL ? NULL : newJavaString(env, aTHX_ scalar);
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setStringArray(JNIEnv *env, jobject self,
    jint interpreterId, jstring perlArray, jobject stringArray, jint count)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    AV *array = my_perl == NULL ? NULL : findVariable(env, aTHX_ perlArray, '@');

    if (array != NULL) {
        fillArray(env, aTHX_ array, stringArray, count);
    }
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_retrieveStringArray(JNIEnv *env,
    jobject self, jint interpreterId, jstring perlArray, jobject stringArray)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    AV *array = my_perl == NULL ? NULL : findVariable(env, aTHX_ perlArray, '@');

    if (array != NULL) {
        addElements(env, aTHX_ array, stringArray);
    }
}

/**
 * Sets %perlHash to the keys and values of the Java StringHash.
 */
JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_setStringHash(JNIEnv *env, jobject self,
    jint interpreterId, jstring perlHash, jobject stringHash)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    HV *hash = my_perl == NULL ? NULL : findVariable(env, aTHX_ perlHash, '%');
    jclass hashClass;
    jclass iteratorClass;
    jobject iterator;
    jmethodID hasNext;
    jmethodID next;
    jmethodID get;
    jstring key;
    jstring value;
    SV *keySV;

    if (hash == NULL) {
        return;
    }
    hashClass = (*env)->GetObjectClass(env, stringHash);
    iteratorClass = (*env)->FindClass(env, "java/util/Iterator");
    hasNext = (*env)->GetMethodID(env, iteratorClass, "hasNext", "()Z");
    next = (*env)->GetMethodID(env, iteratorClass, "next", "()Ljava/lang/Object;");
    get = (*env)->GetMethodID(env, hashClass, "get", "(Ljava/lang/String;)Ljava/lang/String;");
    iterator = (*env)->CallObjectMethod(env, stringHash,
        (*env)->GetMethodID(env, hashClass, "iterator", "()Ljava/util/Iterator;"));

    hv_clear(hash);
    while (!(*env)->ExceptionCheck(env)
        && (*env)->CallBooleanMethod(env, iterator, hasNext)) {
        key = (*env)->CallObjectMethod(env, iterator, next);
        value = (*env)->CallObjectMethod(env, stringHash, get, key);
        keySV = newStringSV(env, aTHX_ key);
        hv_store_ent(hash, keySV, newStringSV(env, aTHX_ value), 0);
        SvREFCNT_dec(keySV);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
}

/**
 * Puts each key and value of %perlHash into the Java StringHash.
 */
JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_retrieveStringHash(JNIEnv *env,
    jobject self, jint interpreterId, jstring perlHash, jobject stringHash)
{
    PerlInterpreter *my_perl = selectInterpreter(env, interpreterId);
    HV *hash = my_perl == NULL ? NULL : findVariable(env, aTHX_ perlHash, '%');
    jmethodID put;
    HE *entry;
    jstring key;
    jstring value;

    if (hash == NULL) {
        return;
    }
    put = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stringHash), "put",
        "(Ljava/lang/String;Ljava/lang/String;)V");
    ENTER;
    SAVETMPS;
    hv_iterinit(hash);
    while (!(*env)->ExceptionCheck(env) && (entry = hv_iternext(hash)) != NULL) {
        key = newJavaString(env, aTHX_ hv_iterkeysv(entry));
        value = newJavaString(env, aTHX_ hv_iterval(hash, entry));
        (*env)->CallVoidMethod(env, stringHash, put, key, value);
        (*env)->DeleteLocalRef(env, key);
        (*env)->DeleteLocalRef(env, value);
    }
    FREETMPS;
    LEAVE;
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_clearOutputBuffers(JNIEnv *env,
    jobject self, jint interpreterId)
{
    evalOutputHelper(env, interpreterId, "eperl::clear()");
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_redirectOutputStreams(JNIEnv *env,
    jobject self, jint interpreterId)
{
    evalOutputHelper(env, interpreterId, "eperl::redirect()");
}

JNIEXPORT void JNICALL Java_jni_eperl_PerlInterpreter_restoreOutputStreams(JNIEnv *env,
    jobject self, jint interpreterId)
{
    evalOutputHelper(env, interpreterId, "eperl::restore()");
}

JNIEXPORT jstring JNICALL Java_jni_eperl_PerlInterpreter_readStdoutBuffer(JNIEnv *env,
    jobject self, jint interpreterId)
{
    return evalOutputHelper(env, interpreterId, "eperl::stdout()");
}

JNIEXPORT jstring JNICALL Java_jni_eperl_PerlInterpreter_readStderrBuffer(JNIEnv *env,
    jobject self, jint interpreterId)
{
    return evalOutputHelper(env, interpreterId, "eperl::stderr()");
}
