// Stand-in for DanmakuFlameMaster: the shared look settings (style and its values are only kept).
package master.flame.danmaku.danmaku.model.android;

public class DanmakuGlobalConfig {
    public static final DanmakuGlobalConfig DEFAULT = new DanmakuGlobalConfig();

    public int danmakuStyle;
    public float[] danmakuStyleValues = new float[0];

    public DanmakuGlobalConfig setDanmakuStyle(int style, float... values) {
        danmakuStyle = style;
        danmakuStyleValues = values;
        return this;
    }
}
