package com.pelnenor.surveillance;

import com.pelnenor.biometrics.NBiometricEngine;
import com.pelnenor.biometrics.NTemplateSize;
import com.pelnenor.devices.NDeviceManager;
import com.pelnenor.event.ChangeListener;
import com.pelnenor.io.NBuffer;
import com.pelnenor.jna.HNCallback;
import com.pelnenor.jna.HNObject;
import com.pelnenor.jna.HNString;
import com.pelnenor.jna.NCallback;
import com.pelnenor.jna.NObjectArray;
import com.pelnenor.jna.NStringWrapper;
import com.pelnenor.jna.StringArray;
import com.pelnenor.jna.ptr.BooleanByReference;
import com.pelnenor.jna.ptr.HNObjectByReference;
import com.pelnenor.lang.NCore;
import com.pelnenor.lang.NModule;
import com.pelnenor.lang.NObject;
import com.pelnenor.lang.NResult;
import com.pelnenor.lang.NType;
import com.pelnenor.lang.NTypeMap;
import com.pelnenor.lang.NTypes;
import com.pelnenor.util.NObjectCollection;
import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.PointerByReference;

public final class NSurveillance extends NObject {
  
  /**
   * The collection for the source of a surveillance session.
   */
  public static final class SourceCollection extends NObjectCollection<NSurveillanceSource> {
    
    private static final class ObjectToCollection implements NTypes.TargetTransform {

      @Override
      public Object transform(NObject target) {
        // This maps an owner back to its collection, so collection-changed callbacks can reach
        // this instance.
        return ((NSurveillance) target).getSources();
      }
    }
    
    SourceCollection(NSurveillance owner) {
      super(NSurveillanceSource.class, owner);
    }

    protected int getNative(HNObject handle, int index, HNObjectByReference rhValue) {
      return NSurveillanceGetSource(handle, index, rhValue);
    }

    protected int getAllNative(HNObject handle, NObjectArray<NSurveillanceSource> values, int valuesLength) {
      // Bulk reads go through getAllOutNative instead, as supportsGetAllOut reports.
      throw new UnsupportedOperationException();
    }
    
    protected int getAllOutNative(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount) {
      return NSurveillanceGetSources(handle, rarhValues, rValueCount);
    }

    protected int setNative(HNObject handle, int index, HNObject hValue) {
      throw new UnsupportedOperationException();
    }

    /**
     * New sources can only be appended. The native side reports the resulting index.
     */
    protected int addWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
      return NSurveillanceAddSource(handle, hValue, rIndex);
    }

    protected int addNative(HNObject handle, int index, HNObject hValue) {
      throw new UnsupportedOperationException();
    }

    protected int removeWithOutIndexNative(HNObject handle, HNObject hValue, IntByReference rIndex) {
      throw new UnsupportedOperationException();
    }

    protected int sizeNative(HNObject handle, IntByReference rValue) {
      return NSurveillanceGetSourceCount(handle, rValue);
    }

    protected int getCapacityNative(HNObject handle, IntByReference rValue) {
      throw new UnsupportedOperationException();
    }

    protected int setCapacityNative(HNObject handle, int value) {
      throw new UnsupportedOperationException();
    }

    protected int removeNative(HNObject handle, int index) {
      return NSurveillanceRemoveSourceAt(handle, index);
    }

    protected int removeRangeNative(HNObject handle, int index, int count) {
      throw new UnsupportedOperationException();
    }

    protected int clearNative(HNObject handle) {
      return NSurveillanceClearSources(handle);
    }
    
    protected int addCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
    	return NSurveillanceAddSourceCollectionChanged(hObject, hCallback);
    }
    
    protected int removeCollectionChangedNative(HNObject hObject, HNCallback hCallback) {
    	return NSurveillanceRemoveSourceCollectionChanged(hObject, hCallback);
    }

    protected NTypes.TargetTransform getObjectToCollection() {
      return new ObjectToCollection();
    }

    /**
     * This tells the base collection to use addWithOutIndexNative, since indexed insert is
     * unsupported.
     */
    @Override
    protected boolean supportsAddWithOutIndex() {
      return true;
    }
    
    @Override
    protected boolean supportsGetAllOut() {
      return true;
    }
    
    @Override
    protected boolean supportsCollectionChanged() {
    	return true;
    }
  }
  
  private static interface NSurveillanceEventCallback extends NCallback {
    /**
     * arhEventDetails points to detailCount native handles that are owned by the caller of the
     * callback.
     */
    int invoke(HNObject hSurveillance, int eventType, Pointer arhEventDetails, int detailCount, Pointer param);
  }
  
  /**
   * One shared bridge serves every surveillance listener. The listener and target are recovered
   * per call from the callback parameter, so no per-listener native callback is kept alive by this
   * class.
   */
  private static final NSurveillanceEventCallback EVENT_CALLBACK = new NSurveillanceEventCallback() {

    @Override
    public int invoke(HNObject hSurveillance, int eventType, Pointer arhEventDetails, int detailCount, Pointer pParam) {
      // Nothing may be thrown back into native code. Any Throwable is turned into an error code by
      // NResult.setLastError, and 0 signals success.
      try {
        NTypes.CallbackParam p = (NTypes.CallbackParam) NTypes.getObjectFromPointer(pParam);
        NObjectArray<NSurveillanceEventDetails> eventDetails = new NObjectArray<NSurveillanceEventDetails>(NSurveillanceEventDetails.class, arhEventDetails, detailCount, false, false, false);
        try {
          NSurveillanceEvent event = new NSurveillanceEvent(p.<NSurveillance>getTarget(hSurveillance, NSurveillance.class),
              NSurveillanceEventType.get(eventType), eventDetails.getObjectArray());
          ((NSurveillanceListener) p.getListener()).eventOccured(event);
        } finally {
          // This runs even if the listener throws, so the wrapper is released on every path before
          // the error code is returned.
          eventDetails.dispose();
        }
        return 0;
      } catch (Throwable t) {
        return NResult.setLastError(t);
      }
    }
  };

  public static final NativeLibrary NATIVE_LIBRARY;
  public static final String DLL_NAME = "NSurveillance";

  static {
    try {
      NATIVE_LIBRARY = NativeLibrary.getInstance(DLL_NAME, NTypes.API_OPTIONS);
      Native.register(NSurveillance.class, NATIVE_LIBRARY);
      NTypeMap.add(new NCore.NativeTypeOf() {

        public int typeOf(HNObjectByReference rhValue) {
          return NSurveillanceTypeOf(rhValue);
        }
      }, NSurveillance.class, new FromHandle() {

        public NObject fromHandle(HNObject handle) {
          return new NSurveillance(handle, false);
        }
      }, NSurveillanceEventDetails.class, NSurveillanceZone.class, NSurveillanceSource.class, NSurveillanceEventType.class, NBiometricEngine.class);
      NTypeMap.add(new NCore.NativeTypeOf() {

        public int typeOf(HNObjectByReference rhValue) {
          return NSurveillanceCompositeEventCallbackTypeOf(rhValue);
        }
      }, NSurveillanceListener.class, EVENT_CALLBACK);
    } catch (Throwable th) {
      throw new ExceptionInInitializerError(th);
    }
  }

  private static native int NSurveillanceModuleOf(HNObjectByReference rhValue);
  
  private static native int NSurveillanceCreateFromConfigurationFileN(
      HNString fileName, HNObjectByReference rhValue);
  
  private static native int NSurveillanceEventCallbackTypeOf(HNObjectByReference rhValue);

  private static native int NSurveillanceCompositeEventCallbackTypeOf(HNObjectByReference rhValue);
  
  private static native int NSurveillanceTypeOf(HNObjectByReference rhValue);
  
  private static native int NSurveillanceCreate(HNObjectByReference rhValue);

  private static native int NSurveillanceGetDeviceManager(HNObject handle, HNObjectByReference rhValue);

  private static native int NSurveillanceAddEventEx(HNObject handle, int eventType, HNCallback hCallback);

  private static native int NSurveillanceRemoveEventEx(HNObject handle, int eventType, HNCallback hCallback);
  
  private static native int NSurveillanceAddIsRunningChanged(HNObject handle, HNCallback hCallback);

  private static native int NSurveillanceRemoveIsRunningChanged(HNObject handle, HNCallback hCallback);

  private static native int NSurveillanceStart(HNObject handle);

  private static native int NSurveillanceStop(HNObject handle);
  
  private static native int NSurveillanceIsRunning(HNObject handle, BooleanByReference rBool);
  
  private static native int NSurveillanceAddTemplateN(HNObject handle, HNString templateId, HNObject hTemplate);

  private static native int NSurveillanceRemoveTemplateN(HNObject handle, HNString templateId);

  private static native int NSurveillanceRemoveAllTemplates(HNObject handle);

  private static native int NSurveillanceGetTemplateIdsN(HNObject handle, StringArray templateIds, int count);
  
  private static native int NSurveillanceGetSourceCount(HNObject handle, IntByReference rValue);
  
  private static native int NSurveillanceGetSources(HNObject handle, PointerByReference rarhValues, IntByReference rValueCount);
  
  private static native int NSurveillanceAddSource(HNObject handle, HNObject hValue, IntByReference rIndex);
  
  private static native int NSurveillanceGetSource(HNObject handle, int index, HNObjectByReference rhValue);
  
  private static native int NSurveillanceRemoveSourceAt(HNObject handle, int index);
  
  private static native int NSurveillanceClearSources(HNObject handle);
  
  private static native int NSurveillanceAddSourceCollectionChanged(HNObject handle, HNCallback hCallback);
  
  private static native int NSurveillanceRemoveSourceCollectionChanged(HNObject handle, HNCallback hCallback);
  
  /**
   * This is created once per instance and always returns the same view for the native object.
   */
  private final SourceCollection sources = new SourceCollection(this);

  /**
   * The returned handle is owned by the caller. The public constructor claims it.
   */
  private static HNObject create() {
    HNObjectByReference rhValue = new HNObjectByReference();
    NResult.check(NSurveillanceCreate(rhValue));
    return rhValue.getValue();
  }
  
  private static HNObject create(String fileName) {
    HNObjectByReference rhValue = new HNObjectByReference();
    NStringWrapper name = new NStringWrapper(fileName);
    // The native string is disposed whether or not creation succeeds. The handle is read only
    // after check has passed.
    try {
      NResult.check(NSurveillanceCreateFromConfigurationFileN(name.getHandle(), rhValue));
    } finally {
      name.dispose();
    }
    return rhValue.getValue();    
  }
  
  /**
   * Gets type of surveillance object.
   */
  public static NType nativeTypeOf() {
    HNObjectByReference rhValue = new HNObjectByReference();
    NResult.check(NSurveillanceTypeOf(rhValue));
    HNObject hValue = rhValue.getValue();
    // fromHandle takes ownership of the handle on success. Nulling hValue then makes the finally
    // block skip unref, while a failing conversion still releases the handle.
    try {
      NType value = fromHandle(hValue, true, true, NType.class);
      hValue = null;
      return value;
    } finally {
      unref(hValue);
    }
  }
  
  /**
   * Gets type of surveillance event callback.
   */
  public static NType nSurveillanceCompositeEventCallbackNativeTypeOf() {
    HNObjectByReference rhValue = new HNObjectByReference();
    NResult.check(NSurveillanceCompositeEventCallbackTypeOf(rhValue));
    HNObject hValue = rhValue.getValue();
    // This uses the same ownership handoff as nativeTypeOf. The handle is released only if
    // conversion fails.
    try {
      NType value = fromHandle(hValue, true, true, NType.class);
      hValue = null;
      return value;
    } finally {
      unref(hValue);
    }
  }
  
  /**
   * Gets the module containing this type.
   */
  public static NModule nativeModuleOf() {
    HNObjectByReference rhValue = new HNObjectByReference();
    NResult.check(NSurveillanceModuleOf(rhValue));
    HNObject hValue = rhValue.getValue();
    // This uses the same ownership handoff as nativeTypeOf. The handle is released only if
    // conversion fails.
    try {
      NModule value = fromHandle(hValue, true, true, NModule.class);
      hValue = null;
      return value;
    } finally {
      unref(hValue);
    }
  }
  
  /**
   * Creates new instance of surveillance.
   */
  public NSurveillance() {
    // Passing true makes this wrapper the owner of the newly created native object.
    this(create(), true);
  }
  
  /**
   * Creates new instance of surveillance from configuration file.
   */
  public NSurveillance(String configurationFileName) {
    // A missing or invalid configuration file surfaces as an exception from NResult.check before
    // any wrapper exists.
    this(create(configurationFileName), true);
  }
  
  /**
   * Gets underlying surveillance device manager.
   */
  public NDeviceManager getDeviceManager() {
    HNObjectByReference rhValue = new HNObjectByReference();
    NResult.check(NSurveillanceGetDeviceManager(getHandle(), rhValue));
    HNObject hValue = rhValue.getValue();
    // The handle is released in finally only when fromHandle did not take it over.
    try {
      NDeviceManager value = fromHandle(hValue, NDeviceManager.class);
      hValue = null;
      return value;
    } finally {
      unref(hValue);
    }
  }
  
  /**
   * Adds listener for specified surveillance event.
   *
   * @param eventType specified surveillance event type. Use {@link NSurveillanceEventType#ANY ANY} to listen for all events.
   * @param listener event listener
   */
  public void addListener(NSurveillanceEventType eventType, NSurveillanceListener listener) {
    // The callback handle is freed right after registration. Native code keeps its own reference,
    // so this only drops the Java-side one.
    HNCallback hEventCallback = NTypes.createCallback(EVENT_CALLBACK, this, listener);
    try {
      NResult.check(NSurveillanceAddEventEx(getHandle(), eventType.getValue(), hEventCallback));
    } finally {
      NTypes.free(hEventCallback);
    }
  }

  /**
   * Removes previously added surveillance event listener.
   *
   * @param eventType specified surveillance event type that was used to add listener. Use {@link NSurveillanceEventType#ANY ANY} to remove listener for all events.
   * @param listener listener
   */
  public void removeListener(NSurveillanceEventType eventType, NSurveillanceListener listener) {
    // Removal builds a fresh callback from the same bridge, target and listener. The listener must
    // be passed with the same event type it was added with, or the native lookup will not match
    // it.
    HNCallback hEventCallback = NTypes.createCallback(EVENT_CALLBACK, this, listener);
    try {
      NResult.check(NSurveillanceRemoveEventEx(getHandle(), eventType.getValue(), hEventCallback));
    } finally {
      NTypes.free(hEventCallback);
    }
  }

  /**
   * Starts surveillance session.
   */
  public void start() {
    // Errors from the native start, such as a misconfigured source, are raised as exceptions by
    // NResult.check.
    NResult.check(NSurveillanceStart(getHandle()));
  }

  /**
   * Stops surveillance session.
   */
  public void stop() {
    NResult.check(NSurveillanceStop(getHandle()));
  }

  /**
   * Adds template to surveillance session.
   *
   * @param templateId template identifier
   * @param template   template data buffer
   * @see #removeTemplate
   * @see #removeAllTemplates
   */
  public void addTemplate(String templateId, NBuffer template) {
    // The null check comes first, so no native string wrapper is allocated for a call that cannot
    // proceed.
    if (template == null) {
      throw new NullPointerException("template");
    }
    // The temporary native string lives only for the duration of the add call.
    NStringWrapper wrapper = new NStringWrapper(templateId);
    try {
      NResult.check(NSurveillanceAddTemplateN(getHandle(), wrapper.getHandle(), template.getHandle()));
    } finally {
      wrapper.dispose();
    }
  }

  /**
   * Adds template to surveillance session.
   *
   * @param templateId template identifier
   * @param template   template data buffer
   * @see #removeTemplate
   * @see #removeAllTemplates
   */
  public void addTemplate(String templateId, byte[] template) {
    // This is checked here as well, because the NBuffer constructor would otherwise receive null
    // before the delegated check runs.
    if (template == null) {
      throw new NullPointerException("template");
    }
    // The buffer wraps the bytes only for the delegated add call and is disposed even if that call
    // fails.
    NBuffer b = new NBuffer(template);
    try {
      addTemplate(templateId, b);
    } finally {
      b.dispose();
    }
  }
  
  /**
   * Removes template from surveillance session.
   *
   * @param templateId template identifier to remove
   * @see #addTemplate
   * @see #removeAllTemplates
   */
  public void removeTemplate(String templateId) {
    // The id wrapper is disposed on every path, including when the native remove reports an error.
    NStringWrapper wrapper = new NStringWrapper(templateId);
    try {
      NResult.check(NSurveillanceRemoveTemplateN(getHandle(), wrapper.getHandle()));
    } finally {
      wrapper.dispose();
    }
  }

  /**
   * Removes all templates from surveillance session.
   *
   * @see #addTemplate
   * @see #removeTemplate
   */
  public void removeAllTemplates() {
    NResult.check(NSurveillanceRemoveAllTemplates(getHandle()));
  }

  /**
   * Gets list of template IDs of templates added to surveillance session.
   */
  public String[] getTemplateIds() {
    // This is a two-call protocol. The first call, with a null array and 0, returns only the
    // number of ids. The second call fills an array of exactly that size. If templates are added
    // between the two calls, only the first count ids are returned.
    int count = NResult.check(NSurveillanceGetTemplateIdsN(getHandle(), null, 0));
    StringArray arr = new StringArray(count);
    try {
      NResult.check(NSurveillanceGetTemplateIdsN(getHandle(), arr, count));
      // When no templates are present, count is 0 and an empty array is returned.
      return arr.getStringArray(0, count);
    } finally {
      arr.dispose();
    }
  }
  
  /**
   * Gets a value indicating whether this instance of {@link NSurveillance} is currently running.
   */
  public boolean isRunning() {
    BooleanByReference rBool = new BooleanByReference();
    NResult.check(NSurveillanceIsRunning(getHandle(), rBool));
    return rBool.getValue();
  }
  
  /**
   * Gets the collection for the source of a surveillance session.
   */
  public SourceCollection getSources() {
    return sources;
  }

  /**
   * Gets maximal thread count that surveillance will use to process data.
   */
  public int getMaxThreadCount() {
    // The value is read from the native property store, so unboxing fails with a
    // NullPointerException if the property comes back as null.
    return (Integer) getProperty("MaxThreadCount", Integer.class);
  }
  
  /**
   * Sets maximal thread count that surveillance will use to process data.
   */
  public void setMaxThreadCount(int value) {
    setProperty("MaxThreadCount", Integer.class, value);
  }
  
  /**
   * Gets minimal inter ocular distance.
   */
  @Deprecated
  public int getFacesMinimalInterOcularDistance() {
    return (Integer) getProperty("Faces.MinimalInterOcularDistance", Integer.class);
  }

  /**
   * Sets minimal inter ocular distance.
   */
  @Deprecated
  public void setFacesMinimalInterOcularDistance(int value) {
    setProperty("Faces.MinimalInterOcularDistance", Integer.class, value);
  }
  
  /**
   * Gets confidence threshold used by face detector.
   */
  @Deprecated
  public byte getFacesConfidenceThreshold() {
    return (Byte) getProperty("Faces.ConfidenceThreshold", Byte.class);
  }

  /**
   * Sets confidence threshold used by face detector.
   */
  @Deprecated
  public void setFacesConfidenceThreshold(byte value) {
    setProperty("Faces.ConfidenceThreshold", Byte.class, value);
  }
  
  /**
   * Gets maximal roll of face.
   */
  @Deprecated
  public float getFacesMaximalRoll() {
    return (Float) getProperty("Faces.MaximalRoll", Float.class);
  }

  /**
   * Sets maximal roll of face.
   */
  @Deprecated
  public void setFacesMaximalRoll(float value) {
    setProperty("Faces.MaximalRoll", Float.class, value);
  }
  
  /**
   * Gets maximal yaw of face.
   */
  @Deprecated
  public float getFacesMaximalYaw() {
    return (Float) getProperty("Faces.MaximalYaw", Float.class);
  }

  /**
   * Sets maximal yaw of face.
   */
  @Deprecated
  public void setFacesMaximalYaw(float value) {
    setProperty("Faces.MaximalYaw", Float.class, value);
  }  

  /**
   * Gets face quality threshold.
   */
  public byte getFacesQualityThreshold() {
    return (Byte) getProperty("Faces.QualityThreshold", Byte.class);
  }

  /**
   * Sets face quality threshold.
   */
  public void setFacesQualityThreshold(byte value) {
    setProperty("Faces.QualityThreshold", Byte.class, value);
  }
  
  /**
   * Gets template size used for creating face template.
   */
  public NTemplateSize getFacesTemplateSize() {
    return (NTemplateSize) getProperty("Faces.TemplateSize", NTemplateSize.class);
  }
  
  /**
   * Sets template size used for creating face template.
   */
  public void setFacesTemplateSize(NTemplateSize value) {
    setProperty("Faces.TemplateSize", NTemplateSize.class, value);
  }
  
  /**
   * Gets whether determine gender from faces.
   */
  public boolean isFacesDetermineGender() {
    return (Boolean) getProperty("Faces.DetermineGender", Boolean.class);
  }

  /**
   * Sets whether determine gender from faces.
   */
  public void setFacesDetermineGender(boolean value) {
    setProperty("Faces.DetermineGender", Boolean.class, value);
  }

  /**
   * Gets whether extract face properties.
   */
  public boolean isFacesDetectProperties() {
    return (Boolean) getProperty("Faces.DetectProperties", Boolean.class);
  }

  /**
   * Sets whether extract face properties.
   */
  public void setFacesDetectProperties(boolean value) {
    setProperty("Faces.DetectProperties", Boolean.class, value);
  }

  /**
   * Gets whether recognize the expression of every detected face.
   */
  public boolean isFacesRecognizeExpression() {
    return (Boolean) getProperty("Faces.RecognizeExpression", Boolean.class);
  }

  /**
   * Sets whether recognize the expression of every detected face.
   */
  public void setFacesRecognizeExpression(boolean value) {
    setProperty("Faces.RecognizeExpression", Boolean.class, value);
  }
 
  /**
   * Gets whether blink status will be detected.
   */
  @Deprecated
  public boolean isFacesDetectBlink() {
    return (Boolean) getProperty("Faces.DetectBlink", Boolean.class);
  }

  /**
   * Sets whether blink status will be detected.
   */
  @Deprecated
  public void setFacesDetectBlink(boolean value) {
    setProperty("Faces.DetectBlink", Boolean.class, value);
  }

  /**
   * Gets whether mouth open status will be detected.
   */
  @Deprecated
  public boolean isFacesDetectMouthOpen() {
    return (Boolean) getProperty("Faces.DetectMouthOpen", Boolean.class);
  }

  /**
   * Sets whether mouth open status will be detected.
   */
  @Deprecated
  public void setFacesDetectMouthOpen(boolean value) {
    setProperty("Faces.DetectMouthOpen", Boolean.class, value);
  }

  /**
   * Gets whether glasses status will be detected.
   */
  @Deprecated
  public boolean isFacesDetectGlasses() {
    return (Boolean) getProperty("Faces.DetectGlasses", Boolean.class);
  }

  /**
   * Sets whether glasses status will be detected.
   */
  @Deprecated
  public void setFacesDetectGlasses(boolean value) {
    setProperty("Faces.DetectGlasses", Boolean.class, value);
  }

  /**
   * Gets whether dark glasses status will be detected.
   */
  @Deprecated
  public boolean isFacesDetectDarkGlasses() {
    return (Boolean) getProperty("Faces.DetectDarkGlasses", Boolean.class);
  }

  /**
   * Sets whether dark glasses status will be detected.
   */
  @Deprecated
  public void setFacesDetectDarkGlasses(boolean value) {
    setProperty("Faces.DetectDarkGlasses", Boolean.class, value);
  }

  /**
   * Gets whether emotions will be detected on face detection.
   */
  public boolean isFacesRecognizeEmotion() {
    return (Boolean) getProperty("Faces.RecognizeEmotion", Boolean.class);
  }

  /**
   * Sets whether emotions will be detected on face detection.
   */
  public void setFacesRecognizeEmotion(boolean value) {
    setProperty("Faces.RecognizeEmotion", Boolean.class, value);
  }

  /**
   * Gets whether age will be determined from faces.
   */
  public boolean isFacesDetermineAge() {
    return (Boolean) getProperty("Faces.DetermineAge", Boolean.class);
  }

  /**
   * Sets whether age will be determined from faces.
   */
  public void setFacesDetermineAge(boolean value) {
    setProperty("Faces.DetermineAge", Boolean.class, value);
  }
  
  /**
   * Sets whether GPU specified by {@link NSurveillance#setGPUIndex(int i)} will be used.
   *
   * @see #setGPUIndex(int i)
   */
  public void setUseGPU(boolean value) {
    // This only takes effect for the GPU selected through the GpuIndex property.
    setProperty("UseGpu", Boolean.class, value);
  }

  /**
   * Gets whether GPU specified by {@link NSurveillance#setGPUIndex(int i)} will be used.
   *
   * @see #setGPUIndex(int i)
   */
  public boolean isUseGPU() {
    return (Boolean) getProperty("UseGpu", Boolean.class);
  }

  /**
   * Sets index of the GPU to use.
   *
   * @see #setUseGPU(boolean value)
   */
  public void setGPUIndex(int value) {
    // This uses the setProperty overload without an explicit type, unlike the other setters.
    setProperty("GpuIndex", Integer.valueOf(value));
  }

  /**
   * Gets index of the GPU to use.
   *
   * @see #setUseGPU(boolean value)
   */
  public int getGPUIndex() {
    return (Integer) getProperty("GpuIndex", Integer.class);
  }
  
  /**
   * Gets matching threshold required to identify two biometrics as belonging to same person.
   */
  public int getMatchingThreshold() {
    return (Integer) getProperty("Matching.Threshold", Integer.class);
  }

  /**
   * Sets matching threshold required to identify two biometrics as belonging to same person.
   */
  public void setMatchingThreshold(int value) {
    setProperty("Matching.Threshold", Integer.class, value);
  }
  
  /**
   * Gets maximal number of matching results.
   */
  public int getMatchingMaximalResultCount() {
    return (Integer) getProperty("Matching.MaximalResultCount", Integer.class);
  }

  /**
   * Sets maximal number of matching results.
   */
  public void setMatchingMaximalResultCount(int value) {
    setProperty("Matching.MaximalResultCount", Integer.class, value);
  }
  
  /**
   * Gets motion detection sensitivity of surveillance.
   */
  public double getMotionDetectionSensitivity() {
    return (Double) getProperty("MotionDetection.Sensitivity", Double.class);
  }
  
  /**
   * Sets motion detection sensitivity of surveillance.
   */
  public void setMotionDetectionSensitivity(double value) {
    setProperty("MotionDetection.Sensitivity", Double.class, value);
  }
  
  /**
   * Adds listener for all surveillance events.
   */
  public void addListener(NSurveillanceListener listener) {
    // ANY registers for every event type. Removal must also use ANY, through
    // removeListener(listener).
    addListener(NSurveillanceEventType.ANY, listener);
  }

  /**
   * Removes previously added surveillance event listener.
   */
  public void removeListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.ANY, listener);
  }

  /**
   * Adds image captured listener.
   */
  public void addImageCapturedListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.IMAGE_CAPTURED, listener);
  }

  /**
   * Removes previously added image captured listener.
   */
  public void removeImageCapturedListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.IMAGE_CAPTURED, listener);
  }

  /**
   * Adds faces detected listener.
   */
  public void addFacesDetectedListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.FACES_DETECTED, listener);
  }

  /**
   * Removes previously added faces detected listener.
   */
  public void removeFacesDetectedListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.FACES_DETECTED, listener);
  }

  /**
   * Adds subject appeared listener.
   */
  public void addSubjectAppearedListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.SUBJECT_APPEARED, listener);
  }

  /**
   * Removes previously added subject appeared listener.
   */
  public void removeSubjectAppearedListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.SUBJECT_APPEARED, listener);
  }
  
  /**
   * Adds subject track listener.
   */
  public void addSubjectTrackListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.SUBJECT_TRACK, listener);
  }

  /**
   * Removes previously added subject track listener.
   */
  public void removeSubjectTrackListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.SUBJECT_TRACK, listener);
  }

  /**
   * Adds subject disappeared listener.
   */
  public void addSubjectDisappearedListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.SUBJECT_DISAPPEARED, listener);
  }

  /**
   * Removes previously added subject disappeared listener.
   */
  public void removeSubjectDisappearedListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.SUBJECT_DISAPPEARED, listener);
  }
  
  /**
   * Adds running state changed listener.
   */
  public void addRunningChangeListener(ChangeListener listener) {
  	// This follows the same create, register and free pattern as addListener, using the
  	// change-listener callback. The same listener instance is required for removal to match.
  	HNCallback hEventCallback = NTypes.createCallback(stateChangedCallback, this, listener);
    try {
      NResult.check(NSurveillanceAddIsRunningChanged(getHandle(), hEventCallback));
    } finally {
      NTypes.free(hEventCallback);
    }
  }
  
  /**
   * Removes running state changed listener.
   */
  public void removeRunningChangeListener(ChangeListener listener) {
    // This must mirror addRunningChangeListener, so the native side can find the registration.
    HNCallback hEventCallback = NTypes.createCallback(stateChangedCallback, this, listener);
    try {
      NResult.check(NSurveillanceRemoveIsRunningChanged(getHandle(), hEventCallback));
    } finally {
      NTypes.free(hEventCallback);
    }
  }
  
  /**
   * Adds zone enter listener.
   */
  public void addZoneEnterListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.ZONE_ENTER, listener);
  }

  /**
   * Removes previously added zone enter listener.
   */
  public void removeZoneEnterListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.ZONE_ENTER, listener);
  }

  /**
   * Adds zone leave listener.
   */
  public void addZoneLeaveListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.ZONE_LEAVE, listener);
  }

  /**
   * Removes previously added zone leave listener.
   */
  public void removeZoneLeaveListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.ZONE_LEAVE, listener);
  }

  /**
   * Adds zone cross listener.
   */
  public void addZoneCrossListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.ZONE_CROSS, listener);
  }

  /**
   * Removes previously added zone cross listener.
   */
  public void removeZoneCrossListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.ZONE_CROSS, listener);
  }

  /**
   * Adds zone cross forward listener.
   */
  public void addZoneCrossForwardListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.ZONE_CROSS_FORWARD, listener);
  }

  /**
   * Removes previously added zone cross forward listener.
   */
  public void removeZoneCrossForwardListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.ZONE_CROSS_FORWARD, listener);
  }

  /**
   * Adds zone cross backward listener.
   */
  public void addZoneCrossBackwardListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.ZONE_CROSS_BACKWARD, listener);
  }

  /**
   * Removes previously added zone cross backward listener.
   */
  public void removeZoneCrossBackwardListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.ZONE_CROSS_BACKWARD, listener);
  }

  /**
   * Adds motion detection started listener.
   */
  public void addMotionDetectionStartedListener(NSurveillanceListener listener) {
    addListener(NSurveillanceEventType.MOTION_DETECTION_STARTED, listener);
  }

  /**
   * Removes previously added motion detection started listener.
   */
  public void removeMotionDetectionStartedListener(NSurveillanceListener listener) {
    removeListener(NSurveillanceEventType.MOTION_DETECTION_STARTED, listener);
  }

  /**
   * claimHandle is false for wrappers built from existing handles through the type map, and true
   * for freshly created objects.
   */
  private NSurveillance(HNObject handle, boolean claimHandle) {
    super (handle, claimHandle);
  }
}
