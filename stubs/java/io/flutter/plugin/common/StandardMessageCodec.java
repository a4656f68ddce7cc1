// Stand-in for Flutter's StandardMessageCodec. Messages stay Java objects in this stand-in, so the
// codec only names the encoding that platform-view creation arguments use.
package io.flutter.plugin.common;

public class StandardMessageCodec {
    public static final StandardMessageCodec INSTANCE = new StandardMessageCodec();
}
