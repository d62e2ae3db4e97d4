/*
 * Fixed build-time selectors: each static method returns one of the constant codes declared just
 * above it.
 */
package norbeza.build.config;

public class BuildOption {
	public final static int DEF_BLE_NEYO = 1;
	public final static int DEF_BLE_WIFI_CONFIG = 2;
	public static int Project(){return DEF_BLE_WIFI_CONFIG;}

	// 워킹카운트 종류
	public final static int DEF_WALKING_COUNT=201;
	public final static int DEF_DAY_TOTAL_WALKING_COUNT=202;
	public static int WalkingCountType(){return DEF_WALKING_COUNT; }


	// BLE 패킷 전송사 CMD 를 3가지가 혼용되어 있다.
	public final static int DEF_BLE_PPSC_WFI=101;
	public final static int DEF_BLE_PPSC_WFI_DIVIDE=102;
	public final static int DEF_BLE_MIX_MODE=99;
	/**
	 * Of the three command codes, this returns the divided form (102), not 101 or mix mode 99.
	 */
	public static int BLEPacketCMDType(){ return DEF_BLE_PPSC_WFI_DIVIDE; }
}
