/*
 * Holds one set of device configuration values as plain public fields with no behaviour, with
 * nested records for device, per-camera, GPS, ADAS and viewer-time settings. Nothing here fills,
 * checks or serialises the values, and every field starts at zero or null until something assigns
 * it.
 */
package com.landavia.winycam;

public class ConfigData {
	public int timeZone = 0;
	
	public int valueCalibrationX;
	public int valueCalibrationY;
	
	public long statusIsDST;
	
	public long statusStoreTime;
	public long statusFrontCameraQuility;
	public long statusBackCameraQuility;
	public long statusDaylight;
	public long statusSpeakerOnOff;
	public long statusWifi;
	public long statusParking;
	public long statusMotionSensitive;
	public long statusImpactSensitiveParking;
	public long statusImpactSensitiveDriving;
	public long statusUseEventMode;
	public long statusUseOSD;
	public long statusPip;
	public long statusAutoParkingMode;
	public long statusTvOut;
	public long statusSpeakerVolume;
	public long statusMic;
	public long statusMicVolume;
	public long statusLcdTime;
	public long statusCutoffTime;
	public long statusUseLED;
	public long statusUseDualChannel;
	public long statusVoltage;
	
	public ConfigDeviceInfo devInfo;
	/**
	 * This array is null until assigned, and its length, and so the number of cameras described,
	 * is not fixed here.
	 */
	public ConfigCameraInfo[] cameraInfo;
	
	public long infinityOverwrite;
	public long manualEvtOverwrite;  
	public long parkEvtOverwrite;
	public long autoEvtOverwrite;	
	
	public long forceTimeSetting;
	public long cutoff;
	public long lcdBrightness;
	
	/**
	 * gpsConfigInfo, devInfo, adas_info and pcViewerTime are null until assigned, so code reading
	 * them must check before touching their fields.
	 */
	public GPSConfigInfo gpsConfigInfo;
	
	// GPS Config Info
	public static class GPSConfigInfo {
		public long speed_type;
		public long dbVersion;
		public long statusSpeedAlarmOnOff;
		public long[] pad;
		
	};
	
	public static class ConfigDeviceInfo {
		public long versionMajor;
		public long versionMinor1;
		public long versionMinor2;
		public long language;
		public byte[] modelName;
		public long[] pad;
	}
	
	public static class ConfigCameraInfo {
		public long cameraRotate;
		public long videoResolution;
		public long videoFrameRate;
		public int brightness;
		public int contrast;
		public int sharpness;
		public long videoQuality;
		public long[] pad;
	}
	
	
	public long continousSec;
	public long accelerStat;
	
	public long statusViwerTimeApply;
	

	public long tvOut;
	public long useAcc;
	public long manualEventRatio;
	public long parkEventRatio;
	public long autoEventRatio;
	public long checksumValue;
	public long tempProtect;
	public long pmEvtDetec;
	public long forceFormat;

	
	public long userSetTime;

	public long screenSaver;
	
	/**
	 * The pad arrays, here and in the nested records, are never allocated in this class and stay
	 * null unless other code creates them.
	 */
	public long[] pad;
	

	public ADAS_INFO adas_info;
	
	public static class ADAS_INFO {
		public long adas_warning;
		public long adas_run_speed;
		public long adas_fvsa;
		public long adas_ldwsset_height;
		public long[] pad;
	}
	
	
	public static class PCViewerTime {
		public long vYear;
		public long vMonth;
		public long vDay;
		public long vHour;
		public long vMin;
		public long vSec;
		public long[] pad;
	}
	
	public PCViewerTime pcViewerTime;
	
	
}
