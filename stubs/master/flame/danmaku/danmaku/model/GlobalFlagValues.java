// Stand-in for DanmakuFlameMaster's GlobalFlagValues (not served): the context's shared flags
// that each comment points at.
package master.flame.danmaku.danmaku.model;

public class GlobalFlagValues {
}
