/*
 * Creates the UserInfo table that UserDatabase reads and writes, storing every user field as text.
 */
package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper  
{  
   public DatabaseHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version)   
   {   
       // The factory and version arguments are ignored; the helper always opens with no factory at
       // version 1.
       super(context,name,null,1);   
   }  
   
   public final void onCreate(SQLiteDatabase db)   
   { 
       // Column order matters, because DB_Get_User reads SELECT * results by position 0 to 10 in
       // this order.
       String sql = "CREATE TABLE IF NOT EXISTS UserInfo (fpdata VARCHAR, finger VARCHAR, userlifeend VARCHAR, userlifebegin VARCHAR, "
               + "grantdept VARCHAR, idcardno VARCHAR, address VARCHAR, birthday VARCHAR, nation VARCHAR, sex VARCHAR, name VARCHAR)";  
       db.execSQL(sql); 
   }  
   
   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)   
   {   
   }  
}
