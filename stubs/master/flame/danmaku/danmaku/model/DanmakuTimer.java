// Stand-in for DanmakuFlameMaster: the drawing clock danmaku times are measured against.
package master.flame.danmaku.danmaku.model;

public class DanmakuTimer {
    public long currMillisecond;
}
