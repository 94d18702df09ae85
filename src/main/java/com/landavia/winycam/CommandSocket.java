/*
 * Sends one-shot commands to the camera over TCP. Each public method builds a byte frame, opens a
 * fresh connection through connect(), writes the frame, reads a fixed-size or length-prefixed
 * reply, and closes the socket again, so no connection is kept between calls. Every frame starts
 * with 0x55, then a byte that differs between commands, then a command byte. On IOException each
 * method closes the socket and rethrows. sendTimeCmd and sendRearCamCmd also catch an interrupt
 * during their pause, close, and return their default value. Only these two return data parsed
 * from the reply; the others just log the acknowledgement.
 */
package com.landavia.winycam;

import android.util.Log;

import java.io.IOException;

import kr.co.solvodor.net.BaseSocket;

public class CommandSocket extends BaseSocket {
	private String LOG_TAG = CommandSocket.class.getSimpleName();
	
	
	/**
	 * The camera address from the settings and a fixed port; every send method calls this again before writing.
	 */
	protected void connect() throws IOException {
		// The address is read again on every call, so a changed camera address applies to the next
		// command without creating a new object.
		super.connect(WinyCamGlobal.getInstance().getCameraAddress(), 5555);
		Log.d(LOG_TAG, LOG_TAG + " connected.");
	}
	
	
	@Override
	public void close() {
		super.close();
		Log.d(LOG_TAG, LOG_TAG + " closed.");
	}
	
	
	
	/**
	 * Sends a three-byte frame and reads a three-byte acknowledgement. The acknowledgement is only
	 * formatted into the log and never compared, so any three bytes count as success.
	 */
	public void sendFormatCmd() throws IOException {
		final int data_size = 3;
		
		try {
			byte[] data = new byte[data_size];
			data[0] = (byte)0x55;
			data[1] = (byte)0x01;
			data[2] = (byte)0x46;
			
			connect();
			write(data);
			byte[] resultData = receive(3);
			close();
			
			String strResult = String.format("%02X %02X %02X", resultData[0], resultData[1], resultData[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendFormatCmd() complete. (ack = " + strResult + ")");
		} catch(IOException e) {
			// This closes the connection opened above before the caller sees the error; the same
			// exception is then rethrown.
			close();
			throw e;
		}
	}
	
	
	/**
	 * Same exchange as sendFormatCmd with a different command byte; the three-byte reply is
	 * logged, not checked.
	 */
	public void sendAccessSDCmd() throws IOException {
		final int data_size = 3;
		
		try{
			byte[] data = new byte[data_size];
			data[0] = (byte)0x55;
			data[1] = (byte)0x01;
			data[2] = (byte)0x53;
			
			connect();
			write(data);
			byte[] resultData = receive(3);
			close();
			
			String strResult = String.format("%02X %02X %02X", resultData[0], resultData[1], resultData[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendAccessSDCmd() complete. (ack = " + strResult + ")");
		} catch(IOException e) {
			close();
			throw e;
		}
	}
	
		
	/**
	 * Same connect, write, read-three, close sequence as the other fixed commands, differing only
	 * in the last frame byte.
	 */
	public void sendCFGCmd() throws IOException{
		final int data_size = 3;
		
		try{
			byte[] data = new byte[data_size];
			data[0] = (byte)0x55;
			data[1] = (byte)0x01;
			data[2] = (byte)0x43;
			
			connect();
			write(data);
			byte[] resultData = receive(3);
			close();
			
			String strResult = String.format("%02X %02X %02X", resultData[0], resultData[1], resultData[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendCFGCmd() complete. (ack = " + strResult + ")");
		} catch(IOException e) {
			close();
			throw e;
		}
	}
	
	
	
	/**
	 * Same three-byte request and three-byte acknowledgement pattern; nothing from the reply is
	 * returned.
	 */
	public void sendFWCmd() throws IOException {
		final int data_size = 3;
		
		try{
			byte[] data = new byte[data_size];
			data[0] = (byte)0x55;
			data[1] = (byte)0x01;
			data[2] = (byte)0x57;
			
			connect();
			write(data);
			byte[] resultData = receive(3);
			close();
			
			String strResult = String.format("%02X %02X %02X", resultData[0], resultData[1], resultData[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendFWCmd() complete. (ack = " + strResult + ")");
		} catch(IOException e) {
			close();
			throw e;
		}
	}
	
	
	/**
	 * Same fixed three-byte command; an IOException from any step closes the socket and
	 * propagates.
	 */
	public void sendResetPasswordCmd() throws IOException {
		final int data_size = 3;
		
		try{
			byte[] data = new byte[data_size];
			data[0] = (byte)0x55;
			data[1] = (byte)0x01;
			data[2] = (byte)0x52;
			
			connect();
			write(data);
			byte[] resultData = receive(3);
			close();
			
			String strResult = String.format("%02X %02X %02X", resultData[0], resultData[1], resultData[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendResetPasswordCmd() complete. (ack = " + strResult + ")");
		} catch(IOException e) {
			close();
			throw e;
		}
	}
	
	
	/**
	 * The frame is the three header bytes followed by the password bytes as given, so it is
	 * password.length + 3 long; an 8-byte password gives 11 bytes. The second header byte stays
	 * 0x08 whatever the password length. A null password throws NullPointerException here, before
	 * any connection is opened.
	 */
	public void sendSetPasswordCmd(byte[] password) throws IOException {
		try{
			byte[] data = new byte[password.length + 3];
			data[0] = (byte)0x55;
			data[1] = (byte)0x08;
			data[2] = (byte)0x50;
			Log.d(LOG_TAG, "data = [" + password + "]");
			System.arraycopy(password, 0, data, 3, password.length);
			
			Log.d(LOG_TAG, "buffer = [" + data + "]");
			
			connect();
			write(data);
			byte[] resultData = receive(3);
			close();
			
			String strResult = String.format("%02X %02X %02X", resultData[0], resultData[1], resultData[2]);
			Log.d(LOG_TAG, LOG_TAG + " sendSetPasswordCmd() complete. (ack = " + strResult + ")");
		} catch(IOException e) {
			close();
			throw e;
		}
		
	}
	

	/**
	 * Sends the phone's current local date and time, then reads firmware and model details from
	 * the reply and returns them as an FWVersion. It returns null if the thread is interrupted
	 * during the pause before reading.
	 */
	public FWVersion sendTimeCmd() throws IOException {
		FWVersion recv = null;
		
		java.util.Calendar c = java.util.Calendar.getInstance();
		int year = c.get(java.util.Calendar.YEAR);
		int month = c.get(java.util.Calendar.MONTH) + 1;		// 0부터 11을 반환 (1더해야 한다.)
		int day = c.get(java.util.Calendar.DAY_OF_MONTH);
		int hour = c.get(java.util.Calendar.HOUR_OF_DAY);
		int min = c.get(java.util.Calendar.MINUTE);
		int sec = c.get(java.util.Calendar.SECOND);
		
		try {
			Log.d(LOG_TAG, "sendTimeCmd() => " + year + "/" + month + "/" + day + " " + hour + ":" + min + ":" + sec);
			
			
			final int data_size = 6 * 4 + 3;	// 년월일시분초가 각각 4byte	
			
			byte[] data = new byte[data_size];
			data[0] = (byte)0x55;
			data[1] = (byte)0x19;				// 25
			data[2] = (byte)0x54;
			
			// Each field is copied at the running offset, four bytes apiece as data_size assumes.
			// Year fills bytes 3–6, month 7–10, and so on, until seconds fill 23–26 and complete
			// the 27-byte frame.
			int nPos = 3;
			byte[] time = intToByteArray(year);
			System.arraycopy(time, 0, data, nPos, time.length);
			nPos += time.length;
			
			time = intToByteArray(month);
			System.arraycopy(time, 0, data, nPos, time.length);
			nPos += time.length;
			
			time = intToByteArray(day);
			System.arraycopy(time, 0, data, nPos, time.length);
			nPos += time.length;
			
			time = intToByteArray(hour);
			System.arraycopy(time, 0, data, nPos, time.length);
			nPos += time.length;
			
			time = intToByteArray(min);
			System.arraycopy(time, 0, data, nPos, time.length);
			nPos += time.length;
			
			time = intToByteArray(sec);
			System.arraycopy(time, 0, data, nPos, time.length);
			
			Log.i(LOG_TAG, "sendTimeCmd connect");
			connect();
			Log.i(LOG_TAG, "sendTimeCmd write");
			write(data);
			
			// Waits 200 ms before reading. An interrupt here jumps to the InterruptedException
			// handler, which closes the socket and leaves the result null.
			Thread.sleep(200);
			byte[] resultData = receive(3);
			Log.i(LOG_TAG, "sendTimeCmd receive ack_header");
			
			// The reply is read in a fixed order: a 3-byte header, three 4-byte little-endian
			// integers, one model index byte, then two length-prefixed strings. Reading out of
			// this order would misalign every later field.
			byte[] nMajorVer = receive(4);
			int ack_major = byteArrayToInt(nMajorVer, java.nio.ByteOrder.LITTLE_ENDIAN);
			
			byte[] nMinor1Ver = receive(4);
			int ack_minor = byteArrayToInt(nMinor1Ver, java.nio.ByteOrder.LITTLE_ENDIAN);
			
			byte[] nLcdVer = receive(4);
			int ack_build_data = byteArrayToInt(nLcdVer, java.nio.ByteOrder.LITTLE_ENDIAN);
			
			byte[] model_idx = receive(1);
			
			
			
			byte[] psize = receive(1);
			Log.i(LOG_TAG, "sendTimeCmd receive psize");
			// Masking with 0xff reads the length byte as unsigned, 0 to 255. For example, 0xC8
			// gives 200 rather than -56, and a length of 0 gives an empty name.
			int ack_project_len = psize[0] & 0xff;
			byte[] ack_project_name = receive(ack_project_len);
			// new String without a charset decodes with the platform default charset.
			String projectName = new String(ack_project_name);
			
			
			byte[] msize = receive(1);
			Log.i(LOG_TAG, "sendTimeCmd receive msize");
			int ack_model_len = msize[0] & 0xff;
			byte[] ack_model_name = receive(ack_model_len);
			String modelName = new String(ack_model_name);
			
			
			
			
			
			
			
			
			close();
			Log.i(LOG_TAG, "sendTimeCmd close");
			
			
			String strResult = String.format("%02X %02X %02X, %d %d %d", 
									resultData[0], resultData[1], resultData[2],
									ack_major, ack_minor, ack_build_data);
			String strResult2 = String.format("model idx(%02X) / project : (%d) %s / model : (%d) %s", 
									model_idx[0], 
									ack_project_len, 
									projectName,
									ack_model_len,
									modelName);
			Log.d(LOG_TAG, LOG_TAG + " requestVersionCmd() complete. (ack = " + strResult + ") / " + strResult2);
			
			
			// The FWVersion is built only after the whole reply has been read, so a failed read
			// never returns a partly filled object.
			recv = new FWVersion();
			recv.major = ack_major;
			recv.minor = ack_minor;
			recv.build_date = ack_build_data;
			recv.modeltype = model_idx[0];
			recv.modelName = modelName;
			recv.projectName = projectName;

			
			Log.i(LOG_TAG, "sendTimeCmd end");
		} catch(IOException e) {
			Log.e(LOG_TAG, "sendTimeCmd IOException");
			close();
			throw e;
		} catch(InterruptedException e) {
			Log.e(LOG_TAG, "sendTimeCmd InterruptedException");
			close();
		} 
		
		return recv;
	}
	

	/**
	 * Asks whether a rear camera is present and reads a four-byte reply. If its fourth byte is 1,
	 * "1" is stored under the REARCAM preference; any other value stores "0".
	 */
	public int sendRearCamCmd() throws IOException {
		int recv = 0;
		final int data_size = 3;
		
		try {
			byte[] data = new byte[data_size];
			data[0] = (byte)0x55;
			data[1] = (byte)0x01;
			data[2] = (byte)0x4D;
			
			connect();
			write(data);
			Thread.sleep(100);
			byte[] resultData = receive(4);
			close();
			
			// 후방 카메라 여부 저장
			if (resultData[3] == 1) {
				WinyCamGlobal.putStringPreference("REARCAM", "1");
			} else {
				WinyCamGlobal.putStringPreference("REARCAM", "0");
			}
			
			String strResult = String.format("%02X %02X %02X %02X", 
					resultData[0], resultData[1], resultData[2], resultData[3]);
			
			
			Log.d(LOG_TAG, LOG_TAG + " sendRearCamCmd() complete. (ack = " + strResult + ")");
			// The return value is the raw signed byte, so 0xFF comes back as -1 while the
			// preference says "0". An interrupt during the 100 ms pause returns 0 and leaves the
			// preference unchanged.
			recv = resultData[3];
			
		} catch(IOException e) {
			Log.e(LOG_TAG, "sendRearCamCmd IOException");
			close();
			throw e;
		} catch (InterruptedException e) {
			Log.e(LOG_TAG, "sendRearCamCmd InterruptedException");
			close();
		}
		
		return recv;
	}
	
}
