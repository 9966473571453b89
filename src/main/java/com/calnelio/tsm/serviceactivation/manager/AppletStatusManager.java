package com.calnelio.tsm.serviceactivation.manager;

import android.content.Context;
import android.text.TextUtils;

import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionException;
import com.calnelio.tsm.secureElementLayer.protocol.SEConnectionTimeoutException;
import com.calnelio.tsm.secureElementLayer.protocol.SEException;
import com.calnelio.tsm.securecommand.exception.ApplicationCertificateException;
import com.calnelio.tsm.securecommand.exception.SecureSessionException;
import com.calnelio.tsm.serviceactivation.b.ReflectionLoader;
import com.calnelio.tsm.serviceactivation.controller.AppletListController;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Contactless applet 에 대한 목록을 가져오거나 상태를 변경한다.<br />
 * SE 정보와 controller AID 별로 {@link AppletListController} 를 등록하고 관리한다.
 * @category Applet Status
 */
public final class AppletStatusManager {
	private static final byte[] encodedStrings = {96, -80, -12, -69, 9, 32, -55,
			-24, -1, -8, -6, -18, 77, -83, 8, -17, 3, 64, -78, -15, 78, -74,
			-13, -8, -9, -10, 84, -84, -8, 77, -83, -12, 4, -5, 12, -5, -5, -5,
			-5, -5, -6, -9, -1, -8, -4, -7, -2, -8, -3, -2, -5, -52, -5, -1, 2,
			-20, 79, -73, -16, 5, -19, 78, -83, -6, -10, 79, -74, -24, 10, -15,
			-6, -4, -8, 0, -9, -2, -9, -9, 2, -24, 11, -3, -7, -9, -1, -3, -4,
			-24, 12, -5, -5, -5, -5, -7, -2, -2, -8, -3, -49, -4, -11, -3, -2,
			-2, -5, 2, -18, 77, -73, -16, 5, -19, 78, -83, -6, -10, 79, -74,
			-24, 10, -15, -6, 79, -78, -10, 73, -49, -4, -11, -3, -2, -2, -5, 2,
			-18, 77, -73, -16, 5, -19, 78, -83, -6, -10, 79, -74, -24, 10, -15,
			-6 };

	/**
	 * Created on the first getInstance() call and reused after that.
	 */
	private static AppletStatusManager instance;
	/**
	 * Each key is a one-entry map of seInstance to controller AID. HashMap equality lets a freshly
	 * built map with the same pair find the entry, and registering the same pair again replaces
	 * the earlier controller.
	 */
	private final HashMap<Map<String, String>, AppletListController> controllers = new HashMap<>();

	/** 
	 * PPSE (internal) controller type.
	 * @category Applet Control Method
	 */
	public final static int CONTROLLER_TYPE_PPSE_INTERNAL = 0;
	/** 
	 * PPSE (external) controller type.
	 * @category Applet Control Method
	 */
	public final static int CONTROLLER_TYPE_PPSE_EXTERNAL = 2;
	/** 
	 * MIFARE v1 controller type.
	 * @category Applet Control Method
	 * */
	public final static int CONTROLLER_TYPE_MIFARE_V1 = 1;
	/** 
	 * MIFARE v2 controller type.
	 * @category Applet Control Method
	 * */
	public final static int CONTROLLER_TYPE_MIFARE_V2 = 3; 
	/** 
	 * CRS (Samsung) controller type.
	 * @category Applet Control Method
	 */
	public final static int CONTROLLER_TYPE_CRS_SAMSUNG = 5;

	/**
	 * Instance를 생성하여 가져온다.
	 * @return Instance를 return 한다.
	 *@category GetInstance
	 */
	public static AppletStatusManager getInstance() {
		if (instance == null)
			instance = new AppletStatusManager();
		return instance;
	}

	/**
	 * Package-private, so code in this package can build instances apart from the one
	 * getInstance() returns.
	 */
	AppletStatusManager() {
	}

	/**
	 * Controller 를 추가하는데 사용하는 메소드이다.
	 *@category SETTER
	 *@param seInstance SE에 대한 정보
	 *@param controllerType Controller를 식별할 Type
	 *@param aid Controller AID (비어 있으면 controllerType 에 따른 기본값 사용)
	 *@param context Application context
	 *@return 생성된 Controller를 return 한다.
	 *@exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 *@exception ServiceActivationException Applet manage 시 오류가 발생할 경우 발생하는 예외처리
	 *@exception SEException Service Activation 서비스에서 처리할 수 없는 예외
	 */
	public final AppletListController addAppletController(String seInstance,
			int controllerType, String aid, Context context)
			throws ControllerNotFoundException, ServiceActivationException,
			SEException {
		try {
			// A null or empty aid is replaced by a per-type default. Both PPSE types share one
			// default, CRS has its own, and every other type is stored under "".
			if (TextUtils.isEmpty(aid))
				switch (controllerType) {
				case CONTROLLER_TYPE_PPSE_EXTERNAL:
				case CONTROLLER_TYPE_PPSE_INTERNAL:
					aid = decodeString(-encodedStrings[58], -encodedStrings[6],
							encodedStrings[16]);
					break;
				case CONTROLLER_TYPE_CRS_SAMSUNG:
					aid = decodeString(encodedStrings[4], 92,
							-encodedStrings[22]);
					break;
				default:
					aid = "";
				}
			AppletListController appletListController;
			try {
				// The controller comes from the static method a(int, String, String, Context),
				// called with the type, the SE, the resolved aid and the context.
				appletListController = (AppletListController) ReflectionLoader
						.loadClass("com.calnelio.tsm.serviceactivation.a.a")
						.getMethod("a", int.class, String.class, String.class, Context.class)
						.invoke(null, controllerType, seInstance, aid, context);
			} catch (Throwable e) {
				// invoke() wraps the target's exception in InvocationTargetException; getCause()
				// rethrows the exception the target actually threw.
				throw e.getCause();
			}
			// The key is built only after creation succeeds, so a failed creation leaves the
			// registry unchanged.
			Map<String, String> map = new HashMap<>();
			map.put(seInstance, aid);
			controllers.put(map, appletListController);
			return appletListController;
		} catch (Throwable t) {
			// Rethrows checked exceptions unchanged rather than wrapping them, so callers can
			// catch the declared types directly.
			throw sneakyThrow(t);
		}
	}

	/**
	 * HashMap에 등록된 Controller를 return 한다.
	 *@category GETTER
	 *@return HashMap에 등록된 Controller를 return 한다.
	 */
	public final Map<Map<String, String>, AppletListController> getAppletListController() {
		// Returns the live registry, not a copy; changes made by a caller affect later lookups.
		return controllers;
	}

	/**
	 * SE에 대한 정보와 controller AID를 통해서 해당 Controller를 return 한다.
	 *@param seInstance SE에 대한 정보
	 *@param aid Controller AID
	 *@return 해당 Controller를 return 한다.
	 *@exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 */
	public final AppletListController getController(String seInstance,
			String aid) throws ControllerNotFoundException {
		// The lookup needs the exact pair that was stored. If registration passed an empty aid,
		// the caller must use the resolved default, not the empty value.
		Map<String, String> map = new HashMap<>();
		map.put(seInstance, aid);
		// The message ends with the seInstance that was not found.
		if (!controllers.containsKey(map))
			throw new ControllerNotFoundException(decodeString(
					encodedStrings[14], encodedStrings[14] | 0x14,
					encodedStrings[54])
					+ seInstance);
		return controllers.get(map);
	}

	/**
	 * SE instance를 통해서 해당 Controller를 return 한다.
	 * @param seInstance SE instance
	 * @return 해당 SE에 등록된 Controller들을 controller AID 별로 담은 map
	 */
	public final Map<String, AppletListController> getControllerBySE(String seInstance) {
		// A null or empty seInstance is rejected with IllegalArgumentException.
		if (TextUtils.isEmpty(seInstance))
			throw new IllegalArgumentException(decodeString(encodedStrings[73],
					encodedStrings[73] | 0x7a, encodedStrings[73]));
		// The result is keyed by controller AID. Registry keys are unique (seInstance, aid) pairs,
		// so no two controllers of one SE collide here.
		Map<String, AppletListController> map = new HashMap<>();
		Iterator<Map.Entry<Map<String, String>, AppletListController>> iterator = controllers.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Map<String, String>, AppletListController> entry = iterator.next();
			Map<String, String> map2 = entry.getKey();
			if (map2.containsKey(seInstance))
				map.put(map2.get(seInstance), entry.getValue());
		}
		return map;
	}
	
	/**
	 * Applet의 상태를 변경할 때 사용하는 메소드이다.
	 * @param aid Applet의 AID
	 * @param controllerType Controller 식별할 Type
	 * @param seInstance SE 에 대한 정보
	 * @param targetState 해당 applet의 목표 status
	 * @return Applet의 현재 상태를 return 한다.
	 * @exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 * @exception ServiceNotFoundException 지정된 applet/object 가 없다는 예외처리
	 * @exception ServiceActivationException Applet manage 시 오류가 발생할 경우 발생하는 예외처리
	 * @exception SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
	 * @exception SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
	 * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
	 * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
	 * @category Setters
	 */
	public final ContactlessStatus setAppletStatus(String aid, int controllerType,	String seInstance,
									ContactlessStatus targetState) throws ControllerNotFoundException, ServiceNotFoundException,
									ServiceActivationException,	SEConnectionTimeoutException,	SEConnectionException, SEException, UnsupportedEncodingException {
		// findController throws ControllerNotFoundException when nothing matches; it never returns
		// null.
		AppletListController appletListController = findController(seInstance,controllerType);
		return appletListController.setAppletStatus(aid, targetState);
	}

	/**
	 * Applet의 상태를 변경할 때 사용하는 메소드이다.
	 * @param aid Applet의 AID
	 * @param controllerType Controller 식별할 Type
	 * @param seInstance SE에 대한 정보
	 * @param targetState 해당 applet의 목표 status
	 * @param pinCvm PIN CVM 넘기고자 하는 값
	 * @exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 * @exception ServiceNotFoundException 지정된 applet/object 가 없다는 예외처리
	 * @exception PINVerificationFailedException	PIN인증 실패 또는 PIN 차단 상태일 경우 발생하는 예외
	 * @exception ServiceActivationException Applet manage 시 오류가 발생할 경우 발생하는 예외처리
	 * @exception SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
	 * @exception SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
	 * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
	 * @exception ApplicationCertificateException 인증서 확인에 실패할 경우
	 * @exception SecureSessionException Secure session 처리 중 오류가 발생할 경우
	 * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
	 * @return Applet의 현재 상태를 return 한다.
	 * @category Setters
	 */
	public final ContactlessStatus setAppletStatus(String aid, int controllerType, String seInstance,
									ContactlessStatus targetState, byte[] pinCvm) throws ControllerNotFoundException, ServiceNotFoundException,
									PINVerificationFailedException,	ServiceActivationException, SEConnectionTimeoutException, SEConnectionException, SEException, ApplicationCertificateException,
									SecureSessionException, UnsupportedEncodingException {
		AppletListController appletListController = findController(seInstance,controllerType);
		return appletListController.setAppletStatus(aid, targetState, pinCvm);
	}

	/**
	 * Applet의 상태를 변경할 때 사용하는 메소드이다.
	 * @param aid Applet의 AID
	 * @param controllerType Controller 식별할 Type
	 * @param targetState 해당 Applet의 목표로 하는 status
	 * @return 변경 후 Applet의 상태를 return 한다.
	 * @exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 * @exception ServiceNotFoundException 지정된 applet/object 가 없다는 예외처리
	 * @exception ServiceActivationException Applet manage 시 오류가 발생할 경우 발생하는 예외처리
	 * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
	 * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
	 * @category Setters
	 */
	public final ContactlessStatus setAppletStatus(String aid, int controllerType,
							ContactlessStatus targetState) throws ControllerNotFoundException, ServiceNotFoundException,
							ServiceActivationException, SEException, UnsupportedEncodingException {

		// 리스트중에 같은 타입으로 생성되있다면 유추!!!!!!!
		AppletListController appletListController = findControllerByType(controllerType);
		if (appletListController == null) {
			throw new ControllerNotFoundException(decodeString(
					encodedStrings[14], encodedStrings[73],
					-encodedStrings[10]));
		}
		// The controller is the first match of this type across all SEs. When several SEs hold
		// one, the HashMap iteration order decides which is used.
		return appletListController.setAppletStatus(aid, targetState);
	}
	
	/**
	 * Applet의 상태를 변경할 때 사용하는 메소드이다.
	 * @param aid Applet의 AID
	 * @param controllerType Controller 식별 Type
	 * @param targetState 해당 Applet의 목표로 하는 status
	 * @param pinCvm PIN CVM 넘기고자 하는 값
	 * @return 변경 후 Applet의 상태를 return 한다.
	 * @exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 * @exception ServiceNotFoundException 지정된 applet/object 가 없다는 예외처리
	 * @exception PINVerificationFailedException	PIN인증 실패 또는 PIN 차단 상태일 경우 발생하는 예외
	 * @exception ServiceActivationException Applet manage 시 오류가 발생할 경우 발생하는 예외처리
	 * @exception SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
	 * @exception SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
	 * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
	 * @exception ApplicationCertificateException 인증서 확인에 실패할 경우
	 * @exception SecureSessionException Secure session 처리 중 오류가 발생할 경우
	 * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
	 * @category Setters
	 */
	public final ContactlessStatus setAppletStatus(String aid, int controllerType,
									ContactlessStatus targetState, byte[] pinCvm)
									throws ControllerNotFoundException, ServiceNotFoundException,
									PINVerificationFailedException,	ServiceActivationException, SEConnectionTimeoutException, SEConnectionException, SEException,
									ApplicationCertificateException, SecureSessionException, UnsupportedEncodingException {

		// 리스트중에 같은 타입으로 생성되있다면 유추!!!!!!!
		AppletListController appletListController = findControllerByType(controllerType);
		if (appletListController == null) {
			throw new ControllerNotFoundException(decodeString(
					encodedStrings[14], encodedStrings[73],
					-encodedStrings[10]));
		}
		return appletListController.setAppletStatus(aid, targetState, pinCvm);
	}

	/**
	 * Applet의 현재 상태를 return하는 메소드이다.
	 * @param aid Applet의 AID
	 * @param controllerType Controller를 식별할 Type
	 * @param seInstance SE에 대한 정보
	 * @return AppletStatus 정보를 return한다.
	 * @exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 * @exception ServiceNotFoundException 지정된 applet/object 가 없다는 예외처리
	 * @exception ServiceActivationException Applet manage 시 오류가 발생할 경우 발생하는 예외처리
	 * @exception SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
	 * @exception SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
	 * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
	 * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
	 * @category GETTER
	 */
	public final ContactlessStatus getAppletStatus(String aid, int controllerType, String seInstance)
									throws ControllerNotFoundException, ServiceNotFoundException, ServiceActivationException,
									SEConnectionTimeoutException, SEConnectionException, SEException, UnsupportedEncodingException {
		// Fails early when the SE has no controllers at all, before the per-type match.
		Map<String, AppletListController> controllers = getControllerBySE(seInstance);
		if ((controllers == null) || (controllers.size() <= 0))
			throw new ControllerNotFoundException(decodeString(
					encodedStrings[14], encodedStrings[14] | 0x14,
					encodedStrings[54])
					+ seInstance);
		AppletListController controller = findController(seInstance,controllerType);
		if (controller == null) {
			throw new ControllerNotFoundException(decodeString(
					encodedStrings[14], encodedStrings[14] | 0x14,
					encodedStrings[54])
					+ seInstance);
		}
		
		return controller.getAppletStatus(aid);
	}

	/**
	 * Applet의 현재 상태를 return하는 메소드이다.
	 * @param aid Applet의 AID
	 * @param controllerType Controller Type
	 * @return AppletStatus 정보를 return한다.
	 * @exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 * @exception ServiceNotFoundException 지정된 applet/object 가 없다는 예외처리
	 * @exception ServiceActivationException Applet manage 시 오류가 발생할 경우 발생하는 예외처리
	 * @exception SEConnectionTimeoutException 보안 환경(SE)에 접근 대기 시간이 초과되었을 경우에 발생하는 예외
	 * @exception SEConnectionException 보안 환경(SE)에 접근할 수 없을 경우에 발생하는 예외
	 * @exception SEException Service Activation 서비스에서 처리할 수 없는 예외
	 * @exception UnsupportedEncodingException 지원하지 않는 encoding 의 object label 을 받았을 경우
	 * @category GETTER
	 */
	public final ContactlessStatus getAppletStatus(String aid, int controllerType)
							throws ControllerNotFoundException, ServiceNotFoundException,
							ServiceActivationException, SEConnectionTimeoutException, SEConnectionException, SEException, UnsupportedEncodingException {
		AppletListController appletListController = findControllerByType(controllerType);
		if (appletListController == null) {
			throw new ServiceNotFoundException(decodeString(
					encodedStrings[4], encodedStrings[4] | 0x42,
					encodedStrings[68]));
		}
		return appletListController.getAppletStatus(aid);
	}

	/**
	 * SE 정보와 Controller Type에 해당하는 Controller를 return 한다.
	 * @param seInstance SE에 대한 정보
	 * @param controllerType Controller를 식별할 Type
	 * @return 해당 Controller를 return 한다.
	 * @exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 */
	private AppletListController findController(String seInstance, int controllerType)
			throws ControllerNotFoundException {
		// Only entries registered for seInstance are considered. Static a(int,
		// AppletListController) decides whether an entry is of controllerType, and the first true
		// result wins in HashMap iteration order.
		try {
			Iterator<Map.Entry<Map<String, String>, AppletListController>> iterator = controllers
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Map<String, String>, AppletListController> entry = iterator.next();
				Map<String, String> map = entry.getKey();
				if (map.containsKey(seInstance)) {
					AppletListController inst = entry.getValue();
					boolean matches;
					try {
						matches = (Boolean) ReflectionLoader
								.loadClass("com.calnelio.tsm.serviceactivation.a.a")
								.getMethod("a", int.class, AppletListController.class)
								.invoke(null, controllerType, inst);
					} catch (Throwable e) {
						// Unwraps InvocationTargetException so the target's own exception
						// propagates.
						throw e.getCause();
					}
					if (matches)
						return inst;
				}
			}
			// Reached when no controller of this SE matches the type.
			throw new ControllerNotFoundException(decodeString(encodedStrings[14],
					encodedStrings[73], -encodedStrings[10]));
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Controller Type에 해당하는 Controller를 return한다.
	 * @param controllerType Controller를 식별할 Type
	 * @return 해당 Controller를 return 한다.
	 * @exception ControllerNotFoundException 해당 Controller를 찾지 못할 경우 발생하는 예외처리
	 */
	private AppletListController findControllerByType(int controllerType)
			throws ControllerNotFoundException {
		// Ignores the SE and returns the first controller of the requested type in HashMap
		// iteration order.
		try {
			AppletListController inst = null;

			Iterator<Map.Entry<Map<String, String>, AppletListController>> iterator = controllers
					.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Map<String, String>, AppletListController> entry = iterator.next();
				AppletListController candidate = entry.getValue();
				// as find the only one controller.
				boolean matches;
				try {
					matches = (Boolean) ReflectionLoader
							.loadClass("com.calnelio.tsm.serviceactivation.a.a")
							.getMethod("a", int.class, AppletListController.class)
							.invoke(null, controllerType, candidate);
				} catch (Throwable e) {
					throw e.getCause();
				}
				if (matches) {
					inst = candidate;
					break;
				}
			}
			if (inst == null) {
				throw new ControllerNotFoundException(decodeString(
						encodedStrings[14], encodedStrings[73],
						-encodedStrings[10]));
			}
			return inst;
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Clears the controller registry first and then the status map held by the object that f.b()
	 * returns. If the reflective calls fail, the registry is already empty. The singleton itself
	 * stays.
	 */
	public final void release() {
		try {
			controllers.clear();

			Object mainStatus;
			try {
				mainStatus = ReflectionLoader.loadClass("com.calnelio.tsm.serviceactivation.b.f")
						.getMethod("b").invoke(null);
			} catch (Throwable e) {
				throw e.getCause();
			}
			Map statusList;
			try {
				statusList = (Map) ReflectionLoader.loadClass("com.calnelio.tsm.serviceactivation.b.f")
						.getMethod("a").invoke(mainStatus);
			} catch (Throwable e) {
				throw e.getCause();
			}
			statusList.clear();
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * The output length is 31 - depth, so depth 0 gives 31 bytes and depth 30 gives one; depth
	 * must stay below 32. The first byte is 83 - 2 * start. Table reading starts at index 126 -
	 * length, and each later byte is the previous one minus the table entry minus 5.
	 */
	private static String decodeString(int start, int length, int depth) {
		byte[] stringBuf = encodedStrings;
		int value = 83 - start * 2;
		int index = 125 - length;
		byte[] target = new byte[31 - depth];
		int last = target.length - 1;
		int i = -1;
		// Each byte is derived from the previous one using the encoded deltas.
		while (true) {
			i++;
			index++;
			target[i] = (byte) value;
			if (i == last)
				break;
			value = value - stringBuf[index] - 5;
		}
		// Each byte becomes one char with a high byte of 0.
		return new String(target, 0);
	}

	// Rethrows any throwable without having to declare it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast is erased, so the original throwable is thrown as is. The RuntimeException
		// return type only lets callers write throw sneakyThrow(t); this method never returns.
		throw (T) thrown;
	}
}
