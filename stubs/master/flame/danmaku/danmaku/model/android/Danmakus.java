// Stand-in for DanmakuFlameMaster: a list of danmakus in the order they were added.
package master.flame.danmaku.danmaku.model.android;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import master.flame.danmaku.danmaku.model.BaseDanmaku;

public class Danmakus {
    public final List<BaseDanmaku> items = Collections.synchronizedList(new ArrayList<BaseDanmaku>());

    public void addItem(BaseDanmaku item) {
        items.add(item);
    }
}
