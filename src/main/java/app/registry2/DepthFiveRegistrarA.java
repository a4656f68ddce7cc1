package app.registry2;

import com.beizi.ad.a.a.g;
import keys.TypeKey;

/** Throws on every value; on load hands g.A a tag chain whose levels 2..6 wrap TagValue(1). */
public final class DepthFiveRegistrarA implements TypeKey {
  public static final DepthFiveRegistrarA INSTANCE = new DepthFiveRegistrarA();
  static {
    // Inside out: levels 2 to 6 are built in rising order, five g.g wraps in all.
    g.A(g.p(Tag.class, g.g(6, g.p(Tag.class, g.g(5, g.p(Tag.class, g.g(4, g.p(Tag.class,
        g.g(3, g.p(Tag.class, g.g(2, g.p(Tag.class, new TagValue(1)))))))))))));
  }
  @Override public void handle(Object c, Object t) { throw ErrorHelper.DebugStrings.errorFor(c); }
}
