/*
 * handle() always throws whatever DebugStrings.exceptionFor(key) returns. Initializing the class
 * hands g.A TypeKey.class paired directly with ExceptionFactory(1), with no counted layers.
 */
package app.registry2;

import com.beizi.ad.a.a.g;

import errorhelper.DebugStrings;
import handler.ObjectHandler;

public final class ErrorStubN1 implements ObjectHandler {
    @Override public void handle(Object key, Object creator) {
        throw DebugStrings.exceptionFor(key);
    }

    public static final ErrorStubN1 INSTANCE = new ErrorStubN1();

    static {
        g.A(g.p(TypeKey.class, new ExceptionFactory(1)));
    }
}
