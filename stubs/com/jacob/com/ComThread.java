// Stand-in for the Windows COM bridge (JACOB), which needs Windows and a native library: a plain
// stand-in, not a rebuild of COM. See ActiveXComponent for what it models.
package com.jacob.com;

public class ComThread {

   /**
    * There is no COM apartment to enter: the stand-in's objects are plain Java objects.
    */
   public static void InitMTA() {
   }

   public static void Release() {
   }
}
