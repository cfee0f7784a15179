/*
 * Stores, looks up and deletes user records in the UserInfo table, found by the name column. Every
 * method opens its own DatabaseHelper on dbPath, runs one statement and closes the helper, so no
 * connection stays open between calls. DB_Get_User fills a caller's IDCard and turns the stored
 * hex fingerprint back into bytes. Savephoto separately writes a camera result as a JPEG under
 * /sdcard/ZAZDB/img/.
 */
package com.database;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import android_serialport_api.sample.IDCard;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class UserDatabase 
{



	private SQLiteDatabase database = null;
	private Context context;
	public UserDatabase(Context ctx)
	{
		this.context = ctx;
	} 
	 
	/**
	 * Returns 1 when insert reports -1 and 0 otherwise. fpdata must be hex text for DB_Get_User to
	 * decode it.
	 */
	public final int DB_Add_user(String fpdata,String finger,String userlifeend,String userlifebegin,String grantdept,String idcardno,String address,String birthday,
            String nation,String sex,String name)
	{
		DatabaseHelper Db = new DatabaseHelper(context, dbPath, null, 1);
            database = Db.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put("fpdata", fpdata);
            cv.put("finger", finger);
            cv.put("userlifeend", userlifeend);
            cv.put("userlifebegin", userlifebegin);
            cv.put("grantdept", grantdept);
            cv.put("idcardno", idcardno);
            cv.put("address", address);
            cv.put("birthday", birthday);
            cv.put("nation", nation);
            cv.put("sex", sex);
            cv.put("name", name);
            

         long row = database.insert("UserInfo", "", cv);
         Db.close();
         
   		 if(row == -1)
             {                
                    Log.e("sssss","insert error");
                 return 1;
             }else{
                   Log.e("sssss","insert ok");
                 return  0;
             }
	}
	
	/**
	 * Field initializers run before the constructor body, so this path is set before any method
	 * runs even though it is declared below DB_Add_user.
	 */
	private  String dbPath="/mnt/sdcard/ZAZDB/LDDATA.db";
    public final boolean DB_Find_User(String name)
    {                   
        boolean ret=true;
        
        // The == test matches an empty string only when it is the same object as the literal;
        // other empty strings reach the query.
        if((name==null)||(name ==""))
        {
            return false;                                        
        }

        DatabaseHelper Db = new DatabaseHelper(context, dbPath, null, 1);
        database = Db.getWritableDatabase();
        Log.e("sss","---1");
        Cursor c =  database.rawQuery("SELECT * FROM UserInfo WHERE name  = ?", 
                                        new String[] {name});
        Log.e("sss","---2");
        // Returns true when at least one row has the name, duplicates included.
        if ( c.getCount() == 0) 
        {
            ret=false;
        }
        c.close();
        Db.close();
        return  ret;
    }
    
    
    public final boolean DB_Dll_User(String name)
    {                   
        DatabaseHelper Db = new DatabaseHelper(context, dbPath, null, 1);
        database = Db.getWritableDatabase();
        String whereClause = "name = ?";

        String[] whereArgs = {name};

        // Removes every row with this name, and the method returns true whether or not any row
        // matched.
        database.delete("UserInfo", whereClause, whereArgs); 
        Db.close();
        return  true;
    }
    
    public final boolean DB_DLLALL_User()
    {                   
        DatabaseHelper Db = new DatabaseHelper(context, dbPath, null, 1);
        database = Db.getWritableDatabase();
        // A null where clause and null args delete all rows.
        database.delete("UserInfo", null, null);    
        Db.close();
        return  true;
    }
    public final void DB_Get_User(IDCard user)
    {                   
        DatabaseHelper Db = new DatabaseHelper(context, dbPath, null, 1);
        database = Db.getWritableDatabase();
        Cursor c =  database.rawQuery("SELECT * FROM UserInfo WHERE name  = ?", 
                                        new String[] {user.name});
        // With no matching row, moveToFirst() returns false and the getString calls then throw.
        // With duplicate names, only the first row is read.
        c.moveToFirst();
        user.fpdata=hexToBytes(c.getString(0));
        Log.e("c.getString(1)",c.getString(1));
        // fpflag is true only when column 1 equals this exact string.
        if(c.getString(1).equals("有"))
        {
           user.fpflag = true;
        }else
           user.fpflag = false;
        user.userlifeend= c.getString(2);
        user.userlifebegin= c.getString(3);
        user.grantdept=c.getString(4);
        user.idcardno=c.getString(5);
        user.address=c.getString(6);
        user.birthday=c.getString(7);
        user.nation=c.getString(8);
        user.sex=c.getString(9);
        user.name=c.getString(10);        
        c.close();
        Db.close();

    }
    /**
     * Decodes pairs of uppercase hex digits. For example, 'F' is 0x46 - 0x37 = 15 and '1' is 0x31
     * - 0x30 = 1, so "1F" gives (1 << 4) + 15 = 31. Lowercase letters also exceed 0x40 but yield
     * values above 15, and an odd trailing digit is dropped.
     */
    private static byte[] hexToBytes(String hex)
{
    byte[] ms = new byte[hex.length()/2];
    byte[] bs = hex.getBytes();
    byte b;
    for(int i=0; i<hex.length()/2; i++)
    {
        if(bs[2*i] > 0x40)
            b = (byte) (bs[2*i] - 0x37);
        else
            b = (byte) (bs[2*i] - 0x30);

        if(bs[2*i+1] > 0x40)
            b = (byte) ((b << 4) + bs[2*i+1] - 0x37);
        else
            b = (byte) ((b << 4) + bs[2*i+1] - 0x30);
        ms[i] = b;
    }
    return ms;
}
	/**
     * 保存图像
      * @param photoName 文 件名   * @param data 意图
     */
    public static void Savephoto(String photoName, Intent data,Bitmap[] mBitmap) 
    {
        String sDcString = Environment.getExternalStorageState(); 
                 // When storage is not mounted, mBitmap is left untouched and nothing is written.
                 if (!sDcString.equals(Environment.MEDIA_MOUNTED)) 
        {  
             Log.v("TestFile","SD card is not avaiable/writeable right now.");  
             return;  
         } 
        /** * mBitmap根据data得到的bitmap */
        Bundle extras = data.getExtras();
        // The bitmap goes back to the caller through mBitmap[0], a one-element array used as an
        // out parameter.
        mBitmap[0] = (Bitmap) extras.get("data"); 
         /** * 输出文件流 */
        FileOutputStream b = null;

        File file = new File("/sdcard/ZAZDB/img/");

        // mkdirs() creates the whole ZAZDB/img path if it is missing. Its result is not checked,
        // so a failure surfaces as the FileNotFoundException below, which is swallowed.
        file.mkdirs();

        String fileName = "/sdcard/ZAZDB/img/" + photoName ;
        
        try 
        {  
               // Opening the stream overwrites any existing file of the same name, and quality 100
               // is the highest JPEG setting.
               b = new FileOutputStream(fileName);  
            /** * 把位图输出到指定的文 件中 */
               mBitmap[0].compress(Bitmap.CompressFormat.JPEG, 100, b); 
        } catch (FileNotFoundException e) 
        {  
         } finally 
        {  
            try 
            { 
                if (b != null)
                {
                    // Flush and close run even if compress threw, as long as the stream was
                    // opened.
                    b.flush();  
                    b.close();  
                }
            } catch (IOException e) 
            {  
            }  
        }
                 
     }
    
}
