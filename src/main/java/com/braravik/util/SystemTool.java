/*
 * Finds a MAC address for the host, first from Java's network interface list and, if that yields
 * nothing, by running the platform's network command and parsing its text output. Bytes become
 * lowercase hex pairs joined by colons, and the Windows parser turns hyphens into colons to match.
 * Failures print a stack trace and give null.
 */
package com.braravik.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * 获得操作系统的名称，物理地址
 *
 */
public class SystemTool {
	
	/**
	 * 取得操作系统名称
	 * @return
	 */
	
	public static String getOSName(){
		// Lowercased so that getMac can test for the "windows" prefix.
		return System.getProperty("os.name").toLowerCase();
	}
	
	/**
	 * 根据不同平台取得不同的mac
	 * @return
	 */
	public static String getMac() {
		String mac= getMacAddress();
		// Command parsing is used only when no interface reported a hardware address.
		if(mac == null) {
			String os = getOSName();
			if (os.startsWith("windows")) {
				mac = getWindowsMacAddress();
	        } else {
	        	mac = getUnixMacAddress();
	        }
		}
		return mac;
	}
	
	/**
	 * 统一获取MAC地址
	 * @return
	 */
	protected static String getMacAddress(){
		try {
			Enumeration<NetworkInterface> enu = NetworkInterface.getNetworkInterfaces();
			// Returns on the first interface with a hardware address, in enumeration order, so
			// later adapters are ignored.
			while(enu.hasMoreElements()) {
					NetworkInterface networkInterface = enu.nextElement();
					byte[] mac = networkInterface.getHardwareAddress();
					if(mac != null) {
						StringBuffer buffer = new StringBuffer();  
						for (byte b : mac) {  
							buffer.append(":");
							buffer.append(hexByte(b));
						}  
						// Every pair is preceded by a colon, so the first character is dropped:
						// bytes 0x00 and 0x1A give ":00:1a" and then "00:1a".
						return buffer.toString().substring(1);
					}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * byte转16进制码
	 * @param b
	 * @return
	 */
	protected static String hexByte(byte b){
		byte factor = 16;
		// Masking makes negative bytes unsigned: byte -1 becomes 255, which splits into 15 and 15
		// and gives "ff".
		int v = b & 0xff;  
		byte bl = (byte) (v/factor);
		byte br = (byte) (v%factor);
		StringBuffer buffer = new StringBuffer();
		buffer.append(hexLow(bl)).append(hexLow(br));
		return buffer.toString();
	}
	
	/**
	 * byte转16进制低位码
	 * @param blow
	 * @return
	 */
	protected static char hexLow(byte blow) {
		if(blow > 16 || blow < 0)throw new IllegalArgumentException("");
		// Values 0 to 9 map to digits and 10 to 15 map to 'a' to 'f'.
		return blow < 10 ? (char)('0' + blow) : (char) ('a' + (blow-10));
	}
	
	/**
	 * 获取unix网卡的mac地址. 
	 * 非windows的系统默认调用本方法获取.如果有特殊系统请继续扩充新的取mac地址方法.
	 * @return mac地址
	 */
	protected static String getUnixMacAddress() {
		String mac = null;
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
		    /**
             * linux下的命令，一般取eth0作为本地主网卡 
             * 显示信息中包含有mac地址信息
             */
            process = Runtime.getRuntime().exec("ifconfig eth0");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            int index = -1;
            while((line = bufferedReader.readLine()) != null) {
        		// Re-encodes the line with the default charset and decodes it as UTF-8 before
        		// searching for the labels.
        		line = new String(line.getBytes(), "utf-8");
            	line = line.toLowerCase();
                index = line.indexOf("hwaddr");
                if(index == -1){
                	index = line.indexOf("硬件地址");
                }
                //寻找标示字符串[hwaddr]
                if(index >= 0) {
                    // Takes the text after the label and one separator character; if the Chinese
                    // label matched, index points at that label, so the next lines recompute the
                    // start using its length.
                    mac = line.substring(index + "hwaddr".length() + 1).trim();
                    if(line.indexOf("硬件地址") != -1){
                    	mac = line.substring(index + "硬件地址".length() + 1).trim();
                    }
                    return mac;
                }else{
                	// Lines without a label are echoed to standard output.
                	System.out.println("line => "+line);
                }
            }
        }catch(IOException e) {
        	e.printStackTrace();
        }
		return mac;
	}
	/**
	 * 获取widnows网卡的mac地址. 
	 * @return mac地址
	 */
	protected static String getWindowsMacAddress() {
        String mac = null;
        BufferedReader bufferedReader = null;
        Process process = null;
        try {
            /**
             * windows下的命令，显示信息中包含有mac地址信息
             */
            process = Runtime.getRuntime().exec("ipconfig /all");
            bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = null;
            int index = -1;
            while((line = bufferedReader.readLine()) != null) {
            	line = line.toLowerCase();
            	index = line.indexOf("physical address");
            	if(index == -1){
            		index = line.indexOf("物理地址");
            	}
                    //寻找标示字符串[physical address 物理地址]
                    if(index >= 0) {
                        // The address is whatever follows the first colon on the first matching
                        // line, and the loop stops there.
                        index = line.indexOf(":");
                        if(index >= 0) {
                            mac = line.substring(index + 1).trim();
                            break;
                        }
                    }
            }
        }catch(IOException e) {
        	e.printStackTrace();
        }
        // Output such as "00-1a-2b" becomes "00:1a:2b".
        return mac == null ? null : mac.replaceAll("-", ":");
	}
}
