/*
 * Maps one stored race replay to a JDO entity: the public constructor copies a player's details,
 * car, track and finish time out of a ReplayData object, keeps that whole object as a serialized
 * column, and adds the recording time and IP address. Each public getter goes through a static
 * accessor that either reads the raw field or asks the attached StateManager to load it first,
 * depending on jdoFlags and whether the field is loaded. The JDO runtime drives the remaining
 * methods by field number: jdoReplaceField fills fields from the store, jdoProvideField hands
 * values back for writing, and jdoCopyField copies them between instances. Every field number is a
 * position in the sorted name array, so names, types, flags and each switch must stay in step.
 */
package com.zalvalix;

import com.norrivel.zalvalix.common.ReplayData;

import javax.jdo.JDOFatalInternalException;
import javax.jdo.PersistenceManager;
import javax.jdo.annotations.IdGeneratorStrategy;
import javax.jdo.annotations.IdentityType;
import javax.jdo.annotations.PersistenceCapable;
import javax.jdo.annotations.Persistent;
import javax.jdo.annotations.PrimaryKey;
import javax.jdo.identity.LongIdentity;
import javax.jdo.spi.JDOImplHelper;
import javax.jdo.spi.StateManager;

@PersistenceCapable(identityType = IdentityType.APPLICATION)
public class DBv2ReplayData implements javax.jdo.spi.PersistenceCapable
{
    // Enhancer metadata; field indexes follow the alphabetical order of jdoFieldNames
    private static final String[] jdoFieldNames = __jdoFieldNamesInit();
    /**
     * Lines up position by position with jdoFieldNames; primitives use their TYPE class, while id
     * and timeCompleted are wrapper classes because they may hold null.
     */
    private static final Class[] jdoFieldTypes = __jdoFieldTypesInit();
    /**
     * Per-field flag bytes passed to JDOImplHelper.registerClass, in the same order as
     * jdoFieldNames.
     */
    private static final byte[] jdoFieldFlags = __jdoFieldFlagsInit();
    /**
     * Zero because there is no persistent superclass, so this class's field numbers start at 0 and
     * jdoGetManagedFieldCount covers all of them.
     */
    private static final int jdoInheritedFieldCount = __jdoGetInheritedFieldCount();
    private static final Class jdoPersistenceCapableSuperclass = __jdoPersistenceCapableSuperclassInit();

    /**
     * Under the JDO contract, 0 lets accessors read and write the raw field, a negative value
     * allows raw reads only, and 1 makes them consult the StateManager; an instance becomes 1 when
     * a StateManager attaches.
     */
    protected transient byte jdoFlags;
    /**
     * Null while the object is transient, in which case every accessor works on the raw fields and
     * the jdoIs* queries report false.
     */
    protected transient StateManager jdoStateManager;

    @Persistent
    private int versionNumber;

    @Persistent
    private long playerId;

    @Persistent
    private String playerName;

    @Persistent
    private double playerLongitude;

    @Persistent
    private double playerLatitude;

    @Persistent
    private String playerCountry;

    @Persistent
    private int carType;

    @Persistent
    private int carsOwned;

    @Persistent
    private int trackNum;

    /**
     * Kept as a wrapper, so the column can hold null, unlike the int fields.
     */
    @Persistent
    private Integer timeCompleted;

    /**
     * Stored as one serialized value rather than mapped column by column, so its fields are
     * searchable only through the copies made in the constructor.
     */
    @Persistent(serialized = "true")
    private ReplayData replayData;

    @Persistent
    private long timeRecorded;

    @Persistent
    private String ipAddress;

  /**
   * Null until the datastore assigns the key when the object is persisted; jdoReplaceField or
   * jdoCopyKeyFieldsFromObjectId fills it in afterwards.
   */
  @Persistent(valueStrategy = IdGeneratorStrategy.IDENTITY)
 @PrimaryKey
    private Long id;



    /**
     * Copies the searchable values out of ord into their own columns and also keeps ord itself; a
     * null ord throws NullPointerException on the first getter call.
     */
    public DBv2ReplayData(ReplayData ord, long timeRecorded, String ipAddress)
    {
        this.versionNumber = ord.getVersionNumber();
        this.playerId = ord.getPlayerId();
        this.playerName = ord.getPlayerName();
        this.playerLongitude = ord.getPlayerLongitude();
        this.playerLatitude = ord.getPlayerLatitude();
        this.playerCountry = ord.getPlayerCountry();
        this.carType = ord.getCarType();
        this.carsOwned = ord.getCarsOwned();
        this.trackNum = ord.getTrackNum();
        this.timeCompleted = ord.getTimeCompleted();
        // The same object is stored, not a copy, so later changes to ord before persisting also
        // change what is serialized.
        this.replayData = ord;
        this.timeRecorded = timeRecorded;
        this.ipAddress = ipAddress;
    }

    /**
     * Returns null for an object that has not been persisted yet, because the key is assigned by
     * the datastore.
     */
    public Long getId()
    {
        return jdoGetid(this);
    }
    
    public int getVersionNumber()
    {
        return jdoGetversionNumber(this);
    }

    public long getPlayerId()
    {
        return jdoGetplayerId(this);
    }

    public String getPlayerName()
    {
        return jdoGetplayerName(this);
    }

    public String getPlayerCountry()
    {
        return jdoGetplayerCountry(this);
    }

    public double getPlayerLongitude()
    {
        return jdoGetplayerLongitude(this);
    }

    public double getPlayerLatitude()
    {
        return jdoGetplayerLatitude(this);
    }

    public int getCarType()
    {
        return jdoGetcarType(this);
    }

    public int getCarsOwned()
    {
      return jdoGetcarsOwned(this);
    }

    public int getTrackNum()
    {
        return jdoGettrackNum(this);
    }

    public long getTimeRecorded()
    {
        return jdoGettimeRecorded(this);
    }

    /**
     * The stored Integer is unboxed to int here, so a null timeCompleted throws
     * NullPointerException.
     */
    public int getTimeCompleted()
    {
        return jdoGettimeCompleted(this);
    }

    public String getIpAddress()
    {
        return jdoGetipAddress(this);
    }

    public ReplayData getReplayData()
    {
        return jdoGetreplayData(this);
    }

  /**
   * Static initializers run in textual order, so the metadata arrays above are already built when
   * this registration runs; the prototype instance is what the runtime clones through
   * jdoNewInstance.
   */
  static
  {
    JDOImplHelper.registerClass(___jdo$loadClass("com.zalvalix.DBv2ReplayData"), jdoFieldNames, jdoFieldTypes, jdoFieldFlags, jdoPersistenceCapableSuperclass, new DBv2ReplayData());
  }

  /**
   * Turns the checked ClassNotFoundException into NoClassDefFoundError so the lookup can be used
   * inside static field initializers, which cannot throw checked exceptions.
   */
  public static Class ___jdo$loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }

  /**
   * No-arg constructor used for the registered prototype and by jdoNewInstance; it leaves every
   * field at its default and jdoFlags at 0.
   */
  protected DBv2ReplayData()
  {
  }

  /**
   * Copies the listed fields from obj into this; both objects must share one StateManager,
   * otherwise IllegalArgumentException, and a null indices array throws IllegalStateException.
   */
  public void jdoCopyFields(Object obj, int[] indices)
  {
    if (this.jdoStateManager == null)
      throw new IllegalStateException("state manager is null");
    if (indices == null)
      throw new IllegalStateException("fieldNumbers is null");
    if (!(obj instanceof DBv2ReplayData))
      throw new IllegalArgumentException("object is not an object of type com.zalvalix.DBv2ReplayData");
    DBv2ReplayData other = (DBv2ReplayData)obj;
    if (this.jdoStateManager != other.jdoStateManager)
      throw new IllegalArgumentException("state managers do not match");
    // Walks the indices from last to first; an empty array copies nothing.
    int i = indices.length - 1;
    if (i >= 0)
      do
        jdoCopyField(other, indices[i]);
      while (--i >= 0);
  }

  protected static int __jdoGetInheritedFieldCount()
  {
    return 0;
  }

  /**
   * Fourteen, the length of jdoFieldNames.
   */
  protected static int jdoGetManagedFieldCount()
  {
    return 14;
  }

  private static final byte[] __jdoFieldFlagsInit()
  {
    return new byte[] { 21, 21, 24, 21, 21, 21, 21, 21, 21, 26, 21, 21, 21, 21 };
  }

  private static final String[] __jdoFieldNamesInit()
  {
    return new String[] { "carType", "carsOwned", "id", "ipAddress", "playerCountry", "playerId", "playerLatitude", "playerLongitude", "playerName", "replayData", "timeCompleted", "timeRecorded", "trackNum", "versionNumber" };
  }

  private static final Class[] __jdoFieldTypesInit()
  {
    return new Class[] { Integer.TYPE, Integer.TYPE, ___jdo$loadClass("java.lang.Long"), ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("java.lang.String"), Long.TYPE, Double.TYPE, Double.TYPE, ___jdo$loadClass("java.lang.String"), ___jdo$loadClass("com.norrivel.zalvalix.common.ReplayData"), ___jdo$loadClass("java.lang.Integer"), Long.TYPE, Integer.TYPE, Integer.TYPE };
  }

  private static Class __jdoPersistenceCapableSuperclassInit()
  {
    return null;
  }

  /**
   * Returns a field-by-field clone with flags and StateManager cleared, so the copy is not managed
   * by the same persistence context.
   */
  private Object jdoSuperClone()
    throws CloneNotSupportedException
  {
    DBv2ReplayData copy = (DBv2ReplayData)super.clone();
    copy.jdoFlags = 0;
    copy.jdoStateManager = null;
    return copy;
  }

  /**
   * Plain field assignment with no StateManager mediation; for example index 9 shares the same
   * ReplayData reference rather than cloning it.
   */
  protected final void jdoCopyField(DBv2ReplayData source, int index)
  {
    switch (index)
    {
    case 0:
      this.carType = source.carType;
      return;
    case 1:
      this.carsOwned = source.carsOwned;
      return;
    case 2:
      this.id = source.id;
      return;
    case 3:
      this.ipAddress = source.ipAddress;
      return;
    case 4:
      this.playerCountry = source.playerCountry;
      return;
    case 5:
      this.playerId = source.playerId;
      return;
    case 6:
      this.playerLatitude = source.playerLatitude;
      return;
    case 7:
      this.playerLongitude = source.playerLongitude;
      return;
    case 8:
      this.playerName = source.playerName;
      return;
    case 9:
      this.replayData = source.replayData;
      return;
    case 10:
      this.timeCompleted = source.timeCompleted;
      return;
    case 11:
      this.timeRecorded = source.timeRecorded;
      return;
    case 12:
      this.trackNum = source.trackNum;
      return;
    case 13:
      this.versionNumber = source.versionNumber;
      return;
    }
    // Reached only for an index outside 0..13.
    throw new IllegalArgumentException("out of field index :" + index);
  }

  /**
   * Reads the raw field when flags are 0 or negative, when no StateManager is attached, or when
   * field 0 is already loaded; otherwise the StateManager loads it, e.g. after attach sets flags
   * to 1 and carType is not yet loaded.
   */
  private static int jdoGetcarType(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 0)))
      return instance.carType;
    return instance.jdoStateManager.getIntField(instance, 0, instance.carType);
  }

  /**
   * Writes directly only when flags are 0 or detached from any StateManager; otherwise the
   * StateManager receives both old and new values so it can track the change.
   */
  private static void jdoSetcarType(DBv2ReplayData instance, int value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.carType = value;
      return;
    }
    instance.jdoStateManager.setIntField(instance, 0, instance.carType, value);
  }

  private static int jdoGetcarsOwned(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 1)))
      return instance.carsOwned;
    return instance.jdoStateManager.getIntField(instance, 1, instance.carsOwned);
  }

  private static void jdoSetcarsOwned(DBv2ReplayData instance, int value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.carsOwned = value;
      return;
    }
    instance.jdoStateManager.setIntField(instance, 1, instance.carsOwned, value);
  }

  /**
   * Reads the key directly, ignoring flags and load state, because the key is filled in when the
   * instance is created from its identity.
   */
  private static Long jdoGetid(DBv2ReplayData instance)
  {
    return instance.id;
  }

  /**
   * Any attached StateManager sees a key change, regardless of jdoFlags.
   */
  private static void jdoSetid(DBv2ReplayData instance, Long value)
  {
    if (instance.jdoStateManager == null)
    {
      instance.id = value;
      return;
    }
    instance.jdoStateManager.setObjectField(instance, 2, instance.id, value);
  }

  private static String jdoGetipAddress(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 3)))
      return instance.ipAddress;
    return instance.jdoStateManager.getStringField(instance, 3, instance.ipAddress);
  }

  private static void jdoSetipAddress(DBv2ReplayData instance, String value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.ipAddress = value;
      return;
    }
    instance.jdoStateManager.setStringField(instance, 3, instance.ipAddress, value);
  }

  private static String jdoGetplayerCountry(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 4)))
      return instance.playerCountry;
    return instance.jdoStateManager.getStringField(instance, 4, instance.playerCountry);
  }

  private static void jdoSetplayerCountry(DBv2ReplayData instance, String value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.playerCountry = value;
      return;
    }
    instance.jdoStateManager.setStringField(instance, 4, instance.playerCountry, value);
  }

  private static long jdoGetplayerId(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 5)))
      return instance.playerId;
    return instance.jdoStateManager.getLongField(instance, 5, instance.playerId);
  }

  private static void jdoSetplayerId(DBv2ReplayData instance, long value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.playerId = value;
      return;
    }
    instance.jdoStateManager.setLongField(instance, 5, instance.playerId, value);
  }

  private static double jdoGetplayerLatitude(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 6)))
      return instance.playerLatitude;
    return instance.jdoStateManager.getDoubleField(instance, 6, instance.playerLatitude);
  }

  private static void jdoSetplayerLatitude(DBv2ReplayData instance, double value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.playerLatitude = value;
      return;
    }
    instance.jdoStateManager.setDoubleField(instance, 6, instance.playerLatitude, value);
  }

  private static double jdoGetplayerLongitude(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 7)))
      return instance.playerLongitude;
    return instance.jdoStateManager.getDoubleField(instance, 7, instance.playerLongitude);
  }

  private static void jdoSetplayerLongitude(DBv2ReplayData instance, double value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.playerLongitude = value;
      return;
    }
    instance.jdoStateManager.setDoubleField(instance, 7, instance.playerLongitude, value);
  }

  private static String jdoGetplayerName(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 8)))
      return instance.playerName;
    return instance.jdoStateManager.getStringField(instance, 8, instance.playerName);
  }

  private static void jdoSetplayerName(DBv2ReplayData instance, String value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.playerName = value;
      return;
    }
    instance.jdoStateManager.setStringField(instance, 8, instance.playerName, value);
  }

  /**
   * Unlike the other getters this ignores jdoFlags, so with a StateManager attached the serialized
   * value is fetched whenever field 9 is not loaded.
   */
  private static ReplayData jdoGetreplayData(DBv2ReplayData instance)
  {
    if ((instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 9)))
      return instance.replayData;
    return (ReplayData)instance.jdoStateManager.getObjectField(instance, 9, instance.replayData);
  }

  /**
   * Also ignores jdoFlags: with a StateManager attached every write goes through setObjectField.
   */
  private static void jdoSetreplayData(DBv2ReplayData instance, ReplayData value)
  {
    if (instance.jdoStateManager == null)
    {
      instance.replayData = value;
      return;
    }
    instance.jdoStateManager.setObjectField(instance, 9, instance.replayData, value);
  }

  /**
   * Goes through getObjectField because the field is an Integer, then casts the result back.
   */
  private static Integer jdoGettimeCompleted(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 10)))
      return instance.timeCompleted;
    return (Integer)instance.jdoStateManager.getObjectField(instance, 10, instance.timeCompleted);
  }

  private static void jdoSettimeCompleted(DBv2ReplayData instance, Integer value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.timeCompleted = value;
      return;
    }
    instance.jdoStateManager.setObjectField(instance, 10, instance.timeCompleted, value);
  }

  private static long jdoGettimeRecorded(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 11)))
      return instance.timeRecorded;
    return instance.jdoStateManager.getLongField(instance, 11, instance.timeRecorded);
  }

  private static void jdoSettimeRecorded(DBv2ReplayData instance, long value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.timeRecorded = value;
      return;
    }
    instance.jdoStateManager.setLongField(instance, 11, instance.timeRecorded, value);
  }

  private static int jdoGettrackNum(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 12)))
      return instance.trackNum;
    return instance.jdoStateManager.getIntField(instance, 12, instance.trackNum);
  }

  private static void jdoSettrackNum(DBv2ReplayData instance, int value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.trackNum = value;
      return;
    }
    instance.jdoStateManager.setIntField(instance, 12, instance.trackNum, value);
  }

  private static int jdoGetversionNumber(DBv2ReplayData instance)
  {
    if ((instance.jdoFlags <= 0) || (instance.jdoStateManager == null) || (instance.jdoStateManager.isLoaded(instance, 13)))
      return instance.versionNumber;
    return instance.jdoStateManager.getIntField(instance, 13, instance.versionNumber);
  }

  private static void jdoSetversionNumber(DBv2ReplayData instance, int value)
  {
    if ((instance.jdoFlags == 0) || (instance.jdoStateManager == null))
    {
      instance.versionNumber = value;
      return;
    }
    instance.jdoStateManager.setIntField(instance, 13, instance.versionNumber, value);
  }

  /**
   * The identity and state queries below all delegate to the StateManager and return null or false
   * for a transient instance.
   */
  public final Object jdoGetObjectId()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.getObjectId(this);
    return null;
  }

  public final PersistenceManager jdoGetPersistenceManager()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.getPersistenceManager(this);
    return null;
  }

  public final Object jdoGetTransactionalObjectId()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.getTransactionalObjectId(this);
    return null;
  }

  public final Object jdoGetVersion()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.getVersion(this);
    return null;
  }

  public final boolean jdoIsDeleted()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.isDeleted(this);
    return false;
  }

  /**
   * Always false: this class keeps no detached state of its own.
   */
  public boolean jdoIsDetached()
  {
    return false;
  }

  public final boolean jdoIsDirty()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.isDirty(this);
    return false;
  }

  public final boolean jdoIsNew()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.isNew(this);
    return false;
  }

  public final boolean jdoIsPersistent()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.isPersistent(this);
    return false;
  }

  public final boolean jdoIsTransactional()
  {
    if (this.jdoStateManager != null)
      return this.jdoStateManager.isTransactional(this);
    return false;
  }

  /**
   * Ignored on a transient instance; otherwise the StateManager resolves fieldName itself.
   */
  public void jdoMakeDirty(String fieldName)
  {
    if (this.jdoStateManager != null)
      this.jdoStateManager.makeDirty(this, fieldName);
  }

  /**
   * Builds a fresh instance owned by sm with flags 1, so its getters go through the StateManager
   * until fields are loaded.
   */
  public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm)
  {
    DBv2ReplayData result = new DBv2ReplayData();
    result.jdoFlags = 1;
    result.jdoStateManager = sm;
    return result;
  }

  /**
   * Same as the single-argument form, then sets id from oid; a non-LongIdentity oid throws
   * ClassCastException.
   */
  public javax.jdo.spi.PersistenceCapable jdoNewInstance(StateManager sm, Object oid)
  {
    DBv2ReplayData result = new DBv2ReplayData();
    result.jdoFlags = 1;
    result.jdoStateManager = sm;
    result.jdoCopyKeyFieldsFromObjectId(oid);
    return result;
  }

  /**
   * A null oid also fails the instanceof test and throws ClassCastException; the long key is boxed
   * into a new Long.
   */
  protected void jdoCopyKeyFieldsFromObjectId(Object oid)
  {
    if (!(oid instanceof LongIdentity))
      throw new ClassCastException("key class is not javax.jdo.identity.LongIdentity or null");
    LongIdentity identity = (LongIdentity)oid;
    this.id = new Long(identity.getKey());
  }

  /**
   * Passes the key to the consumer as field number 2, the position of "id" in jdoFieldNames.
   */
  public void jdoCopyKeyFieldsFromObjectId(javax.jdo.spi.PersistenceCapable.ObjectIdFieldConsumer consumer, Object oid)
  {
    if (consumer == null)
      throw new IllegalArgumentException("ObjectIdFieldConsumer is null");
    if (!(oid instanceof LongIdentity))
      throw new ClassCastException("oid is not instanceof javax.jdo.identity.LongIdentity");
    LongIdentity identity = (LongIdentity)oid;
    consumer.storeObjectField(2, new Long(identity.getKey()));
  }

  /**
   * The key lives only in the LongIdentity, so copying fields into an object id is never supported
   * and always throws.
   */
  public final void jdoCopyKeyFieldsToObjectId(Object oid)
  {
    throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity.");
  }

  public final void jdoCopyKeyFieldsToObjectId(javax.jdo.spi.PersistenceCapable.ObjectIdFieldSupplier supplier, Object oid)
  {
    throw new JDOFatalInternalException("It's illegal to call jdoCopyKeyFieldsToObjectId for a class with SingleFieldIdentity.");
  }

  /**
   * Wraps the current id together with this class.
   */
  public final Object jdoNewObjectIdInstance()
  {
    return new LongIdentity(getClass(), this.id);
  }

  /**
   * A String key goes to the LongIdentity constructor that parses text, for example "42" gives key
   * 42; any other non-null key is cast to Long, so a different type throws ClassCastException.
   */
  public final Object jdoNewObjectIdInstance(Object key)
  {
    if (key == null)
      throw new IllegalArgumentException("key is null");
    if (!(key instanceof String))
      return new LongIdentity(getClass(), (Long)key);
    return new LongIdentity(getClass(), (String)key);
  }

  /**
   * Lets the StateManager load fields before Java serialization; does nothing when transient.
   */
  protected final void jdoPreSerialize()
  {
    if (this.jdoStateManager != null)
      this.jdoStateManager.preSerialize(this);
  }

  /**
   * Hands the raw current value of one field to the StateManager, e.g. for writing to the store;
   * it does not go through the mediating getters, so no extra load is triggered.
   */
  public void jdoProvideField(int index)
  {
    if (this.jdoStateManager == null)
      throw new IllegalStateException("state manager is null");
    switch (index)
    {
    case 0:
      this.jdoStateManager.providedIntField(this, index, this.carType);
      return;
    case 1:
      this.jdoStateManager.providedIntField(this, index, this.carsOwned);
      return;
    case 2:
      this.jdoStateManager.providedObjectField(this, index, this.id);
      return;
    case 3:
      this.jdoStateManager.providedStringField(this, index, this.ipAddress);
      return;
    case 4:
      this.jdoStateManager.providedStringField(this, index, this.playerCountry);
      return;
    case 5:
      this.jdoStateManager.providedLongField(this, index, this.playerId);
      return;
    case 6:
      this.jdoStateManager.providedDoubleField(this, index, this.playerLatitude);
      return;
    case 7:
      this.jdoStateManager.providedDoubleField(this, index, this.playerLongitude);
      return;
    case 8:
      this.jdoStateManager.providedStringField(this, index, this.playerName);
      return;
    case 9:
      this.jdoStateManager.providedObjectField(this, index, this.replayData);
      return;
    case 10:
      this.jdoStateManager.providedObjectField(this, index, this.timeCompleted);
      return;
    case 11:
      this.jdoStateManager.providedLongField(this, index, this.timeRecorded);
      return;
    case 12:
      this.jdoStateManager.providedIntField(this, index, this.trackNum);
      return;
    case 13:
      this.jdoStateManager.providedIntField(this, index, this.versionNumber);
      return;
    }
    throw new IllegalArgumentException("out of field index :" + index);
  }

  /**
   * Provides fields from last index to first; an empty array does nothing, a null array throws
   * IllegalArgumentException.
   */
  public final void jdoProvideFields(int[] indices)
  {
    if (indices == null)
      throw new IllegalArgumentException("argment is null");
    int i = indices.length - 1;
    if (i >= 0)
      do
        jdoProvideField(indices[i]);
      while (--i >= 0);
  }

  /**
   * Sets one field to the value the StateManager supplies, e.g. when loading from the store; the
   * casts for fields 2, 9 and 10 throw ClassCastException if the supplied object has another type.
   */
  public void jdoReplaceField(int index)
  {
    if (this.jdoStateManager == null)
      throw new IllegalStateException("state manager is null");
    switch (index)
    {
    case 0:
      this.carType = this.jdoStateManager.replacingIntField(this, index);
      return;
    case 1:
      this.carsOwned = this.jdoStateManager.replacingIntField(this, index);
      return;
    case 2:
      this.id = ((Long)this.jdoStateManager.replacingObjectField(this, index));
      return;
    case 3:
      this.ipAddress = this.jdoStateManager.replacingStringField(this, index);
      return;
    case 4:
      this.playerCountry = this.jdoStateManager.replacingStringField(this, index);
      return;
    case 5:
      this.playerId = this.jdoStateManager.replacingLongField(this, index);
      return;
    case 6:
      this.playerLatitude = this.jdoStateManager.replacingDoubleField(this, index);
      return;
    case 7:
      this.playerLongitude = this.jdoStateManager.replacingDoubleField(this, index);
      return;
    case 8:
      this.playerName = this.jdoStateManager.replacingStringField(this, index);
      return;
    case 9:
      this.replayData = ((ReplayData)this.jdoStateManager.replacingObjectField(this, index));
      return;
    case 10:
      this.timeCompleted = ((Integer)this.jdoStateManager.replacingObjectField(this, index));
      return;
    case 11:
      this.timeRecorded = this.jdoStateManager.replacingLongField(this, index);
      return;
    case 12:
      this.trackNum = this.jdoStateManager.replacingIntField(this, index);
      return;
    case 13:
      this.versionNumber = this.jdoStateManager.replacingIntField(this, index);
      return;
    }
    throw new IllegalArgumentException("out of field index :" + index);
  }

  /**
   * Unlike jdoProvideFields and jdoCopyFields, this walks the indices from first to last.
   */
  public final void jdoReplaceFields(int[] indices)
  {
    if (indices == null)
      throw new IllegalArgumentException("argument is null");
    int i = indices.length;
    if (i > 0)
    {
      int j = 0;
      do
        jdoReplaceField(indices[j]);
      while (++j < i);
    }
  }

  /**
   * Asks the StateManager for the new flags value; a transient instance keeps its flags unchanged.
   */
  public final void jdoReplaceFlags()
  {
    if (this.jdoStateManager != null)
      this.jdoFlags = this.jdoStateManager.replacingFlags(this);
  }

  /**
   * Synchronized so that two threads cannot attach different StateManagers at the same time; an
   * existing manager decides what the replacement is.
   */
  public final synchronized void jdoReplaceStateManager(StateManager sm)
  {
    if (this.jdoStateManager != null)
    {
      this.jdoStateManager = this.jdoStateManager.replacingStateManager(this, sm);
      return;
    }
    // JDOImplHelper checks that the caller is allowed to attach sm before it is stored.
    JDOImplHelper.checkAuthorizedStateManager(sm);
    this.jdoStateManager = sm;
    // Forces later getters and setters through the new StateManager until it replaces the flags.
    this.jdoFlags = 1;
  }
}
