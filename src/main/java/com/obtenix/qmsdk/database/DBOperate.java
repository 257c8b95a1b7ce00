/*
 * Data access for a chat database holding contact portraits, history records and stored timers.
 * Each method opens a fresh DBService for the named database file and runs one statement, and
 * DBService closes the connection after every call. Queries hand back cursors that are already
 * loaded; the reading methods walk them into beans, and the write methods pass values as bound
 * arguments to execSQL rather than building them into the SQL text.
 */
package com.obtenix.qmsdk.database;

import android.content.Context;
import android.database.Cursor;

import com.renbenix.common.c2c.RemoteTimer;
import com.renbenix.plugincommon.VideoHistory;
import com.renbenix.util.PreferenceUtil;

import java.util.ArrayList;
import java.util.List;

public class DBOperate {

    /**
     * Returns a cursor whose rows DBService has already loaded and whose database is already
     * closed; the caller owns it and must close it.
     */
    public Cursor doQuery(Context context,String dbName,String  sql, String[] selectionArgs){
        DBService dbService=new DBService(context,dbName);
        return dbService.query(sql, selectionArgs);
    }

    public List<RemoteTimer> getRemoteTimer(Context context){
        // A null context yields null rather than an empty list, so callers have to check for both.
        if(context==null){
            return null;
        }else{
            // The file name is the current identity plus ".db", so each identity reads its own
            // timer table.
            DBService dbService=new DBService(context,PreferenceUtil.getInstance().getIdentity()+".db");
            Cursor cursor=dbService.query("SELECT * FROM remind",new String[]{});
            List<RemoteTimer>list=new ArrayList<RemoteTimer>();
            // 列顺序: type, mms, period, delay, week, enable, name, localpath
            while(cursor.moveToNext()){
                RemoteTimer timer=new RemoteTimer();
                int type=cursor.getInt(0);
                String mms=cursor.getString(1);
                long period=cursor.getLong(2);
                long delay=cursor.getLong(3);
                String weeks = cursor.getString(4);
                String enable = cursor.getString(5);
                String name = cursor.getString(6);
                String localPath = cursor.getString(7);
                timer.setType(type);
                timer.setDelay(delay);
                timer.setPeriod(period);
                timer.setMms(mms);
                timer.setWeeks(weeks);
                timer.setEnable(enable);
                timer.setName(name);
                list.add(timer);
            }
            return list;
        }
    }
    /**
     * 通过contactId查询头像，
     * 有效的返回头像路径，
     * 否则返回空
     *
     */
    public String getPortraitFileById(Context context,String dbName,String  contactId) {
        // Stays empty when no row matches; contactid is the primary key, so at most one row is
        // found and only the first is read.
        String portraifile = "";
        String sql = "select * from contactinfo where contactid = ?";
        Cursor cursor=doQuery(context, dbName, sql, new String[]{String.valueOf(contactId)});
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            portraifile = cursor.getString(cursor.getColumnIndex("portraitfile"));
        }
        cursor.close();
        return portraifile;
    }

    /**
     * 插入记录，如果重复，则进行更新操作
     *
     */
    public void insertOrUpdateContact(Context context,String dbName,String  contactId, String portraitfile) {

        String sql = "select * from contactinfo where contactid = ?";
        Cursor cursor=doQuery(context, dbName, sql, new String[]{String.valueOf(contactId)});
        // Lookup and write run as separate steps: no row means insert, any row means update, which
        // keeps one row per contact.
        if (cursor.getCount() == 0) {
            addContact(context,dbName,contactId, portraitfile);
        } else {
            updateContactById(context,dbName,contactId, portraitfile);
        }
    }

    /**
     * 增加记录
     *
     */

    private void addContact(Context context,String dbName,String  contactId, String portraitfile) {
        DBService dbService = new DBService(context, dbName);
        // contactid is the primary key, so inserting an id that already exists fails;
        // insertOrUpdateContact checks for the row first.
        dbService.execSQL("insert into contactinfo(contactid,portraitfile) values(?,?)", new Object[]{contactId, portraitfile});
    }

    /**
     * 更新记录
     *
     */
    private void updateContactById(Context context,String dbName,String  contactId, String portraitfile) {
        DBService dbService = new DBService(context, dbName);
        dbService.execSQL("update contactinfo set portraitfile=? where contactid=?", new Object[]{portraitfile, contactId});
    }


    /**
     * 删除记录
     *
     */
    public void deleteContact(Context context,String dbName,String  contactId) {
        DBService dbService = new DBService(context, dbName);
        dbService.execSQL("delete from contactinfo where contactid=?", new Object[]{contactId});
    }

    /**
     * 某联系人的历史记录
     *
     */
    public List<VideoHistory> getHistoryById(Context context,String dbName,String  contactId) {
        List<VideoHistory> list = new ArrayList<VideoHistory>();
        // time is stored as text, so descending order compares strings, and rows come back newest
        // first only when their time format sorts that way.
        String sql = "select * from history where contactid=? order by time desc ";
        Cursor cursor=doQuery(context, dbName, sql, new String[]{String.valueOf(contactId)});
        // An empty result skips the loop and returns an empty list, never null.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                String time = cursor.getString(cursor.getColumnIndex("time"));
                int duration = cursor.getInt(cursor.getColumnIndex("duration"));
                String videomessagefile = cursor.getString(cursor.getColumnIndex("videomessagefile"));
                int msg_type = cursor.getInt(cursor.getColumnIndex("msg_type"));
                String msg_content = cursor.getString(cursor.getColumnIndex("msg_content"));
                int isownerfirst = cursor.getInt(cursor.getColumnIndex("isownerfirst"));
                int isvideomessage = cursor.getInt(cursor.getColumnIndex("isvideomessage"));
                int readflag = cursor.getInt(cursor.getColumnIndex("readflag"));

                VideoHistory history= new VideoHistory();
                // contactid is taken from the argument rather than the row; the two are equal
                // because the query filters on it.
                history.setContactid(contactId);
                history.setTime(time);
                history.setDuration(duration);
                history.setVideomessagefile(videomessagefile);
                history.setMsg_type(msg_type);
                history.setIsownerfirst(isownerfirst);
                history.setIsvideomessage(isvideomessage);
                history.setReadflag(readflag);
                history.setMsg_content(msg_content);
                list.add(history);
                cursor.moveToNext();
            }
        }
        cursor.close();
        return list;
    }


    /**
     * 增加历史记录
     *
     */
    public void addHistory(Context context,String dbName,VideoHistory history) {

        DBService dbService = new DBService(context, dbName);
        // Bound values follow the column list order exactly; reordering either side would shift
        // data into the wrong columns.
        dbService.execSQL("insert into history(contactid,time,duration,videomessagefile,msg_type,msg_content,isownerfirst,isvideomessage,readflag) values(?,?,?,?,?,?,?,?,?)",
                    new Object[]{history.getContactid(), history.getTime(),
                            history.getDuration(), history.getVideomessagefile(), history.getMsg_type(), history.getMsg_content(),
                            history.getIsownerfirst(),history.getIsvideomessage(),history.getReadflag()});

    }

    /**
     * 设置已读
     */
    public void setHistoryRead(Context context,String dbName,String  contactid, String time) {

        DBService dbService = new DBService(context, dbName);
        // Rows are matched on contact and time together, and every matching row gets readflag 1.
        dbService.execSQL("update history set readflag=? where contactid=? and time=?",
                new Object[]{1,contactid, time});

    }
}
