/*
 * Base class that loads the native Braravik library when the class is first used and then calls
 * the native initIDs. Subclasses inherit the handle field, which starts at -1, and the native
 * testGetData and testSetData accessors.
 */
package com.braravik;

public class Braravik {
	protected long handle = -1;

	static {
		System.out.println(System.getProperty("java.library.path"));

		try {
			System.out.println("开始加载动态库文件。。。");
			System.loadLibrary("Braravik");
			System.out.println("加载动态库文件成功。。。");
		} catch (Throwable e) {
			System.err.println("加载动态库文件失败。。。");
			e.printStackTrace();
		}

		// initIDs runs even when loading failed, because the catch above only logs the error.
		initIDs();
	}

	protected Braravik() {
	}

	private static native void initIDs();

	// JNI native 方法
	public native String testGetData();

	public native void testSetData(String id);
}
