/*
 * Lets a stack frame report its caller's frame, forming a chain.
 */
package LanlaVik;

public interface CallerFrame {
   /**
    * 返回调用方所在的栈帧
    */
   CallerFrame getCallerFrame();
}
