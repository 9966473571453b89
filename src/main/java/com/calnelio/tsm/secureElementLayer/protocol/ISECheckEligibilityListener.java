package com.calnelio.tsm.secureElementLayer.protocol;

/**
 * 적격성 확인(eligibility check) 작업의 결과를 받는 리스너.
 */
public interface ISECheckEligibilityListener {

   int ELIGIBLE = 1;
   int NOT_ELIGIBLE = 0;
   int ERROR_SKMSAGENT_NOT_INSTALLED = -2;
   int ERROR_SKMSAGENT_NOT_BOUND = -3;
   int ERROR_UNKNOWN = -1;

   /**
    * eligibility takes one of the constants above; negative values are error codes.
    */
   void onFinished(int eligibility, int bindErrorCode);
}
