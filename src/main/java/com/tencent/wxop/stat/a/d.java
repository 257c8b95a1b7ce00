/*
 * Builds an error statistics event whose text is either a Throwable's stack trace or a given
 * string cut to a length limit, with an integer kind stored beside it. a(JSONObject) writes the
 * text as "er" and the kind as "ea". For kinds 2 and 3 it also passes the JSON and the stored
 * thread to a common b_2 helper built from the inherited field l.
 */
package com.tencent.wxop.stat.a;

import android.content.Context;

import com.compat.throwable.trace.internal.helper.util.ErrorLogger;
import com.tencent.wxop.stat.StatConfig;
import com.tencent.wxop.stat.StatSpecifyReportedInfo;
import com.tencent.wxop.stat.common.q;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.json.JSONException;
import org.json.JSONObject;

public class d
  extends e
{
  /**
   * Kind written as "ea"; it stays 0 when a Throwable constructor receives null.
   */
  private int m;
  private int n;
  /**
   * Event text; null when neither a Throwable nor a string was given.
   */
  private String a;
  /**
   * Thread passed to the helper for kinds 2 and 3; null unless a constructor received one.
   */
  private Thread o;
  
  public d(Context paramContext, int paramInt1, int paramInt2, Throwable paramThrowable, StatSpecifyReportedInfo paramStatSpecifyReportedInfo)
  {
    super(paramContext, paramInt1, paramStatSpecifyReportedInfo);
    this.n = 100;
    this.o = null;
    a(paramInt2, paramThrowable);
  }
  
  /**
   * Same as the first constructor, but also keeps the thread, which is set after the stack trace
   * is captured.
   */
  public d(Context paramContext, int paramInt1, int paramInt2, Throwable paramThrowable, Thread paramThread, StatSpecifyReportedInfo paramStatSpecifyReportedInfo)
  {
    super(paramContext, paramInt1, paramStatSpecifyReportedInfo);
    this.n = 100;
    this.o = null;
    a(paramInt2, paramThrowable);
    this.o = paramThread;
  }
  
  public d(Context paramContext, int paramInt1, String paramString, int paramInt2, int paramInt3, Thread paramThread, StatSpecifyReportedInfo paramStatSpecifyReportedInfo)
  {
    super(paramContext, paramInt1, paramStatSpecifyReportedInfo);
    this.n = 100;
    this.o = null;
    if (paramString != null)
    {
      // A non-positive limit falls back to the configured maximum event length.
      if (paramInt3 <= 0) {
        paramInt3 = StatConfig.getMaxReportEventLength();
      }
      // Example: a 300-character string with limit 100 keeps characters 0 to 99, while one of 80
      // characters is kept whole.
      if (paramString.length() <= paramInt3) {
        this.a = paramString;
      } else {
        this.a = paramString.substring(0, paramInt3);
      }
    }
    this.o = paramThread;
    this.m = paramInt2;
  }
  
  /**
   * Writes the whole stack trace into a string through ErrorLogger.writeStackTrace; a null
   * Throwable leaves both the text and the kind unset.
   */
  private void a(int paramInt, Throwable paramThrowable)
  {
    if (paramThrowable != null)
    {
      StringWriter localStringWriter = new StringWriter();
      PrintWriter localPrintWriter = new PrintWriter(localStringWriter);
      ErrorLogger.writeStackTrace(paramThrowable, localPrintWriter);
      this.a = localStringWriter.toString();
      this.m = paramInt;
      localPrintWriter.close();
    }
  }
  
  @Override
  public boolean a(JSONObject paramJSONObject)
    throws JSONException
  {
    q.a(paramJSONObject, "er", this.a);
    paramJSONObject.put("ea", this.m);
    // Only kinds 2 and 3 get the extra helper output; the method returns true either way.
    if ((this.m == 2) || (this.m == 3)) {
      new com.tencent.wxop.stat.common.b_2(this.l).a(paramJSONObject, this.o);
    }
    return true;
  }
  
  @Override
  public f a()
  {
    return f.ERROR;
  }
}
