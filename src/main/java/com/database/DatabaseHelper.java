package com.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class DatabaseHelper extends SQLiteOpenHelper  
{  
   public DatabaseHelper(Context context,String name,SQLiteDatabase.CursorFactory factory,int version)   
   {   
       super(context,name,null,1);   
   }  
   
   public final void onCreate(SQLiteDatabase db)   
   { 
       String sql = "CREATE TABLE dota (_id INTEGER , heroname VARCHAR,description VARCHAR)";  
       db.execSQL(sql); 
   }  
   
   public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)   
   {   
   }  
}
