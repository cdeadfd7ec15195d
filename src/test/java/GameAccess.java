import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Starts the game the way the phone does, once per test run: MicroEmulator, headless, runs
 * ChessMIDlet from target/classes with an in-memory record store, and the game's own thread loads
 * the packs. The tests then reach Game's private static members by name, on the classes that
 * MicroEmulator loaded.
 */
final class GameAccess
{
    static final String VERSION = "1.2.3";
    private static ClassLoader loader;

    static synchronized void start()
    {
        if(loader != null)
            return;
        try
        {
            System.setProperty("java.awt.headless", "true");
            File jad = File.createTempFile("chess", ".jad");
            jad.deleteOnExit();
            FileWriter out = new FileWriter(jad);
            out.write("MIDlet-1: Chess, , ChessMIDlet\nMIDlet-Name: Chess\nMIDlet-Vendor: Chess\nMIDlet-Version: " + VERSION + "\n");
            out.close();
            org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--appclasspath",
                    new File("target/classes").getAbsolutePath(), "--propertiesjad", jad.getAbsolutePath(), "ChessMIDlet" });
            long end = System.currentTimeMillis() + 60000;
            while(System.currentTimeMillis() < end)
            {
                Object midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
                if(midlet != null && loader == null)
                    loader = midlet.getClass().getClassLoader();
                if(loader != null && getInt("displayState") == 41)
                    return;
                Thread.sleep(50);
            }
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        throw new IllegalStateException("the game did not reach the sound prompt");
    }

    static Class<?> type(String name)
    {
        start();
        try
        {
            return loader.loadClass(name);
        } catch(ClassNotFoundException e)
        {
            throw new RuntimeException(e);
        }
    }

    static Object call(String name, Object... args)
    {
        return invoke(type("Game"), null, name, args);
    }

    static Object invoke(Class<?> type, Object target, String name, Object... args)
    {
        try
        {
            for(Method m : type.getDeclaredMethods())
            {
                if(!m.getName().equals(name) || m.getParameterTypes().length != args.length)
                    continue;
                Class<?> types[] = m.getParameterTypes();
                boolean fits = true;
                for(int i = 0; i < args.length; i++)
                    if(args[i] != null && !box(types[i]).isInstance(args[i]))
                        fits = false;
                if(!fits)
                    continue;
                m.setAccessible(true);
                return m.invoke(target, args);
            }
        } catch(java.lang.reflect.InvocationTargetException e)
        {
            throw new RuntimeException(e.getCause());
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        throw new IllegalArgumentException(name);
    }

    static Object get(String name)
    {
        return field(type("Game"), null, name);
    }

    static int getInt(String name)
    {
        return ((Number)get(name)).intValue();
    }

    static void set(String name, Object value)
    {
        try
        {
            Field f = type("Game").getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /** A field of an object (or a static one, with target null) of one of the game's classes. */
    static Object field(Class<?> type, Object target, String name)
    {
        try
        {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static int field(Object target, String name)
    {
        return ((Number)field(target.getClass(), target, name)).intValue();
    }

    static String string(int table, int id)
    {
        return (String)invoke(type("StringTable"), null, "getString", table, id);
    }

    private static Class<?> box(Class<?> c)
    {
        if(c == int.class) return Integer.class;
        if(c == boolean.class) return Boolean.class;
        if(c == byte.class) return Byte.class;
        if(c == long.class) return Long.class;
        if(c == short.class) return Short.class;
        return c;
    }
}
