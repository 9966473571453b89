package com.calnelio.tsm.serviceactivation.manager;

/**
 * PIN인증 실패 또는 PIN 차단 상태일 경우 발생하는 예외 Class이다.
 * @category Objects
 */
public class PINVerificationFailedException extends ServiceActivationException
{
	private static final long serialVersionUID = 1L;
	/**
	 * -1 is only the field default; the sole constructor always overwrites it with remainingPTC.
	 */
	private int remainingPinTryCount = -1;	// 남은 PIN 시도 횟수를 저장한다.
	
	public PINVerificationFailedException(String detailMessge, int remainingPTC, int reason)
	{
		super(detailMessge, reason);
		remainingPinTryCount = remainingPTC;
	}	
	
	public int getRemainingPinTryCount()
	{
		return remainingPinTryCount;
	}
}
