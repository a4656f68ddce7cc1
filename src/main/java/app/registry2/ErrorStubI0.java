/*
 * handle() always throws whatever DebugStrings.exceptionFor(key) returns. Initializing the class
 * hands g.A a TypeKey chain with the single count 2 wrapping ExceptionFactory(1).
 */
package app.registry2;

import com.beizi.ad.a.a.g;

import errorhelper.DebugStrings;
import handler.ObjectHandler;

public final class ErrorStubI0 implements ObjectHandler {
    @Override public void handle(Object key, Object creator) {
        throw DebugStrings.exceptionFor(key);
    }

    public static final ErrorStubI0 INSTANCE = new ErrorStubI0();

    static {
        g.A(g.p(TypeKey.class, g.g(2, g.p(TypeKey.class, new ExceptionFactory(1)))));
    }
}
