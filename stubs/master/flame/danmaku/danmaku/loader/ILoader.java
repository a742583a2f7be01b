// Stand-in for DanmakuFlameMaster's ILoader (not served): loads danmaku data from a place.
package master.flame.danmaku.danmaku.loader;

import java.io.InputStream;

import master.flame.danmaku.danmaku.parser.IDataSource;

public interface ILoader {
    IDataSource<?> getDataSource();

    void load(String uri);

    void load(InputStream in);
}
