/*
 * Records each play of a track in the provider's table and reads back the 25 most recent or most
 * played rows. updateList looks the track up by MUSIC_KEY, raises its stored count (from 0 when
 * absent) and stamps the current time. It then updates the existing row or inserts a new one, so
 * for a first play the caller's values must also carry the NOT NULL title and _data. getInstance
 * returns one eager instance, which keeps no state.
 */
package kr.valnofen.tomplayerfull.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

public class PlaylistHanlder
{
    private static final String CLASS_TAG                = "DatabaseHelper"; 

    /**
     * Built when the class loads; the private constructor blocks other instances.
     */
    private static PlaylistHanlder m_oPlayListHandler = new PlaylistHanlder();
    
    // 싱글톤 중복 생성 방지
    private PlaylistHanlder()
    {
        
    }
    
    public static PlaylistHanlder getInstance()
    {
        return m_oPlayListHandler;
    }
    
    public void updateList(Context context, ContentValues values)
    {
        long time = System.currentTimeMillis();     // 현재시간 
        int nCount = 0;

        // 콘텐츠 provider로 검색  
        String strId = (String) values.get(PlayListDbHelper.CONSTANTS_KEY);
        // A null projection returns all columns, so the count column lookup below can succeed.
        Cursor poCursor = context.getContentResolver().query(PlayListDbHelper.CONTENT_URI, null, 
                PlayListDbHelper.CONSTANTS_KEY + "=?", new String[] { strId }, null);

        if (poCursor != null)
        {
            // Only the first matching row is read; if several rows share the key, that first row's
            // count is used.
            int index = poCursor.getColumnIndexOrThrow(PlayListDbHelper.CONSTANTS_COUNT);

            if (poCursor.moveToFirst())
            {
                nCount = poCursor.getInt(index);
            }
        }

        // A first play goes from 0 to 1; a row holding 4 becomes 5.
        nCount++;

        values.put(PlayListDbHelper.CONSTANTS_COUNT, Integer.valueOf(nCount));
        values.put(PlayListDbHelper.CONSTANTS_TIME, Long.valueOf(time));

        // moveToFirst on the same cursor gives the same answer as before, so a found row is
        // updated and a missing one inserted.
        if (poCursor != null && poCursor.moveToFirst())
        {
            // 업데이트 
            updateRow(context, values);
        } else
        {
            // 새로 저장 
            insertRow(context, values);
        }

        // 커서 닫음 
        if (poCursor != null)
        {
            poCursor.close();
        }
    }
    
    // 최신순으로 가져옴
    public Cursor searchDateList(Context context)
    {
        final String[] oCols = new String[] { 
                PlayListDbHelper.CONSTANTS_KEY, 
                PlayListDbHelper.CONSTANTS_TITLE, 
                PlayListDbHelper.CONSTANTS_TITLE_KEY, 
                PlayListDbHelper.CONSTANTS_DATA, 
                PlayListDbHelper.CONSTANTS_ALBUM, 
                PlayListDbHelper.CONSTANTS_ALBUM_ID, 
                PlayListDbHelper.CONSTANTS_ARTIST, 
                PlayListDbHelper.CONSTANTS_ARTIST_ID, 
                PlayListDbHelper.CONSTANTS_DURATION, 
                PlayListDbHelper.CONSTANTS_TIME, 
                PlayListDbHelper.CONSTANTS_COUNT 
                };

        // The LIMIT rides inside the sort text because the provider's query passes no separate
        // limit.
        return context.getContentResolver().query(PlayListDbHelper.CONTENT_URI, oCols,
                null, null, PlayListDbHelper.CONSTANTS_TIME + " DESC LIMIT 25");
    }

    // 재생 횟수순으로 가져옴
    public Cursor searchCountList(Context context)
    {
        final String[] oCols = new String[] { 
                PlayListDbHelper.CONSTANTS_KEY, 
                PlayListDbHelper.CONSTANTS_TITLE, 
                PlayListDbHelper.CONSTANTS_TITLE_KEY, 
                PlayListDbHelper.CONSTANTS_DATA, 
                PlayListDbHelper.CONSTANTS_ALBUM, 
                PlayListDbHelper.CONSTANTS_ALBUM_ID, 
                PlayListDbHelper.CONSTANTS_ARTIST, 
                PlayListDbHelper.CONSTANTS_ARTIST_ID, 
                PlayListDbHelper.CONSTANTS_DURATION, 
                PlayListDbHelper.CONSTANTS_TIME, 
                PlayListDbHelper.CONSTANTS_COUNT };

        return context.getContentResolver().query(PlayListDbHelper.CONTENT_URI, oCols,
                null, null, PlayListDbHelper.CONSTANTS_COUNT + " DESC LIMIT 25");
    }
    
    private void updateRow(Context context, ContentValues values)
    {
        // Every row with this key gets the new count and time, not only the first one.
        context.getContentResolver().update(PlayListDbHelper.CONTENT_URI, values, 
                PlayListDbHelper.CONSTANTS_KEY + " = ?"
                , new String[] { values.getAsString(PlayListDbHelper.CONSTANTS_KEY) });
    }

    private void insertRow(Context context, ContentValues values)
    {
        // The resolver returns the new row's URI, which is then logged.
        Uri rowid = context.getContentResolver().insert(PlayListDbHelper.CONTENT_URI, values);
        
        if (rowid == null)
        {
            Log.e("DBHelper", "db insert failed : " + rowid);
        } else
        {
            Log.d("DBHelper", "db insert success : " + rowid);
        }
    }
}
