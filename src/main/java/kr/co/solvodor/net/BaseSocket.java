/*
 * Holds one TCP connection and the data streams around it, so subclasses can send raw bytes, read
 * exact-length messages and turn byte fields into numbers or text. write and receive do nothing
 * useful until connect has filled the stream fields. close sets every field back to null, which is
 * what lets a later connect open a new connection instead of returning early.
 */
package kr.co.solvodor.net;

import android.util.Log;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseSocket
{
	private String LOG_TAG = BaseSocket.class.getSimpleName();
	protected Socket mSocket;
	protected InetAddress mInetAddress;
	protected DataOutputStream mDataOutputStream;
	protected DataInputStream mDataInputStream;
		
	public void connect(String ip, int port) throws IOException
	{
		// Any existing socket, connected or not, makes this a no-op, so call close first to
		// reconnect.
		if ( mSocket != null )
		{
			Log.i(LOG_TAG, "Socket is aleady exist.");
			return;
		}
		
		try
		{
			mInetAddress = InetAddress.getByName(ip);
		}
		catch (UnknownHostException e)
		{
			Log.e(LOG_TAG, "UnknownHostException.");
			e.printStackTrace();
			throw e;
		}

		//타임아웃을 적용을 적용하기 위해 InetSocketAddress를 만들어서 접속 시도를 할 필요가 있다.
		SocketAddress addr = new InetSocketAddress(mInetAddress, port);
		
		int tryConnectingCount = 0;
		final int maxTryConnectingCount = 20;
		boolean connectionSuccess = false;
		// Up to 21 attempts run: the first plus 20 retries, each limited to 1000 ms and followed
		// by a 250 ms pause. A host that never answers therefore fails after at most about 26
		// seconds (21 × 1000 + 20 × 250 ms).
		do
		{
			if (mSocket == null)
			{
				// A new Socket is made on each pass because a failed attempt closes the previous
				// one, and a closed socket cannot connect again.
				mSocket = new Socket();
				mSocket.setSoTimeout(5000);	//접속하고 나서 read에 대한 타임아웃
			}
			
			try 
			{
				Log.i(LOG_TAG, "connect addr=" + addr);
				mSocket.connect(addr, 1000); //접속에 대한 타임아웃을 지정
				mSocket.setTcpNoDelay(true);
				connectionSuccess = true;
				break;
			} catch (IOException e)
			{
				Log.e(LOG_TAG, "mSocket connect IOException");
				try
				{
					mSocket.close();
					mSocket = null;
				}
				catch(IOException e1)
				{
					Log.e(LOG_TAG, "mSocket close IOException");
				}
				
			}

			if (tryConnectingCount < maxTryConnectingCount)
			{
				tryConnectingCount++;

				Log.i(LOG_TAG, "Retry connecting...  ("
						+ tryConnectingCount + "/" + maxTryConnectingCount + ")");
				Log.i(LOG_TAG, "Retry connecting after 250ms...  ("
						+ tryConnectingCount + "/" + maxTryConnectingCount + ")");

				try
				{
					Thread.sleep(250);
				} catch (InterruptedException e)
				{
					e.printStackTrace();
				}
			}
			else
			{
				break;
			}
		} while (true);

		if (connectionSuccess == false)
		{
			Log.e(LOG_TAG, "Connecting failed.");
			
			// The socket is normally already null here; it is left over only when closing the last
			// failed attempt threw.
			if ( mSocket != null )
			{
				close();
			}
			
			throw new IOException("Connection failed.");
		}
		
		try
		{
			mDataOutputStream = new DataOutputStream(mSocket.getOutputStream());
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			close();
			throw new IOException("DataOutputStream failed.");
		}
		
		try
		{
			mDataInputStream = new DataInputStream(mSocket.getInputStream());
		} 
		catch (IOException e)
		{
			e.printStackTrace();
			close();
			throw new IOException("DataInputStream failed.");
		}
	}
	
	public void close()
	{
		if (mSocket != null)
		{
			//소켓을 닫기 직전 버퍼에 있는 데이터를 모두 비우도록 해야한다.
			if (mDataOutputStream != null)
			{
				try
				{
					mDataOutputStream.flush();
				} 
				catch (IOException e)
				{
					e.printStackTrace();
				}
			}
			
			//소켓의  Output stream을 종료
			try
			{
				// Each step has its own catch, so one failing step still lets the socket close and
				// the fields reset.
				mSocket.shutdownOutput();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}
			
			//소켓의  Input stream을 종료
			try
			{
				mSocket.shutdownInput();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}

			try
			{
				mSocket.close();
			} 
			catch (IOException e)
			{
				e.printStackTrace();
			}

			mDataOutputStream = null;
			mDataInputStream  = null;
			mSocket = null;
			mInetAddress = null;
		}

	}
	
	public boolean isConnected()
	{
		// Socket.isConnected stays true once a connection was made, so a peer that went away still
		// counts as connected until close runs.
		return (mSocket==null ? false : mSocket.isConnected());
	}

	protected void write(byte[] buffer) throws IOException
	{
		// Before connect or after close, the bytes are silently dropped.
		if (mDataOutputStream != null)
		{
			mDataOutputStream.write(buffer);
		}
	}

	protected void write(byte[] buffer, int len) throws IOException
	{
		if (mDataOutputStream != null)
		{
			mDataOutputStream.write(buffer, 0, len);
		}
	}
	
	protected byte[] receive(int size) throws IOException
	{
		byte[] buffer = new byte[size];
		int current_size = 0;
		int read_size = 0;
		// Reads until size bytes have arrived, the stream ends, or there is no stream. For
		// example, with size 8 and a first read of 5 bytes, the next read fills offset 5 with the
		// last 3. If the stream ends early, the unread tail stays zero, and a read that waits past
		// the 5 second socket timeout throws SocketTimeoutException.
		for (int remain_size = size; read_size!=-1 && remain_size>0 && mDataInputStream!=null; remain_size = size - current_size)
		{
			read_size = mDataInputStream.read(buffer, current_size, remain_size);
			if (read_size > 0)
			{
				current_size += read_size;
			}
		}
		
		return buffer;
	}
	
	/**
	 * Same loop as receive(int), logging progress when log is true.
	 */
	protected byte[] receive(int size, boolean log) throws IOException
	{
		byte[] buffer = new byte[size];
		int current_size = 0;
		int read_size = 0;
		int remain_size = size;

		if (log)
		{
			Log.d(LOG_TAG, "Start Read!! (size = "+size+")");
		}
		// 이런 방식으로 메시지 길이만큼 정확하게 Read할 수 있다.
		while (read_size != -1 && remain_size > 0)
		{
			if (mDataInputStream != null)
			{
				read_size = mDataInputStream.read(buffer, current_size,	remain_size);
				if (read_size > 0)
				{
					current_size += read_size;
				}

				remain_size = size - current_size;
				if (log)
				{
					Log.i(LOG_TAG, "Readed => "	+ current_size + "byte");
					Log.i(LOG_TAG, "Remain => "	+remain_size + "byte");
				}
			} 
			else
			{
				if (log)
				{
					Log.i(LOG_TAG, "mDataInputStream is null");
				}
				break;
			}
		}
		
		if (log)
		{
			Log.d(LOG_TAG, "OK, readed.");
		}

		return buffer;
	}
	
	protected byte[] intToByteArray(int integer)
	{
	    // A new ByteBuffer is big-endian, so the most significant byte comes first: 258 becomes 00
	    // 00 01 02.
	    ByteBuffer buff = ByteBuffer.allocate(4);
	    buff.putInt(integer);
	    buff.order(ByteOrder.BIG_ENDIAN);
	    return buff.array();
	}

	protected String byteArrayToString(byte[] bytes)
	{
		// Decodes with the platform default charset; trim strips leading and trailing characters
		// up to U+0020, zero-byte padding included.
		return new String(bytes).trim();
	}

	protected int byteArrayToInt(byte[] bytes)
    {
        return byteArrayToInt(bytes, ByteOrder.BIG_ENDIAN);
    }

	protected int byteArrayToInt(byte[] bytes, ByteOrder bo)
	{
	    byte[] newBytes = new byte[4];
	    // Keeps the last four bytes and left-pads shorter arrays with zeros, so {0x01, 0x02}
	    // becomes 00 00 01 02, which reads as 258 in big-endian order.
	    for(int i=0; i<4; i++)
	    {
	       if(bytes.length + i < 4)
	           newBytes[i] = 0; 
	       else
	           newBytes[i] = bytes[bytes.length + i - 4];
	    }
	    ByteBuffer buff2 = ByteBuffer.wrap(newBytes);
	    buff2.order(bo);
	    return buff2.getInt();
	}

	protected long byteArrayToLong(byte[] buffer)
    {
        long value = 0;
        int i;
        long shift = 1;
        // Reads the first eight bytes as a big-endian long, with buffer[7] weighted 1 and
        // buffer[0] weighted 2^56. An array shorter than eight bytes throws
        // ArrayIndexOutOfBoundsException.
        for (i = 7; i >= 0; i--)
        {
            value += (buffer[i] & 0xff) * shift;
            shift <<= 8;
        }
        return value;
    }

}
