package cn.m4399.operate.support.persist;

import android.util.Base64;

import cn.m4399.operate.support.Reflect;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;

/**
 * Serialize the implemented {@link Serializable} interface object and store it
 * as a base64 string in the preferences.
 */
public class SdkSerialize {

    /**
     * Store the encoded base64 string
     *
     * @param s the object to store
     */
    public static void serialize(Serializable s) {
        try {
            // serialize
            ByteArrayOutputStream bops = new ByteArrayOutputStream();
            ObjectOutputStream ops = new ObjectOutputStream(bops);
            ops.writeObject(s);
            ops.close();
            // encode base64
            String classKey = classKey(s.getClass());
            // These flags must match the ones used to decode in deserialize.
            String value = new String(Base64.encode(bops.toByteArray(), Base64.URL_SAFE | Base64.NO_WRAP));
            SdkPreference.instance().putString(classKey, value).apply();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Read encoded data from the preferences and decode to the object.
     *
     * @param theClass the class of the stored object
     * @return the stored object, or a new instance of the class if none could be read
     */
    public static <T extends Serializable> T deserialize(Class<T> theClass) {
        // Default instance, returned when nothing is stored or decoding fails.
        T t = Reflect.newInstance(theClass);
        try {
            String value = SdkPreference.instance().getString(classKey(theClass), "");
            // An empty string means nothing is stored for the class, so the default instance is
            // kept.
            if (value != null && value.length() != 0) {
                byte[] base64Bytes = Base64.decode(value.getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
                ByteArrayInputStream bis = new ByteArrayInputStream(base64Bytes);
                ObjectInputStream ois = new ObjectInputStream(bis);
                bis.close();
                ois.close();
                t = theClass.cast(ois.readObject());
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        return t;
    }

    public static void clear(Class<? extends Serializable> theClass) {
        SdkPreference.instance().remove(classKey(theClass)).apply();
    }

    private static String classKey(Class<?> theClass) {
        return theClass.getName().replaceAll("\\.", "_");
    }
}
