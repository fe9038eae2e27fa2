/*
 * Hands out integer ids for the event bus: a per-class base segment cached by class name, and a
 * running counter for subscriptions. Every class whose name contains PublicEvent shares segment 0.
 */
package cn.m4399.operate.support.xbus;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Allocates id segments for event classes and ids for subscriptions.
 */
public class AddressLocator {
    private static final Map<String, Integer> classSegments = new ConcurrentHashMap<>();

    public static int allocClassSegment(Class<?> klass) {
        String cls = klass.getName();
        synchronized (classSegments) {
            Integer segment = classSegments.get(cls);
            if (segment != null) {
                return segment;
            }
            if (cls.contains("PublicEvent")) {
                segment = 0;
            } else {
                // Other classes get a base from the current map size, counting every cached class,
                // so with one class already cached the result is (1 + 1) * 100 + 1000 = 1200.
                segment = (classSegments.size() + 1) * 100 + 1000;
            }

            classSegments.put(cls, segment);
            return segment;
        }
    }

    private static final AtomicInteger objectIdCounter = new AtomicInteger(0);

    public static int allocObjectId() {
        synchronized (objectIdCounter) {
            // getAndAdd returns the old value, so the first id handed out is 0.
            return objectIdCounter.getAndAdd(1);
        }
    }
}
