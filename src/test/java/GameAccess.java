import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Reaches Game's private static members by name, so the tests run the game's own code.
 */
final class GameAccess
{
    static Object call(String name, Object... args)
    {
        try
        {
            for(Method m : Game.class.getDeclaredMethods())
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
                return m.invoke(null, args);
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
        try
        {
            Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(null);
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static void set(String name, Object value)
    {
        try
        {
            Field f = Game.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(null, value);
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    static int getInt(String name)
    {
        return ((Number)get(name)).intValue();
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
