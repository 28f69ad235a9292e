/*
 * Persistent string key-value store kept as rows of the t_keyvalue table through ActiveAndroid.
 * Typed getters and setters convert to and from strings, and put chooses between insert, update
 * and delete by comparing the new value with the stored one, so each key ends up with one row.
 */
package com.valretro.common.util;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

@Table(name="t_keyvalue")
public class KeyValueUtil extends Model {

    @Column(name = "key", index = true)
    public String key;

    @Column(name = "value")
    public String value;

    /**
     * 获取String类型的值
     */
    public static String getString(String key,String def){
        KeyValueUtil entity = DaoUtil.selectSingle(new Select().from(KeyValueUtil.class).where("key=?",key));
        if(entity!=null){
            return entity.value;
        }else{
            return def;
        }
    }

    public static int getInt(String key,int def){
        // The default goes through String.valueOf and back, so with no row getInt("n", 5) returns
        // 5; a stored value that is not a whole number makes parseInt throw NumberFormatException.
        // getLong behaves the same.
        return Integer.parseInt(getString(key,String.valueOf(def)));
    }

    public static long getLong(String key,long def){
        return Long.parseLong(getString(key,String.valueOf(def)));
    }

    public static boolean getBoolean(String key,boolean def){
        // parseBoolean gives true only for "true" in any letter case; any other stored text gives
        // false.
        return Boolean.parseBoolean(getString(key,String.valueOf(def)));
    }

    /**
     * 设置存储
     */
    public static void put(String key,String value){
        // A value StringUtil.isEmpty accepts removes the key rather than storing it. An unchanged
        // value writes nothing, a new key is inserted, and an existing key is updated in place.
        if(!StringUtil.isEmpty(value)){
            String oldV = getString(key,null);
            if(value.equals(oldV)){
                return;
            }
            if(oldV==null){
                KeyValueUtil entity = new KeyValueUtil();
                entity.key = key;
                entity.value = value;
                DaoUtil.insert(entity);
            }else{
                DaoUtil.update(new Update(KeyValueUtil.class).set("value=?",value).where("key=?",key));
            }
        }else{
            remove(key);
        }
    }

    public static void put(String key,int value){
        put(key, value+"");
    }

    public static void put(String key,long value){
        put(key, value+"");
    }

    public static void put(String key,boolean value){
        put(key, value+"");
    }

    public static void remove(String key){
        DaoUtil.delete(new Delete().from(KeyValueUtil.class).where("key=?",key));
    }

    public static void clear(){
        // The condition 1=1 matches every row, so all keys are removed.
        DaoUtil.delete(new Delete().from(KeyValueUtil.class).where("1=1"));
    }
}
