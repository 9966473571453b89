package com.calnelio.tsm.serviceactivation.controller;

import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionTimeoutException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.securecommand.exception.ApplicationCertificateException;
import com.calnelio.tsm.securecommand.exception.SecureSessionException;
import com.calnelio.tsm.serviceactivation.manager.AppletStatus;
import com.calnelio.tsm.serviceactivation.manager.ContactlessStatus;
import com.calnelio.tsm.serviceactivation.manager.ControllerNotFoundException;
import com.calnelio.tsm.serviceactivation.manager.PINVerificationFailedException;
import com.calnelio.tsm.serviceactivation.manager.ServiceActivationException;
import com.calnelio.tsm.serviceactivation.manager.ServiceNotFoundException;

import java.io.UnsupportedEncodingException;
import java.util.Map;

/**
 * Contactless applet들의 활성화 및 비활성화를 요청하고 이들에 대한 그 상태 정보를 가져오는 기능을 제공한다.<br>
 *   <br>
 *   이 library 에서는 {@link com.calnelio.tsm.serviceactivation.manager.AppletStatusManager#addAppletController(String,int,String,android.content.Context)}
 *   를 사용해 인스턴스를 생성하고 이후로는 {@link com.calnelio.tsm.serviceactivation.manager.AppletStatusManager#getController(String,String)}
 *   를 통해 얻을 수 있습니다.<br>
 *   <br>Contactless Applet 의 상태 정보를 가져오거나 변경하려면,
 *   <ol><li>인스턴스를 생성한다.</li>
 *   <li>{@link #retrieveObjectList(boolean)} 를 사용하여 applet 목록을 읽는다.</li>
 *   <li>{@link #getAppletStatus(String)}, {@link #setAppletStatus(String,ContactlessStatus)},
 *   {@link #setAppletStatus(String,ContactlessStatus,byte[])} 를 사용한다</li>
 * </ol>
 *
 */
public interface AppletListController {

  /**
   * 현재 해당 controller가 참조하는 보안 환경에서 Contactless applet 의 목록을 읽는다.<br>
	 * @param consider 목록 조회 옵션
   * @return Object list
   * @throws ControllerNotFoundException controller를 찾을 수 없을 경우
   * @throws ServiceActivationException Applet 관리 중 오류가 발생할 경우
   * @throws SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
   * @throws SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
   * @throws SEException Service Activation 서비스에서 처리할 수 없는 예외
   * @throws UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
   * @category Applet Status
   */
  Map<String, AppletStatus> retrieveObjectList(boolean consider)
      throws ControllerNotFoundException, ServiceActivationException,SEConnectionTimeoutException, SEConnectionException, SEException, UnsupportedEncodingException;

  /**
   * Get status of an applet.
   * @param aid Applet AID in same format as returned by retrieveObjectList()
   * @return Current applet status.
   * @exception ControllerNotFoundException controller를 찾을 수 없을 경우
   * @exception ServiceNotFoundException 로컬 보안 환경(SE)에 aid에 해당하는 applet이 없음
   * @exception ServiceActivationException Applet 관리 중 오류가 발생할 경우
   * @exception SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
   * @exception SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
   * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
   * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
   * @category Applet Status
   */
   ContactlessStatus getAppletStatus (String aid)
      throws ControllerNotFoundException, ServiceNotFoundException, ServiceActivationException, SEConnectionTimeoutException, SEConnectionException, SEException, UnsupportedEncodingException;

  /**
   * Set status of an applet.
   * @param aid Applet AID in same format as returned by retrieveObjectList()
   * @param targetState 목표 상태
   * @return 변경 후의 applet 상태
   * @exception ControllerNotFoundException controller를 찾을 수 없을 경우
   * @exception ServiceNotFoundException 로컬 보안 환경(SE)에 aid에 해당하는 applet이 없음
   * @exception ServiceActivationException Applet 관리 중 오류가 발생할 경우
   * @exception SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
   * @exception SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
   * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
   * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
   * @category Applet Status
   */
  ContactlessStatus setAppletStatus (String aid, ContactlessStatus targetState)
      throws ControllerNotFoundException, ServiceNotFoundException, ServiceActivationException, SEConnectionTimeoutException, SEConnectionException, SEException, UnsupportedEncodingException;

  /**
   * Set status of an applet with PIN code.
   * @param aid Applet AID in same format as returned by retrieveObjectList()
   * @param targetState 목표 상태
   * @param pinCode PIN code
   * @return 변경 후의 applet 상태
   * @exception ControllerNotFoundException controller를 찾을 수 없을 경우
   * @exception ServiceNotFoundException 로컬 보안 환경(SE)에 aid에 해당하는 applet이 없음
   * @exception PINVerificationFailedException	PIN인증 실패 또는 PIN 차단 상태일 경우 발생하는 예외
   * @exception ServiceActivationException Applet 관리 중 오류가 발생할 경우
   * @exception SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
   * @exception SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
   * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
   * @exception ApplicationCertificateException 인증서 확인에 실패할 경우
   * @exception SecureSessionException Secure session 처리 중 오류가 발생할 경우
   * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
   * @category Applet Status
   */
	ContactlessStatus setAppletStatus (String aid, ContactlessStatus targetState,
									byte[] pinCode)
									throws ControllerNotFoundException, ServiceNotFoundException,
									PINVerificationFailedException, ServiceActivationException,
									SEConnectionTimeoutException,SEConnectionException, SEException,
									ApplicationCertificateException,SecureSessionException, UnsupportedEncodingException;
}
