/*
 * Loads native library "test" on class load; getAp forwards to native openAt.
 */
package bin.mt.test;

public class MainActivity {

    static {
        System.loadLibrary("test");
    }


    public static int getAp(String str){
        return openAt(str);
    }


    private static native int openAt(String path);

}
