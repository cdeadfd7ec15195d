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
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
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
                    break;
                Thread.sleep(50);
            }
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
        // No sound, then past the title to the menu over the board.
        key(FIRE);
        waitFor("displayState", 5);
        key(FIRE);
        waitFor("displayState", 7);
    }

    /** Presses a key on the canvas, as the phone does, and waits until the game has handled it. */
    static void key(int code)
    {
        start();
        try
        {
            Method m = type("Game").getDeclaredMethod("keyPressed", int.class);
            m.setAccessible(true);
            m.invoke(get("instance"), code);
            long end = System.currentTimeMillis() + 5000;
            // A frame takes the key in updateFrame, which sets frameInProgress before it clears
            // keyPending and clears frameInProgress once the key's handling and the frame are done.
            while(((Boolean)get("keyPending")).booleanValue() || ((Boolean)get("handlingKey")).booleanValue()
                    || ((Boolean)get("frameInProgress")).booleanValue())
            {
                if(System.currentTimeMillis() > end)
                    throw new IllegalStateException("key " + code + " not handled");
                Thread.sleep(10);
            }
            Thread.sleep(60);
        } catch(Exception e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Holds the game's loop as pause does when the phone pauses the MIDlet, and waits until
     * the frame under way has ended, so that direct calls and reads meet no frame; false lets the
     * loop run again.
     */
    static void hold(boolean held)
    {
        set("pauseRequested", held);
        long frame = ((Long)get("lastFrameTime")).longValue();
        while(held && (frame == ((Long)get("lastFrameTime")).longValue() || ((Boolean)get("painting")).booleanValue()))
        {
            try
            {
                Thread.sleep(10);
            } catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    static void keys(int... codes)
    {
        for(int i = 0; i < codes.length; i++)
            key(codes[i]);
    }

    /** Waits up to 30 seconds for a field of Game to hold the value. */
    static void waitFor(String name, Object value)
    {
        long end = System.currentTimeMillis() + 30000;
        while(!String.valueOf(value).equals(String.valueOf(get(name))))
        {
            if(System.currentTimeMillis() > end)
                throw new IllegalStateException(name + " is " + get(name) + ", not " + value);
            try
            {
                Thread.sleep(20);
            } catch(InterruptedException e)
            {
                throw new RuntimeException(e);
            }
        }
    }

    /** Opens menu page 0 over the board the way hideNotify does, once the game is idle on it. */
    static void menu()
    {
        waitFor("searchRunning", false);
        waitFor("displayState", 7);
        call("openMenuPage", 0);
        set("menuActive", true);
    }

    /**
     * Starts a new game through the menu: page 0 "New game", then on page 1 (whose mode row is
     * selected when it opens) the mode, and against the computer the player's colour and the
     * level 0..8, each stepped with the right key on its row.
     */
    static void newGame(boolean twoPlayers, boolean black, int level)
    {
        newGame(twoPlayers, black, level, 0);
    }

    /** As newGame, with the seconds-per-move row then stepped right timeSteps times. */
    static void newGame(boolean twoPlayers, boolean black, int level, int timeSteps)
    {
        menu();
        keys(DOWN, FIRE);
        waitFor("menuSection", 1);
        if(twoPlayers != (((byte[][])get("menuGroups"))[1][1] == 60))
            key(RIGHT);
        if(!twoPlayers)
        {
            key(DOWN);
            if(black != (((byte[][])get("menuGroups"))[1][2] == 63))
                key(RIGHT);
            key(DOWN);
            while(((byte[][])get("menuGroups"))[1][3] - 64 != level)
                key(RIGHT);
            key(DOWN);
            for(int i = 0; i < timeSteps; i++)
                key(RIGHT);
        }
        key(FIRE);
        waitFor("menuActive", false);
    }

    /** Plays a move from the player's side with the cursor keys and select, as in "e2e4". */
    static void play(String move)
    {
        cursorTo(move.substring(0, 2));
        key(FIRE);
        cursorTo(move.substring(2, 4));
        key(FIRE);
    }

    static void cursorTo(String square)
    {
        int target = (8 - (square.charAt(1) - '0')) * 8 + square.charAt(0) - 'a';
        while(getInt("hoverSquare") % 8 < target % 8)
            key(RIGHT);
        while(getInt("hoverSquare") % 8 > target % 8)
            key(LEFT);
        while(getInt("hoverSquare") > target)
            key(UP);
        while(getInt("hoverSquare") < target)
            key(DOWN);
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
