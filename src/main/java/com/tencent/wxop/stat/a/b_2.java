/*
 * Builds a custom statistics event whose constructor stores the event id. a(JSONObject) writes
 * that id with an optional duration, then either an "ar" value or a key-value object topped up
 * with the common properties registered for the id. a(long) sets the duration, which is written
 * only when it is positive.
 */
package com.tencent.wxop.stat.a;

import android.content.Context;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.tencent.wxop.stat.StatServiceImpl;
import com.tencent.wxop.stat.StatSpecifyReportedInfo;

import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

public class b_2
  extends e
{
  protected c a;
  /**
   * Duration: -1 until a(long) sets it, and only values above 0 reach the JSON.
   */
  private long m;
  
  public b_2(Context paramContext, int paramInt, String paramString, StatSpecifyReportedInfo paramStatSpecifyReportedInfo)
  {
    super(paramContext, paramInt, paramStatSpecifyReportedInfo);
    this.a = new c();
    this.m = -1L;
    this.a.a = paramString;
  }
  
  // Merges the common key-values registered for this event id into its key-value payload.
  private void h()
  {
    // Property keys become strings and overwrite payload keys of the same name, and a failed put
    // skips only that entry. When the payload is null or empty, it is replaced by a JSONObject
    // built from the properties.
    if (this.a.a != null)
    {
      Properties localProperties = StatServiceImpl.getCommonKeyValueForKVEvent(this.a.a);
      if ((localProperties != null) && (localProperties.size() > 0)) {
        if ((this.a.c != null) && (this.a.c.length() != 0))
        {
          for (Map.Entry<Object, Object> localEntry : localProperties.entrySet()) {
            try
            {
              this.a.c.put(localEntry.getKey().toString(), localEntry.getValue());
            }
            catch (JSONException localJSONException)
            {
              ErrorLogger.printStackTrace(localJSONException);
            }
          }
        }
        else
        {
          this.a.c = new JSONObject(localProperties);
        }
      }
    }
  }
  
  /**
   * Always writes "ei" and returns true. When the payload's b field is set it goes under "ar", and
   * the key-values are neither merged nor written.
   */
  @Override
  public boolean a(JSONObject paramJSONObject)
    throws JSONException
  {
    paramJSONObject.put("ei", this.a.a);
    if (this.m > 0L) {
      paramJSONObject.put("du", this.m);
    }
    if (this.a.b == null)
    {
      h();
      paramJSONObject.put("kv", this.a.c);
      return true;
    }
    paramJSONObject.put("ar", this.a.b);
    return true;
  }
  
  public c b()
  {
    return this.a;
  }
  
  @Override
  public f a()
  {
    return f.CUSTOM;
  }
  
  /**
   * Must be called before serialization for "du" to appear; 0 or a negative value leaves it out.
   */
  public void a(long paramLong)
  {
    this.m = paramLong;
  }
}
