/*
 * Base for restricted suspending continuations, pinned to the empty coroutine context both when
 * built and when queried.
 */
package LanlaVik;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.CoroutineContext;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;

public abstract class RestrictedCoverView extends BaseContinuationImpl {
   public RestrictedCoverView(Continuation completion) {
      super(completion);
      // 受限挂起只允许运行在空的协程上下文中
      if (completion != null && completion.getContext() != EmptyCoroutineContext.INSTANCE) {
         throw new IllegalArgumentException("Coroutines with restricted suspension must have EmptyCoroutineContext");
      }
   }

   @Override
   public CoroutineContext getContext() {
      return EmptyCoroutineContext.INSTANCE;
   }
}
