/*
 * Small checks used during SDK activation. One detects a call from Application.onCreate by
 * inspecting the stack, and the other validates ASCII letter-and-digit input.
 */
package co.dalrizo.util;

import android.app.Application;

import java.util.regex.Pattern;

public final class AppUtils {
	
	/**
	 * アプリの初期化時処理か
	 */
	public static boolean isInApplicationOnCreate() {
		for (StackTraceElement element : new Throwable().getStackTrace()) {
			String className = element.getClassName();
			try {
				String methodName = element.getMethodName();
				// For each onCreate frame, up to five superclass levels are checked, starting at
				// the class's direct parent. A direct subclass of Application therefore matches on
				// the first step.
				if (methodName.equals("onCreate")) {
					Class<?> cls = Class.forName(className);
					cls = cls.getSuperclass();
					for (int count = 0; cls != null && count < 5; count++) {
						if (cls == Application.class) {
							return true;
						}
						cls = cls.getSuperclass();
					}
				}
			} catch (ClassNotFoundException e) {
			}
		}
		return false;
	}
	
	/**
	 * 入力として正しい値か？
	 */
	public static boolean isAlphanumeric(String text) {
	    // The anchors and + require one or more ASCII letters or digits and nothing else. For
	    // example, "abc1" is true, while "ab c" and "é" are false.
	    return Pattern.compile("^[a-zA-Z0-9]+$").matcher(text).find();
	}
}
