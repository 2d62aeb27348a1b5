/*
 * Stand-in for the SDK's native core library (libNCore): objects and references, type objects,
 * strings, errors with the per-thread last error, properties, callbacks, buffers, media readers,
 * cameras and their device manager, and the plain image, face, attributes, template and format
 * objects that the surveillance stand-in makes.
 */
#define _GNU_SOURCE
#include "ncore.h"

#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

// ===========================================================
// Objects and types
// ===========================================================

NObject NTypeType = { &NTypeType, -1, NULL, NULL, NULL };

NResult NTypeTypeOf(NObject **rhValue)
{
	*rhValue = &NTypeType;
	return N_OK;
}

N_TYPE(NModule)
N_TYPE(NImage)
N_TYPE(NFace)
N_TYPE(NLAttributes)
N_TYPE(NLTemplate)
N_TYPE(NMediaFormat)
N_TYPE(NMediaReader)
N_TYPE(NCamera)
N_TYPE(NDeviceManager)
N_TYPE(NBiometricEngine)
N_TYPE(NBuffer)
N_TYPE(NError)
N_TYPE(NCallback)

static pthread_mutex_t lock = PTHREAD_RECURSIVE_MUTEX_INITIALIZER_NP;

void n_lock(void)
{
	pthread_mutex_lock(&lock);
}

void n_unlock(void)
{
	pthread_mutex_unlock(&lock);
}

void *n_new(NObject *type, size_t size, void (*destroy)(NObject *object))
{
	NObject *object = calloc(1, size);
	object->type = type;
	object->refs = 1;
	object->destroy = destroy;
	return object;
}

NObject *n_ref(NObject *object)
{
	if (object && object->refs >= 0) {
		__atomic_add_fetch(&object->refs, 1, __ATOMIC_SEQ_CST);
	}
	return object;
}

void n_unref(NObject *object)
{
	if (object && object->refs > 0 && __atomic_sub_fetch(&object->refs, 1, __ATOMIC_SEQ_CST) == 0) {
		if (object->destroy) {
			object->destroy(object);
		}
		free(object);
	}
}

void n_set(NObject **field, NObject *value)
{
	NObject *old = *field;
	*field = n_ref(value);
	n_unref(old);
}

NResult n_out(NObject **rhValue, NObject *value)
{
	*rhValue = n_ref(value);
	return N_OK;
}

char *n_strdup(const char *value)
{
	return value ? strdup(value) : NULL;
}

NResult NObjectRef(NObject *object)
{
	n_ref(object);
	return N_OK;
}

NResult NObjectUnref(NObject *object)
{
	n_unref(object);
	return N_OK;
}

NResult NObjectGetType(NObject *object, NObject **rhValue)
{
	*rhValue = object->type;
	return N_OK;
}

NResult NObjectGetOwner(NObject *object, NObject **rhValue)
{
	n_lock();
	n_out(rhValue, object->owner);
	n_unlock();
	return N_OK;
}

void NFree(void *p)
{
	free(p);
}

// ===========================================================
// Errors
// ===========================================================

typedef struct {
	NObject base;
	NResult code;
	char *message;
} NErrorObject;

static __thread NObject *lastError;

static void error_destroy(NObject *object)
{
	free(((NErrorObject *) object)->message);
}

static NResult set_last_error(NResult code, char *message)
{
	NErrorObject *error = n_new(&NErrorType, sizeof(NErrorObject), error_destroy);
	error->code = code;
	error->message = message;
	n_unref(lastError);
	lastError = &error->base;
	return code;
}

NResult n_error(NResult code, const char *format, ...)
{
	char *message;
	va_list args;
	va_start(args, format);
	if (vasprintf(&message, format, args) < 0) {
		message = NULL;
	}
	va_end(args);
	return set_last_error(code, message);
}

NResult NErrorGetLast(NObject **rhValue)
{
	return n_out(rhValue, lastError);
}

NResult NErrorSetLastN(NResult code, const char *message)
{
	set_last_error(code, n_strdup(message));
	return N_OK;
}

N_GETTER(NErrorGetCode, NErrorObject, int, code)

NResult NErrorGetMessageN(NObject *hError, char **rhValue)
{
	*rhValue = n_strdup(((NErrorObject *) hError)->message);
	return N_OK;
}

// ===========================================================
// Properties
// ===========================================================

static const size_t propertySizes[] = { 0, sizeof(NBool), 1, sizeof(int), sizeof(float), sizeof(double) };

const NPropertyDef *n_find_property(NObject *object, const char *name)
{
	for (const NPropertyDef *p = object->properties; p && p->name; p++) {
		if (name && !strcmp(p->name, name)) {
			return p;
		}
	}
	return NULL;
}

static NResult property(NObject *object, const char *name, int type, void *value, NBool set)
{
	const NPropertyDef *p = n_find_property(object, name);
	if (!p) {
		return n_error(N_E_ARGUMENT, "unknown property: %s", name);
	}
	if (p->type != type) {
		return n_error(N_E_ARGUMENT, "property %s is not of type %d", name, type);
	}
	n_lock();
	if (set) {
		memcpy((char *) object + p->offset, value, propertySizes[type]);
	} else {
		memcpy(value, (char *) object + p->offset, propertySizes[type]);
	}
	n_unlock();
	return N_OK;
}

NResult NObjectGetPropertyN(NObject *object, const char *name, int type, void *value)
{
	return property(object, name, type, value, 0);
}

NResult NObjectSetPropertyN(NObject *object, const char *name, int type, void *value)
{
	return property(object, name, type, value, 1);
}

// ===========================================================
// Arrays and object lists
// ===========================================================

void n_array_init(NArray *array, size_t size)
{
	memset(array, 0, sizeof(NArray));
	array->size = size;
}

void *n_array_at(NArray *array, int index)
{
	return array->data + (size_t) index * array->size;
}

NResult n_array_check(NArray *array, int index, int end)
{
	if (index < 0 || index > array->count - (end ? 0 : 1)) {
		return n_error(N_E_INDEX_OUT_OF_RANGE, "index %d is out of range 0..%d", index, array->count - (end ? 0 : 1));
	}
	return N_OK;
}

NResult n_array_insert(NArray *array, int index, const void *value)
{
	NResult result = n_array_check(array, index, 1);
	if (result < 0) {
		return result;
	}
	if (array->count == array->capacity) {
		array->capacity = array->capacity ? array->capacity * 2 : 4;
		array->data = realloc(array->data, array->capacity * array->size);
	}
	memmove(n_array_at(array, index + 1), n_array_at(array, index), (array->count - index) * array->size);
	memcpy(n_array_at(array, index), value, array->size);
	array->count++;
	return index;
}

void n_array_remove(NArray *array, int index)
{
	memmove(n_array_at(array, index), n_array_at(array, index + 1), (array->count - index - 1) * array->size);
	array->count--;
}

NResult n_array_get_all(NArray *array, void **rarValues, int *rCount)
{
	*rarValues = malloc(array->count * array->size + 1);
	memcpy(*rarValues, array->data, array->count * array->size);
	*rCount = array->count;
	return N_OK;
}

NObject *n_list_at(NArray *list, int index)
{
	return *(NObject **) n_array_at(list, index);
}

NResult n_list_insert(NArray *list, int index, NObject *value, NObject *owner)
{
	n_lock();
	NResult result = n_array_insert(list, index, &value);
	if (result >= 0) {
		n_ref(value);
		if (owner) {
			value->owner = owner;
		}
	}
	n_unlock();
	return result;
}

NResult n_list_set(NArray *list, int index, NObject *value, NObject *owner)
{
	n_lock();
	NResult result = n_array_check(list, index, 0);
	if (result >= 0) {
		NObject **item = n_array_at(list, index);
		if (owner) {
			(*item)->owner = NULL;
			value->owner = owner;
		}
		n_set(item, value);
	}
	n_unlock();
	return result;
}

NResult n_list_remove_at(NArray *list, int index, NObject *owner)
{
	n_lock();
	NResult result = n_array_check(list, index, 0);
	if (result >= 0) {
		NObject *value = n_list_at(list, index);
		n_array_remove(list, index);
		if (owner) {
			value->owner = NULL;
		}
		n_unref(value);
	}
	n_unlock();
	return result;
}

void n_list_clear(NArray *list, NObject *owner)
{
	n_lock();
	while (list->count > 0) {
		n_list_remove_at(list, list->count - 1, owner);
	}
	n_unlock();
}

void n_list_free(NArray *list, NObject *owner)
{
	n_list_clear(list, owner);
	free(list->data);
}

NResult n_list_get(NArray *list, int index, NObject **rhValue)
{
	n_lock();
	NResult result = n_array_check(list, index, 0);
	if (result >= 0) {
		n_out(rhValue, n_list_at(list, index));
	}
	n_unlock();
	return result;
}

NResult n_list_get_all(NArray *list, NObject ***rarhValues, int *rCount)
{
	n_lock();
	n_array_get_all(list, (void **) rarhValues, rCount);
	for (int i = 0; i < *rCount; i++) {
		n_ref((*rarhValues)[i]);
	}
	n_unlock();
	return N_OK;
}

// ===========================================================
// Callbacks
// ===========================================================

NResult NCallbackCreate(void *function, void *param, NObject **rhValue)
{
	NCallback *callback = n_new(&NCallbackType, sizeof(NCallback), NULL);
	callback->function = function;
	callback->param = param;
	*rhValue = &callback->base;
	return N_OK;
}

NResult n_callbacks_add(NArray *callbacks, NObject *hCallback)
{
	NResult result = n_list_insert(callbacks, callbacks->count, hCallback, NULL);
	return result < 0 ? result : N_OK;
}

NResult n_callbacks_remove(NArray *callbacks, NObject *hCallback)
{
	NCallback *callback = (NCallback *) hCallback;
	n_lock();
	for (int i = 0; i < callbacks->count; i++) {
		NCallback *item = (NCallback *) n_list_at(callbacks, i);
		if (item->function == callback->function && item->param == callback->param) {
			n_list_remove_at(callbacks, i, NULL);
			n_unlock();
			return N_OK;
		}
	}
	n_unlock();
	return n_error(N_E_ARGUMENT, "the callback is not registered");
}

void n_callbacks_state_changed(NArray *callbacks, NObject *object)
{
	NCallback **items;
	int count;
	n_list_get_all(callbacks, (NObject ***) &items, &count);
	for (int i = 0; i < count; i++) {
		((NStateChangedFunction) items[i]->function)(object, items[i]->param);
		n_unref(&items[i]->base);
	}
	free(items);
}

// ===========================================================
// Buffers, images, formats and templates
// ===========================================================

static void blob_destroy(NObject *object)
{
	NBlob *blob = (NBlob *) object;
	free(blob->name);
	free(blob->data);
}

NBlob *n_blob_new(NObject *type, const char *name, const void *data, int size)
{
	NBlob *blob = n_new(type, sizeof(NBlob), blob_destroy);
	blob->name = n_strdup(name);
	blob->size = size;
	blob->data = malloc(size + 1);
	memcpy(blob->data, data, size);
	return blob;
}

NResult NBufferCreateFromBytes(const void *data, int size, NObject **rhValue)
{
	*rhValue = &n_blob_new(&NBufferType, NULL, data, size)->base;
	return N_OK;
}

NSize *n_size_new(NObject *type, int width, int height, double frameRate)
{
	NSize *size = n_new(type, sizeof(NSize), NULL);
	size->width = width;
	size->height = height;
	size->frameRate = frameRate;
	return size;
}

// ===========================================================
// Media readers, cameras and the device manager
// ===========================================================

static void scene_source_destroy(NObject *object)
{
	free(((NSceneSource *) object)->fileName);
}

static NSceneSource *scene_source_new(NObject *type, const char *fileName)
{
	NSceneSource *source = n_new(type, sizeof(NSceneSource), scene_source_destroy);
	source->fileName = n_strdup(fileName);
	return source;
}

NResult NMediaReaderCreateFromFileN(const char *fileName, NObject **rhValue)
{
	if (!fileName) {
		return n_error(N_E_ARGUMENT_NULL, "fileName");
	}
	*rhValue = &scene_source_new(&NMediaReaderType, fileName)->base;
	return N_OK;
}

typedef struct {
	NObject base;
	NArray devices;
} NDeviceManager;

static void device_manager_destroy(NObject *object)
{
	n_list_free(&((NDeviceManager *) object)->devices, object);
}

/* One camera per scene file named in NSURVEILLANCE_CAMERAS, separated by ':'; none when it is unset. */
NObject *n_device_manager_new(void)
{
	NDeviceManager *manager = n_new(&NDeviceManagerType, sizeof(NDeviceManager), device_manager_destroy);
	n_array_init(&manager->devices, sizeof(NObject *));
	const char *list = getenv("NSURVEILLANCE_CAMERAS");
	char *files = strdup(list ? list : ""), *state = NULL;
	for (char *file = strtok_r(files, ":", &state); file; file = strtok_r(NULL, ":", &state)) {
		NObject *camera = &scene_source_new(&NCameraType, file)->base;
		n_list_insert(&manager->devices, manager->devices.count, camera, &manager->base);
		n_unref(camera);
	}
	free(files);
	return &manager->base;
}

NResult NDeviceManagerGetDevices(NObject *hManager, NObject ***rarhValues, int *rCount)
{
	return n_list_get_all(&((NDeviceManager *) hManager)->devices, rarhValues, rCount);
}
