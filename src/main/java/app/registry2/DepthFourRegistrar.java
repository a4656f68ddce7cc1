package app.registry2;

import com.beizi.ad.a.a.g;
import keys.TypeKey;

/**
 * Throws on every value; on load hands g.A a tag chain whose levels
 * 2..5 wrap the innermost TagValue(1).
 */
public final class DepthFourRegistrar implements TypeKey {
  public static final DepthFourRegistrar INSTANCE = new DepthFourRegistrar();

  static {
    // Evaluated inside out, levels 2 to 5 in order; four g.g wraps give the name its depth.
    g.A(g.p(Tag.class,
        g.g(5, g.p(Tag.class,
        g.g(4, g.p(Tag.class,
        g.g(3, g.p(Tag.class,
        g.g(2, g.p(Tag.class, new TagValue(1)))))))))));
  }

  @Override
  public void handle(Object c, Object t) {
    throw ErrorHelper.DebugStrings.errorFor(c);
  }
}
