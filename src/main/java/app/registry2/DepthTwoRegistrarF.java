package app.registry2;

import com.beizi.ad.a.a.g;
import keys.TypeKey;

/**
 * Throws on every value; on load hands g.A a tag chain whose levels
 * 2..3 wrap the innermost TagValue(1).
 */
public final class DepthTwoRegistrarF implements TypeKey {
  public static final DepthTwoRegistrarF INSTANCE = new DepthTwoRegistrarF();

  static {
    // Evaluated inside out, so level 2 is built before 3; two g.g wraps in all.
    g.A(g.p(Tag.class,
        g.g(3, g.p(Tag.class,
        g.g(2, g.p(Tag.class, new TagValue(1)))))));
  }

  @Override
  public void handle(Object c, Object t) {
    throw ErrorHelper.DebugStrings.errorFor(c);
  }
}
