/*
 * Synchronized bounded stack of reusable instances: acquire pops one or builds a new one through
 * the type's no-argument constructor, and release pushes an instance back unless it is null,
 * already pooled or the pool is full.
 */
package app.gl;

import java.util.Stack;

public class ObjectPool<T> {
    
    private Stack<T> pool = new Stack<T>();
    private Class<? extends T> type;
    private int maxSize = 32;
    
    public ObjectPool(Class<? extends T> type, int maxSize) {
        this.type = type;
        this.maxSize = maxSize;
    }
    
    public T acquire() {
        synchronized(this) {
            if (pool.isEmpty()) {
                try {
                    // Reflection needs an accessible no-argument constructor; any failure is
                    // printed and yields null, so callers must check the result.
                    return type.newInstance();
                } catch (Exception e) {
                    e.printStackTrace();
                    return null;
                }
            } else {
                return pool.pop();
            }
        }
    }
    
    public void release(T entry) {
        synchronized(this) {
            if (entry != null) {
                // The identity scan keeps the same object from being handed out twice.
                for(int i = pool.size() - 1; i >= 0; i--){
                    if (pool.get(i) == entry) {
                        return;
                    }
                }
                if (pool.size() < maxSize){
                    pool.push(entry);
                }
            }
        }
    }
}
