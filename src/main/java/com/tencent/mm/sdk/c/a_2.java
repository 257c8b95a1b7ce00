/*
 * Turns a string into a typed value chosen by an integer type code, and holds the content URI of a
 * shared-preference plugin provider.
 */
package com.tencent.mm.sdk.c;

import android.net.Uri;
import android.provider.BaseColumns;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;

public final class a_2
{
  public static final class a_3
  {
    /**
     * Type codes: 1 Integer, 2 Long, 3 String, 4 Boolean, 5 Float, 6 Double. Any other code logs
     * and returns null, and a parse failure such as code 1 with "abc" is logged and also yields
     * null. Boolean.valueOf never throws: any text other than "true", in any case, gives false.
     */
    public static Object a(int paramInt, String paramString)
    {
      try
      {
        switch (paramInt)
        {
        default: 
          com.tencent.mm.sdk.b.b_2.b("MicroMsg.SDK.PluginProvider.Resolver", "unknown type");
          return null;
        case 3: 
          return paramString;
        case 1: 
          return Integer.valueOf(paramString);
        case 4: 
          return Boolean.valueOf(paramString);
        case 6: 
          return Double.valueOf(paramString);
        case 2: 
          return Long.valueOf(paramString);
        case 5: 
          return Float.valueOf(paramString);
        }
      }
      catch (Exception localException)
      {
        ErrorLogger.printStackTrace(localException);
        return null;
      }
    }
  }
  
  public static final class b_2
    implements BaseColumns
  {
    public static final Uri CONTENT_URI = Uri.parse("content://com.tencent.mm.sdk.plugin.provider/sharedpref");
  }
}
