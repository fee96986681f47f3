/*
 * Wraps one TCP socket in buffered data streams and gives subclasses send and receive primitives:
 * connect first, then send bytes or text, then read through loops that poll available() and sleep.
 * Failures come back as negative ints or null rather than exceptions. The str, key and cont fields
 * form a text cursor: splitLine takes one line off str, splitKey or custom_splitKey split it, and
 * checkNextLine can push it back.
 */
package com.ixderia.iroad.network;

import com.ixderia.iroad.DataManager;
import com.ixderia.iroad.Globals;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;

public class SocketClient implements Protocol, Globals { 
	
	public final int CONNECTION_MANAGER_SOCKET = 0;
	public final int CONNECTION_STREAM_SOCKET = 1;
	
	protected Socket socket = null;
	protected DataInputStream inputStream = null;
	protected DataOutputStream outputStream = null;
	
	protected String str = null;
	protected String key = null;
	protected String cont = null;
	
	protected int errCode = 0;
	
	public SocketClient() {
		
	}
	
	/**
	 * 소켓 연결을 한다.
	 * @param dvrPC
	 * @param connectionType CONNECTION_MANAGER_SOCKET : the given port, CONNECTION_STREAM_SOCKET : the given port + 1
	 * @return 0 if success, -1 otherwise.
	 */
	protected int connection(DVRPC dvrPC, int connectionType) {
		// The manager socket uses the configured port and any other type uses port + 1, so "5000"
		// gives 5000 or 5001; a non-numeric port throws NumberFormatException.
		if(connectionType == CONNECTION_MANAGER_SOCKET) {
			int res = connect(dvrPC.getParam().getIpaddr(), Integer.parseInt(dvrPC.getParam().getPort()));
			if(res < 0)
				return -1;
		} else {
			int res = connect(dvrPC.getParam().getIpaddr(), Integer.parseInt(dvrPC.getParam().getPort()) + 1);
			if(res < 0)
				return -1;
		}
		
		return 0;
	}
	
	protected int connection_iot(String ip, int port) {
		
		int res = connect(ip, port);
		if(res < 0)
			return -1;
		return 0;
	}
	
	private int connect(String address, int port) {
		int returnValue = -1;
		
		try {
			// A fresh Socket replaces the field before connecting, so after a failed attempt
			// isConnected is false; the connect waits at most 10 s.
			socket = new Socket();
			socket.connect(new InetSocketAddress(address, port), 10000);
			outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream())); 
			returnValue = 0;
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	protected int sendBinary(byte target) {
		byte sendData[] = {target};
		try {
			// Waits 100 ms before each single-byte send; an interrupt only cuts the wait short.
			Thread.sleep(100);
		} catch (Exception e) {		}
		return sendBinary(sendData);
	}
	
	protected int sendBinary(byte[] target) {
		int returnValue = -1;
		try {
			outputStream.write(target);
			// The streams are buffered, so nothing reaches the socket until this flush.
			outputStream.flush();
			returnValue = 0;
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return returnValue;
	}
	
	protected int recvBinary(byte[] buf, int recvDataSize, boolean wait) {
		int readSize = 0, doReadSize;
		doReadSize = recvDataSize;
		int index = 0;
		// Fills indices 0 to recvDataSize-1 over as many reads as needed, so buf must hold at
		// least recvDataSize bytes.
		ByteUtil.clearByteArray(buf);
		
		while(doReadSize > 0) {
			try {
				if(!isConnected()) {
					return -1;
				}
				
				int size = inputStream.available();
				int count = 0;
				while(size <= 0) {
					size = inputStream.available();
					count++;
					
					Thread.sleep(50);
					// Polls every 50 ms, so 24*50 = 1200 empty polls, about 60 s, give -9.
					if(count >= 24*50) {
						return -9;
					}
				}
				readSize = inputStream.read(buf, index, doReadSize);
			} catch(Exception e) {
				e.printStackTrace();
				//error
				return -1;
			}
			
			if(index < 0) {
				index = 0;
			} else {
				index += readSize;
				doReadSize -= readSize;
			}
		}
		
		return 0;
	}
	
	protected int recvBinaryEx(byte[] buf, int recvDataSize, int timeout) {
		int readSize = 0, doReadSize;
		doReadSize = recvDataSize;
		int index = 0;
		ByteUtil.clearByteArray(buf);
		
		while(doReadSize > 0) {
			try {
				int size = inputStream.available();
				int count = 0;
				while(size <= 0) {
					size = inputStream.available();
					count++;
					
					// stop waiting once the channel has been switched
					boolean ischange = DataManager.getInstance().isChangeChannel();
					// A channel change ends the wait with 0, the same code as a complete read, and
					// clears the flag so only one wait is cut short.
					if(ischange){
						DataManager.getInstance().setChangeChannel(false);
						return 0;
					}
					Thread.sleep(100);
					// Here timeout is in seconds: at 100 ms per poll, timeout 5 allows 50 polls
					// before -9.
					if(count >= timeout * 10) {
						return -9;
					}
				}
				readSize = inputStream.read(buf, index, doReadSize);
			} catch(Exception e) {
				//error
				return -1;
			}
			
			if(index < 0) {
				index = 0;
			} else {
				index += readSize;
				doReadSize -= readSize;
			}
		}
		return 0;
	}
	
	public void disconnection() {
		// Closes input, output, then the socket; any exception is swallowed and skips the closes
		// after it.
		try {
			inputStream.close();
			outputStream.close();
			socket.close();
		} catch(Exception e) {
			
		}
	}
	
	/**
	 * Consumes the next line and splits it at the first '='; "chid=3\nname=a" gives key "chid" and
	 * cont "3" and leaves "name=a" in str. On -2 the line is still consumed.
	 */
	protected int splitKey() {
        if (str.length() <= 0) {
            return -1;
        } else {
        	String line = splitLine();
        	int p = -1;
            p = line.indexOf('=');
            if (p < 0) {
            	return -2;
            }
            key = line.substring(0, p);
            cont = line.substring(p + 1, line.length());
            return 0;
        }
    }
	
	/**
	 * "a;b;c\nx" gives key "a" and sets str to "b;c", so the following line x is no longer held.
	 */
	protected int custom_splitKey() {
		if (str.length() <= 0) {
			return -1;
		} else {
			String line = splitLine();
			int p = -1;
			p = line.indexOf(';');
			if (p < 0) {
				return -2;
			}
			key = line.substring(0, p);
			str = line.substring(p + 1, line.length());
			return 0;
		}
	}
	
	protected String splitLine() {
        String line = null;

        if (str.length() <= 0) {
            return null;
        }
        
        // With no newline left, the whole rest becomes the line and str becomes null, so a further
        // call would fail at str.length().
        int p = str.indexOf('\n');
        if (p == -1) {
            line = str;
            str = null;
        } else if (p != -1) {
            line = str.substring(0, p);
            str = str.substring(p + 1, str.length());
        }
        
        return line;
	}
	
	protected boolean checkNextLine(String checkLine) {
		// The comparison is lexicographic: "alarm=1" sorts before "chid" and returns true, while
		// "chid=2" (with "chid" as a prefix) or "name=x" sorts after and is pushed back in front
		// of str.
		if (checkLine.compareTo("chid") > 0) {
			str = checkLine + "\n" + str;
			return false;
		} else {
			return true;
		}
	}
	
	protected int sendText(String text) {
		// getBytes uses the platform default charset and appends no NUL.
		return sendBinary(text.getBytes());
	}
	
	/**
	 * Reads one byte at a time up to a NUL and returns the text without the NUL. Each byte waits
	 * up to 60 × 100 ms = 6 s. It returns null on end of stream, on an exception, when a byte
	 * does not come within those 6 s, or when len bytes pass without a NUL.
	 */
	protected String recvText(int len) {
		byte recvDatas[] = new byte[len];
	    int index = 0;
	    int readByte = 0;
	    
		try {
			for(int i=0;;i++) {				
				int cycle = 0;
				for(cycle=0;cycle < 60;cycle++) {
					int availableSize = inputStream.available();
					
					if(availableSize <= 0) {
						Thread.sleep(100);
					} else {
						readByte = inputStream.read();
						break;
					}
				}
				
				if(cycle >= 60) {
					return null;
				}
				
				if(index >= len) {
					return null;
				}
				
				if(readByte == -1) {
					return null;
				}
				
				if((char)readByte == '\0') {
					return new String(ByteUtil.divideByteArray(recvDatas, 0, index));
				}
				recvDatas[index++] = (byte)readByte;
				
			}
		} catch(Exception e) {
			return null;
		}
	}
	
	/**
	 * Stores up to len+1 bytes (indices 0 to len), so target needs a length of at least len+1. The
	 * return value is the number of bytes before the NUL, or -9 when a byte does not come within
	 * 60 × 100 ms = 6 s.
	 */
	protected int recvByte(byte[] target, int len) {
		int index = 0;
		int readByte = 0;
		try {
			for(int i=0;;i++) {			
				int cycle = 0;
				for(cycle=0;cycle < 60;cycle++) {
					int availableSize = inputStream.available();
					
					if(availableSize <= 0) {
						Thread.sleep(100);
					} else {
						readByte = inputStream.read();
						break;
					}
				}
				
				if(cycle >= 60) {
					return -9;
				}
				
				if(index > len) {
					return -2;
				}
				
				if(readByte == -1) {
					return -3;
				}
				if((char)readByte == '\0') {
					return index;
				}
				target[index] = (byte)readByte;
				if(index == len) {
					return index;
				}
				index++;
			}
		} catch(Exception e) {
			return -1;
		}
	}
	
	/**
	 * Returns -1 when available() throws, including when no stream exists yet.
	 */
	protected int getInputstreamDataSize() {
		try {
			return inputStream.available();
		} catch(Exception e) {
			return -1;
		}
	}
	
	protected void setTimeOut(int timeout) throws SocketException {
		socket.setSoTimeout(timeout);
	}
	
	protected int getTimeOut() throws SocketException {
		return socket.getSoTimeout();
	}
	
	/**
	 * Socket.isConnected stays true after close, so this only tells whether the current socket
	 * ever connected.
	 */
	public boolean isConnected() {
		if(socket == null) {
			return false;
		}
		return socket.isConnected();
	}
}
