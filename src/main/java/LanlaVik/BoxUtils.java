package LanlaVik;

public abstract class BoxUtils {
   /**
    * 将 int 装箱为 Integer
    */
   public static final Integer boxInt(int bI) {
      // Each call allocates a new Integer, so compare results with equals, not ==.
      return new Integer(bI);
   }
}
