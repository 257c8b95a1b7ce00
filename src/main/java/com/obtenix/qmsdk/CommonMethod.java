/*
 * Keeps one shared, lock-guarded friend list, storing it through PreferenceUtil when it is
 * replaced whole and otherwise editing entries in place by friend id. A second set under its own
 * lock collects friend ids that a debounced main-looper Handler later gives online value 1; that
 * handler takes offlineLock before userListLock, the only place both are held. After in-place
 * edits, the object stored under "contactview" in the global map is told to redraw through
 * changeListOnly when it is a ContactListUIItf. The current user and the selected friend are
 * loaded lazily from PreferenceUtil. createInst must run before getInst or setOfflineTimer, which
 * need the instance and its Context.
 */
package com.obtenix.qmsdk;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.renbenix.common.IceServer;
import com.renbenix.common.bean.FriendInfo;
import com.renbenix.common.bean.UserInfo;
import com.renbenix.plugincommon.ContactListUIItf;
import com.renbenix.util.Converter;
import com.renbenix.util.PreferenceUtil;
import com.renbenix.util.Tea;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class CommonMethod
{
  /**
   * Singleton slot filled by createInst; getInst returns null until then.
   */
  private static CommonMethod inst = null;
  /**
   * Static, so every constructor call overwrites it; setOfflineTimer takes the main looper from
   * it.
   */
  private static Context context = null;
  /**
   * Shared friend list; every method in this class reads or writes it only while holding
   * userListLock.
   */
  private List<FriendInfo> userListResult = new ArrayList();
  private Lock userListLock = new ReentrantLock();
  /**
   * Friend ids as decimal strings waiting for the offline timer; guarded by offlineLock.
   */
  private Set<String> offlineList = new HashSet();
  private Lock offlineLock = new ReentrantLock();
  private FriendInfo selFriend = null;
  private Map<String, Object> global_varsMap = new ConcurrentHashMap();
  private Handler offlinetimer;
  /**
   * Stays -1 until the first setOfflineTimer call, then tags each scheduled message so stale ones
   * can be told apart.
   */
  int offlineTimercount = -1;
  private UserInfo user_Me = null;
  Handler global_message;
  
  /**
   * Public, so a direct call skips the singleton but still replaces the static context it shares.
   */
  public CommonMethod(Context paramContext)
  {
    context = paramContext;
  }
  
  /**
   * Only the first call builds the instance; later calls return it unchanged and ignore their
   * Context.
   */
  public static CommonMethod createInst(Context paramContext)
  {
    if (inst == null) {
      inst = new CommonMethod(paramContext);
    }
    return inst;
  }
  
  public static CommonMethod getInst()
  {
    return inst;
  }
  
  /**
   * Null input leaves the list untouched. Otherwise the list is refilled with the same FriendInfo
   * objects, not clones, and the whole list is serialized with Converter.ContactList2String and
   * stored; no other method in this class writes the list to preferences.
   */
  public void setFriendList(List<FriendInfo> paramList)
  {
    if (paramList == null) {
      return;
    }
    this.userListLock.lock();
    try
    {
      this.userListResult.clear();
      Iterator localIterator = paramList.iterator();
      while (localIterator.hasNext())
      {
        FriendInfo localFriendInfo = (FriendInfo)localIterator.next();
        this.userListResult.add(localFriendInfo);
      }
      PreferenceUtil.getInstance().setFriendlst(Converter.ContactList2String(this.userListResult));
    }
    finally
    {
      this.userListLock.unlock();
    }
  }
  
  public void addLog(String paramString)
  {
    Log.w("main", paramString);
  }
  
  /**
   * Each entry is cloned under the lock, so callers can change the result without touching the
   * shared list or holding the lock.
   */
  public List<FriendInfo> getUserListResultClone()
  {
    ArrayList localArrayList = new ArrayList();
    this.userListLock.lock();
    try
    {
      Iterator localIterator = this.userListResult.iterator();
      while (localIterator.hasNext()) {
        localArrayList.add(((FriendInfo)localIterator.next()).clone());
      }
    }
    finally
    {
      this.userListLock.unlock();
    }
    return localArrayList;
  }
  
  public FriendInfo getSelFriend()
  {
    // While the field stays null, every call reads PreferenceUtil again.
    if (this.selFriend == null) {
      this.selFriend = PreferenceUtil.getInstance().getSelFriend();
    }
    return this.selFriend;
  }
  
  public void setSelFriend(FriendInfo paramFriendInfo)
  {
    // Stored before it is cached, so both hold the same argument, null included.
    PreferenceUtil.getInstance().saveSelFriend(paramFriendInfo);
    this.selFriend = paramFriendInfo;
  }
  
  /**
   * Linear search by id that returns a clone of the first match, so the caller cannot alter the
   * shared entry, or null when no id matches.
   */
  public FriendInfo getFriendById(long paramLong)
  {
    this.userListLock.lock();
    try
    {
      Iterator localIterator = this.userListResult.iterator();
      while (localIterator.hasNext())
      {
        FriendInfo localFriendInfo = (FriendInfo)localIterator.next();
        if (localFriendInfo.getFriend_id() == paramLong)
        {
          localFriendInfo = localFriendInfo.clone();
          return localFriendInfo;
        }
      }
    }
    finally
    {
      this.userListLock.unlock();
    }
    return null;
  }
  
  /**
   * Upsert by friend id: an existing entry is updated in place, otherwise the given object itself
   * is appended. Unlike setFriendList, nothing is stored in preferences and the contact view is
   * not notified.
   */
  public void addFriend(FriendInfo paramFriendInfo)
  {
    this.userListLock.lock();
    boolean bool = false;
    try
    {
      Iterator localIterator = this.userListResult.iterator();
      while (localIterator.hasNext())
      {
        FriendInfo localFriendInfo = (FriendInfo)localIterator.next();
        if (localFriendInfo.getFriend_id() == paramFriendInfo.getFriend_id())
        {
          bool = true;
          localFriendInfo.setFriend_alias_name(paramFriendInfo.getFriend_alias_name());
          // Topics are copied only for flags exactly 10 or 11; any other flag clears both on the
          // stored entry.
          if ((paramFriendInfo.getFriend_flag() == 11) || (paramFriendInfo.getFriend_flag() == 10))
          {
            localFriendInfo.setTopic_tome(paramFriendInfo.getTopic_tome());
            localFriendInfo.setTopic_aboutme(paramFriendInfo.getTopic_aboutme());
          }
          else
          {
            localFriendInfo.setTopic_aboutme(null);
            localFriendInfo.setTopic_tome(null);
          }
          localFriendInfo.setFriend_flag(paramFriendInfo.getFriend_flag());
          localFriendInfo.setClient_version(paramFriendInfo.getClient_version());
          break;
        }
      }
      if (!bool) {
        this.userListResult.add(paramFriendInfo);
      }
    }
    finally
    {
      this.userListLock.unlock();
    }
  }
  
  /**
   * The entry is not removed: the first match gets flag 50 and stays in the list, so getFriendById
   * still finds it.
   */
  public void deleteFriend(long paramLong)
  {
    FriendInfo localFriendInfo = null;
    this.userListLock.lock();
    try
    {
      Iterator localIterator = this.userListResult.iterator();
      while (localIterator.hasNext())
      {
        localFriendInfo = (FriendInfo)localIterator.next();
        if (localFriendInfo.getFriend_id() == paramLong)
        {
          localFriendInfo.setFriend_flag(50);
          break;
        }
      }
    }
    finally
    {
      this.userListLock.unlock();
    }
  }
  
  public void removeOffline(long paramLong)
  {
    this.offlineLock.lock();
    try
    {
      // Uses the same decimal string form the timer parses, so friend 42 is removed as "42".
      this.offlineList.remove("" + paramLong);
      return;
    }
    finally
    {
      this.offlineLock.unlock();
    }
  }
  
  public void addOfflineList(String paramString)
  {
    this.offlineLock.lock();
    try
    {
      // The timer later reads each entry with Long.parseLong, so the string has to be a decimal
      // friend id.
      this.offlineList.add(paramString);
      return;
    }
    finally
    {
      this.offlineLock.unlock();
    }
  }
  
  /**
   * Merges the set fields of the given info into the stored entry with the same id. It returns
   * false only when no id matches and true for any match, while bool separately records whether
   * the contact view needs a redraw. The argument can be changed too: its topics are cleared when
   * the flag check below fails.
   */
  public boolean modifyFriendInfoByid(FriendInfo paramFriendInfo)
  {
    this.userListLock.lock();
    try
    {
      Iterator localIterator = this.userListResult.iterator();
      boolean bool;
      FriendInfo localFriendInfo;
      do
      {
        boolean hasNext = localIterator.hasNext();
        bool = false;
        if (!hasNext) {
          return bool;
        }
        localFriendInfo = (FriendInfo)localIterator.next();
      } while (localFriendInfo.getFriend_id() != paramFriendInfo.getFriend_id());
      // A zero flag means no flag update. The low six bits decide the topics: 75 & 0x3F is 11, so
      // topics are kept, while flag 12 clears them on both objects.
      if ((paramFriendInfo.getFriend_flag() != 0) && (paramFriendInfo.getFriend_flag() != 0))
      {
        localFriendInfo.setFriend_flag(paramFriendInfo.getFriend_flag());
        if (((paramFriendInfo.getFriend_flag() & 0x3F) != 11) && ((paramFriendInfo.getFriend_flag() & 0x3F) != 10))
        {
          localFriendInfo.setTopic_aboutme(null);
          localFriendInfo.setTopic_tome(null);
          paramFriendInfo.setTopic_tome(null);
          paramFriendInfo.setTopic_aboutme(null);
        }
        bool = true;
      }
      if (paramFriendInfo.getFriend_alias_name() != null)
      {
        localFriendInfo.setFriend_alias_name(paramFriendInfo.getFriend_alias_name());
        bool = true;
      }
      // A topic is replaced only when both values are non-null and differ, and the replacement
      // alone does not trigger the view refresh.
      if ((paramFriendInfo.getTopic_aboutme() != null) && (localFriendInfo.getTopic_aboutme() != null) && (!localFriendInfo.getTopic_aboutme().equals(paramFriendInfo.getTopic_aboutme())))
      {
        Log.i("mqtt", "mfriendInfo.getTopic_aboutme():" + paramFriendInfo.getTopic_aboutme());
        Log.i("mqtt", "friendInfo.getTopic_aboutme():" + localFriendInfo.getTopic_aboutme());
        localFriendInfo.setTopic_aboutme(paramFriendInfo.getTopic_aboutme());
      }
      if ((paramFriendInfo.getTopic_tome() != null) && (localFriendInfo.getTopic_tome() != null) && (!localFriendInfo.getTopic_tome().equals(paramFriendInfo.getTopic_tome())))
      {
        Log.i("mqtt", "mfriendInfo.getTopic_tome():" + paramFriendInfo.getTopic_tome());
        Log.i("mqtt", "friendInfo.getTopic_tome():" + localFriendInfo.getTopic_tome());
        localFriendInfo.setTopic_tome(paramFriendInfo.getTopic_tome());
      }
      // Dev status is copied only when exactly one side is null, and that includes copying a null
      // over a stored value.
      if (localFriendInfo.getDev_status() == null)
      {
        if (paramFriendInfo.getDev_status() != null)
        {
          localFriendInfo.setDev_status(paramFriendInfo.getDev_status());
          bool = true;
        }
      }
      else if (paramFriendInfo.getDev_status() == null)
      {
        localFriendInfo.setDev_status(paramFriendInfo.getDev_status());
        bool = true;
      }
      // The online value moves from 1 to 2, or from anything other than 1 to 1; other incoming
      // values are ignored.
      if (localFriendInfo.getUser_online() == 1)
      {
        if (paramFriendInfo.getUser_online() == 2)
        {
          localFriendInfo.setUser_online(2);
          bool = true;
        }
      }
      else if (paramFriendInfo.getUser_online() == 1)
      {
        localFriendInfo.setUser_online(1);
        bool = true;
      }
      // The refresh runs before the finally block releases userListLock.
      if ((bool) && (getGlobalMap().get("contactview") != null) && ((getGlobalMap().get("contactview") instanceof ContactListUIItf))) {
        ((ContactListUIItf)getGlobalMap().get("contactview")).changeListOnly();
      }
      return true;
    }
    finally
    {
      this.userListLock.unlock();
    }
  }
  
  public Map<String, Object> getGlobalMap()
  {
    return this.global_varsMap;
  }
  
  /**
   * Writes online value 1 to every entry, without clearing offlineList or notifying the contact
   * view.
   */
  public void setAllContactOffline()
  {
    this.userListLock.lock();
    int i = 0;
    try
    {
      while (i < this.userListResult.size())
      {
        ((FriendInfo)this.userListResult.get(i)).setUser_online(1);
        i += 1;
      }
    }
    finally
    {
      this.userListLock.unlock();
    }
  }
  
  /**
   * Debounces: each call schedules a message on the main looper after paramInt milliseconds, and
   * only the message from the latest call does any work. The handler is built once and reused, and
   * building it needs the Context set through createInst.
   */
  public void setOfflineTimer(int paramInt)
  {
    if (this.offlinetimer == null)
    {
      this.offlineTimercount = 0;
      this.offlinetimer = new Handler(context.getMainLooper())
      {
        // Only the most recently scheduled message marks the pending contacts offline.
        @Override
        public void handleMessage(Message paramAnonymousMessage)
        {
          // Example: calls at 0 ms and 1000 ms with a delay of 3000 send what 1 and what 2; at
          // 3000 ms what 1 no longer equals the count 2 and is dropped, and at 4000 ms what 2
          // runs.
          if (paramAnonymousMessage.what == CommonMethod.this.offlineTimercount)
          {
            // Lock order is offlineLock then userListLock, so code holding userListLock must not
            // then wait for offlineLock.
            CommonMethod.this.offlineLock.lock();
            CommonMethod.this.userListLock.lock();
            try
            {
            if (CommonMethod.this.offlineList.size() > 0)
            {
              Iterator localOfflineIterator = CommonMethod.this.offlineList.iterator();
              while (localOfflineIterator.hasNext())
              {
                String str = (String)localOfflineIterator.next();
                Iterator localIterator = CommonMethod.this.userListResult.iterator();
                while (localIterator.hasNext())
                {
                  FriendInfo localFriendInfo = (FriendInfo)localIterator.next();
                  if (localFriendInfo.getFriend_id() == Long.parseLong(str)) {
                    localFriendInfo.setUser_online(1);
                  }
                }
              }
              // Cleared after processing so each id is applied once; ids with no matching friend
              // are dropped as well.
              CommonMethod.this.offlineList.clear();
            }
            }
            finally
            {
              CommonMethod.this.userListLock.unlock();
              CommonMethod.this.offlineLock.unlock();
            }
            // The view is notified only after both locks are released.
            if ((CommonMethod.this.getGlobalMap().get("contactview") != null) && ((CommonMethod.this.getGlobalMap().get("contactview") instanceof ContactListUIItf))) {
              ((ContactListUIItf)CommonMethod.this.getGlobalMap().get("contactview")).changeListOnly();
            }
          }
        }
      };
    }
    // The first call moves the count from 0 to 1, so message what values start at 1.
    this.offlineTimercount += 1;
    this.offlinetimer.sendEmptyMessageDelayed(this.offlineTimercount, paramInt);
  }
  
  public void setUserMe(UserInfo paramUserInfo)
  {
    // The plain UserInfo is saved before its ICE servers are rewritten. A non-null user then has
    // its ICE server list replaced in place by copies whose username and password pass through
    // Tea.encrypt, so the caller's own object is changed and cached, and that list must be
    // non-null.
    PreferenceUtil.getInstance().saveUserMe(paramUserInfo);
    if (paramUserInfo != null)
    {
      Object localObject1 = new FriendInfo();
      ((FriendInfo)localObject1).setFriend_id(paramUserInfo.getId());
      ((FriendInfo)localObject1).setUser_photo(paramUserInfo.getUser_photo());
      ((FriendInfo)localObject1).setUser_online(paramUserInfo.getUser_online());
      localObject1 = paramUserInfo.getIceServers();
      LinkedList localLinkedList = new LinkedList();
      Iterator localIterator = ((LinkedList)localObject1).iterator();
      while (localIterator.hasNext())
      {
        IceServer localIceServer = (IceServer)localIterator.next();
        localObject1 = Tea.encrypt(localIceServer.getUsername());
        String str = Tea.encrypt(localIceServer.password);
        localLinkedList.add(new IceServer(localIceServer.getUri(), (String)localObject1, str));
      }
      paramUserInfo.setIceServers(localLinkedList);
    }
    this.user_Me = paramUserInfo;
  }
  
  public UserInfo getUserMe()
  {
    // Loads the user lazily from preferences and gives the loaded copy the same Tea.encrypt pass
    // as setUserMe before caching it; later calls return the cached object without reading again.
    if (this.user_Me == null)
    {
      this.user_Me = PreferenceUtil.getInstance().getUserMe();
      if (this.user_Me != null)
      {
        Object localObject1 = new FriendInfo();
        ((FriendInfo)localObject1).setFriend_id(this.user_Me.getId());
        ((FriendInfo)localObject1).setUser_photo(this.user_Me.getUser_photo());
        ((FriendInfo)localObject1).setUser_online(this.user_Me.getUser_online());
        localObject1 = this.user_Me.getIceServers();
        LinkedList localLinkedList = new LinkedList();
        localObject1 = ((LinkedList)localObject1).iterator();
        while (((Iterator)localObject1).hasNext())
        {
          IceServer localIceServer = (IceServer)((Iterator)localObject1).next();
          String str1 = Tea.encrypt(localIceServer.getUsername());
          String str2 = Tea.encrypt(localIceServer.password);
          localLinkedList.add(new IceServer(localIceServer.getUri(), str1, str2));
        }
        this.user_Me.setIceServers(localLinkedList);
      }
    }
    return this.user_Me;
  }
  
  public void setGlobal_message(Handler paramHandler)
  {
    this.global_message = paramHandler;
  }
  
  public Handler getGlobal_message()
  {
    return this.global_message;
  }
}
