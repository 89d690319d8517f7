/*
 * Keeps a local list of search-history strings in a SQLite table with an autoincrement id and a
 * showtip text column. Most helpers open the database through getReadableDatabase or
 * getWritableDatabase, run one statement and close it again, so no connection is held between
 * those calls. insert applies an eight-row cap via queryCount, and insertO skips strings already
 * present via hasThis; neither does both checks. query hands its open Cursor to the caller, and
 * update leaves its database open.
 */
package cn.dt.app.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 存储本地搜索记录数据
 *
 */
public class DBHelper extends SQLiteOpenHelper {

    //创建数据库的建表语句
    private final static String CREATE_TBL = "create table funbox(id integer primary key autoincrement, showtip text)";
    /**
     * Passed to SQLiteOpenHelper. onUpgrade does nothing, so raising this number leaves the
     * existing table unchanged.
     */
    private final static int VERSION = 1; //数据库的最初版本是1

    private static final String DB_NAME = "funbox.db";//数据库名称
    private static final String TABLE_NAME = "funbox"; //表名称

    /**
     * Set only in onCreate, so it stays null when the database file already existed, and close()
     * then does nothing.
     */
    private SQLiteDatabase db;

    //数据库帮助程序的构造方法, 还要传入一个数据库的版本号
    public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
                    int version) {
        super(context, name, factory, version);
    }


    public DBHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }


    public DBHelper(Context context) {
        this(context, DB_NAME, null, VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        this.db = db;
        //这是一个SQL语句，意思是指定一个创建表的语句  在这里指定一个表，
        // id是整型的主键，还有一个本来字段showTip
        //执行这个sql
        this.db.execSQL(CREATE_TBL);


    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }


    public void insert(ContentValues cv) {
        //首先判断数据库是否存在数据
        boolean isRight = queryCount();//当数据库数据不足8条时 true

        // isRight is false both when there are already 8 or more rows and when the count query
        // fails, so the insert is skipped in either case.
        if (isRight) {
            SQLiteDatabase db = this.getWritableDatabase();
            //执行插入操作
            db.insert(TABLE_NAME, null, cv);
            //关闭数据库
            db.close();
        }
    }

    public void insertO(ContentValues cv) {
        //判断是否数据库中已经  是否有这个数据
        boolean b = hasThis(cv.getAsString("showtip"));
        // The duplicate check runs on a connection that hasThis has already closed. There is no
        // row cap on this path.
        if (!b) {
            //获得数据库对象
            SQLiteDatabase db = this.getWritableDatabase();
            //执行插入操作
            db.insert(TABLE_NAME, null, cv);
            //关闭数据库
            db.close();
        }

    }


    /**
     * The returned Cursor keeps the database open, so the caller must close it.
     */
    public Cursor query() {
        SQLiteDatabase db = this.getReadableDatabase();
        //获得数据库对象
        Cursor c = db.query(TABLE_NAME, null, null, null, null, null, null, null);
        //返回cursor
        return c;
    }

    public boolean queryByshowtip(String showTip) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("select showtip from funbox where showtip=?", new String[]{showTip});
            // Any matching row gives true. On an error the exception is printed and false is
            // returned.
            if (c.moveToNext()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return false;
    }

    public boolean queryById(int id) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("select showtip from funbox where id=?", new String[]{String.valueOf(id)});
            if (c.moveToNext()) {
                return true;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return false;
    }

    /**
     * 查询funbox的个数
     *
     * @return false 就是已达到8个，ture就是不足8个
     */
    public boolean queryCount() {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            c = db.rawQuery("select count(*) from funbox", null);
            if (c.moveToNext()) {

                int i = c.getInt(0);
                // Example: 7 rows gives true, so one more may be inserted; 8 rows gives false.
                if (i > 7) {
                    return false;
                } else {
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            db.close();
        }
        // Reached when count(*) yields no row or the query throws, which also reports the cap as
        // reached.
        return false;
    }

    /**
     * 判断是否有这个数据
     * @param showTip
     * @return true 说明已经有这条数据了  false 说明没有这个数据，可以插入
     */
    public boolean hasThis(String showTip) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {

            c = db.rawQuery("select count(*) from funbox where showtip=?", new String[]{showTip});
            if (c.moveToNext() && c.getInt(0) > 0) {

                return true;

            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            db.close();
        }
        return false;

    }

    //查询所有数据
    public List<String> queryAll() {
        List<String> list = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor c = null;
        try {
            // Ordering by the autoincrement id returns entries in insertion order, oldest first.
            c = db.rawQuery("select showtip from funbox order by id", null);
            while (c.moveToNext()) {
                String v = c.getString(0);
                list.add(v);
            }

            return list;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) c.close();
            db.close();
        }
        // On an error, whatever rows were read before the failure are returned.
        return list;
    }

    public void delete(int id) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_NAME, "id=?", new String[]{String.valueOf(id)});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    public void delete(String showtip) {
        SQLiteDatabase db = this.getWritableDatabase();
        try {
            db.delete(TABLE_NAME, "showtip=?", new String[]{showtip});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.close();
        }
    }

    public void update(ContentValues cv, String whereClause, String[] selectionArgs) {
        SQLiteDatabase db = this.getWritableDatabase();
        // Unlike the other writers, this does not close the database after updating.
        db.update(TABLE_NAME, cv, whereClause, selectionArgs);
    }

    @Override
    public void close() {
        // Closes only the handle captured in onCreate, not the ones the other methods open.
        if (db != null)
            db.close();
    }
}
