package legacy.bd.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Wraps an object in a proxy that holds a lock around each call: the write lock for methods
 * declared by the write interface, the read lock for methods declared by the read interface.
 * Other methods run without a lock.
 */
public class LockProxy implements InvocationHandler {

    private final Object underlying;
    private final ReadWriteLock lock;
    private final Class<?> writeInterface;
    private final Class<?> readInterface;

    private LockProxy(Object underlying, ReadWriteLock lock, Class<?> writeInterface, Class<?> readInterface) {
        this.underlying = underlying;
        this.lock = lock;
        this.writeInterface = writeInterface;
        this.readInterface = readInterface;
    }

    /**
     * @param interfaces the interfaces the proxy implements
     */
    public static Object createLockProxy(Object underlying, ReadWriteLock lock, Class<?> writeInterface,
                                         Class<?> readInterface, Class<?>... interfaces) {
        // The proxy implements only the interfaces given; calls through any other type are not
        // available.
        return Proxy.newProxyInstance(underlying.getClass().getClassLoader(), interfaces,
                new LockProxy(underlying, lock, writeInterface, readInterface));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        Lock held = null;
        // The write interface is checked first, so a method declared by both interfaces takes the
        // write lock.
        if (declares(writeInterface, method))
            held = lock.writeLock();
        else if (declares(readInterface, method))
            held = lock.readLock();
        // The lock is taken before the try, so a failed lock() never reaches the unlock in
        // finally.
        if (held != null)
            held.lock();
        try {
            return method.invoke(underlying, args);
        } catch (InvocationTargetException ite) {
            // Unwrapped so callers see the exception the target threw, not the reflection wrapper.
            throw ite.getCause();
        } finally {
            if (held != null)
                held.unlock();
        }
    }

    private static boolean declares(Class<?> iface, Method method) {
        try {
            // Matched by name and parameter types, so a method of the same signature in the
            // interface counts even if another type declares it.
            iface.getMethod(method.getName(), method.getParameterTypes());
            return true;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }
}
