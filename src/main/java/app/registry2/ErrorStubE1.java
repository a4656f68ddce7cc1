/*
 * handle() always throws whatever DebugStrings.exceptionFor(key) returns. Initializing the class
 * hands g.A a TypeKey chain with counts 6, 5, 4 and 2, innermost last, wrapping
 * ExceptionFactory(1).
 */
package app.registry2;

import com.beizi.ad.a.a.g;

import errorhelper.DebugStrings;
import handler.ObjectHandler;

public final class ErrorStubE1 implements ObjectHandler {
    @Override public void handle(Object key, Object creator) {
        throw DebugStrings.exceptionFor(key);
    }

    public static final ErrorStubE1 INSTANCE = new ErrorStubE1();

    static {
        g.A(g.p(TypeKey.class, g.g(6, g.p(TypeKey.class, g.g(5, g.p(TypeKey.class, g.g(4, g.p(TypeKey.class, g.g(2, g.p(TypeKey.class, new ExceptionFactory(1)))))))))));
    }
}
