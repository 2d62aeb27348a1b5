/*
 * Stand-in for the SDK's native core library (libNCore): the declarations that libNCore and the
 * surveillance stand-in (libNSurveillance) share. Objects are reference-counted C structs that
 * start with NObject; type objects are static.
 */
#ifndef NCORE_H
#define NCORE_H

#include <stddef.h>
#include <stdint.h>

// ===========================================================
// Results
// ===========================================================

typedef int32_t NResult;
typedef int32_t NBool;

#define N_OK 0
#define N_E_FAILED (-1)
#define N_E_ARGUMENT_NULL (-2)
#define N_E_ARGUMENT (-3)
#define N_E_INDEX_OUT_OF_RANGE (-4)
#define N_E_INVALID_OPERATION (-5)
#define N_E_FILE_NOT_FOUND (-6)
#define N_E_FORMAT (-7)

/* Records the calling thread's last error and returns code. */
NResult n_error(NResult code, const char *format, ...);

// ===========================================================
// Objects
// ===========================================================

typedef struct NObject NObject;

/* Property types, as the Java side codes them. */
enum { N_BOOL = 1, N_BYTE, N_INT, N_FLOAT, N_DOUBLE };

typedef struct {
	const char *name;
	int type;
	size_t offset;
} NPropertyDef;

struct NObject {
	NObject *type;
	int refs; /* -1 for a static object */
	NObject *owner; /* not referenced, but by event details */
	void (*destroy)(NObject *object);
	const NPropertyDef *properties; /* ends with a NULL name */
};

extern NObject NTypeType;

/* A static type object and its TypeOf function. */
#define N_TYPE(name) \
	NObject name##Type = { &NTypeType, -1, NULL, NULL, NULL }; \
	NResult name##TypeOf(NObject **rhValue) { *rhValue = &name##Type; return N_OK; }

/* A function that reads a field of the object's struct into *rValue, and one that writes it. */
#define N_GETTER(function, structType, type, field) \
	NResult function(NObject *h, type *rValue) { *rValue = ((structType *) h)->field; return N_OK; }
#define N_SETTER(function, structType, type, field) \
	NResult function(NObject *h, type value) { ((structType *) h)->field = value; return N_OK; }

/* A new object with one reference; size is that of its struct, which starts with NObject. */
void *n_new(NObject *type, size_t size, void (*destroy)(NObject *object));
NObject *n_ref(NObject *object);
void n_unref(NObject *object);
/* Replaces *field by value, keeping a reference to it. */
void n_set(NObject **field, NObject *value);
/* Hands the caller a new reference to value (NULL allowed). */
NResult n_out(NObject **rhValue, NObject *value);
char *n_strdup(const char *value);
const NPropertyDef *n_find_property(NObject *object, const char *name);

/* One lock, recursive, for every collection and playback. */
void n_lock(void);
void n_unlock(void);

// ===========================================================
// Arrays and object lists
// ===========================================================

typedef struct {
	char *data;
	int count, capacity;
	size_t size;
} NArray;

void n_array_init(NArray *array, size_t size);
void *n_array_at(NArray *array, int index);
/* -4 unless 0 <= index < count (or <= count, with end). */
NResult n_array_check(NArray *array, int index, int end);
NResult n_array_insert(NArray *array, int index, const void *value);
void n_array_remove(NArray *array, int index);
/* A malloc'ed copy of the elements, freed by the caller with NFree. */
NResult n_array_get_all(NArray *array, void **rarValues, int *rCount);

/* Lists of objects: each held with a reference, and owned by owner when it is not NULL. */
NObject *n_list_at(NArray *list, int index);
NResult n_list_insert(NArray *list, int index, NObject *value, NObject *owner);
NResult n_list_set(NArray *list, int index, NObject *value, NObject *owner);
NResult n_list_remove_at(NArray *list, int index, NObject *owner);
void n_list_clear(NArray *list, NObject *owner);
/* Clears the list and frees its memory. */
void n_list_free(NArray *list, NObject *owner);
NResult n_list_get(NArray *list, int index, NObject **rhValue);
/* An array of new references, freed by the caller with NFree. */
NResult n_list_get_all(NArray *list, NObject ***rarhValues, int *rCount);

// ===========================================================
// Callbacks
// ===========================================================

typedef struct {
	NObject base;
	void *function;
	void *param;
} NCallback;

typedef int (*NStateChangedFunction)(NObject *object, void *param);

NResult n_callbacks_add(NArray *callbacks, NObject *hCallback);
/* Removes the registration with the same function and parameter; -3 when there is none. */
NResult n_callbacks_remove(NArray *callbacks, NObject *hCallback);
/* Calls every state-changed callback of the list with object. */
void n_callbacks_state_changed(NArray *callbacks, NObject *object);

// ===========================================================
// Core objects that the surveillance stand-in makes
// ===========================================================

extern NObject NModuleType, NImageType, NFaceType, NLAttributesType, NLTemplateType, NMediaFormatType, NMediaReaderType, NCameraType, NBufferType;

/* A buffer, template or other named byte string. */
typedef struct {
	NObject base;
	char *name;
	int size;
	unsigned char *data;
} NBlob;

/* A media reader or camera: a scene file. */
typedef struct {
	NObject base;
	char *fileName;
} NSceneSource;

typedef struct {
	NObject base;
	int width, height;
	double frameRate;
} NSize;

NBlob *n_blob_new(NObject *type, const char *name, const void *data, int size);
/* An image or media format of the given size. */
NSize *n_size_new(NObject *type, int width, int height, double frameRate);
NObject *n_device_manager_new(void);

// ===========================================================
// Scene files
// ===========================================================

/* kind is the tracking type bit: 1 face, 4 person, 16 vehicle. */
typedef struct {
	int kind, id, x, y, width, height, confidence;
	char *templateText;
} NSceneSubject;

typedef struct {
	int width, height;
	double frameRate;
	NArray frames; /* of NArray of NSceneSubject */
} NScene;

NResult n_scene_read(const char *fileName, NScene *scene);
void n_scene_free(NScene *scene);
const char *n_scene_kind_name(int kind);

#endif
