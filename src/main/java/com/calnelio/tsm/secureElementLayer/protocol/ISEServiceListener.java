package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * SEConnectionManager.requestService() 의 결과를 받는 리스너.
 */
public interface ISEServiceListener {

   /**
    * serviceIds lists the secure element services found; it is empty when there is none.
    */
   void notifyServiceReady(int[] serviceIds);
}
